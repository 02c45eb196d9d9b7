/*
 * Starts a fresh Vert.x HTTP server for each call to serve, whose handler opens a transaction
 * through VertxUtil for every request and ends it once the response completes. Each started
 * transaction, or the marker "none" when none was made, goes into a queue that the test drains in
 * request order through closed. One test checks the recorded request, response and header
 * properties, including the 128-character cut and the header limit. The other removes the global
 * transaction factory to show that a request is still served, just untracked.
 */
package mixins.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.management.fusionreactor.ITransaction;
import java.management.fusionreactor.ITransactionFactory;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.api.VertxUtil;
import java.mixins.fusionreactor.api.vertx.HttpServerRequest.IFRHttpServerRequest;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import io.vertx.core.Vertx;
import io.vertx.core.http.HttpServer;
import org.junit.jupiter.api.Test;

import mixins.LocalServer;
import stubs.agent.Host;

class VertxTest {
    /**
     * 200 copies of 'v', used both as a request header and as response header values.
     */
    static final String LONG = new String(new char[200]).replace('\0', 'v');

    /** Serves each request head in turn, and returns the last response. */
    private static String serve(BlockingQueue<Object> started, String... heads) throws Exception {
        Vertx vertx = Vertx.vertx();
        try {
            HttpServer server = vertx.createHttpServer().requestHandler(request -> {
                ITransaction txn = VertxUtil.startTransaction("Request", (IFRHttpServerRequest) request);
                // ArrayBlockingQueue refuses null elements, so a missing transaction is queued as
                // the string "none".
                started.add(txn == null ? "none" : txn);
                // endTransaction runs only after the response has been written, so the response
                // status and headers are there to be recorded.
                request.response().putHeader("Set-Cookie", "s=" + LONG).putHeader("X-Long", LONG).end("served")
                        .onComplete(done -> VertxUtil.endTransaction(txn, request));
            }).listen(0, "127.0.0.1").toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS);
            String response = null;
            for (String head : heads) {
                response = LocalServer.send(server.actualPort(), head);
            }
            return response;
        } finally {
            // Closing in finally shuts the instance down even when a send fails, so a failing test
            // leaves no server running.
            vertx.close();
        }
    }

    private static Host.Transaction closed(BlockingQueue<Object> started) throws InterruptedException {
        // poll gives null after 10 seconds with nothing queued; each call takes the next
        // transaction in the order the requests started.
        Host.Transaction txn = LocalServer.awaitClosed((Host.Transaction) started.poll(10, TimeUnit.SECONDS));
        assertTrue(txn.closed);
        return txn;
    }

    @Test
    void aRequestGetsATransactionFromStartToEnd() throws Exception {
        // Capacity 2 matches the two heads sent below.
        BlockingQueue<Object> started = new ArrayBlockingQueue<>(2);
        StringBuilder many = new StringBuilder("GET / HTTP/1.1\r\n");
        // Adds X-0 to X-13, so the second request carries 14 headers of its own.
        for (int i = 0; i < 14; i++) {
            many.append("X-").append(i).append(": ").append(i).append("\r\n");
        }
        assertTrue(serve(started, "GET /path?a=1&b=2 HTTP/1.1\r\nCookie: a=1; b=2\r\nX-Long: " + LONG + "\r\n", many.toString()).endsWith("served"));
        Host.Transaction txn = closed(started);
        String desc = txn.description;
        // The description is the full URL without its query; the port differs on every run, hence
        // the pattern.
        assertTrue(desc.matches("http://127\\.0\\.0\\.1:\\d+/path"), desc);
        assertEquals("Vertx/Request", txn.flavour + "/" + txn.subFlavour);
        // The request X-Long is cut to 128 characters plus "..." and so is the response X-Long,
        // while the 202-character Set-Cookie value is expected in full.
        assertEquals(Arrays.asList(desc + "?a=1&b=2", "GET", "a=1&b=2", "a=1; b=2", LONG.substring(0, 128) + "...", 200, "OK", "s=" + LONG, LONG.substring(0, 128) + "..."),
                Arrays.asList(txn.properties.get("Url"), txn.properties.get("method"), txn.properties.get("QueryString"), txn.properties.get("Request/Header/Cookie"),
                        txn.properties.get("Request/Header/X-Long"), txn.properties.get("StatusCode"), txn.properties.get("StatusCodeMessage"),
                        txn.properties.get("Response/Header/Set-Cookie"), txn.properties.get("Response/Header/X-Long")));
        // The pivot keeps the parameter names but replaces each value with '?'.
        assertEquals(Arrays.asList(desc + "?a=?&b=?", "web"), Arrays.asList(txn.internalProperties.get("__txn_pivot"), txn.internalProperties.get("__txn_ds_type")));
        assertEquals("a=1; b=2;", txn.properties.get("Request/Cookies"));
        // Four names are expected for the first request, whose head sets only Cookie and X-Long
        // itself.
        assertEquals(4, ((List<?>) txn.properties.get("Request/HeaderNames/")).size());
        Host.Transaction crowded = closed(started);
        assertEquals(1, crowded.internalProperties.get("Request/Header/UntrackedHeaders"));
        // All 15 names are still listed even though one header's value is counted as untracked.
        assertEquals(15, ((List<?>) crowded.properties.get("Request/HeaderNames/")).size());
    }

    @Test
    void withNoFactoryTheRequestIsServedUntracked() throws Exception {
        // The factory lives in static state shared by every test, so it is saved here and put back
        // in the finally block.
        ITransactionFactory factory = Management.getTransactionFactory();
        Management.setTransactionFactory(null);
        try {
            BlockingQueue<Object> started = new ArrayBlockingQueue<>(1);
            assertTrue(serve(started, "GET / HTTP/1.1\r\n").endsWith("served"));
            // With no factory, startTransaction gave null, yet the response above still ended with
            // "served".
            assertEquals("none", started.poll(10, TimeUnit.SECONDS));
        } finally {
            Management.setTransactionFactory(factory);
        }
    }
}
