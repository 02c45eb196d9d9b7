/*
 * Exposes the redisClient field of Redisson's RedisConnection through IFRRedisConnection, so the
 * client can be reached from a connection.
 */
package java.mixins.fusionreactor.api.redisson;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.FieldGetter;

@ClassMatcher(value = "org/redisson/client/RedisConnection", systemKey = "fr.mixin.redisson", interfaceType = RedisConnection.IFRRedisConnection.class)
abstract public class RedisConnection {

  /**
   * fieldType gives the field's declared Redisson type, while the getter returns it as Object.
   */
  @FieldGetter(value = "redisClient", fieldType = "org/redisson/client/RedisClient")
  public abstract Object $fr$redisClient();

  public interface IFRRedisConnection {
    Object $fr$redisClient();
  }
}
