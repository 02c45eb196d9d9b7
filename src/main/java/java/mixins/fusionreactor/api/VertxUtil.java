/*
 * Builds and finishes Vert.x HTTP transactions from mixin views of the server request and
 * response. startTransaction creates a transaction with flavour "Vertx" and sets its description,
 * query pivot, URL, method, data-source type and request headers; endTransaction copies status and
 * response headers, then closes it. Header capture is capped by three limits read from system
 * properties at class load, and secure masks query values for the pivot. Both entry points swallow
 * every Throwable, so neither throws.
 */
package java.mixins.fusionreactor.api;

import java.management.fusionreactor.ITransaction;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.api.vertx.HttpServerRequest;
import java.mixins.fusionreactor.api.vertx.HttpServerResponse;
import java.util.Map;
import java.util.Vector;

public class VertxUtil {
    /**
     * Defaults are 15 request headers, 15 response headers and 128 characters per value;
     * Integer.getInteger falls back to them when a property is missing or not a number.
     */
    private static final Integer REQUEST_HEADER_LIMIT =  Integer.getInteger("fr.transaction.vertx.request.header.limit", 15);

    private static final Integer RESPONSE_HEADER_LIMIT =  Integer.getInteger("fr.transaction.vertx.response.header.limit", 15);
    private static final Integer HEADER_VALUE_LIMIT =  Integer.getInteger("fr.transaction.vertx.header.value.limit", 128);

    /**
     * Returns null if getting the factory or creating the transaction throws (for example before a
     * factory is registered), or a partly filled transaction if a later step throws.
     */
    public static ITransaction startTransaction(String subFlavour, HttpServerRequest.IFRHttpServerRequest req) {
        ITransaction txn = null;
        try {
            txn = Management.getTransactionFactory().createTransaction("Vertx", subFlavour, true);
            String desc = "Unknown";
            String host = req.host();
            if (host != null) {
                desc = req.scheme() + "://" + host + req.path();
            }

            txn.setDescription(desc);


            String query = req.query();

            // The pivot keeps parameter names but masks values, so "a=1&b=2" and "a=9&b=8" both
            // give desc + "?a=?&b=?". The raw query stays in QueryString.
            if (query != null && !query.isEmpty()) {
                txn.setProperty("QueryString", query);
                //Create transaction pivot
                txn.setInternalProperty("__txn_pivot", desc + secure(query));
            } else {
                txn.setInternalProperty("__txn_pivot", desc);
            }
            txn.setProperty("Url", req.absoluteURI());
            txn.setProperty("method", req.$fr$method());
                /*
                 * Marks the transaction as associated with a web request.
                 */
            txn.setInternalProperty("__txn_ds_type","web");
            setRequestHeaders(txn, req.$fr$headers());

        }catch (Throwable ignore){

        }
        return txn;
    }

    /**
     * Close is attempted once on either path: after recording status and response headers, or
     * right after any failure there, such as req not implementing the request mixin interface.
     * Status and headers are set only when the response implements the response mixin interface.
     */
    public static void endTransaction(ITransaction txn, Object req){
        if (txn != null){
            try {
                HttpServerRequest.IFRHttpServerRequest serverRequest = (HttpServerRequest.IFRHttpServerRequest) req;
                if (serverRequest != null){
                    Object response = serverRequest.$fr$response();
                    if (response instanceof HttpServerResponse.IFRHttpServerResponse){
                        HttpServerResponse.IFRHttpServerResponse responseMixin = (HttpServerResponse.IFRHttpServerResponse) response;
                        txn.setProperty("StatusCode", responseMixin.getStatusCode());
                        txn.setProperty("StatusCodeMessage", responseMixin.getStatusMessage());
                        setResponseHeaders(txn, responseMixin.$fr$headers());
                    }
                }
            }catch (Throwable t){
                try {
                    txn.close();
                }catch (Throwable ignore){

                }
                // Returning here skips the second close below.
                return;
            }
            try {
                txn.close();
            }catch (Throwable ignore){

            }
        }

    }

    /**
     * Records up to REQUEST_HEADER_LIMIT headers in the map's iteration order; with 20 headers and
     * the default 15, the first 15 are kept and UntrackedHeaders is set to 5. The list of recorded
     * names is stored last.
     */
    private static void setRequestHeaders(ITransaction txn, Map<String,String> headers) {
        if (headers == null || headers.size() == 0) {
            /* Nothing to do here. */
            return;
        }

        int headerCount = 0;
        Vector<String> headerNames = new Vector<String>();
        for (String name : headers.keySet()) {
            if (headerCount >= REQUEST_HEADER_LIMIT) {
                txn.setInternalProperty("Request/Header/UntrackedHeaders",headers.size() - REQUEST_HEADER_LIMIT);
                break;
            }
            String value = headers.get(name);
            if (null != value) {
                // A 200-character value becomes its first 128 characters plus "...", 131 in all.
                if (value.length() > HEADER_VALUE_LIMIT) {
                    value = value.substring(0, HEADER_VALUE_LIMIT) + "...";
                }
            }

            headerNames.add(name);
            txn.setProperty("Request/Header/" + name, value);


            // Name match ignores case, so "Cookie" counts; the value is split on ';' and rejoined
            // with ';' after each part, so "a=1; b=2" is stored as "a=1; b=2;".
            if (("cookie".equalsIgnoreCase(name)) && value != null) {
                /* Only executed if the header is a cookie */
                StringBuilder cookieString = new StringBuilder();
                String[] split = value.split(";");
                if (split.length == 0) { // fall back to comma-separated cookies
                    split = value.split(",");
                }
                for (String cookie : split) {
                    cookieString.append(cookie).append(";");
                }
                txn.setProperty("Request/Cookies", cookieString.toString());
            }
            headerCount++;
        }
        txn.setProperty("Request/HeaderNames/", headerNames);

    }

    /**
     * Same cap and untracked count as the request side, but values are not truncated when the name
     * is null or exactly "Set-Cookie" (case-sensitive), and no cookie property is derived.
     */
    private static void setResponseHeaders(ITransaction txn, Map<String,String> headers) {
        if (headers == null || headers.size() == 0) {
            /* Nothing to do here. */
            return;
        }

        int headerCount = 0;
        Vector<String> headerNames = new Vector<String>();
        for (String name : headers.keySet()) {
            if (headerCount >= RESPONSE_HEADER_LIMIT) {
                txn.setInternalProperty("Response/Header/UntrackedHeaders",headers.size() - RESPONSE_HEADER_LIMIT);
                break;
            }
            String value = headers.get(name);
            if (name != null && !name.equals("Set-Cookie")) {
                if (null != value) {
                    if (value.length() > HEADER_VALUE_LIMIT) {
                        value = value.substring(0, HEADER_VALUE_LIMIT) + "...";
                    }
                }
            }

            headerNames.add(name);

            txn.setProperty("Response/Header/" + name, value);

            headerCount++;
        }

        txn.setProperty("Response/HeaderNames/", headerNames);
    }

    /**
     * The query pivot of Vert.x and Micronaut requests: parameter names with their values masked.
     */
    public static String secure(String query) {
        // Each '&'-separated part keeps its text before the first '=' followed by "=?", and parts
        // without '=' are copied unchanged: "a=1&flag&b=" gives "?a=?&flag&b=?". '&' is added only
        // once something follows "?", so a leading empty part adds nothing: "&a=1" gives "?a=?".
        String[] split = query.split("&");
        StringBuilder builder = new StringBuilder("?");
        for (String str : split) {
            if (builder.length() > 1) {
                builder.append('&');
            }
            if (str.contains("=")){
                String[] splits = str.split("=", -1);
                builder.append(splits[0]).append("=?");
            }else{
                builder.append(str);
            }
        }
        return builder.toString();
    }
}
