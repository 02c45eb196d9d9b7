package java.mixins.fusionreactor.api.httpclient;

import java.management.fusionreactor.ITransaction;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.FieldMixin;
import java.mixins.fusionreactor.annotations.MethodReplacer;
import java.mixins.fusionreactor.annotations.MixinMethod;

/**
 * This class is mixed into org.apache.http.concurrent.BasicFuture
 * and is used to attach transactions to Futures. T is the return type.
 */

@ClassMatcher(
        value = "org/apache/http/concurrent/BasicFuture",
        interfaceType = BasicFuture.IFRBasicFuture.class,
        systemKey = "fr.mixin.httpclient"
)
public class BasicFuture<T>
{

    /**
     * The mixed parent transaction this future belongs to.
     */
    @FieldMixin
    private ITransaction $fr$parent;

    /**
     * The mixed callback transaction created when the future finishes.
     * Null until one has been created.
     */
    @FieldMixin
    private ITransaction $fr$callback;

    /**
     * Method to add getters for the mixed transaction
     * @return The ITransaction object mixed into the class
     */
    @MixinMethod
    public ITransaction $fr$getParent()
    {
        // Null until a caller sets it, and reset to null once completed, failed or cancel
        // finishes.
        return $fr$parent;
    }

    /**
     * Method to add setters for the mixed transaction
     * @param txn The ITransaction to be stored in the object
     */
    @MixinMethod
    public void $fr$setParent(ITransaction txn)
    {
        $fr$parent = txn;
    }

    /**
     * Gets the mixed callback transaction.
     *
     * @return The mixed callback transaction
     */
    @MixinMethod
    public ITransaction $fr$getCallback()
    {
        return $fr$callback;
    }

    /**
     * Sets the mixed callback transaction.
     * @param txn The mixed transaction object
     */
    @MixinMethod
    public void $fr$setCallback(ITransaction txn)
    {
        $fr$callback = txn;
    }

    /**
     * Wrapper for the completed() (success) call for a Future. Gets the
     * mixed parent transaction and creates a callback transaction with
     * information. Transaction is closed once the original callback is
     * finished.
     *
     * @param result The result of the parent transaction
     * @return Success/failure of the callback
     */
    @MethodReplacer
    public boolean completed(T result)
    {
        ITransaction parent = null;
        ITransaction callback = null;

        try {
            // Any failure reading the mixed field is treated as no parent, so the original still
            // runs.
            parent = $fr$getParent();
        } catch (Throwable e) {
            // Do nothing, FR Mixin Failure
        }

        // Untracked futures skip all transaction work and behave exactly as the original.
        if (parent == null) {
            return $fr$completed(result);
        }

        // Everything here is best effort. A failure part way leaves whatever was already set and
        // moves on to the original call.
        try {
            // Now we need to create the child transaction
            long startTime = parent.getStartTime();
            // The callback is placed just after the parent's start: a parent starting at 1000
            // gives a callback from 1001 to 1002.
            callback = Management.getTransactionFactory().createSyntheticTransaction("HttpClient", "Completed", startTime + 1, startTime + 2);

            // Store the callback on this future
            // so that we can fetch it later.
            $fr$setCallback(callback);

            // Link the callbacks to the parent transaction
            parent.link(callback);

            // Get the description from the parent
            // transaction and write it to the link
            // as well to ensure that the parent and
            // link are properly represented.
            callback.setDescription
                    (
                            "Callback: " + parent.getDescription()
                    );

            Object queryProperty = parent.getProperty("QueryString");
            if(queryProperty != null)
            {
                // A non-String value makes this cast throw, and the catch skips the ignore marker
                // that follows.
                callback.setProperty("QueryString", (String) queryProperty);
            }

            // Mark the callback transaction as one to ignore.
            callback.setInternalProperty("__txn_hc_ignore", "Ignore me.");
        } catch (Throwable e) {
            // Do nothing, FR Mixin Failure
        }

        final boolean completed;
        // Finally run the original
        // completed method
        try {
            // The original result is returned unchanged. If it throws, the finally block still
            // runs and the exception propagates.
            completed = $fr$completed(result);
        } finally {

            // Close the callback transaction and
            // clear the mixed transactions.
            try {
                // The callback is null when creating it failed, so only a created callback is
                // closed.
                if (callback != null) {
                    callback.close();
                }

                // Clearing the parent means a later completed, failed or cancel call on this
                // future finds no parent, passes straight through and creates no second callback.
                $fr$setParent(null);
                $fr$setCallback(null);
            } catch (Throwable e) {
                // Do nothing, FR Mixin Failure
            }

        }
        return completed;
    }

    /**
     * Wrapper for the failed() (failure) call for a Future. Gets the
     * mixed parent transaction and creates a callback transaction with
     * information. Transaction is closed once the original callback is
     * finished.
     *
     * @param result The exception of the parent transaction
     * @return Success/failure of the callback
     */
    @MethodReplacer
    public boolean failed(Exception result)
    {
        ITransaction parent = null;
        ITransaction callback = null;

        try {
            parent = $fr$getParent();
        } catch (Throwable e) {
            // Do nothing, FR Mixin Failure
        }

        if (parent == null) {
            return $fr$failed(result);
        }

        // Same steps as completed(), with a "Failed" callback.
        try {
            // Now we need to create the child transaction
            long startTime = parent.getStartTime();
            callback = Management.getTransactionFactory().createSyntheticTransaction("HttpClient", "Failed", startTime + 1, startTime + 2);

            // Store the callback on this future
            // so that we can fetch it later.
            $fr$setCallback(callback);

            // Link the callbacks to the parent transaction
            parent.link(callback);

            // Get the description from the parent
            // transaction and write it to the link
            // as well to ensure that the parent and
            // link are properly represented.
            callback.setDescription
                    (
                            "Callback: " + parent.getDescription()
                    );

            Object queryProperty = parent.getProperty("QueryString");
            if(queryProperty != null)
            {
                callback.setProperty("QueryString", (String) queryProperty);
            }

            // Mark the callback transaction as one to ignore.
            callback.setInternalProperty("__txn_hc_ignore", "Ignore me.");
        } catch (Throwable e) {
            // Do nothing, FR Mixin Failure
        }

        final boolean failed;
        // Finally run the original
        // failed method
        try {
            failed = $fr$failed(result);
        } finally {

            // Close the callback transaction and
            // clear the mixed transactions.
            try {
                if (callback != null) {
                    callback.close();
                }

                $fr$setParent(null);
                $fr$setCallback(null);
            } catch (Throwable e) {
                // Do nothing, FR Mixin Failure
            }

        }
        return failed;
    }

    /**
     * Wrapper for the cancel() call for a Future. Gets the
     * mixed parent transaction and creates a callback transaction with
     * information. Transaction is closed once the original callback is
     * finished.
     *
     * @param result Whether the running task may be interrupted
     * @return Success/failure of the callback
     */
    @MethodReplacer
    public boolean cancel(boolean result)
    {
        ITransaction parent = null;
        ITransaction callback = null;

        try {
            parent = $fr$getParent();
        } catch (Throwable e) {
            // Do nothing, FR Mixin Failure
        }

        if (parent == null) {
            return $fr$cancel(result);
        }

        // Same steps as completed(), with a "Cancelled" callback.
        try {
            // Now we need to create the child transaction
            long startTime = parent.getStartTime();
            callback = Management.getTransactionFactory().createSyntheticTransaction("HttpClient", "Cancelled", startTime + 1, startTime + 2);

            // Store the callback on this future
            // so that we can fetch it later.
            $fr$setCallback(callback);

            // Link the callbacks to the parent transaction
            parent.link(callback);

            // Get the description from the parent
            // transaction and write it to the link
            // as well to ensure that the parent and
            // link are properly represented.

            callback.setDescription
                    (
                            "Callback: " + parent.getDescription()
                    );

            Object queryProperty = parent.getProperty("QueryString");
            if(queryProperty != null)
            {
                callback.setProperty("QueryString", (String) queryProperty);
            }

            // Mark the callback transaction as one to ignore.
            callback.setInternalProperty("__txn_hc_ignore", "Ignore me.");
        } catch (Throwable e) {
            // Do nothing, FR Mixin Failure
        }

        final boolean cancel;
        // Finally run the original
        // cancel method
        try {
            cancel = $fr$cancel(result);
        } finally {

            // Close the callback transaction and
            // clear the mixed transactions.
            try {
                if (callback != null) {
                    callback.close();
                }

                $fr$setParent(null);
                $fr$setCallback(null);
            } catch (Throwable e) {
                // Do nothing, FR Mixin Failure
            }

        }
        return cancel;
    }

    /**
     * Placeholder for the original completed() method.
     *
     * @param result The result of the parent transaction
     * @return Success/failure of the callback
     */
    private boolean $fr$completed(T result) {
        return false;
    }

    /**
     * Placeholder for the original failed() method.
     *
     * @param result The exception of the parent transaction
     * @return Success/failure of the callback
     */
    private boolean $fr$failed(Exception result) {
        return false;
    }

    /**
     * Placeholder for the original cancel() method.
     *
     * @param result Whether the running task may be interrupted
     * @return Success/failure of the callback
     */
    private boolean $fr$cancel(boolean result) {
        return false;
    }

    /**
     * setCallback is left off, so through this interface the callback can be read but not
     * replaced.
     */
    public interface IFRBasicFuture
    {
        @SuppressWarnings("unused")
        void $fr$setParent(ITransaction txn);
        @SuppressWarnings("unused")
        ITransaction $fr$getParent();
        @SuppressWarnings("unused")
        ITransaction $fr$getCallback();
    }
}
