/*
 * Tests RedisClient against a real redis-server child process that runs on a free port, with
 * persistence turned off. The server has a default password and an extra ACL user, so that login
 * with a password alone, login as a user with a password, and database selection can all be
 * checked.
 */
package com.telbetix.kokos.sdk.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.telbetix.kokos.sdk.model.datasource.KeyValueDatabaseDataSource;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.exceptions.JedisDataException;

class RedisClientTest {

    private static Process redis;
    private static String port;

    @BeforeAll
    static void startRedis() throws Exception {
        // Binding port 0 yields a free port; the socket is closed so that redis-server can bind
        // it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = String.valueOf(socket.getLocalPort());
        }
        redis = new ProcessBuilder("redis-server", "--port", port, "--bind", "127.0.0.1", "--save", "", "--appendonly", "no",
                "--requirepass", "secret", "--user", "app", "on", ">app-secret", "~*", "+@all")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Polls up to 50 times, 100 ms apart (about five seconds), until a TCP connection
        // succeeds.
        for (int i = 0; i < 50; i++) {
            try (Socket ignored = new Socket("127.0.0.1", Integer.parseInt(port))) {
                return;
            } catch (java.io.IOException notYet) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("redis-server did not start");
    }

    @AfterAll
    static void stopRedis() {
        redis.destroy();
    }

    /**
     * Connects at once, so failures such as a wrong password come out of this helper.
     */
    private static RedisClient connect(String user, String password, String database) {
        RedisClient client = new RedisClient(new KeyValueDatabaseDataSource("127.0.0.1", port, user, password, database));
        client.connect();
        return client;
    }

    @Test
    void connectAuthenticatesAndSelectsTheDatabase() {
        // db3 logs in with the default password only and db0 as the user app; a key written in
        // database 3 is invisible from database 0 until db0 selects 3.
        try (RedisClient db3 = connect(null, "secret", "3"); RedisClient db0 = connect("app", "app-secret", "0")) {
            db3.set("key", "in 3");
            assertEquals("in 3", db3.get("key"));
            assertNull(db0.get("key"));
            db0.select(3);
            assertEquals("in 3", db0.get("key"));
        }
    }

    @Test
    void wrongPasswordFails() {
        // A wrong password makes connect throw a JedisDataException.
        assertThrows(JedisDataException.class, () -> connect(null, "wrong", "0"));
    }
}
