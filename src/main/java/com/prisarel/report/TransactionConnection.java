package com.prisarel.report;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A database's connections in transactional mode: a new connection for each use, which the user
 * closes; close() closes any still open.
 */
class TransactionConnection {
    private final List<Connection> handedOut = new ArrayList<>();
    private JdbcDatabase database;

    TransactionConnection open(JdbcDatabase database) {
        this.database = database;
        return this;
    }

    synchronized Connection getConnection() throws SQLException {
        handedOut.removeIf(connection -> {
            try {
                return connection.isClosed();
            } catch (SQLException e) {
                return true;
            }
        });
        Connection connection = DriverManager.getConnection(database.getUrl(), database.getUser(), database.getPassword());
        handedOut.add(connection);
        return connection;
    }

    synchronized void close() {
        for (Connection connection : handedOut) {
            ConnectionCloser.close(connection);
        }
        handedOut.clear();
    }
}
