/*
 * Starts a private database server once for the class, after mariadb-install-db has built a fresh
 * data directory, and after the test it stops the server and deletes the whole directory. The
 * single test runs a batch through the MariaDB driver and checks the Host.Statement record. The
 * batch SQL must be listed in batch. Running it must add a null entry to executions and one end. A
 * failing batch must be trapped as a BatchUpdateException.
 */
package mixins.jdbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import mixins.LocalServer;
import stubs.agent.Host;

/** Runs against its own mariadbd (Debian's mariadb-server) on a free port of 127.0.0.1 with a fresh data directory. */
class MariaDbTest {
    private static Process server;
    private static int port;
    private static File dir;

    /**
     * Builds the argument list for either tool: --no-defaults goes right after the program name,
     * because MariaDB accepts it only as the first option, and the data directory is always the
     * one under dir.
     */
    private static List<String> command(String... arguments) {
        List<String> command = new ArrayList<>(Arrays.asList(arguments));
        command.add(1, "--no-defaults");
        command.add("--datadir=" + new File(dir, "data"));
        // mariadbd will not run as root without --user=root, so the option is added only when the
        // tests run as root.
        if ("root".equals(System.getProperty("user.name"))) {
            command.add("--user=root");
        }
        return command;
    }

    @BeforeAll
    static void start() throws Exception {
        dir = Files.createTempDirectory("mariadb").toFile();
        File log = new File(dir, "log");
        Process install = new ProcessBuilder(command("mariadb-install-db")).redirectErrorStream(true).redirectOutput(log).start();
        // Installation must exit with 0 before the server is started; its output goes to the log
        // file under dir.
        assertEquals(0, install.waitFor());
        port = LocalServer.freePort();
        // --skip-grant-tables lets root connect without a password, and the socket file is kept
        // inside the temporary directory.
        server = LocalServer.start(new ProcessBuilder(command("mariadbd", "--port=" + port, "--bind-address=127.0.0.1",
                "--socket=" + new File(dir, "socket"), "--skip-grant-tables")).redirectErrorStream(true).redirectOutput(log), port);
    }

    @AfterAll
    static void stop() throws Exception {
        server.destroy();
        server.waitFor();
        // Reverse path order deletes files before the directories that contain them.
        try (Stream<Path> files = Files.walk(dir.toPath())) {
            files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
        }
    }

    @Test
    void theDisabledRequestKeepsOnlyTheMixinsOwnBatchReports() throws Exception {
        // createDatabaseIfNotExist makes the driver create the fruits database on the first
        // connect.
        try (Connection connection = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:" + port + "/fruits?user=root&createDatabaseIfNotExist=true");
             Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE fruit (name VARCHAR(20))");
            Host.Statement request = Host.last(Host.Statement.class);
            statement.addBatch("INSERT INTO fruit VALUES ('apple')");
            statement.addBatch("INSERT INTO fruit VALUES ('pear')");
            assertArrayEquals(new int[] {1, 1}, statement.executeBatch());
            assertEquals(Arrays.asList("INSERT INTO fruit VALUES ('apple')", "INSERT INTO fruit VALUES ('pear')"), request.batch);
            // Running the batch shows up as a null entry after the CREATE and counts as the second
            // end.
            assertEquals(Arrays.asList("CREATE TABLE fruit (name VARCHAR(20))", null), request.executions);
            assertEquals(2, request.ends);
            statement.addBatch("INSERT INTO nowhere VALUES (1)");
            // The missing table makes the driver throw BatchUpdateException, which must be the
            // only exception trapped on the record.
            BatchUpdateException failure = assertThrows(BatchUpdateException.class, statement::executeBatch);
            assertEquals(Arrays.asList(failure), request.trapped);
        }
    }
}
