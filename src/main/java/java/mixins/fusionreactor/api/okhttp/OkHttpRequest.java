package java.mixins.fusionreactor.api.okhttp;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.util.List;

@ClassMatcher(value = "okhttp3/Request", systemKey = "fr.mixin.okhttp", interfaceType = OkHttpRequest.IFRRequest.class)
public class OkHttpRequest {

  /**
   * The values of the request's headers of this name; an empty list when it has none.
   */
  @MixinMethod
  public List<String> $fr$headerValues(final String name) {
    return headers(name);
  }

  public List<String> headers(final String name) {
    return null;
  }

  public interface IFRRequest {
    List<String> $fr$headerValues(final String name);
  }
}
