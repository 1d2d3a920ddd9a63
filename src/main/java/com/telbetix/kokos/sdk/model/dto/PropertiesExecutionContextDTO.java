/*
 * Builds an execution context straight from the user, app and batch map taken from the v3 headers,
 * storing each reference as given.
 */
package com.telbetix.kokos.sdk.model.dto;

import java.util.Map;

/**
 * A context read from the v3 headers.
 */
public class PropertiesExecutionContextDTO extends ExecutionContextDTO {

    public PropertiesExecutionContextDTO(PropertiesKokosUserDTO user, PropertiesAppDTO app, Map<String, String> batchMap) {
        this.user = user;
        this.app = app;
        this.batch = batchMap;
    }
}
