/*
 * Jedis connection built from a key-value data source: the port falls back to the Jedis default
 * when the source has none, and each connect authenticates only when a non-blank password is set,
 * then selects the configured database.
 */
package com.telbetix.kokos.sdk.db;

import com.telbetix.kokos.sdk.model.datasource.KeyValueDatabaseDataSource;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Protocol;

public class RedisClient extends Jedis {

    private final KeyValueDatabaseDataSource ds;
    public RedisClient(KeyValueDatabaseDataSource ds) {
        super(ds.getHost(), ds.getPort() != null ? Integer.parseInt(ds.getPort()) : Protocol.DEFAULT_PORT);
        this.ds = ds;
    }

    @Override
    public void connect() {
        super.connect();
        if (ds.getPassword() != null && !ds.getPassword().isBlank()) {
            // A non-blank user selects the user-and-password form of AUTH; otherwise only the
            // password is sent.
            if (ds.getUser() != null && !ds.getUser().isBlank()) {
                auth(ds.getUser(), ds.getPassword());
            } else {
                auth(ds.getPassword());
            }
        }
        // getDatabase must hold an integer string, or parseInt throws NumberFormatException after
        // the socket is already open.
        this.select(Integer.parseInt(ds.getDatabase()));
    }
}
