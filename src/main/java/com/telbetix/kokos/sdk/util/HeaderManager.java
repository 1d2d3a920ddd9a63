/*
 * Names the HTTP headers from which the v3 route reads the user's auth and its properties, the app
 * config, the libraries and the batch data.
 */
package com.telbetix.kokos.sdk.util;

public class HeaderManager {

    /**
     * The headers of the v3 route
     */
    public enum V3 {
        AUTH("X-Kokos-Auth"),
        AUTH_PROPERTIES("X-Kokos-Auth-Properties"),
        CONFIG("X-Kokos-Config"),
        LIBS("X-Kokos-Libs"),
        BATCH("X-Kokos-Batch");

        private final String name;

        V3(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
