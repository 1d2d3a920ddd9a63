package com.telbetix.kokos.sdk.model.dto;

import java.util.Map;

/**
 * A user read from the v3 auth and auth-properties headers.
 */
public class PropertiesKokosUserDTO extends KokosUserDTO {

    public PropertiesKokosUserDTO(Map<String, String> authMap, Map<String, String> authPropertiesMap) {
        this.sessionId = authMap.get("sessionId");
        this.username = authMap.get("username");
        this.app = authMap.get("app");
        this.properties = authPropertiesMap;
    }
}
