/*
 * Gives Redisson's RedisClient a $fr$getHost method, exposed through IRedisClient, that turns the
 * client's socket address into a host label for transactions.
 */
package java.mixins.fusionreactor.api.redisson;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.mixins.fusionreactor.api.MixinUtils;
import java.net.InetSocketAddress;

@ClassMatcher(value = "org/redisson/client/RedisClient", systemKey = "fr.mixin.redisson", interfaceType = RedisClient.IRedisClient.class)
public class RedisClient {
  public InetSocketAddress getAddr() {
    return null;
  }

  @MixinMethod
  public String $fr$getHost() {
    InetSocketAddress address = getAddr();
    // A null address yields the label "unknown".
    if (address == null) {
      return "unknown";
    }

    // getHostString returns the host name or literal as given, with no reverse lookup. Otherwise
    // toString gives the "hostname/ip:port" form.
    if (MixinUtils.isJava7()) {
      return address.getHostString();
    }
    return address.toString();
  }

  public interface IRedisClient {
    String $fr$getHost();
  }
}
