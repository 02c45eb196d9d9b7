/*
 * Contract for an APM transaction: description, flavour and sub-flavour, public and internal
 * property maps, parent-child and link relations, a trapped throwable, an error flag and a start
 * time, ended by close. VertxUtil creates one through the transaction factory, fills properties
 * while the request runs and calls close when the request ends.
 */
package java.management.fusionreactor;

/**
 * An APM transaction.
 *
 */
public interface ITransaction {

    long getTransactionId();

    void setSubFlavour(String name);

    /**
     * Set the transaction's description.
     *
     * @param description new description
     */
    void setDescription(String description);

    void setProperty(String key, Object o);

    void setInternalProperty(String key, Object o);

    /**
     * End the transaction.
     */
    void close();

    void link(long id);

    void link(ITransaction transaction);

    void addChild(long id);

    void addChild(ITransaction transaction);

    void setTrappedThrowable(Throwable t);

    <T> T getInternalProperty(String key);

    <T> T getConfiguration(String key, T t);

    Throwable getTrappedThrowable();

    void removeInternalProperty(String key);

    String getDescription();

    String getFlavour();

    String getSubFlavour();

    String getApplicationName();

    void setApplicationName(String primary, String fallback);

    void setTransactionName(String primary, String fallback);

    void setFlat(boolean asOuter);

    ITransaction getDeepestActiveChild();

    Object unwrap();

    Object getProperty(String key);

    void setFlaggedAsError(boolean flaggedAsError);

    long getStartTime();
}
