package com.telbetix.kokos.sdk.model.dto;

import java.util.Map;

/**
 * An app read from the v3 config and libs headers.
 */
public class PropertiesAppDTO extends AppDTO {

    public PropertiesAppDTO(Map<String, String> configMap, Map<String, String> libsMap) {
        this.config = configMap;
        this.libs = libsMap;
    }
}
