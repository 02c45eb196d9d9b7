/*
 * Checks that OkHttp calls go through the span injector held by Management. A request without a
 * traceparent header should reach the LocalServer carrying the value the injector produced last. A
 * request that already has one keeps its own value unchanged.
 */
package mixins.http;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.management.fusionreactor.Management;
import java.util.Collections;
import java.util.List;

import mixins.LocalServer;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.junit.jupiter.api.Test;
import stubs.agent.Host;

class OkHttpTest {
    /**
     * Points the builder at the server root, runs the call synchronously, and closes the response
     * through try-with-resources after reading its body as a string.
     */
    private static String send(LocalServer server, Request.Builder request) throws IOException {
        try (Response response = new OkHttpClient().newCall(request.url(server.url("/")).build()).execute()) {
            return response.body().string();
        }
    }

    @Test
    void aRequestWithoutTraceparentReachesTheServerWithTheInjectedOne() throws IOException {
        try (LocalServer server = new LocalServer()) {
            assertEquals("ok", send(server, new Request.Builder()));
            List<String> injected = ((Host.SpanInjector) Management.getSpanInjector()).injected;
            // Comparing against singletonList also proves that the header arrived exactly once and
            // was not added alongside another value.
            assertEquals(Collections.singletonList(injected.get(injected.size() - 1)), server.requestHeaders.get("traceparent"));
        }
    }

    @Test
    void aRequestWithTraceparentKeepsItsOwnAlone() throws IOException {
        // A fixed traceparent value supplied by the caller, which must reach the server untouched.
        String own = "00-0af7651916cd43dd8448eb211c80319c-b7ad6b7169203331-01";
        try (LocalServer server = new LocalServer()) {
            send(server, new Request.Builder().header("traceparent", own));
            assertEquals(Collections.singletonList(own), server.requestHeaders.get("traceparent"));
        }
    }
}
