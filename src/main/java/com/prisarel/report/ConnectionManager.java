package com.prisarel.report;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;

import lombok.NonNull;

/**
 * Hikari-backed source of JDBC connections. configure and reload both return a connection manager,
 * and the data source is available directly.
 */
public interface ConnectionManager {

    /**
     * Retrieves a JDBC connection.
     *
     * @return a SQL Connection
     */
    Connection getConnection();

    /**
     * Retrieves the Hikari configuration.
     *
     * @return a Hikari Configuration
     */
    HikariConfig getConfig();

    /**
     * Configures this connection manager for the specified database.
     *
     * @param vendor
     *        the database vendor
     * @return a connection manager
     */
    ConnectionManager configure(@NonNull Database vendor);

    /**
     * @return a connection manager
     */
    ConnectionManager reload();

    /**
     * Retrieves the data source.
     *
     * @return the data source
     */
    HikariDataSource getDataSource();

}
