package com.prisarel.report;

import java.sql.Connection;
import java.sql.SQLException;

import javax.annotation.CheckReturnValue;

import lombok.NonNull;

public interface Database {

    String getName();

    @CheckReturnValue
    QueryResultWrapper prepareStatement(@NonNull String query) throws SQLException;

    Database withParams(@NonNull String table, @NonNull String... replacements) throws SQLException;

    Connection getConnection() throws SQLException;

    /**
     * Does nothing unless an implementation overrides it.
     */
    default void disconnect() throws SQLException {
    }

    void connect() throws SQLException;

    Database withTablePrefix(@NonNull String query, @NonNull String... tables) throws SQLException;

}
