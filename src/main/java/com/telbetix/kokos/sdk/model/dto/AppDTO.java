package com.telbetix.kokos.sdk.model.dto;

import java.util.Map;

/**
 * An app: its configuration and its libraries.
 */
public class AppDTO {
    protected Map<String, String> config;
    protected Map<String, String> libs;

    public Map<String, String> getConfig() {
        return config;
    }

    public Map<String, String> getLibs() {
        return libs;
    }
}
