/*
 * Creates a table, inserts two rows through one prepared statement reused with new bind values,
 * prints the rows in id order, then queries a missing table and prints the error. Each statement
 * is closed by try-with-resources before the next one opens. H2 drops the in-memory database when
 * its only connection closes at the end of main.
 */
package example;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Runs against an in-memory H2 database; under the host's stand-in, each statement's request is
 * printed at exit with its SQL, bind values, executions and trapped error.
 */
public class JdbcExample {
    public static void main(String[] args) throws SQLException {
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:example")) {
            try (Statement statement = connection.createStatement()) {
                statement.execute("CREATE TABLE person (id INT PRIMARY KEY, name VARCHAR(40))");
            }
            try (PreparedStatement insert = connection.prepareStatement("INSERT INTO person VALUES (?, ?)")) {
                insert.setInt(1, 1);
                insert.setString(2, "Ada");
                // The same prepared statement runs twice, once per row, so a single statement
                // reports two executions with different bind values.
                insert.executeUpdate();
                insert.setInt(1, 2);
                insert.setString(2, "Alan");
                insert.executeUpdate();
            }
            try (Statement statement = connection.createStatement();
                 ResultSet rows = statement.executeQuery("SELECT id, name FROM person ORDER BY id")) {
                while (rows.next()) {
                    // Prints "1 Ada" and then "2 Alan", in the order ORDER BY id gives.
                    System.out.println(rows.getInt(1) + " " + rows.getString(2));
                }
            }
            try (Statement statement = connection.createStatement()) {
                // The table was never created, so execute throws SQLException; catching it here
                // lets main return normally.
                statement.execute("SELECT * FROM missing_table");
            } catch (SQLException e) {
                System.out.println("failed as expected: " + e.getMessage());
            }
        }
    }
}
