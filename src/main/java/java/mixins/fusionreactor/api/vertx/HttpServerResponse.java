/*
 * Copies a header-map accessor into each class that implements Vert.x's HttpServerResponse and
 * gives the class IFRHttpServerResponse. Status code and message come from the response's own
 * methods. It reuses HttpServerRequest's Proxy$MultiMap type, mapped to MultiMap, so both mixins
 * build their header maps the same way.
 */
package java.mixins.fusionreactor.api.vertx;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Gives VertxUtil the response's headers without naming Vert.x types.
 */
@ClassMatcher(implementz = "io/vertx/core/http/HttpServerResponse", systemKey = "fr.mixin.vertx", interfaceType = HttpServerResponse.IFRHttpServerResponse.class)
public class HttpServerResponse {

    public HttpServerRequest.Proxy$MultiMap headers() { return null; }

    /**
     * oldName names the request class's nested type, because that is the type this body declares.
     */
    @MixinMethod(mappings = {
            @Mapping(oldName = "java/mixins/fusionreactor/api/vertx/HttpServerRequest$Proxy$MultiMap", newName = "io/vertx/core/MultiMap")
    })
    public Map<String, String> $fr$headers() {
        // The first value of each header name.
        final HttpServerRequest.Proxy$MultiMap headers = headers();
        final Map<String, String> map = new LinkedHashMap<String, String>();
        for (String name : headers.names()) {
            map.put(name, headers.get(name));
        }
        return map;
    }

    public interface IFRHttpServerResponse {
        int getStatusCode();
        String getStatusMessage();
        Map<String, String> $fr$headers();
    }
}
