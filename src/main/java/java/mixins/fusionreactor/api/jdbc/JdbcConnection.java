/*
 * Hooks JDBC connection classes so that each statement they create can carry a request object
 * taken from a per-connection driver proxy. JdbcDriver.connect stores that proxy through
 * $fr$setMetaData into the $fr$ifrDriver field. Every createStatement, prepareCall and
 * prepareStatement overload then reads it back through $fr$getDriver. With no proxy stored, an
 * overload logs and returns whatever the matching $fr$ method yields. With a proxy, it first asks
 * the proxy for a request object, then obtains the statement, and attaches the request only when
 * the statement implements JdbcStatement.Statement.
 */
package java.mixins.fusionreactor.api.jdbc;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.FieldMixin;
import java.mixins.fusionreactor.annotations.IMixinExcludeChecker;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MethodReplacer;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.mixins.fusionreactor.api.JDBCUtils;
import java.mixins.fusionreactor.api.MixinUtils;

/**
 * The matcher names java/sql/Connection as the interface to match, IConnection as the exposed type
 * and fr.jdbc.mixins.enabled as its system key; isExcluded at the bottom lets JDBCUtils reject
 * individual class names.
 */
@ClassMatcher(
        implementz = "java/sql/Connection",
        interfaceType = JdbcConnection.IConnection.class,
        systemKey = "fr.jdbc.mixins.enabled")
public class JdbcConnection implements IMixinExcludeChecker
{
    /**
     * JdbcDriver.connect reaches the setter through this interface, testing a connection with
     * instanceof before casting to it.
     */
    public interface IConnection
    {
        /**
         * Passing null here puts every statement method back on its plain delegation path.
         */
        void $fr$setMetaData(IFRDriver driver);
    }

    /**
     * Per-connection driver proxy that stays null until $fr$setMetaData runs; every statement
     * factory in this class branches on it.
     */
    @FieldMixin
    private IFRDriver $fr$ifrDriver;

    public JdbcConnection()
    {
    }

    /**
     * Plain assignment with no guard, so a later call replaces an earlier proxy and a null
     * argument clears it.
     */
    @MixinMethod
    public void $fr$setMetaData(IFRDriver driver) 
    { 
        this.$fr$ifrDriver = driver; 
    }
    
    /**
     * Single read point for the proxy used by every statement factory below; it does no lookup and
     * creates nothing.
     */
    @MixinMethod
    public IFRDriver $fr$getDriver()
    {
        return $fr$ifrDriver;
    }

    /**
     * Creates a plain Statement, and since no SQL text exists yet the request is made with
     * createJdbcStatement(null). Each overload below follows the same steps: read the proxy,
     * create a request, get the statement from the matching $fr$ method, attach the request if
     * possible, return.
     */
    @MethodReplacer(mappings =
    {
        @Mapping(
                oldName = "java/mixins/fusionreactor/api/jdbc/JdbcConnection$Proxy$Statement",
                newName = "java/sql/Statement"),
        @Mapping(
                oldName = "java/mixins/fusionreactor/api/jdbc/JdbcConnection$Proxy$SQLException",
                newName = "java/sql/SQLException")
    })
    public Proxy$Statement createStatement() throws Proxy$SQLException
    {
        // Read once into a local, so the null check and the later proxy call use the same value
        // even if the field changes in between.
        IFRDriver driver = $fr$getDriver();
        // No proxy means the connection was never linked, for instance because JdbcDriver.connect
        // found the driver excluded or got a null proxy; the statement then comes back untouched.
        if (driver == null)
        {
            // Logs the concrete connection class name, so connection types that run unlinked can
            // be spotted in debug output.
            MixinUtils.debugLogInfo("Driver is null " + this.getClass().getName());
            return $fr$createStatement();
        }
        // The request is created before the statement and is not closed here; it is handed to the
        // statement only when the instanceof test below succeeds.
        @SuppressWarnings("resource")
        IFRStatement jdbcRequest = driver.createJdbcStatement(null);
        // Same arguments as the caller received; any exception from the delegate propagates
        // unchanged, and the request made above is then not attached.
        Proxy$Statement statement = $fr$createStatement();
        // Only statements implementing JdbcStatement.Statement can take the request; any other
        // object, and null, fails instanceof and is returned without it.
        if(statement instanceof JdbcStatement.Statement)((JdbcStatement.Statement)statement).$fr$setTransaction(jdbcRequest);
        return statement;      
    }
    
    /**
     * As shown this yields null, which the caller above handles because null fails the instanceof
     * test and is returned as is.
     */
    public Proxy$Statement $fr$createStatement() throws Proxy$SQLException
    {
        return null;
    }
    
    /**
     * Same flow with result-set type and concurrency, e.g. ResultSet.TYPE_SCROLL_INSENSITIVE and
     * ResultSet.CONCUR_READ_ONLY, which go unchanged to the two-int $fr$createStatement; the
     * request is still created with null SQL.
     */
    @MethodReplacer(mappings =
    {
        @Mapping(
                oldName = "java/mixins/fusionreactor/api/jdbc/JdbcConnection$Proxy$Statement",
                newName = "java/sql/Statement"),
        @Mapping(
                oldName = "java/mixins/fusionreactor/api/jdbc/JdbcConnection$Proxy$SQLException",
                newName = "java/sql/SQLException")
    })
    public Proxy$Statement createStatement(int resultSetType, int resultSetConcurrency) throws Proxy$SQLException
    {
        IFRDriver driver = $fr$getDriver();
        if (driver == null)
        {
            MixinUtils.debugLogInfo("Driver is null " + this.getClass().getName());
            return $fr$createStatement(resultSetType, resultSetConcurrency);
        }
        // The request comes from the proxy alone; the type and concurrency values never reach it.
        @SuppressWarnings("resource")
        IFRStatement jdbcRequest = driver.createJdbcStatement(null);
        Proxy$Statement statement = $fr$createStatement(resultSetType, resultSetConcurrency);
        if(statement instanceof JdbcStatement.Statement)((JdbcStatement.Statement)statement).$fr$setTransaction(jdbcRequest);
        return statement;      
    }
    
    public Proxy$Statement $fr$createStatement(int resultSetType, int resultSetConcurrency) throws Proxy$SQLException
    {
        return null;
    }
    
    /**
     * Three-int form adding holdability; all three ints go only to the delegate, and the proxy
     * call is the same as in the no-argument form.
     */
    @MethodReplacer(mappings =
    {
        @Mapping(
                oldName = "java/mixins/fusionreactor/api/jdbc/JdbcConnection$Proxy$Statement",
                newName = "java/sql/Statement"),
        @Mapping(
                oldName = "java/mixins/fusionreactor/api/jdbc/JdbcConnection$Proxy$SQLException",
                newName = "java/sql/SQLException")
    })
    public Proxy$Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws Proxy$SQLException
    {
        IFRDriver driver = $fr$getDriver();
        if (driver == null)
        {
            MixinUtils.debugLogInfo("Driver is null " + this.getClass().getName());
            return $fr$createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
        }
        @SuppressWarnings("resource")
        IFRStatement jdbcRequest = driver.createJdbcStatement(null);
        Proxy$Statement statement = $fr$createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
        if(statement instanceof JdbcStatement.Statement)((JdbcStatement.Statement)statement).$fr$setTransaction(jdbcRequest);
        return statement;      
    }
    
    /**
     * Unlike the other $fr$ overloads this one is final, so a subclass cannot override it.
     */
    public final Proxy$Statement $fr$createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws Proxy$SQLException
    {
        return null;
    }
    
    /**
     * Callable form: the SQL text is known here, so createJdbcCallableStatement(sql) receives it
     * before the underlying call is prepared with type, concurrency and holdability.
     */
    @MethodReplacer(mappings =
    {
        @Mapping(
                oldName = "java/mixins/fusionreactor/api/jdbc/JdbcConnection$Proxy$CallableStatement",
                newName = "java/sql/CallableStatement"),
        @Mapping(
                oldName = "java/mixins/fusionreactor/api/jdbc/JdbcConnection$Proxy$SQLException",
                newName = "java/sql/SQLException")
    })
    public Proxy$CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws Proxy$SQLException
    {
        IFRDriver driver = $fr$getDriver();
        if (driver == null)
        {
            MixinUtils.debugLogInfo("Driver is null " + this.getClass().getName());
            return $fr$prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
        }
        // Typed as IFRCallableStatement, yet attached through the same $fr$setTransaction used for
        // plain statements.
        @SuppressWarnings("resource")
        IFRCallableStatement jdbcRequest = driver.createJdbcCallableStatement(sql);
        Proxy$CallableStatement statement = $fr$prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
        // The test is against JdbcStatement.Statement rather than a callable-specific type, so any
        // callable statement implementing that interface receives the request.
        if(statement instanceof JdbcStatement.Statement)((JdbcStatement.Statement)statement).$fr$setTransaction(jdbcRequest);
        return statement;     
    }
    
    public Proxy$CallableStatement $fr$prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws Proxy$SQLException
    {
        return null;
    }

    /**
     * Three-argument prepareCall; sql reaches both the proxy and the delegate, type and
     * concurrency only the delegate.
     */
    @MethodReplacer(mappings =
    {
        @Mapping(
                oldName = "java/mixins/fusionreactor/api/jdbc/JdbcConnection$Proxy$CallableStatement",
                newName = "java/sql/CallableStatement"),
        @Mapping(
                oldName = "java/mixins/fusionreactor/api/jdbc/JdbcConnection$Proxy$SQLException",
                newName = "java/sql/SQLException")
    })
    public Proxy$CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws Proxy$SQLException
    {
        IFRDriver driver = $fr$getDriver();
        if (driver == null)
        {
            MixinUtils.debugLogInfo("Driver is null " + this.getClass().getName());
            return $fr$prepareCall(sql, resultSetType, resultSetConcurrency);
        }
        @SuppressWarnings("resource")
        IFRCallableStatement jdbcRequest = driver.createJdbcCallableStatement(sql);
        Proxy$CallableStatement statement = $fr$prepareCall(sql, resultSetType, resultSetConcurrency);
        if(statement instanceof JdbcStatement.Statement)((JdbcStatement.Statement)statement).$fr$setTransaction(jdbcRequest);
        return statement;     
    }
    
    public Proxy$CallableStatement $fr$prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws Proxy$SQLException
    {
        return null;
    }

    /**
     * Single-argument prepareCall; the sql reference is passed on to both calls without a null
     * check in this method.
     */
    @MethodReplacer(mappings =
    {
        @Mapping(
                oldName = "java/mixins/fusionreactor/api/jdbc/JdbcConnection$Proxy$CallableStatement",
                newName = "java/sql/CallableStatement"),
        @Mapping(
                oldName = "java/mixins/fusionreactor/api/jdbc/JdbcConnection$Proxy$SQLException",
                newName = "java/sql/SQLException")
    })
    public Proxy$CallableStatement prepareCall(String sql) throws Proxy$SQLException
    {
        IFRDriver driver = $fr$getDriver();
        if (driver == null)
        {
            MixinUtils.debugLogInfo("Driver is null " + this.getClass().getName());
            return $fr$prepareCall(sql);
        }
        
        @SuppressWarnings("resource")
        IFRCallableStatement jdbcRequest = driver.createJdbcCallableStatement(sql);
        Proxy$CallableStatement statement = $fr$prepareCall(sql);
        if(statement instanceof JdbcStatement.Statement)((JdbcStatement.Statement)statement).$fr$setTransaction(jdbcRequest);
        return statement;
    }
    
    public Proxy$CallableStatement $fr$prepareCall(String sql) throws Proxy$SQLException
    {
        return null;
    }

    /**
     * Prepared overloads build their request with createJdbcPreparedStatement(sql); this
     * four-argument one forwards type, concurrency and holdability to the delegate only.
     */
    @MethodReplacer(mappings =
    {
        @Mapping(
                oldName = "java/mixins/fusionreactor/api/jdbc/JdbcConnection$Proxy$PreparedStatement",
                newName = "java/sql/PreparedStatement"),
        @Mapping(
                oldName = "java/mixins/fusionreactor/api/jdbc/JdbcConnection$Proxy$SQLException",
                newName = "java/sql/SQLException")
    })
    public Proxy$PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws Proxy$SQLException
    {
        IFRDriver driver = $fr$getDriver();
        if (driver == null)
        {
            MixinUtils.debugLogInfo("Driver is null " + this.getClass().getName());
            return $fr$prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
        }
        @SuppressWarnings("resource")
        IFRPreparedStatement jdbcRequest = driver.createJdbcPreparedStatement(sql);
        Proxy$PreparedStatement statement = $fr$prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
        if(statement instanceof JdbcStatement.Statement)((JdbcStatement.Statement)statement).$fr$setTransaction(jdbcRequest);
        return statement;     
    }
    
    public Proxy$PreparedStatement $fr$prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws Proxy$SQLException
    {
        return null;
    }

    /**
     * Two-int prepareStatement form; as in every prepared overload, the proxy sees only the SQL
     * text.
     */
    @MethodReplacer(mappings =
    {
        @Mapping(
                oldName = "java/mixins/fusionreactor/api/jdbc/JdbcConnection$Proxy$PreparedStatement",
                newName = "java/sql/PreparedStatement"),
        @Mapping(
                oldName = "java/mixins/fusionreactor/api/jdbc/JdbcConnection$Proxy$SQLException",
                newName = "java/sql/SQLException")
    })
    public Proxy$PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws Proxy$SQLException
    {
        IFRDriver driver = $fr$getDriver();
        if (driver == null)
        {
            MixinUtils.debugLogInfo("Driver is null " + this.getClass().getName());
            return $fr$prepareStatement(sql, resultSetType, resultSetConcurrency);
        }
        @SuppressWarnings("resource")
        IFRPreparedStatement jdbcRequest = driver.createJdbcPreparedStatement(sql);
        Proxy$PreparedStatement statement = $fr$prepareStatement(sql, resultSetType, resultSetConcurrency);
        if(statement instanceof JdbcStatement.Statement)((JdbcStatement.Statement)statement).$fr$setTransaction(jdbcRequest);
        return statement;     
    }
    
    public Proxy$PreparedStatement $fr$prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws Proxy$SQLException
    {
        return null;
    }

    @MethodReplacer(mappings =
    {
        @Mapping(
                oldName = "java/mixins/fusionreactor/api/jdbc/JdbcConnection$Proxy$PreparedStatement",
                newName = "java/sql/PreparedStatement"),
        @Mapping(
                oldName = "java/mixins/fusionreactor/api/jdbc/JdbcConnection$Proxy$SQLException",
                newName = "java/sql/SQLException")
    })
    public Proxy$PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws Proxy$SQLException
    {
        IFRDriver driver = $fr$getDriver();
        if (driver == null)
        {
            MixinUtils.debugLogInfo("Driver is null " + this.getClass().getName());
            return $fr$prepareStatement(sql, autoGeneratedKeys);
        }
        @SuppressWarnings("resource")
        IFRPreparedStatement jdbcRequest = driver.createJdbcPreparedStatement(sql);
        Proxy$PreparedStatement statement = $fr$prepareStatement(sql, autoGeneratedKeys);
        if(statement instanceof JdbcStatement.Statement)((JdbcStatement.Statement)statement).$fr$setTransaction(jdbcRequest);
        return statement;
    }

    public Proxy$PreparedStatement $fr$prepareStatement(String sql, int autoGeneratedKeys) throws Proxy$SQLException
    {
        return null;
    }

    /**
     * columnIndexes form; this method hands the array reference to the delegate as received, with
     * no copy or null check.
     */
    @MethodReplacer(mappings =
    {
        @Mapping(
                oldName = "java/mixins/fusionreactor/api/jdbc/JdbcConnection$Proxy$PreparedStatement",
                newName = "java/sql/PreparedStatement"),
        @Mapping(
                oldName = "java/mixins/fusionreactor/api/jdbc/JdbcConnection$Proxy$SQLException",
                newName = "java/sql/SQLException")
    })
    public Proxy$PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws Proxy$SQLException
    {
        IFRDriver driver = $fr$getDriver();
        if (driver == null)
        {
            MixinUtils.debugLogInfo("Driver is null " + this.getClass().getName());
            return $fr$prepareStatement(sql, columnIndexes);
        }
        @SuppressWarnings("resource")
        IFRPreparedStatement jdbcRequest = driver.createJdbcPreparedStatement(sql);
        Proxy$PreparedStatement statement = $fr$prepareStatement(sql, columnIndexes);
        if(statement instanceof JdbcStatement.Statement)((JdbcStatement.Statement)statement).$fr$setTransaction(jdbcRequest);
        return statement;
    }

    public Proxy$PreparedStatement $fr$prepareStatement(String sql, int[] columnIndexes) throws Proxy$SQLException
    {
        return null;
    }

    /**
     * columnNames form, built like the columnIndexes one, passing the String array straight
     * through.
     */
    @MethodReplacer(mappings =
    {
        @Mapping(
                oldName = "java/mixins/fusionreactor/api/jdbc/JdbcConnection$Proxy$PreparedStatement",
                newName = "java/sql/PreparedStatement"),
        @Mapping(
                oldName = "java/mixins/fusionreactor/api/jdbc/JdbcConnection$Proxy$SQLException",
                newName = "java/sql/SQLException")
    })
    public Proxy$PreparedStatement prepareStatement(String sql, String[] columnNames) throws Proxy$SQLException
    {
        IFRDriver driver = $fr$getDriver();
        if (driver == null)
        {
            MixinUtils.debugLogInfo("Driver is null " + this.getClass().getName());
            return $fr$prepareStatement(sql, columnNames);
        }
        @SuppressWarnings("resource")
        IFRPreparedStatement jdbcRequest = driver.createJdbcPreparedStatement(sql);
        Proxy$PreparedStatement statement = $fr$prepareStatement(sql, columnNames);
        if(statement instanceof JdbcStatement.Statement)((JdbcStatement.Statement)statement).$fr$setTransaction(jdbcRequest);
        return statement;     
    }

    public Proxy$PreparedStatement $fr$prepareStatement(String sql, String[] columnNames) throws Proxy$SQLException
    {
        return null;
    }

    /**
     * Simplest form: with a proxy set, prepareStatement("SELECT 1") calls
     * createJdbcPreparedStatement("SELECT 1") and then $fr$prepareStatement("SELECT 1"), attaching
     * the first result to the second.
     */
    @MethodReplacer(mappings =
    {
        @Mapping(
                oldName = "java/mixins/fusionreactor/api/jdbc/JdbcConnection$Proxy$PreparedStatement",
                newName = "java/sql/PreparedStatement"),
        @Mapping(
                oldName = "java/mixins/fusionreactor/api/jdbc/JdbcConnection$Proxy$SQLException",
                newName = "java/sql/SQLException")
    })
    public Proxy$PreparedStatement prepareStatement(String sql) throws Proxy$SQLException
    {
        IFRDriver driver = $fr$getDriver();
        if (driver == null)
        {
            MixinUtils.debugLogInfo("Driver is null " + this.getClass().getName());
            return $fr$prepareStatement(sql);
        }
        @SuppressWarnings("resource")
        IFRPreparedStatement jdbcRequest = driver.createJdbcPreparedStatement(sql);
        Proxy$PreparedStatement statement = $fr$prepareStatement(sql);
        if(statement instanceof JdbcStatement.Statement)((JdbcStatement.Statement)statement).$fr$setTransaction(jdbcRequest);
        return statement;      
    }

    public Proxy$PreparedStatement $fr$prepareStatement(String sql) throws Proxy$SQLException
    {
        return null;
    }

    // Placeholder types, rewritten to the java.sql types through the MethodReplacer mappings
    private class Proxy$Statement
    {
    }
    /**
     * Extends Exception so it is legal in the throws clauses above; the other Proxy$ types are
     * only returned and need no supertype.
     */
    private class Proxy$SQLException extends Exception
    {
    }
    private class Proxy$CallableStatement
    {
    }
    private class Proxy$PreparedStatement
    {
    }

    /**
     * Exclusion is decided wholly by JDBCUtils.isExcluded on the class name; this class adds no
     * rule of its own.
     */
    @Override
    public boolean isExcluded(String clazzName)
    {
        return JDBCUtils.isExcluded(clazzName);
    }
}
