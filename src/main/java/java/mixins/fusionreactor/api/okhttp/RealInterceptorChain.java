/*
 * Wraps OkHttp's RealInterceptorChain.proceed so outgoing requests carry trace headers. A request
 * that has the OkHttpRequest mixin and no traceparent header is rebuilt: newBuilder gives a
 * builder, the span injector writes into it, and the built request goes to $fr$proceed. Every
 * other request goes to $fr$proceed unchanged, so exactly one $fr$proceed call is made per
 * proceed.
 */
package java.mixins.fusionreactor.api.okhttp;

import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MethodReplacer;
import java.util.List;

@ClassMatcher(value = "okhttp3/internal/http/RealInterceptorChain", systemKey = "fr.mixin.okhttp", interfaceType = RealInterceptorChain.IFRRealInterceptorChain.class)
public class RealInterceptorChain {
  public Proxy$Response $fr$proceed(final Proxy$Request request) { return null; }
  
  @MethodReplacer(mappings = {
    @Mapping(oldName = "java/mixins/fusionreactor/api/okhttp/RealInterceptorChain$Proxy$Response", newName = "okhttp3/Response"),
    @Mapping(oldName = "java/mixins/fusionreactor/api/okhttp/RealInterceptorChain$Proxy$Request", newName = "okhttp3/Request"),
    @Mapping(oldName = "java/mixins/fusionreactor/api/okhttp/RealInterceptorChain$Proxy$RequestBuilder", newName = "okhttp3/Request$Builder")
  })
  public Proxy$Response proceed(final Proxy$Request request) {
    // Span headers are injected only into requests that don't carry a traceparent header yet.
    if (!(request instanceof OkHttpRequest.IFRRequest)) {
      return $fr$proceed(request);
    }
    
    // An empty list means no traceparent. One or more values leaves the request untouched, so
    // existing trace context is not overwritten.
    final List<String> traceHeader = ((OkHttpRequest.IFRRequest)request).$fr$headerValues("traceparent");

    if (traceHeader.size() > 0) {
      return $fr$proceed(request);
    }
    
    // Injection works on a builder, and the request built from it, not the incoming one, is passed
    // on.
    final Proxy$RequestBuilder requestBuilder = request.newBuilder();
    Management.getSpanInjector().inject(requestBuilder);
    
    return $fr$proceed(requestBuilder.build());
  }
  
  private static class Proxy$Request {
    public Proxy$RequestBuilder newBuilder() { return null; }
  }
  
  private static class Proxy$RequestBuilder {
    public Proxy$Request build() { return null; }
  }
  
  private interface Proxy$Response {}

  public interface IFRRealInterceptorChain {}
}
