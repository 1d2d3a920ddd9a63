/*
 * An immutable holder of the connection settings for a key-value database, all kept as strings.
 */
package com.telbetix.kokos.sdk.model.datasource;

/**
 * Where a key-value database is: host, port, user, password and database index
 */
public class KeyValueDatabaseDataSource {
    private final String host;
    /**
     * Port and database index are strings, so a caller that needs numbers parses them and handles
     * a bad value itself.
     */
    private final String port;
    private final String user;
    private final String password;
    private final String database;

    public KeyValueDatabaseDataSource(String host, String port, String user, String password, String database) {
        this.host = host;
        this.port = port;
        this.user = user;
        this.password = password;
        this.database = database;
    }

    public String getHost() {
        return host;
    }

    public String getPort() {
        return port;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public String getDatabase() {
        return database;
    }
}
