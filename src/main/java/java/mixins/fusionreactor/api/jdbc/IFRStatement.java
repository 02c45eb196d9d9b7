package java.mixins.fusionreactor.api.jdbc;

/**
 * The request a statement reports its executions, batch and result sets to.
 */
public interface IFRStatement extends AutoCloseable
{
    void commonExecuteStart(String sql);

    void commonExecuteEnd();

    void setTrappedThrowable(Throwable throwable);

    void disable();

    void enable();

    IFRResultSet createResultSet(Object resultSet);

    void registerResultSet(Object resultSet);

    void addBatchStatement(String sql);

    void clearBatch();

    @Override
    void close();
}
