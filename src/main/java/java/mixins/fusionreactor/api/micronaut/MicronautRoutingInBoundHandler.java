/*
 * Tracks each inbound Micronaut request as a transaction. channelRead0 extracts span context from
 * the request, creates a transaction, stores it and the start time on the request mixin, and
 * records a description, query string, pivot, headers and cookies. It then always hands the
 * request to $fr$channelRead0, attaches anything that call throws, and closes the transaction.
 * Requests without the IFRMicronautHttpRequest mixin pass straight through with no transaction.
 * The two exceptionCaughtInternal overloads store the thrown error on the request mixin before
 * delegating.
 */
package java.mixins.fusionreactor.api.micronaut;

import java.management.fusionreactor.ITransaction;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MethodReplacer;
import java.mixins.fusionreactor.api.VertxUtil;
import java.net.URI;
import java.util.Map;
import java.util.Set;

@ClassMatcher(interfaceType = MicronautRoutingInBoundHandler.IFRMicronautRoutingInBoundHandler.class, value = "io/micronaut/http/server/netty/RoutingInBoundHandler", systemKey = "fr.mixin.micronaut")
public class MicronautRoutingInBoundHandler {

  /**
   * channelRead0 calls this on every path to hand the request on, and each call reaches it exactly
   * once.
   */
  protected void $fr$channelRead0(final Proxy$ChannelHandlerContext ctx, final Proxy$HttpRequest request) {}
  
  @MethodReplacer(
    mappings = {
      @Mapping(oldName = "java/mixins/fusionreactor/api/micronaut/MicronautRoutingInBoundHandler$Proxy$ChannelHandlerContext", newName = "io/netty/channel/ChannelHandlerContext"),
      @Mapping(oldName = "java/mixins/fusionreactor/api/micronaut/MicronautRoutingInBoundHandler$Proxy$HttpRequest", newName = "io/micronaut/http/HttpRequest"),
      @Mapping(oldName = "java/mixins/fusionreactor/api/micronaut/MicronautRoutingInBoundHandler$Proxy$Cookie", newName = "io/micronaut/http/cookie/Cookie"),
      @Mapping(oldName = "java/mixins/fusionreactor/api/micronaut/MicronautRoutingInBoundHandler$Proxy$Cookies", newName = "io/micronaut/http/cookie/Cookies")
    }
  )
  protected void channelRead0(final Proxy$ChannelHandlerContext ctx, final Proxy$HttpRequest request) {
    // Requests lacking the mixin cannot hold a transaction, so they are handed on untracked.
    if (!(request instanceof MicronautHttpRequest.IFRMicronautHttpRequest)) {
      $fr$channelRead0(ctx, request);
      return;
    }
    
    // Declared outside the try so the finally block can attach a throwable and close it. If
    // creating the transaction fails, it stays null and the finally block only delegates.
    ITransaction txn = null;
    
    // The empty catch drops any failure while recording, so a fault here never stops the request
    // being handled.
    try {
      Management.getSpanInjector().extract(request);
      
      txn = Management.getTransactionFactory().createTransaction("Micronaut", "Request", true);
      txn.setProperty("__transit_txn_flavor", txn.getFlavour());
        
      final MicronautHttpRequest.IFRMicronautHttpRequest mixin = (MicronautHttpRequest.IFRMicronautHttpRequest)request;
      mixin.$fr$setTransaction(txn);
      mixin.$fr$setStartTime(System.currentTimeMillis());
      
      final URI requestURI = mixin.getUri();
      
      if (requestURI != null) {
        final String uriPath = requestURI.getPath();
        final String queryString = requestURI.getQuery();
        
        if (uriPath != null) {
          // For example, a GET on path "/orders" gives the description "GET - /orders".
          txn.setDescription(mixin.$fr$getMethod() + " - " + uriPath);
        }
        
        // An empty query string records nothing, not even a QueryString property.
        if ((queryString != null) && (!queryString.isEmpty())) {
          txn.setProperty("QueryString", queryString);
            
          if (uriPath != null) {
            // Only parameter names are kept in the pivot. For example, path "/orders" with query
            // "id=5&all" gives "/orders?id=?&all", as for Vert.x.
            txn.setInternalProperty("__txn_pivot", uriPath + VertxUtil.secure(queryString));
          }
        }
      }
      
      final Map<String, String> reqHeaders = mixin.$fr$getHeaderMap();
      
      int headerCount = 0;
      // Both limits come from system properties, defaulting to 128 characters per value and 15
      // headers.
      int requestHeaderValueLengthLimit = Integer.getInteger("fr.transaction.micronaut.header.value.limit", 128);
      int requestHeaderCountLimit = Integer.getInteger("fr.transaction.micronaut.request.header.limit", 15);
      final Set<String> keySet = reqHeaders.keySet();
      for (String header: keySet) {
        // For example, 20 headers with a limit of 15 record 15 of them, store 5 as untracked, and
        // stop the loop.
        if (headerCount >= requestHeaderCountLimit) {
          txn.setInternalProperty("Request/Header/UntrackedHeaders", keySet.size() - requestHeaderCountLimit);
          break;
        }

        String value = reqHeaders.get(header);
        // A null value is stored as is. With the limit of 128, a 200-character value keeps its
        // first 128 characters plus "...]".
        if (value != null && value.length() > requestHeaderValueLengthLimit) {
          value = value.substring(0, requestHeaderValueLengthLimit) + "...]";
        }

        txn.setProperty("Request/Header/" + header, value);
        headerCount++;
      }
      
      // The full set of names is stored, including headers skipped by the count limit.
      txn.setProperty("Request/HeaderNames/", keySet);
      
      final Set<Proxy$Cookie> cookies = request.getCookies().getAll();
      final StringBuilder cookieString = new StringBuilder();

      if ((cookies != null) && (!cookies.isEmpty())) {
        for (Proxy$Cookie cookie: cookies) {
          final String name = cookie.getName();
          final String value = cookie.getValue();
          // Each cookie is written as "name=value;", so cookies a=1 and b=2 give "a=1;b=2;" in the
          // set's iteration order.
          cookieString.append(name).append("=").append(value).append(";");
        }
        
        txn.setProperty("Request/Cookies", cookieString.toString());
      }
    } catch (Throwable t) {}
    finally {
      try {
        // Runs whether or not recording succeeded.
        $fr$channelRead0(ctx, request);
      } catch (Throwable t) {
        if (txn != null) {
          // The throwable is attached to the transaction and then rethrown, so the caller still
          // sees it.
          txn.setTrappedThrowable(t);
        }
        
        throw t;
      } finally {
        if (txn != null) {
          // Closing in the inner finally ends the transaction whether the handler returned or
          // threw.
          txn.close();
        }
      }
    }
  }

  private void $fr$exceptionCaughtInternal(final Proxy$ChannelHandlerContext ctx, final Throwable t, final Proxy$NettyHttpRequest request) {}
  
  /**
   * The return inside try still runs the finally block, so untracked requests are delegated too.
   * The catch of Throwable drops any failure while storing the error.
   */
  @MethodReplacer(mappings = {
    @Mapping(oldName = "java/mixins/fusionreactor/api/micronaut/MicronautRoutingInBoundHandler$Proxy$ChannelHandlerContext", newName = "io/netty/channel/ChannelHandlerContext"),
    @Mapping(oldName = "java/mixins/fusionreactor/api/micronaut/MicronautRoutingInBoundHandler$Proxy$NettyHttpRequest", newName = "io/micronaut/http/server/netty/NettyHttpRequest")
  })
  private void exceptionCaughtInternal(final Proxy$ChannelHandlerContext ctx, final Throwable t, final Proxy$NettyHttpRequest request) {
    try {
      if (!(request instanceof MicronautHttpRequest.IFRMicronautHttpRequest)) {
        return;
      }
      
      final MicronautHttpRequest.IFRMicronautHttpRequest mixin = (MicronautHttpRequest.IFRMicronautHttpRequest)request;
      mixin.$fr$setResponseThrowable(t);
    } catch (Throwable e) {
    } finally {
      $fr$exceptionCaughtInternal(ctx, t, request);
    }
  }
  
  private void $fr$exceptionCaughtInternal(final Proxy$ChannelHandlerContext ctx, final Throwable t, final Proxy$NettyHttpRequest request, final boolean exception) {}

  /**
   * Same as the three-argument overload, passing the flag on unchanged. Only Exception is caught
   * here, so an Error while storing propagates once the delegate has run.
   */
  @MethodReplacer(mappings = {
    @Mapping(oldName = "java/mixins/fusionreactor/api/micronaut/MicronautRoutingInBoundHandler$Proxy$ChannelHandlerContext", newName = "io/netty/channel/ChannelHandlerContext"),
    @Mapping(oldName = "java/mixins/fusionreactor/api/micronaut/MicronautRoutingInBoundHandler$Proxy$NettyHttpRequest", newName = "io/micronaut/http/server/netty/NettyHttpRequest")
  })
  private void exceptionCaughtInternal(final Proxy$ChannelHandlerContext ctx, final Throwable t, final Proxy$NettyHttpRequest request, final boolean exception) {
    try {
      if (!(request instanceof MicronautHttpRequest.IFRMicronautHttpRequest)) {
        return;
      }
      
      final MicronautHttpRequest.IFRMicronautHttpRequest mixin = (MicronautHttpRequest.IFRMicronautHttpRequest)request;
      mixin.$fr$setResponseThrowable(t);
    } catch (Exception e) {
    } finally {
      $fr$exceptionCaughtInternal(ctx, t, request, exception);
    }
  }
  
  public class Proxy$NettyHttpRequest {}
  
  /**
   * Declares only the cookie accessor that channelRead0 uses.
   */
  public interface Proxy$Cookies {
    Set<Proxy$Cookie> getAll();
  }
  
  public interface Proxy$Cookie {
    String getName();
    String getValue();
  }
  
  public interface Proxy$ChannelHandlerContext {}
  public interface Proxy$HttpRequest {
    Proxy$Cookies getCookies();
  }
  
  /**
   * Marker interface named as interfaceType in the ClassMatcher.
   */
  public interface IFRMicronautRoutingInBoundHandler {}
}
