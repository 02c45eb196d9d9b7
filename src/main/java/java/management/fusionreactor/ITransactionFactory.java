package java.management.fusionreactor;

import java.mixins.fusionreactor.api.jdbc.IFRDriver;
import java.util.Properties;

/**
 * Creates the agent's transactions; registered through Management.setTransactionFactory.
 */
public interface ITransactionFactory {
    ITransaction createTransaction(String flavour, String subFlavour, boolean track);

    ITransaction createSyntheticTransaction(String flavour, String subFlavour, long startTime, long endTime);

    /**
     * JdbcDriver.connect leaves the connection unregistered when this returns null or an excluded
     * driver.
     */
    IFRDriver createJdbcDriverProxy(String url, Properties info, Object connection);
}
