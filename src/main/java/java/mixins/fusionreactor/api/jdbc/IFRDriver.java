package java.mixins.fusionreactor.api.jdbc;

/**
 * The agent's view of a connection's driver, made by ITransactionFactory.createJdbcDriverProxy.
 * JdbcConnection asks it for a request for each statement it creates.
 */
public interface IFRDriver
{
    boolean isExcluded();

    IFRStatement createJdbcStatement(String sql);

    IFRPreparedStatement createJdbcPreparedStatement(String sql);

    IFRCallableStatement createJdbcCallableStatement(String sql);
}
