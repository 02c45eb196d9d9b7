/*
 * Checks that a Grizzly request, seen through the IRequest mixin, hands its handler the input
 * stream made by the interposer factory held in Management, and Grizzly's plain stream when that
 * factory is null. The post helper starts a short-lived server on a free local port and sends one
 * UTF-8 body with a text/plain content type. It shuts the server down whether or not the exchange
 * fails. Its handler leaves the headers it read through the mixin in headers and the stream it was
 * given in stream, so each test inspects both after post returns.
 */
package mixins.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.management.fusionreactor.IInterposerFactory;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.api.grizzly.Request.IRequest;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.glassfish.grizzly.http.server.HttpHandler;
import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.grizzly.http.server.Request;
import org.glassfish.grizzly.http.server.Response;
import org.junit.jupiter.api.Test;

import mixins.LocalServer;
import stubs.agent.Host;

class GrizzlyTest {
    /**
     * Set on the server's worker thread and read by the test thread after post returns; the
     * AtomicReference carries the value across threads.
     */
    private final AtomicReference<InputStream> stream = new AtomicReference<>();
    /**
     * The first entry is the Content-Type value, followed by each header name the mixin reports,
     * in the order it reports them.
     */
    private final List<String> headers = new ArrayList<>();

    /** Posts the body to a Grizzly server whose handler reads it through getInputStream and echoes it. */
    private String post(String body) throws Exception {
        int port = LocalServer.freePort();
        HttpServer server = HttpServer.createSimpleServer(null, "127.0.0.1", port);
        server.getServerConfiguration().addHttpHandler(new HttpHandler() {
            @Override
            public void service(Request request, Response response) throws Exception {
                // This cast only works because the request class implements IRequest; without that
                // a ClassCastException is thrown inside the handler.
                IRequest mixin = (IRequest) request;
                headers.add(mixin.getHeader("Content-Type"));
                mixin.getHeaderNames().forEach(headers::add);
                stream.set(request.getInputStream());
                // The body is read from the recorded stream, not from a second getInputStream
                // call, so the echoed reply proves the wrapper passes the real bytes through.
                response.getWriter().write(LocalServer.read(stream.get()));
            }
        });
        server.start();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/plain");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            return LocalServer.read(connection.getInputStream());
        } finally {
            // shutdownNow runs even when the request fails, so the port and worker threads do not
            // carry over into the next test.
            server.shutdownNow();
        }
    }

    @Test
    void theHandlerReadsTheBodyThroughTheFactorysWrapper() throws Exception {
        assertEquals("hello grizzly", post("hello grizzly"));
        // The newest Host.Interposed record must be the very stream the handler got, and it must
        // have seen the text/plain type and copied the whole body that passed through it.
        Host.Interposed interposed = Host.last(Host.Interposed.class);
        assertSame(interposed, stream.get());
        assertEquals("text/plain", interposed.contentType);
        assertEquals("hello grizzly", interposed.read.toString("UTF-8"));
        assertEquals("text/plain", headers.get(0));
        // Header-name case depends on how Grizzly stores names, so either spelling is accepted.
        assertTrue(headers.contains("content-type") || headers.contains("Content-Type"));
    }

    @Test
    void withNoFactoryTheHandlerReadsThePlainStream() throws Exception {
        // Saved so the finally block can put it back, because the factory is held statically in
        // Management and other tests rely on it.
        IInterposerFactory factory = Management.getInterposerFactory();
        Management.setiInterposerFactory(null);
        try {
            assertEquals("plain", post("plain"));
            // With the factory cleared, the handler must get Grizzly's own stream rather than a
            // Host.Interposed wrapper.
            assertFalse(stream.get() instanceof Host.Interposed);
        } finally {
            Management.setiInterposerFactory(factory);
        }
    }
}
