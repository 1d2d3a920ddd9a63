/*
 * Carries the session id, username, app and property map of the user a fun runs for; subclasses
 * fill the protected fields directly, and the app is the only field with a setter.
 */
package com.telbetix.kokos.sdk.model.dto;

import java.util.Map;

/**
 * The user a fun runs for.
 */
public class KokosUserDTO {
    protected String sessionId;
    protected String username;
    protected String app;
    protected Map<String, String> properties;

    public String getSessionId() {
        return sessionId;
    }

    public String getUsername() {
        return username;
    }

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public Map<String, String> getProperties() {
        return properties;
    }
}
