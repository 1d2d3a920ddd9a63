/*
 * Carries the user, app, batch context and service caller a fun runs with; all but the batch
 * context are fixed at construction.
 */
package com.telbetix.kokos.sdk.model;

import com.telbetix.kokos.sdk.caller.IServiceCaller;
import com.telbetix.kokos.sdk.model.dto.AppDTO;
import com.telbetix.kokos.sdk.model.dto.KokosUserDTO;

/**
 * The context a fun runs in: its user, app, batch job and the caller that runs it.
 */
public class ExecutionContext {
    private final KokosUserDTO user;
    private final AppDTO app;
    /**
     * Not final, since setBatchContext can swap it after construction; ServiceCaller.dispatchAsync
     * reads its job id when logging a failure, so it needs to be set for any context run
     * asynchronously.
     */
    private BatchContext batchContext;
    private final IServiceCaller serviceCaller;

    public ExecutionContext(KokosUserDTO user, AppDTO app, BatchContext batchContext, IServiceCaller serviceCaller) {
        this.user = user;
        this.app = app;
        this.batchContext = batchContext;
        this.serviceCaller = serviceCaller;
    }

    public KokosUserDTO getUser() {
        return user;
    }

    public AppDTO getApp() {
        return app;
    }

    public BatchContext getBatchContext() {
        return batchContext;
    }

    public void setBatchContext(BatchContext batchContext) {
        this.batchContext = batchContext;
    }

    public IServiceCaller getServiceCaller() {
        return serviceCaller;
    }
}
