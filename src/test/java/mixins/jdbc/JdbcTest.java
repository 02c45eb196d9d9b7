/*
 * Drives H2 through JDBC and checks what the connection, statement and result-set classes report
 * to the Host stub records. A connection opened through DriverManager carries a Host.Driver for
 * its URL, reached by reflection through $fr$getDriver, unless its driver class or its URL is
 * excluded. Each statement it creates should get its own Host.Statement, and the tests then watch
 * that record for executions, end counts, batches, result sets, trapped exceptions, bind values
 * and close. Each test that opens a database uses its own named in-memory one, so tables do not
 * cross between tests.
 */
package mixins.jdbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.api.JDBCUtils;
import java.mixins.fusionreactor.api.jdbc.JdbcResultSet;
import java.mixins.fusionreactor.api.jdbc.JdbcStatement;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

import org.h2.tools.SimpleResultSet;
import org.junit.jupiter.api.Test;

import stubs.agent.Host;

class JdbcTest {
    /**
     * Lets each statement-creation overload be written as a lambda and run in one loop.
     */
    private interface Create {
        Statement create(Connection connection) throws SQLException;
    }

    /**
     * Returns the newest Host.Statement record, which the tests take to belong to the statement
     * created just before.
     */
    private static Host.Statement request() {
        return Host.last(Host.Statement.class);
    }

    /**
     * Uses reflection because java.sql.Connection does not declare $fr$getDriver; it yields null
     * for an unregistered connection, as the exclusion test expects.
     */
    private static Object driverOf(Connection connection) throws ReflectiveOperationException {
        return connection.getClass().getMethod("$fr$getDriver").invoke(connection);
    }

    /**
     * Takes the same reflective route to $fr$getTransaction, whose result the tests compare by
     * identity with Host.Statement records.
     */
    private static Object requestOf(Statement statement) throws ReflectiveOperationException {
        return statement.getClass().getMethod("$fr$getTransaction").invoke(statement);
    }

    @Test
    void connectRegistersTheConnectionWithTheProxyForItsUrl() throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:connect")) {
            assertEquals("jdbc:h2:mem:connect", ((Host.Driver) driverOf(connection)).url);
        }
    }

    @Test
    void anExcludedDriverClassOrProxyLeavesTheConnectionUnregistered() throws Exception {
        // Counted first so the final check can show that neither excluded connection added a
        // statement record.
        int requests = Host.records(Host.Statement.class).size();
        // Calling connect on the subclass directly bypasses DriverManager, and exclusionRules
        // confirms that this class name is on the driver exclusion list.
        try (Connection connection = new ExcludedDriver().connect("jdbc:h2:mem:excluded", new Properties())) {
            assertNull(driverOf(connection));
            connection.createStatement().execute("SELECT 1");
        }
        ((Host.TransactionFactory) Management.getTransactionFactory()).excludedUrls.add("jdbc:h2:mem:proxy");
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:proxy")) {
            assertNull(driverOf(connection));
            connection.createStatement().execute("SELECT 1");
        }
        assertEquals(requests, Host.records(Host.Statement.class).size());
    }

    @Test
    void eachStatementFormHandsTheStatementItsRequest() throws Exception {
        String sql = "SELECT 1";
        int type = ResultSet.TYPE_FORWARD_ONLY;
        int concurrency = ResultSet.CONCUR_READ_ONLY;
        int holdability = ResultSet.HOLD_CURSORS_OVER_COMMIT;
        // Three groups list each createStatement, prepareStatement and prepareCall overload; the
        // group an entry comes from decides the expected kind and SQL.
        Create[] plain = {c -> c.createStatement(), c -> c.createStatement(type, concurrency),
                c -> c.createStatement(type, concurrency, holdability)};
        Create[] prepared = {c -> c.prepareStatement(sql), c -> c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS),
                c -> c.prepareStatement(sql, new int[] {1}), c -> c.prepareStatement(sql, new String[] {"ID"}),
                c -> c.prepareStatement(sql, type, concurrency), c -> c.prepareStatement(sql, type, concurrency, holdability)};
        Create[] callable = {c -> c.prepareCall(sql), c -> c.prepareCall(sql, type, concurrency),
                c -> c.prepareCall(sql, type, concurrency, holdability)};
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:create")) {
            for (Create[] forms : Arrays.asList(plain, prepared, callable)) {
                for (Create form : forms) {
                    try (Statement statement = form.create(connection)) {
                        Host.Statement request = request();
                        assertEquals(forms == plain ? "statement" : forms == prepared ? "prepared" : "callable", request.kind);
                        // A plain statement has no SQL when it is created, so its record's sql is
                        // null.
                        assertEquals(forms == plain ? null : sql, request.sql);
                        assertSame(request, requestOf(statement));
                        ((JdbcStatement.Statement) statement).$fr$setTransaction(((Host.Driver) driverOf(connection)).createJdbcStatement(sql));
                        assertSame(request, requestOf(statement));
                    }
                }
            }
        }
    }

    @Test
    void executionsBatchResultSetsAndCloseReachTheRequest() throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:execute")) {
            Statement statement = connection.createStatement();
            // Everything done later on this one statement is checked against this single record.
            Host.Statement request = request();
            assertFalse(statement.execute("CREATE TABLE t (id INT AUTO_INCREMENT PRIMARY KEY, v INT)"));
            assertEquals(1, statement.executeUpdate("INSERT INTO t (v) VALUES (1)"));
            ResultSet rows = statement.executeQuery("SELECT v FROM t");
            assertTrue(rows.next());
            assertEquals(1, rows.getInt(1));
            assertTrue(statement.execute("SELECT v FROM t"));
            ResultSet current = statement.getResultSet();
            assertEquals(1, statement.executeUpdate("INSERT INTO t (v) VALUES (2)", Statement.RETURN_GENERATED_KEYS));
            ResultSet keys = statement.getGeneratedKeys();
            assertTrue(keys.next());
            assertEquals(2, keys.getInt(1));
            // Each of the five execute calls logs its SQL once, including the execute that
            // returned a result set, so ends reaches 5.
            assertEquals(Arrays.asList("CREATE TABLE t (id INT AUTO_INCREMENT PRIMARY KEY, v INT)", "INSERT INTO t (v) VALUES (1)",
                    "SELECT v FROM t", "SELECT v FROM t", "INSERT INTO t (v) VALUES (2)"), request.executions);
            assertEquals(5, request.ends);
            // The query result, the result set fetched after execute and the generated keys are
            // each created and registered, in that order.
            assertEquals(Arrays.asList(rows, current, keys), request.createdResultSets);
            assertEquals(Arrays.asList(rows, current, keys), request.registeredResultSets);
            // H2's own result-set class implements the mixin type, unlike the excluded
            // SimpleResultSet.
            assertInstanceOf(JdbcResultSet.ResultSet.class, rows);

            statement.addBatch("INSERT INTO t (v) VALUES (3)");
            statement.addBatch("INSERT INTO t (v) VALUES (4)");
            assertEquals(Arrays.asList("INSERT INTO t (v) VALUES (3)", "INSERT INTO t (v) VALUES (4)"), request.batch);
            // executeBatch counts as one more end, taking ends from 5 to 6.
            assertArrayEquals(new int[] {1, 1}, statement.executeBatch());
            assertEquals(6, request.ends);
            statement.addBatch("INSERT INTO t (v) VALUES (5)");
            // clearBatch also empties the recorded batch, and the empty executeBatch after it adds
            // another end, making 7.
            statement.clearBatch();
            assertEquals(Collections.emptyList(), request.batch);
            assertArrayEquals(new int[0], statement.executeBatch());

            // The failing query's exception is recorded as trapped and still counts as an end, so
            // ends goes from 7 to 8.
            SQLException failure = assertThrows(SQLException.class, () -> statement.executeQuery("SELECT * FROM missing"));
            assertEquals(Collections.singletonList(failure), request.trapped);
            assertEquals(8, request.ends);
            statement.close();
            // This statement is not in a try-with-resources, so it is closed by hand to check that
            // the record is marked closed.
            assertTrue(request.closed);
        }
    }

    @Test
    void bindValuesAreRecordedOnPreparedAndCallableRequests() throws Exception {
        byte[] bytes = {1, 2};
        // Eight markers, one for each setter below, so positions 1 to 8 line up with the expected
        // list.
        String sql = "SELECT CAST(? AS VARCHAR), CAST(? AS INT), CAST(? AS VARCHAR), ?, ?, CAST(? AS VARBINARY), CAST(? AS VARCHAR), CAST(? AS VARCHAR)";
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:bind");
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, "abc");
            statement.setInt(2, 7);
            statement.setNull(3, Types.VARCHAR);
            statement.setBytes(4, bytes);
            statement.setObject(5, 42L);
            statement.setBinaryStream(6, new ByteArrayInputStream(bytes));
            statement.setString(7, null);
            statement.setNString(8, null);
            Host.Statement request = request();
            // The check relies on binds iterating in parameter order. Strings are quoted, numbers
            // become text, and setNull and null strings are null. The byte array is kept as the
            // same instance, the Long by value, and the stream as a placeholder rather than its
            // bytes.
            assertEquals(Arrays.asList("'abc'", "7", null, bytes, 42L, "{BINARY STREAM}", null, null), Arrays.asList(request.binds.values().toArray()));
            try (ResultSet rows = statement.executeQuery()) {
                assertTrue(rows.next());
                assertEquals("abc", rows.getString(1));
                // The query's result set is the only one registered on this prepared statement's
                // record.
                assertEquals(Collections.singletonList(rows), request.registeredResultSets);
            }
            assertEquals(Collections.singletonList(sql), request.executions);

            // The callable statement gets a new record, so request() now returns it, and its binds
            // hold only position 1.
            CallableStatement call = connection.prepareCall("CALL CAST(? AS VARCHAR)");
            call.setString(1, "x");
            assertEquals(Collections.singletonMap(1, "'x'"), request().binds);
        }
    }

    @Test
    void timeAndTimestampWithACalendarAreRecordedInItsZone() throws Exception {
        // Both calendars use Tokyo's zone; with the Thai locale Java returns a Buddhist calendar,
        // and the check on bind 4 shows the recorded text still uses the Gregorian year 1970.
        Calendar tokyo = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
        Calendar buddhist = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"), new Locale("th", "TH"));
        // Saved to check that recording the binds leaves the caller's calendar time unchanged.
        long now = tokyo.getTimeInMillis();
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:zone");
             PreparedStatement statement = connection.prepareStatement("SELECT CAST(? AS TIME), CAST(? AS TIMESTAMP), CAST(? AS TIMESTAMP), CAST(? AS TIMESTAMP)")) {
            statement.setTime(1, new Time(0), tokyo);
            statement.setTimestamp(2, new Timestamp(0), tokyo);
            statement.setTimestamp(3, null, tokyo);
            statement.setTimestamp(4, new Timestamp(0), buddhist);
            assertEquals(now, tokyo.getTimeInMillis());
            // Epoch zero is 00:00 UTC, which is 09:00 in Tokyo (UTC+9), so the time is recorded as
            // '09:00:00' and the timestamp as '1970-01-01 09:00:00'.
            assertEquals("'09:00:00'", request().binds.get(1));
            assertEquals("'1970-01-01 09:00:00'", request().binds.get(2));
            // A null timestamp still gets an entry with a null value, so containsKey and get are
            // checked separately.
            assertTrue(request().binds.containsKey(3));
            assertNull(request().binds.get(3));
            assertEquals("'1970-01-01 09:00:00'", request().binds.get(4));
        }
    }

    @Test
    void aClassInTheExclusionPropertyIsNotWoven() {
        // SimpleResultSet is in the class exclusion property and so does not implement the mixin
        // type, while H2's own JdbcResultSet does.
        assertFalse(new SimpleResultSet() instanceof JdbcResultSet.ResultSet);
        assertTrue(JdbcResultSet.ResultSet.class.isAssignableFrom(org.h2.jdbc.JdbcResultSet.class));
    }

    @Test
    void exclusionRules() {
        // Class names are matched in slash form, and a name that merely starts with an excluded
        // one matches too; the dotted form does not match.
        assertTrue(JDBCUtils.isExcluded("org/h2/tools/SimpleResultSet"));
        assertTrue(JDBCUtils.isExcluded("org/h2/tools/SimpleResultSetMore"));
        assertFalse(JDBCUtils.isExcluded("org.h2.tools.SimpleResultSet"));
        // Driver names use dots and must match whole: ExcludedDriverMore is not excluded while
        // org.example.Driver is, and a null name is not excluded.
        assertTrue(JDBCUtils.isDriverExcluded("mixins.jdbc.ExcludedDriver"));
        assertFalse(JDBCUtils.isDriverExcluded("mixins.jdbc.ExcludedDriverMore"));
        assertTrue(JDBCUtils.isDriverExcluded("org.example.Driver"));
        assertFalse(JDBCUtils.isDriverExcluded(null));
    }
}
