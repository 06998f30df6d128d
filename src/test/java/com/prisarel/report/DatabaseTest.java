package com.prisarel.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 12 against the MariaDB server on this machine (database test), and job 11's migration.
 */
class DatabaseTest {

    static final String URL = "jdbc:mariadb://127.0.0.1:3306/test";
    static JdbcDatabase database;

    @BeforeAll
    static void open() throws SQLException {
        database = new JdbcDatabase(URL, "root", "").setTransactional(true);
        database.withTablePrefix("DROP TABLE IF EXISTS %s", "report_test");
        database.withTablePrefix("CREATE TABLE %s (name VARCHAR(32), reason VARCHAR(64))", "report_test");
    }

    @AfterAll
    static void drop() throws SQLException {
        database.withTablePrefix("DROP TABLE IF EXISTS %s", "report_test");
        database.disconnect();
    }

    private static int count(Database db, String name) throws Exception {
        try (Connection connection = db.getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT COUNT(*) FROM report_test WHERE name = ?")) {
            statement.setString(1, name);
            try (ResultSet rows = statement.executeQuery()) {
                rows.next();
                return rows.getInt(1);
            }
        }
    }

    @Test
    void transactionalDatabaseWritesAndReads() throws Exception {
        database.withParams("INSERT INTO report_test VALUES (?, ?)", "Bob", "it's spam");
        database.withParams("INSERT INTO report_test VALUES (?, ?)", "Bob", "x");
        assertEquals(2, count(database, "Bob"));
        assertThrows(SQLException.class, () -> database.prepareStatement("SELECT * FROM missing_table"));
    }

    @Test
    void queryResultsCloseWhatTheyOpened() throws Exception {
        QueryResultWrapper result = database.prepareStatement("SELECT 1");
        Connection connection = result.statement.getConnection();
        ResultSet rows = result.resultSet;
        result.close();
        assertTrue(rows.isClosed());
        assertTrue(result.statement.isClosed());
        assertTrue(connection.isClosed());
    }

    @Test
    void holderConnectsAndDisconnects() throws Exception {
        JdbcDatabase held = new JdbcDatabase(URL, "root", "").setTransactional(true);
        DatabaseHolder.setConnection(held);
        assertSame(held, DatabaseHolder.getConnection());
        Connection open = held.getConnection();
        DatabaseHolder.close();
        assertNull(DatabaseHolder.getConnection());
        assertTrue(open.isClosed());
        assertThrows(NullPointerException.class, () -> DatabaseHolder.setConnection(null));
        assertFalse(new JdbcDatabase(URL, "root", "secret").toString().contains("secret"));
    }

    @Test
    void poolHandsOutConnections() throws Exception {
        ConnectionManager pool = new HikariConnectionManager().configure(new JdbcDatabase(URL, "root", ""));
        try (Connection connection = pool.getConnection()) {
            assertTrue(connection.isValid(2));
        }
        pool.getConfig().setMaximumPoolSize(2);
        assertEquals(2, pool.reload().getDataSource().getMaximumPoolSize());
        pool.getDataSource().close();
    }

    @Test
    void plainModeAndSqliteStopAtTheirHiddenDriverNames() {
        // The JDBC driver class names are slots of hidden tables: Class.forName(null) throws.
        assertThrows(NullPointerException.class, () -> new JdbcDatabase(URL, "root", "").connect());
        assertThrows(NullPointerException.class, () -> new SqlDatabase(new File("plugins/report.db")).getConnection());
        assertFalse(new File("plugins/report.db").exists());
    }

    @Test
    void migrationStopsAtItsHiddenFileNames(@TempDir File dir) throws Exception {
        assertThrows(NullPointerException.class, () -> new ReportDatabaseLoader(Servers.plugin()));
        // Its settings encrypt with AesStringCipher, whose algorithm names are hidden: nothing is
        // written.
        ReportFile file = new ReportFile("settings.yml", dir);
        EncryptedSettings settings = new EncryptedSettings("Report", file);
        settings.put("bob", "2");
        settings.save();
        assertEquals("2", settings.get("bob"));
        assertFalse(file.hasKey("bob"));
    }
}
