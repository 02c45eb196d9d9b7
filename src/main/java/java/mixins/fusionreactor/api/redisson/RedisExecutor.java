/*
 * Wraps Redisson's RedisExecutor.getConnection to record which Redis host serves a command. After
 * $fr$getConnection returns a future, the connection is read without waiting. If its client has
 * the RedisClient mixin and the executor's source has the NodeSource mixin with a transaction, the
 * host is written onto that transaction. The same future is returned on every path, and any
 * failure while recording is dropped.
 */
package java.mixins.fusionreactor.api.redisson;

import java.management.fusionreactor.ITransaction;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MethodReplacer;

@ClassMatcher(value = "org/redisson/command/RedisExecutor", systemKey = "fr.mixin.redisson", interfaceType = RedisExecutor.IRedisExecutor.class)
public class RedisExecutor {
  /**
   * Read only to reach the transaction attached to the node source.
   */
  protected Proxy$NodeSource source = null;

  protected Proxy$RFuture<Proxy$RedisConnection> $fr$getConnection() { return null; }

  @MethodReplacer(mappings = {
    @Mapping(oldName = "java/mixins/fusionreactor/api/redisson/RedisExecutor$Proxy$RFuture", newName = "org/redisson/api/RFuture"),
    @Mapping(oldName = "java/mixins/fusionreactor/api/redisson/RedisExecutor$Proxy$RedisConnection", newName = "org/redisson/client/RedisConnection"),
    @Mapping(oldName = "java/mixins/fusionreactor/api/redisson/RedisExecutor$Proxy$RedisClient", newName = "org/redisson/client/RedisClient"),
    @Mapping(oldName = "java/mixins/fusionreactor/api/redisson/RedisExecutor$Proxy$NodeSource", newName = "org/redisson/connection/NodeSource"),
  })
  protected Proxy$RFuture<Proxy$RedisConnection> getConnection() {
    // Called before any check, so the connection is requested exactly once whether or not
    // recording succeeds.
    Proxy$RFuture<Proxy$RedisConnection> future = $fr$getConnection();
    try {
      // A null from getNow means the connection is not yet available. The future is returned and
      // nothing is recorded for this call.
      Proxy$RedisConnection connection = future.getNow();
      if (connection == null) {
        return future;
      }

      Proxy$RedisClient client = connection.getRedisClient();
      if (!(client instanceof RedisClient.IRedisClient)) {
        return future;
      }

      if (!(source instanceof NodeSource.INodeSource)) {
        return future;
      }

      final ITransaction transaction = ((NodeSource.INodeSource) source).$fr$getTransaction();
      if (transaction == null) {
        return future;
      }

      final String host = ((RedisClient.IRedisClient) client).$fr$getHost();
      // The host is stored twice: as the visible "address" property and as the internal data
      // source.
      transaction.setProperty("address", host);
      transaction.setInternalProperty("__txn_data_source", host);

    } catch (Throwable t) {
    }

    return future;
  }

  private static class Proxy$NodeSource {}
  private static class Proxy$RedisConnection {
    Proxy$RedisClient getRedisClient() { return null; }
  }

  private static class Proxy$RedisClient {}

  public interface Proxy$RFuture<T> {
    T getNow();
  }
  public interface IRedisExecutor {}
}
