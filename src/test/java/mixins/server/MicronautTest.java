/*
 * Runs a Micronaut embedded server on the loopback address with two routes, sends raw request
 * heads to it, and checks what the woven request tracking recorded. Each route stores the request
 * object it received in handled. send then reads the transaction from a field woven into that
 * object and waits for it to close. The assertions read the recording objects of Host, so they
 * depend on the Micronaut request classes having been woven before they loaded. Each send
 * overwrites handled, so a test's field reads must come after its own send and before the next
 * one.
 */
package mixins.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.management.fusionreactor.Management;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

import io.micronaut.context.ApplicationContext;
import io.micronaut.http.HttpRequest;
import io.micronaut.http.annotation.Controller;
import io.micronaut.http.annotation.Get;
import io.micronaut.runtime.server.EmbeddedServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import mixins.LocalServer;
import stubs.agent.Host;

class MicronautTest {
    /**
     * 200 copies of 'm', built by replacing every NUL of a fresh 200-char array; it is long enough
     * to show the 128-character cut of header values.
     */
    private static final String LONG = new String(new char[200]).replace('\0', 'm');
    /**
     * A well-formed W3C trace-context value, so the extraction through the span injector can be
     * checked by exact string.
     */
    private static final String TRACEPARENT = "00-0af7651916cd43dd8448eb211c80319c-b7ad6b7169203331-01";
    private static EmbeddedServer server;
    /**
     * Written on a server thread and read on the test thread, hence volatile; it holds only the
     * most recently handled request.
     */
    static volatile HttpRequest<?> handled;

    @Controller("/m")
    public static class Routes {
        @Get("/hello")
        public String hello(HttpRequest<?> request) {
            // Keeps the live request object so the test can read fields that weaving added to its
            // class.
            handled = request;
            return "hi";
        }

        @Get("/boom")
        public String boom(HttpRequest<?> request) {
            handled = request;
            // Throws after storing the request, so the tracking still holds a transaction to close
            // and a throwable to store.
            throw new IllegalStateException("boom");
        }
    }

    @BeforeAll
    static void start() {
        server = ApplicationContext.run(EmbeddedServer.class, Collections.<String, Object>singletonMap("micronaut.server.host", "127.0.0.1"));
    }

    @AfterAll
    static void stop() {
        server.getApplicationContext().close();
    }

    private static Object field(String name) throws ReflectiveOperationException {
        return handled.getClass().getField(name).get(handled);
    }

    /** Sends the request and gives the transaction that the handled request got, once it is closed. */
    private static Host.Transaction send(String head) throws Exception {
        LocalServer.send(server.getPort(), head);
        // The transaction is taken from the request the route saw, not from Host.RECORDS, so it is
        // the one tied to this exact request.
        Host.Transaction txn = LocalServer.awaitClosed((Host.Transaction) field("$fr$transaction"));
        assertTrue(txn.closed);
        return txn;
    }

    @Test
    void aRequestIsTrackedFromStartToEnd() throws Exception {
        long before = System.currentTimeMillis();
        Host.Transaction txn = send("GET /m/hello?a=1&b=2 HTTP/1.1\r\nCookie: a=1\r\nX-Long: " + LONG + "\r\ntraceparent: " + TRACEPARENT + "\r\n");
        assertEquals(Arrays.asList("Micronaut", "Request", "GET - /m/hello", "a=1&b=2", "Micronaut", "/m/hello?a=?&b=?"),
                Arrays.asList(txn.flavour, txn.subFlavour, txn.description, txn.properties.get("QueryString"),
                        txn.properties.get("__transit_txn_flavor"), txn.internalProperties.get("__txn_pivot")));
        // The 200-character value is kept as its first 128 characters followed by "...]".
        assertEquals(LONG.substring(0, 128) + "...]", txn.properties.get("Request/Header/X-Long"));
        assertEquals(TRACEPARENT, txn.properties.get("Request/Header/traceparent"));
        // Here the header names come back as a Set; the Vert.x tracking gives a List.
        assertTrue(((Set<?>) txn.properties.get("Request/HeaderNames/")).contains("Cookie"));
        assertEquals("a=1;", txn.properties.get("Request/Cookies"));
        assertTrue((Long) field("$fr$startTime") >= before);
        // Host.SpanInjector records this string only when its carrier is a Micronaut request, so
        // the match shows extraction ran on this request.
        assertTrue(((Host.SpanInjector) Management.getSpanInjector()).extracted.contains("extracted traceparent " + TRACEPARENT));

        // Set just for the next request; the test relies on the limit being read while that
        // request is handled, and the finally block clears it so the other test sees the default.
        System.setProperty("fr.transaction.micronaut.request.header.limit", "2");
        try {
            Host.Transaction crowded = send("GET /m/hello HTTP/1.1\r\nX-1: 1\r\nX-2: 2\r\n");
            assertEquals(2, crowded.internalProperties.get("Request/Header/UntrackedHeaders"));
        } finally {
            System.clearProperty("fr.transaction.micronaut.request.header.limit");
        }
    }

    @Test
    void aRouteThatThrowsStoresTheThrowableAndClosesTheTransaction() throws Exception {
        Host.Transaction txn = send("GET /m/boom HTTP/1.1\r\n");
        assertEquals("GET - /m/boom", txn.description);
        // The message proves the route's own exception, not a wrapper, was stored in the woven
        // field.
        assertEquals("boom", ((Throwable) field("$fr$responseThrowable")).getMessage());
    }
}
