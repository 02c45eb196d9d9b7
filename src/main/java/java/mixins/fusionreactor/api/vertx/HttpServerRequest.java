/*
 * Copies three accessors into each class that implements Vert.x's HttpServerRequest and gives the
 * class IFRHttpServerRequest. Each accessor calls the class's own method(), headers() or
 * response() and returns only JDK types. The three methods here return null; each mapping retypes
 * one Proxy$ type to its Vert.x type in the copied body, so the calls resolve against the real
 * request.
 */
package java.mixins.fusionreactor.api.vertx;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Gives VertxUtil the request's method, headers and response without naming Vert.x types.
 */
@ClassMatcher(implementz = "io/vertx/core/http/HttpServerRequest", systemKey = "fr.mixin.vertx", interfaceType = HttpServerRequest.IFRHttpServerRequest.class)
public class HttpServerRequest {

    public Proxy$HttpMethod method() { return null; }

    public Proxy$MultiMap headers() { return null; }

    public Proxy$HttpServerResponse response() { return null; }

    @MixinMethod(mappings = {
            @Mapping(oldName = "java/mixins/fusionreactor/api/vertx/HttpServerRequest$Proxy$HttpMethod", newName = "io/vertx/core/http/HttpMethod")
    })
    public String $fr$method() {
        final Proxy$HttpMethod method = method();
        // A null HTTP method gives a null name instead of a NullPointerException.
        return method == null ? null : method.name();
    }

    @MixinMethod(mappings = {
            @Mapping(oldName = "java/mixins/fusionreactor/api/vertx/HttpServerRequest$Proxy$MultiMap", newName = "io/vertx/core/MultiMap")
    })
    public Map<String, String> $fr$headers() {
        // The first value of each header name.
        final Proxy$MultiMap headers = headers();
        final Map<String, String> map = new LinkedHashMap<String, String>();
        // The MultiMap get here is declared to return String, so, unlike the Micronaut map, no
        // cast is needed.
        for (String name : headers.names()) {
            map.put(name, headers.get(name));
        }
        return map;
    }

    @MixinMethod(mappings = {
            @Mapping(oldName = "java/mixins/fusionreactor/api/vertx/HttpServerRequest$Proxy$HttpServerResponse", newName = "io/vertx/core/http/HttpServerResponse")
    })
    public Object $fr$response() {
        // Returned as Object so callers need no Vert.x type; when the vertx mixin is on, the
        // response also implements IFRHttpServerResponse and can be cast to it.
        return response();
    }

    public static class Proxy$HttpMethod {
        public String name() { return null; }
    }

    public interface Proxy$MultiMap {
        Set<String> names();
        String get(String name);
    }

    public interface Proxy$HttpServerResponse {}

    /**
     * host, scheme, path, query and absoluteURI have no copied bodies, so they are the matched
     * request's own methods.
     */
    public interface IFRHttpServerRequest {
        String host();
        String scheme();
        String path();
        String query();
        String absoluteURI();
        String $fr$method();
        Map<String, String> $fr$headers();
        Object $fr$response();
    }
}
