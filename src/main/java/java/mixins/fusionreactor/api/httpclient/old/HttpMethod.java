/*
 * Adapts implementors of the Apache Commons HttpClient HttpMethod interface, within the
 * org/apache/commons/httpclient/ prefix, to IFRHttpMethod. Each $fr$ method calls the matching
 * accessor and widens its result to Object or Object[], so the public interface refers to none of
 * the private Proxy types.
 */
package java.mixins.fusionreactor.api.httpclient.old;

import java.io.IOException;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MixinMethod;

@ClassMatcher(
        implementz = "org/apache/commons/httpclient/HttpMethod",
        packageRestraint = "org/apache/commons/httpclient/",
        interfaceType = HttpMethod.IFRHttpMethod.class,
        systemKey = "fr.mixin.httpclient"
)
public class HttpMethod {

    @MixinMethod(mappings = { @Mapping(
            oldName = "java/mixins/fusionreactor/api/httpclient/old/HttpMethod$Proxy$URI",
            newName = "org/apache/commons/httpclient/URI" ), @Mapping(
            oldName = "java/mixins/fusionreactor/api/httpclient/old/HttpMethod$Proxy$URIException",
            newName = "org/apache/commons/httpclient/URIException")
    })
    public Object $fr$getURI() {
        // A URIException from getURI becomes a null result, so interface callers have no checked
        // exception to handle; other exceptions still propagate.
        try {
            return getURI();
        } catch (Proxy$URIException e) {
            return null;
        }
    }

    @MixinMethod( mappings = @Mapping(
            oldName = "java/mixins/fusionreactor/api/httpclient/old/HttpMethod$Proxy$Header",
            newName = "org/apache/commons/httpclient/Header"
    ))
    public Object[] $fr$getRequestHeaders() {
        // The header array is returned as is through array covariance, so null or empty arrays
        // pass through unchanged.
        return getRequestHeaders();
    }

    public Proxy$Header[] getRequestHeaders() {
        return null;
    }

    @MixinMethod( mappings = @Mapping(
            oldName = "java/mixins/fusionreactor/api/httpclient/old/HttpMethod$Proxy$Header",
            newName = "org/apache/commons/httpclient/Header"
    ))
    public Object[] $fr$getResponseHeaders() {
        return getResponseHeaders();
    }

    public Proxy$Header[] getResponseHeaders() {
        return null;
    }

    public Proxy$URI getURI() throws Proxy$URIException {
        return null;
    }

    private static class Proxy$URI {

    }

    private static class Proxy$URIException extends Exception {

    }

    private static class Proxy$Header {

    }

    /**
     * Pairs the $fr$ adapters with getName, getStatusCode and getResponseBody, whose signatures
     * use only String, int and byte[].
     */
    public interface IFRHttpMethod {

        String getName();

        Object $fr$getURI();

        int getStatusCode();

        byte[] getResponseBody() throws IOException;

        Object[] $fr$getRequestHeaders();

        Object[] $fr$getResponseHeaders();
    }
}
