/*
 * Tests the mixins on Commons HttpClient against a LocalServer. Executed GET and POST methods
 * expose status, body, headers, method name and a parsed URI. An entity-enclosing method gives its
 * content for a string entity but null for an input-stream entity, while reporting the content
 * type for both. The client exposes the cookies the server set. names flattens NameValuePair
 * arrays into name=value strings so lists can be compared.
 */
package mixins.http;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.mixins.fusionreactor.api.httpclient.old.EntityEnclosingMethod.IFREntityEnclosingMethod;
import java.mixins.fusionreactor.api.httpclient.old.HttpClient.IFRHttpClient;
import java.mixins.fusionreactor.api.httpclient.old.HttpMethod.IFRHttpMethod;
import java.mixins.fusionreactor.api.httpclient.old.URI;
import java.mixins.fusionreactor.api.httpclient.shared.NameValuePair;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.junit.jupiter.api.Test;

import mixins.LocalServer;

class CommonsHttpClientTest {
    /**
     * Each pair becomes name=value; a cookie session with value abc gives "session=abc".
     */
    private static List<String> names(Object[] pairs) {
        List<String> names = new ArrayList<>();
        for (Object pair : pairs) {
            names.add(((NameValuePair) pair).getName() + "=" + ((NameValuePair) pair).getValue());
        }
        return names;
    }

    @Test
    void executedMethodsThroughTheMixin() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.responseHeaders.put("X-Reply", "yes");
            HttpClient client = new HttpClient();
            GetMethod get = new GetMethod(server.url("/path?q=1"));
            get.setRequestHeader("X-Ask", "1");
            PostMethod post = new PostMethod(server.url("/post"));
            // Both methods share one client and one set of checks; the cast back to the library's
            // HttpMethod is needed because executeMethod takes that type.
            for (IFRHttpMethod method : Arrays.asList((IFRHttpMethod) get, (IFRHttpMethod) post)) {
                client.executeMethod((org.apache.commons.httpclient.HttpMethod) method);
                assertEquals(200, method.getStatusCode());
                assertEquals("ok", new String(method.getResponseBody(), "UTF-8"));
                // The name is matched as X-reply because the JDK server's Headers keeps only the
                // first letter upper case.
                assertEquals(true, names(method.$fr$getResponseHeaders()).contains("X-reply=yes"));
            }
            assertEquals("GET", ((IFRHttpMethod) get).getName());
            assertEquals("POST", ((IFRHttpMethod) post).getName());
            assertEquals(true, names(((IFRHttpMethod) get).$fr$getRequestHeaders()).contains("X-Ask=1"));
            URI uri = (URI) ((IFRHttpMethod) get).$fr$getURI();
            int port = Integer.parseInt(server.url("").replaceAll(".*:", ""));
            // The authority joins host and port, and the query comes back without its leading
            // question mark.
            assertEquals(Arrays.asList("127.0.0.1", "http", "q=1", "127.0.0.1:" + port, "/path", port),
                    Arrays.<Object>asList(uri.getHost(), uri.getScheme(), uri.getQuery(), uri.getAuthority(), uri.getPath(), uri.getPort()));
        }
    }

    @Test
    void entityContentOnlyWhenRepeatable() throws Exception {
        PostMethod post = new PostMethod("http://127.0.0.1/");
        IFREntityEnclosingMethod mixin = (IFREntityEnclosingMethod) post;
        // With no entity set, both content and content type are null.
        assertNull(mixin.$fr$getContent());
        assertNull(mixin.$fr$getContentType());
        post.setRequestEntity(new StringRequestEntity("{\"a\":1}", "application/json", "UTF-8"));
        assertArrayEquals("{\"a\":1}".getBytes("UTF-8"), mixin.$fr$getContent());
        // StringRequestEntity appends the charset to the given type, giving "application/json;
        // charset=UTF-8".
        assertEquals("application/json; charset=UTF-8", mixin.$fr$getContentType());
        post.setRequestEntity(new InputStreamRequestEntity(new ByteArrayInputStream(new byte[1]), "text/plain"));
        // The input-stream entity's bytes are not returned, but its content type still is.
        assertNull(mixin.$fr$getContent());
        assertEquals("text/plain", mixin.$fr$getContentType());
    }

    @Test
    void theClientGivesTheCookiesTheServerSet() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.responseHeaders.put("Set-Cookie", "session=abc; Path=/");
            HttpClient client = new HttpClient();
            client.executeMethod(new GetMethod(server.url("/")));
            // Only the cookie's name and value reach the list; the Path attribute does not appear.
            assertEquals(Arrays.asList("session=abc"), names(((IFRHttpClient) client).$fr$getCookies()));
        }
    }
}
