package com.telbetix.kokos.sdk.model.dto;

/**
 * The body of the v2 routes: the fun and its context.
 */
public class ExecuteFunPayloadDTO {
    private FunDTO fun;
    private ExecutionContextDTO context;

    public FunDTO getFun() {
        return fun;
    }

    public ExecutionContextDTO getContext() {
        return context;
    }
}
