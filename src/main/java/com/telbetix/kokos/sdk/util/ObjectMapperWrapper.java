/*
 * Shares one Jackson mapper across the SDK.
 */
package com.telbetix.kokos.sdk.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

/**
 * The one JSON mapper of the SDK
 */
public class ObjectMapperWrapper {

    /**
     * Unknown JSON properties are skipped instead of failing, so payloads may carry keys the DTOs
     * do not declare.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    public static ObjectMapper getMapper() {
        return MAPPER;
    }

    /**
     * Each call makes a new writer from the shared mapper's configuration.
     */
    public static ObjectWriter getWriter() {
        return MAPPER.writer();
    }
}
