package com.prisarel.report;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Runs statements on a connection, and closes connections quietly.
 */
final class ConnectionCloser {

    private ConnectionCloser() {
    }

    static QueryResultWrapper prepareStatement(Connection connection, String query, boolean closeConnection) {
        return new QueryResultWrapper(connection, query, closeConnection);
    }

    /**
     * Runs the query with each %s filled by the next table name.
     */
    static void withTablePrefix(Connection connection, String query, String... tables) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute(String.format(query, (Object[]) tables));
        }
    }

    /**
     * Runs the query with each ? bound to the next value.
     */
    static void withParams(Connection connection, String query, String... params) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(query)) {
            for (int i = 0; i < params.length; i++) {
                statement.setString(i + 1, params[i]);
            }
            statement.execute();
        }
    }

    static void close(Connection connection) {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException ignored) {
        }
    }
}
