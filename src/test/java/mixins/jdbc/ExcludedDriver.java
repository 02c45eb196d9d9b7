package mixins.jdbc;

/**
 * An H2 driver named in fr.jdbcconnectionexcludeclasses for the test JVM.
 */
public class ExcludedDriver extends org.h2.Driver {
}
