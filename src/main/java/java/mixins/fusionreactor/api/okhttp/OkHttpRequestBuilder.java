/*
 * Gives OkHttp's Request.Builder a $fr$addHeader method, exposed through IFROkHttpRequestBuilder,
 * that calls the builder's addHeader and returns nothing. The Mapping renames the proxy builder
 * type so the call's return type matches the OkHttp builder.
 */
package java.mixins.fusionreactor.api.okhttp;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MixinMethod;

@ClassMatcher(value = "okhttp3/Request$Builder", systemKey = "fr.mixin.okhttp", interfaceType = OkHttpRequestBuilder.IFROkHttpRequestBuilder.class)
public class OkHttpRequestBuilder {
  
  @MixinMethod(
    mappings = {
      @Mapping(oldName = "java/mixins/fusionreactor/api/okhttp/OkHttpRequestBuilder$Proxy$RequestBuilder", newName = "okhttp3/Request$Builder")
    }
  )
  public void $fr$addHeader(final String name, final String value) {
    addHeader(name, value);
  }
  
  public Proxy$RequestBuilder addHeader(final String name, final String value) {
    return null;
  }
  
  /**
   * Callers cast a builder to this interface to add a header without using the builder's return
   * type.
   */
  public interface IFROkHttpRequestBuilder {
    public void $fr$addHeader(final String name, final String value);
  }
  
  private static class Proxy$RequestBuilder {}
}
