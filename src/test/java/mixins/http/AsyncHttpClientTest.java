/*
 * Tests the Apache async HTTP client mixins against a LocalServer. It checks that a finished
 * future gets a callback transaction linked to its parent, that request producers keep their
 * request, target and transaction, and that both client kinds expose cookies. parent builds a
 * parent transaction through the registered factory. assertCallback reads the most recently
 * recorded transaction, waits for it to close and checks what it copied from the parent. Each
 * future records one callback on its first finish, and only when a parent was set.
 */
package mixins.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.management.fusionreactor.ITransaction;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.api.httpclient.AbstractHttpClient.IFRAbstractHttpClient;
import java.mixins.fusionreactor.api.httpclient.BasicFuture.IFRBasicFuture;
import java.mixins.fusionreactor.api.httpclient.FutureWrapper.IFRFutureWrapper;
import java.mixins.fusionreactor.api.httpclient.InternalHttpClient.IFRInternalHttpClient;
import java.mixins.fusionreactor.api.httpclient.async.HttpAsyncRequestProducer.IFRHttpAsyncRequestProducer;
import java.mixins.fusionreactor.api.httpclient.shared.NameValuePair;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.function.Predicate;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.concurrent.BasicFuture;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.DefaultHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClients;
import org.apache.http.nio.client.methods.HttpAsyncMethods;
import org.apache.http.nio.protocol.HttpAsyncRequestProducer;
import org.junit.jupiter.api.Test;

import mixins.LocalServer;
import stubs.agent.Host;

/**
 * Suppresses the warnings from DefaultHttpAsyncClient, which the cookie test uses.
 */
@SuppressWarnings("deprecation")
class AsyncHttpClientTest {
    private static Host.Transaction parent() {
        // Cast to the host's Transaction so the test can read its start, links and properties.
        Host.Transaction parent = (Host.Transaction) Management.getTransactionFactory().createTransaction("HttpClient", "Request", true);
        parent.setDescription("GET /p");
        parent.setProperty("QueryString", "q=1");
        return parent;
    }

    private static void assertCallback(Host.Transaction parent, String subFlavour) throws InterruptedException {
        // The callback can close after future.get() returns, so awaitClosed polls before any field
        // is read.
        Host.Transaction callback = LocalServer.awaitClosed(Host.last(Host.Transaction.class));
        assertEquals("HttpClient/" + subFlavour, callback.flavour + "/" + callback.subFlavour);
        // Expects start at parent.start + 1 and end at parent.start + 2; a parent starting at 10
        // gives 11 and 12, and the callback closed.
        assertEquals(Arrays.asList(parent.start + 1, parent.start + 2, true), Arrays.asList(callback.start, callback.end, callback.closed));
        // The parent's links must hold exactly this one callback, so a second callback would fail
        // here.
        assertEquals(Arrays.asList(callback), parent.links);
        assertEquals("Callback: GET /p", callback.description);
        assertEquals("q=1", callback.properties.get("QueryString"));
        // Only the presence of the __txn_hc_ignore key is checked, not its value.
        assertTrue(callback.internalProperties.containsKey("__txn_hc_ignore"));
    }

    @Test
    void aRealRequestsFutureCompletesWithACallbackTransaction() throws Exception {
        try (LocalServer server = new LocalServer(); CloseableHttpAsyncClient client = HttpAsyncClients.createDefault()) {
            client.start();
            // Holding the server keeps the request in flight, so the parent is set on the future
            // before the future completes.
            server.hold = new CountDownLatch(1);
            Future<HttpResponse> future = client.execute(new HttpGet(server.url("/")), null);
            // The client hands back a wrapper; $fr$getFuture exposes the BasicFuture inside, which
            // is the object that takes the parent.
            Future<?> wrapped = ((IFRFutureWrapper) future).$fr$getFuture();
            assertTrue(wrapped instanceof BasicFuture);
            Host.Transaction parent = parent();
            ((IFRBasicFuture) wrapped).$fr$setParent(parent);
            server.hold.countDown();
            assertEquals(200, future.get().getStatusLine().getStatusCode());
            assertCallback(parent, "Completed");
            // The parent is cleared once the callback has been made.
            assertNull(((IFRBasicFuture) wrapped).$fr$getParent());
        }
    }

    @Test
    void completingFailingAndCancellingCreateOneCallbackEach() throws InterruptedException {
        // Each row pairs a sub-flavour with the BasicFuture call that finishes a future that way;
        // each call returns true only on the first finish.
        Object[][] cases = {{"Completed", (Predicate<BasicFuture<String>>) f -> f.completed("r")},
                {"Failed", (Predicate<BasicFuture<String>>) f -> f.failed(new Exception())},
                {"Cancelled", (Predicate<BasicFuture<String>>) f -> f.cancel(true)}};
        for (Object[] c : cases) {
            @SuppressWarnings("unchecked")
            Predicate<BasicFuture<String>> finish = (Predicate<BasicFuture<String>>) c[1];
            BasicFuture<String> future = new BasicFuture<>(null);
            Host.Transaction parent = parent();
            ((IFRBasicFuture) future).$fr$setParent(parent);
            assertTrue(finish.test(future));
            assertCallback(parent, (String) c[0]);
            // Counting the records now lets the next two checks prove that nothing new was
            // recorded.
            int records = Host.RECORDS.size();
            // A second finish of the same future returns false and must add no record.
            assertFalse(finish.test(future));
            assertEquals(records, Host.RECORDS.size());
            // A future with no parent still finishes, but it records no callback.
            assertTrue(finish.test(new BasicFuture<>(null)));
            assertEquals(records, Host.RECORDS.size());
        }
    }

    @Test
    void theProducerKeepsItsRequestTargetAndTransaction() throws Exception {
        try (LocalServer server = new LocalServer(); CloseableHttpAsyncClient client = HttpAsyncClients.createDefault()) {
            client.start();
            HttpGet get = new HttpGet(server.url("/"));
            HttpAsyncRequestProducer producer = HttpAsyncMethods.create(get);
            client.execute(producer, HttpAsyncMethods.createConsumer(), null).get();
            IFRHttpAsyncRequestProducer mixin = (IFRHttpAsyncRequestProducer) producer;
            assertSame(get, mixin.$fr$getRequest());
            // The target equals the host built from the server's base URL, so scheme, address and
            // port all match.
            assertEquals(HttpHost.create(server.url("")), mixin.$fr$getTarget());
            ITransaction transaction = parent();
            // A transaction set through the producer's mixin is read back as the same instance.
            mixin.$fr$setTransaction(transaction);
            assertSame(transaction, mixin.$fr$getTransaction());
        }
    }

    @Test
    void cookiesThroughTheAsyncClients() throws Exception {
        try (LocalServer server = new LocalServer(); CloseableHttpAsyncClient client = HttpAsyncClients.createDefault()) {
            server.responseHeaders.put("Set-Cookie", "session=abc; Path=/");
            client.start();
            client.execute(new HttpGet(server.url("/")), null).get();
            // The server's Set-Cookie puts a cookie named session in the client's store;
            // $fr$getCookies lists it as a NameValuePair.
            assertEquals("session", ((NameValuePair) ((IFRInternalHttpClient) client).$fr$getCookies().get(0)).getName());

            // The older client reads cookies through $fr$getCookiesOld; the cookie is added
            // straight to its store, with no request sent.
            DefaultHttpAsyncClient old = new DefaultHttpAsyncClient();
            old.getCookieStore().addCookie(new BasicClientCookie("session", "abc"));
            assertEquals("abc", ((NameValuePair) ((IFRAbstractHttpClient) old).$fr$getCookiesOld().get(0)).getValue());
        }
    }
}
