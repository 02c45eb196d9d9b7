/*
 * Adds transaction tracking to Redisson's promise. $fr$setTransaction attaches a transaction. When
 * trySuccess or tryFailure first completes the promise, the completion time is saved in
 * $fr$endTime and $fr$callback runs. That creates a closed synthetic Redis Callback transaction
 * linked to the attached one. If no transaction is attached yet, $fr$retry is set so $fr$callback
 * can be run again later through IFRRedissonPromise, still using the saved end time.
 */
package java.mixins.fusionreactor.api.redisson;

import java.management.fusionreactor.ITransaction;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.FieldMixin;
import java.mixins.fusionreactor.annotations.MethodReplacer;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.mixins.fusionreactor.api.MixinUtils;

@ClassMatcher(value = "org/redisson/misc/RedissonPromise", systemKey = "fr.mixin.redisson", interfaceType = RedissonPromise.IFRRedissonPromise.class)
public class RedissonPromise<T> {
  
  /**
   * Typed as Object, so $fr$callback checks it with instanceof before use. A null value counts as
   * not attached.
   */
  @FieldMixin
  public Object $fr$transaction;
  
  /**
   * Completion time in milliseconds, set just before each $fr$callback call from trySuccess or
   * tryFailure.
   */
  @FieldMixin
  public long $fr$endTime;

  @FieldMixin
  public boolean $fr$retry;
  
  public boolean $fr$trySuccess(final T result) { return false; }
  public boolean $fr$tryFailure(final Throwable cause) { return false; }
  
  @MixinMethod
  public void $fr$setTransaction(final ITransaction transaction) { $fr$transaction = transaction; }

  @MixinMethod
  public boolean $fr$retry() {
    return $fr$retry;
  }
  
  @MixinMethod
  public void $fr$callback() {
    if (!($fr$transaction instanceof ITransaction)) {
      // transaction is not available yet.
      // mark that we need to retry
      this.$fr$retry = true;
      return;
    }

    final ITransaction request = (ITransaction) $fr$transaction;
    // The callback starts one millisecond after the request, and its end is never earlier than
    // that. For example, a request started at 1000 and completed at 1000 gives start 1001 with the
    // end raised to 1001.
    long startTime = (request.getStartTime() + 1L);
    long endTime = $fr$endTime;
    if (endTime < startTime) {
      endTime = startTime;
    }

    final ITransaction callback = Management.getTransactionFactory()
      .createSyntheticTransaction("Redis", "Callback", startTime, endTime);
    // Linked to the request before closing, so the closed callback appears under it.
    request.link(callback);
    
    callback.setDescription("Callback: " + request.getDescription());
    callback.setInternalProperty("__txn_hc_ignore", "Ignore me.");
    callback.close();
  }
  
  @MethodReplacer
  public boolean trySuccess(final T result) {
    // The original trySuccess runs first, and its result is returned even if creating the callback
    // fails. Such failures are only debug-logged. A promise that was already complete gets no
    // second callback.
    final boolean success = $fr$trySuccess(result);
    if (!success) {
      return success;
    }
    
    try {
      $fr$endTime = System.currentTimeMillis();
      $fr$callback();
    } catch (Throwable t) {
      MixinUtils.debugLogError("error creating Redisson success callback", t);
    }
    
    return success;
  }
  
  @MethodReplacer
  public boolean tryFailure(final Throwable cause) {
    // Mirrors trySuccess: callback work happens only on the first completion, and its errors never
    // change the returned result.
    final boolean success = $fr$tryFailure(cause);
    if (!success) {
      return success;
    }
    
    try {
      $fr$endTime = System.currentTimeMillis();
      $fr$callback();
    } catch (Throwable t) {
      MixinUtils.debugLogError("error creating Redisson failure callback", t);
    }
    
    return success;
  }
  
  public interface IFRRedissonPromise {
    void $fr$setTransaction(final ITransaction transaction);
    void $fr$callback();
    boolean $fr$retry();
  }
}
