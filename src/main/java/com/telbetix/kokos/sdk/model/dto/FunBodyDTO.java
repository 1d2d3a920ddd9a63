package com.telbetix.kokos.sdk.model.dto;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * The body of a v3 fun: its data.
 */
public class FunBodyDTO {
    private JsonNode data;

    public JsonNode getData() {
        return data;
    }
}
