/*
 * Exercises the mixin interfaces carried by Apache HttpClient classes by casting ordinary client
 * objects to the IFR types and calling their $fr$ methods. Requests go to a LocalServer, and its
 * recorded body and response headers let a test compare what the client sent with what the mixin
 * reports. Entity tracking is checked by counting Host.Json records before and after each
 * exchange. After $fr$init and $fr$wrapContent, a wrapped entity should add exactly one record the
 * first time it is sent and none on a later send. Without $fr$init it should add none. Cookie
 * checks cover both InternalHttpClient and the older DefaultHttpClient.
 */
package mixins.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.management.fusionreactor.ITransaction;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.api.httpclient.AbstractHttpClient.IFRAbstractHttpClient;
import java.mixins.fusionreactor.api.httpclient.HttpEntity.IFRHttpEntity;
import java.mixins.fusionreactor.api.httpclient.HttpEntityEnclosingRequest.IFRHttpEntityEnclosingRequest;
import java.mixins.fusionreactor.api.httpclient.HttpHost;
import java.mixins.fusionreactor.api.httpclient.HttpRequest.IFRHttpRequest;
import java.mixins.fusionreactor.api.httpclient.HttpResponse.IFRHttpResponse;
import java.mixins.fusionreactor.api.httpclient.InternalHttpClient.IFRInternalHttpClient;
import java.mixins.fusionreactor.api.httpclient.shared.NameValuePair;
import java.util.List;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.Test;

import mixins.LocalServer;
import stubs.agent.Host;

/**
 * Suppresses the deprecation warnings raised by using DefaultHttpClient in the cookie test.
 */
@SuppressWarnings("deprecation")
class HttpClientTest {
    /**
     * Its UTF-8 bytes are what the server body and each tracked record must match.
     */
    private static final String JSON = "{\"a\":1}";

    /**
     * Tests work with counts taken before and after an action rather than with absolute sizes, so
     * records from earlier tests do not affect them.
     */
    private static List<Host.Json> tracked() {
        return Host.records(Host.Json.class);
    }

    @Test
    void messageRequestResponseHostAndHeaderAccessors() throws Exception {
        try (LocalServer server = new LocalServer(); CloseableHttpClient client = HttpClients.createDefault()) {
            HttpPost post = new HttpPost(server.url("/path?q=1"));
            post.setEntity(new StringEntity("body"));
            // The same HttpPost is viewed through two mixin types, IFRHttpRequest and
            // IFRHttpEntityEnclosingRequest; each cast works only because the class implements
            // them.
            IFRHttpEntityEnclosingRequest request = (IFRHttpEntityEnclosingRequest) post;
            request.addHeader("X-Test", "1");
            assertEquals("POST", ((IFRHttpRequest) post).$fr$getMethod());
            assertEquals(server.url("/path?q=1"), ((IFRHttpRequest) post).$fr$getUri());
            assertSame(post.getEntity(), request.$fr$getEntity());
            // X-Test is the only header added before execute, so index 0 is it, and it must be the
            // same object that $fr$getFirstHeader returns.
            NameValuePair header = (NameValuePair) request.$fr$getAllHeaders()[0];
            assertEquals("X-Test=1", header.getName() + "=" + header.getValue());
            assertSame(header, request.$fr$getFirstHeader("X-Test"));
            try (CloseableHttpResponse response = client.execute(post)) {
                IFRHttpResponse mixin = (IFRHttpResponse) response;
                assertEquals(200, mixin.$fr$getStatusCode());
                assertSame(response.getEntity(), mixin.$fr$getEntity());
                assertEquals("ok", EntityUtils.toString(response.getEntity()));
            }
            // The library's HttpHost is final and does not declare the mixin interface, so the
            // cast goes through Object to compile; the host parsed from the server URL must be
            // 127.0.0.1.
            assertEquals("127.0.0.1", ((HttpHost) (Object) org.apache.http.HttpHost.create(server.url(""))).getHostName());
        }
    }

    @Test
    void aWrappedEntityIsReadAndTrackedOncePerWrap() throws Exception {
        StringEntity entity = new StringEntity(JSON, ContentType.APPLICATION_JSON);
        IFRHttpEntity mixin = (IFRHttpEntity) entity;
        ITransaction transaction = Management.getTransactionFactory().createTransaction("HttpClient", "Request", true);
        // Only the identity of this empty stream is checked: after wrapping, getContent must
        // return this exact object.
        InputStream wrapped = new ByteArrayInputStream(new byte[0]);
        mixin.$fr$init();
        // The text/plain passed here loses to the entity's own JSON type, as the
        // $fr$getContentType check and the record's contentType below show.
        mixin.$fr$wrapContent(wrapped, "text/plain", transaction, true);
        assertSame(wrapped, entity.getContent());
        assertEquals("application/json; charset=UTF-8", mixin.$fr$getContentType());
        try (LocalServer server = new LocalServer(); CloseableHttpClient client = HttpClients.createDefault()) {
            HttpPost post = new HttpPost(server.url("/"));
            post.setEntity(entity);
            // Counted just before the first send so that only this exchange's record is measured.
            int before = tracked().size();
            client.execute(post).close();
            assertEquals(JSON, server.requestBody);
            // The newest record is expected to be the one written while the request body was sent:
            // input is true, and it carries the full JSON and the transaction given to
            // $fr$wrapContent.
            Host.Json json = tracked().get(tracked().size() - 1);
            assertEquals(before + 1, tracked().size());
            assertTrue(json.input);
            assertEquals(JSON, new String(json.data, "UTF-8"));
            assertEquals("application/json; charset=UTF-8", json.contentType);
            assertSame(transaction, json.transaction);
            // A second send of the same entity must add no record, so the count stays at before +
            // 1 and tracking happens once per wrap.
            client.execute(post).close();
            assertEquals(before + 1, tracked().size());
        }
    }

    @Test
    void entityRulesWithoutOwnTypeOrInit() throws Exception {
        ITransaction transaction = Management.getTransactionFactory().createTransaction("HttpClient", "Request", true);
        ByteArrayEntity untyped = new ByteArrayEntity(JSON.getBytes("UTF-8"));
        IFRHttpEntity mixin = (IFRHttpEntity) untyped;
        int before = tracked().size();
        // $fr$init has not been called yet, so this wrap must leave both the read and the writeTo
        // untracked, which the unchanged count confirms.
        mixin.$fr$wrapContent(null, "application/json", transaction, false);
        EntityUtils.toByteArray(untyped);
        untyped.writeTo(new java.io.ByteArrayOutputStream());
        assertEquals(before, tracked().size());
        mixin.$fr$init();
        // After $fr$init the same call takes effect; ByteArrayEntity was built without a content
        // type, so the record keeps the application/json passed here.
        mixin.$fr$wrapContent(null, "application/json", transaction, false);
        assertEquals(JSON, EntityUtils.toString(untyped));
        untyped.writeTo(new java.io.ByteArrayOutputStream());
        // The record checked is the first one made after the count, whichever of the two reads
        // produced it.
        Host.Json json = tracked().get(before);
        assertEquals("application/json", json.contentType);
        // input is false here, matching the false flag passed to $fr$wrapContent, while the
        // wrapped-entity test passed true.
        assertFalse(json.input);
    }

    @Test
    void cookiesComeBackAsCopies() throws Exception {
        try (LocalServer server = new LocalServer(); CloseableHttpClient client = HttpClients.createDefault()) {
            // The server answers with this cookie, so the client's cookie store ends up with one
            // entry.
            server.responseHeaders.put("Set-Cookie", "session=abc; Path=/");
            client.execute(new HttpGet(server.url("/"))).close();
            List<Object> cookies = ((IFRInternalHttpClient) client).$fr$getCookies();
            assertEquals("session=abc", ((NameValuePair) cookies.get(0)).getName() + "=" + ((NameValuePair) cookies.get(0)).getValue());
            // Clearing the returned list must leave the store with its one cookie, which shows
            // that $fr$getCookies returns a copy.
            cookies.clear();
            assertEquals(1, ((IFRInternalHttpClient) client).$fr$getCookies().size());

            DefaultHttpClient old = new DefaultHttpClient();
            // The old client's response is consumed by closing its content stream, and the cookie
            // is then read through the older $fr$getCookiesOld accessor.
            old.execute(new HttpGet(server.url("/"))).getEntity().getContent().close();
            assertEquals("session", ((NameValuePair) ((IFRAbstractHttpClient) old).$fr$getCookiesOld().get(0)).getName());

            // Reflection sets the client's private cookieStore field to null to check that
            // $fr$getCookies then returns an empty list rather than failing.
            Field store = client.getClass().getDeclaredField("cookieStore");
            store.setAccessible(true);
            store.set(client, null);
            assertTrue(((IFRInternalHttpClient) client).$fr$getCookies().isEmpty());
        }
    }
}
