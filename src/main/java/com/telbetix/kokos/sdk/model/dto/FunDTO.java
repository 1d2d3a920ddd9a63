package com.telbetix.kokos.sdk.model.dto;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * A fun as the caller sends it: the service, its method and the data.
 */
public class FunDTO {
    private String service;
    private String method;
    private JsonNode data;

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
