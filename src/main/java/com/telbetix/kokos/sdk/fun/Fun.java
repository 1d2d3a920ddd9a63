package com.telbetix.kokos.sdk.fun;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * A fun to run: the service that runs it, the method and the data.
 */
public class Fun {
    private final String service;
    private final String method;
    private final JsonNode data;

    public Fun(String service, String method, JsonNode data) {
        this.service = service;
        this.method = method;
        this.data = data;
    }

    public String getService() {
        return service;
    }

    public String getMethod() {
        return method;
    }

    public JsonNode getData() {
        return data;
    }

    @Override
    public String toString() {
        return service + "/" + method;
    }
}
