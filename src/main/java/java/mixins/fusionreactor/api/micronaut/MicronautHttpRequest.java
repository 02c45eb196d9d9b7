/*
 * Adds three fields to NettyHttpRequest for a transaction, a start time and a failed response's
 * throwable, with one setter for each. It also adds accessors for the method name and a header
 * map, all reached through IFRMicronautHttpRequest. getMethodName and getHeaders return null here;
 * once the methods are copied into the matched class, the calls resolve to that class's own
 * members of those names.
 */
package java.mixins.fusionreactor.api.micronaut;

import java.management.fusionreactor.ITransaction;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.FieldMixin;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The request that MicronautRoutingInBoundHandler tracks; it keeps the request's transaction,
 * start time and the throwable of a failed response.
 */
@ClassMatcher(interfaceType = MicronautHttpRequest.IFRMicronautHttpRequest.class, value = "io/micronaut/http/server/netty/NettyHttpRequest", systemKey = "fr.mixin.micronaut")
public class MicronautHttpRequest {

  /**
   * Added to the matched class; starts null until $fr$setTransaction writes it.
   */
  @FieldMixin
  public ITransaction $fr$transaction;

  /**
   * Added to the matched class; stays 0 until $fr$setStartTime writes it.
   */
  @FieldMixin
  public long $fr$startTime;

  @FieldMixin
  public Throwable $fr$responseThrowable;

  public String getMethodName() { return null; }

  public Proxy$HttpHeaders getHeaders() { return null; }

  @MixinMethod
  public String $fr$getMethod() {
    return getMethodName();
  }

  /**
   * The mapping retypes Proxy$HttpHeaders as Micronaut's HttpHeaders in the copied body, so
   * names() and get() call that type.
   */
  @MixinMethod(mappings = {
    @Mapping(oldName = "java/mixins/fusionreactor/api/micronaut/MicronautHttpRequest$Proxy$HttpHeaders", newName = "io/micronaut/http/HttpHeaders")
  })
  public Map<String, String> $fr$getHeaderMap() {
    // The first value of each header, in the request's order.
    final Proxy$HttpHeaders headers = getHeaders();
    final Map<String, String> map = new LinkedHashMap<String, String>();
    for (String name : headers.names()) {
      // get returns Object here, so each value is cast to String before it is stored.
      map.put(name, (String) headers.get(name));
    }
    return map;
  }

  @MixinMethod
  public void $fr$setTransaction(final ITransaction transaction) { $fr$transaction = transaction; }

  @MixinMethod
  public void $fr$setStartTime(final long startTime) { $fr$startTime = startTime; }

  @MixinMethod
  public void $fr$setResponseThrowable(final Throwable throwable) { $fr$responseThrowable = throwable; }

  public interface Proxy$HttpHeaders {
    Set<String> names();
    Object get(CharSequence name);
  }

  /**
   * getUri has no copied body here, so it must already be a method of the matched request class.
   */
  public interface IFRMicronautHttpRequest {
    URI getUri();
    String $fr$getMethod();
    Map<String, String> $fr$getHeaderMap();
    void $fr$setTransaction(ITransaction transaction);
    void $fr$setStartTime(long startTime);
    void $fr$setResponseThrowable(Throwable throwable);
  }
}
