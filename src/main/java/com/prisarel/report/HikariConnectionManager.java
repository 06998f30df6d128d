package com.prisarel.report;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;

import lombok.NonNull;
import lombok.SneakyThrows;

/**
 * A Hikari pool of connections to a JdbcDatabase's server. reload() builds the pool anew from the
 * configuration.
 */
public class HikariConnectionManager implements ConnectionManager {

    private final HikariConfig config = new HikariConfig();
    private HikariDataSource dataSource;

    @SneakyThrows
    @Override
    public Connection getConnection() {
        return dataSource.getConnection();
    }

    @Override
    public HikariConfig getConfig() {
        return config;
    }

    @Override
    public ConnectionManager configure(@NonNull Database vendor) {
        JdbcDatabase database = (JdbcDatabase) vendor;
        config.setJdbcUrl(database.getUrl());
        config.setUsername(database.getUser());
        config.setPassword(database.getPassword());
        return reload();
    }

    @Override
    public ConnectionManager reload() {
        if (dataSource != null) {
            dataSource.close();
        }
        dataSource = new HikariDataSource(config);
        return this;
    }

    @Override
    public HikariDataSource getDataSource() {
        return dataSource;
    }
}
