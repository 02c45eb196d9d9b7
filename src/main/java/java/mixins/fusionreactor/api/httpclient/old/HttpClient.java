/*
 * Exposes the cookies held in an Apache Commons HttpClient's HttpState through IFRHttpClient,
 * reading them through getState and returning them as a plain Object array.
 */
package java.mixins.fusionreactor.api.httpclient.old;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MixinMethod;

@ClassMatcher( value = "org/apache/commons/httpclient/HttpClient",
               interfaceType = HttpClient.IFRHttpClient.class,
               systemKey = "fr.mixin.httpclient")
public class HttpClient {

    @MixinMethod( mappings = { @Mapping( oldName =
                                                "java/mixins/fusionreactor/api/httpclient/old/HttpClient$Proxy$HttpState",
                                         newName = "org/apache/commons/httpclient/HttpState"
    ),
                              @Mapping(
                                      oldName =
                                              "java/mixins/fusionreactor/api/httpclient/old/HttpClient$Proxy$Cookie",
                                      newName = "org/apache/commons/httpclient/Cookie"
                              )
            }
    )
    public Object[] $fr$getCookies() {
        // The state is dereferenced directly, so getState must return non-null. Array covariance
        // lets the Proxy$Cookie array be returned as Object[] without copying, and a null cookie
        // array is returned as null.
        return getState().getCookies();
    }

    public Proxy$HttpState getState() {
        return null;
    }

    public interface IFRHttpClient {

        Object[] $fr$getCookies();
    }

    private static class Proxy$HttpState {

        public Proxy$Cookie[] getCookies() {
            return null;
        }
    }

    private static class Proxy$Cookie {

    }
}
