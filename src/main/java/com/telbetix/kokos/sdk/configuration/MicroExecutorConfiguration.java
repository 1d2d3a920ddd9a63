/*
 * Adds Jetty server settings to the base configuration; a new instance, as made when no
 * configuration file exists, carries the defaults below.
 */
package com.telbetix.kokos.sdk.configuration;

/**
 * The configuration of a micro executor served over HTTP.
 */
public class MicroExecutorConfiguration extends MicroExecutorBaseConfiguration {

    private ServerConfiguration server = new ServerConfiguration();

    public ServerConfiguration getServer() {
        return server;
    }

    /**
     * The Jetty server settings.
     */
    public static class ServerConfiguration {
        /**
         * Defaults: port 8080 and a pool of at most 200 threads.
         */
        private int port = 8080;
        private int maxThreads = 200;
        /**
         * Idle timeout in milliseconds.
         */
        private int idleTimeout = 30000;
        /**
         * Both flags are off unless the configuration turns them on, and the idle timeout default
         * of 30000 is 30 seconds.
         */
        private boolean useVirtualThreads = false;
        private boolean handleXForwarded = false;

        public int getPort() {
            return port;
        }

        public int getMaxThreads() {
            return maxThreads;
        }

        public int getIdleTimeout() {
            return idleTimeout;
        }

        public boolean isUseVirtualThreads() {
            return useVirtualThreads;
        }

        public boolean isHandleXForwarded() {
            return handleXForwarded;
        }
    }
}
