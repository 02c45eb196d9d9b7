/*
 * Hooks JDBC driver classes so that connect can link each new connection to a driver proxy.
 * connect obtains the connection first, then returns it unlinked if the driver class is excluded,
 * the connection lacks IConnection, no transaction factory exists, or the factory gives a null or
 * excluded proxy. Otherwise the proxy is stored through $fr$setMetaData, where JdbcConnection's
 * statement methods read it.
 */
package java.mixins.fusionreactor.api.jdbc;

import java.management.fusionreactor.ITransactionFactory;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.IMixinExcludeChecker;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MethodReplacer;
import java.mixins.fusionreactor.api.JDBCUtils;
import java.mixins.fusionreactor.api.MixinUtils;
import java.util.Properties;

@ClassMatcher(
        implementz = "java/sql/Driver",
        interfaceType = JdbcDriver.IDriver.class,
        systemKey = "fr.jdbc.mixins.enabled")
public class JdbcDriver implements IMixinExcludeChecker
{
    public interface IDriver
    {
    }

    public JdbcDriver()
    {
    }

    /**
     * Same binary-name rule as in JdbcConnection: Proxy$Connection maps to Connection and
     * Proxy$SQLException to SQLException.
     */
    @MethodReplacer(mappings =
    {
        @Mapping(
                oldName = "java/mixins/fusionreactor/api/jdbc/JdbcDriver$Proxy$Connection",
                newName = "java/sql/Connection"),
        @Mapping(
                oldName = "java/mixins/fusionreactor/api/jdbc/JdbcDriver$Proxy$SQLException",
                newName = "java/sql/SQLException")
    })
    public Proxy$Connection connect(String url, Properties info) throws Proxy$SQLException
    {
        Proxy$Connection connection = $fr$connect(url, info);

        Class<?> aClass = this.getClass();
        // Checked after connecting, so an excluded driver still opens the connection and returns
        // it as is.
        if (JDBCUtils.isDriverExcluded(aClass.getName()))
        {
            MixinUtils.debugLogInfo("Driver is excluded " + aClass.getName());
            return connection;
        }

        // Only connections carrying the JdbcConnection mixin can hold a proxy; others, and null,
        // fail here.
        if (connection instanceof JdbcConnection.IConnection)
        {
            ITransactionFactory transactionFactory = Management.getTransactionFactory();
            if (transactionFactory != null )
            {
                // The factory receives the URL, properties and the new connection.
                IFRDriver jdbcDriverProxy = transactionFactory.createJdbcDriverProxy(url, info, connection);
                if (jdbcDriverProxy == null)
                {
                    return connection;
                }
                // A proxy that reports itself excluded is dropped, leaving the connection
                // unlinked.
                if (jdbcDriverProxy.isExcluded())
                {
                    return connection;
                }
                ((JdbcConnection.IConnection)connection).$fr$setMetaData(jdbcDriverProxy);
            }
        }

        return connection;
    }

    public Proxy$Connection $fr$connect(String url, Properties info) throws Proxy$SQLException
    {
        // As shown this yields null, so connect returns null after the instanceof test fails.
        return null;
    }

    @Override
    public boolean isExcluded(String clazzName)
    {
        return JDBCUtils.isExcluded(clazzName);
    }

    // Placeholder types, rewritten to java.sql.Connection and java.sql.SQLException through the MethodReplacer mappings
    private class Proxy$Connection
    {
    }

    /**
     * Extends Exception so it is legal in connect's throws clause.
     */
    private class Proxy$SQLException extends Exception
    {
    }
}
