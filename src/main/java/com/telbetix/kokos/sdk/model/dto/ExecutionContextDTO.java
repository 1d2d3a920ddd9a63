package com.telbetix.kokos.sdk.model.dto;

import java.util.Map;

/**
 * The context a fun runs in, as the caller sends it.
 */
public class ExecutionContextDTO {
    protected KokosUserDTO user;
    protected AppDTO app;
    protected Map<String, String> batch;

    public KokosUserDTO getUser() {
        return user;
    }

    public AppDTO getApp() {
        return app;
    }

    public Map<String, String> getBatch() {
        return batch;
    }
}
