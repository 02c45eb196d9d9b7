/*
 * Adds a transaction field to Redisson's NodeSource, along with a getter and a setter. Both are
 * reached by casting a NodeSource to INodeSource, which the class is given. The field reads null
 * until it is set.
 */
package java.mixins.fusionreactor.api.redisson;

import java.management.fusionreactor.ITransaction;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.FieldMixin;
import java.mixins.fusionreactor.annotations.MixinMethod;

/**
 * Carries the transaction of a command to RedisExecutor.getConnection; the host sets it.
 */
@ClassMatcher(value = "org/redisson/connection/NodeSource", systemKey = "fr.mixin.redisson", interfaceType = NodeSource.INodeSource.class)
public class NodeSource {
  @FieldMixin
  public ITransaction $fr$transaction;

  @MixinMethod
  public ITransaction $fr$getTransaction() {
    return $fr$transaction;
  }

  @MixinMethod
  public void $fr$setTransaction(final ITransaction transaction) {
    $fr$transaction = transaction;
  }

  /**
   * Cast a NodeSource to this interface to read or write the added field.
   */
  public interface INodeSource {
    ITransaction $fr$getTransaction();
    void $fr$setTransaction(final ITransaction transaction);
  }
}
