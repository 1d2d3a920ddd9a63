package com.telbetix.kokos.sdk;

import com.telbetix.kokos.sdk.caller.IServiceCaller;
import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.model.BatchContext;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.dto.AppDTO;
import com.telbetix.kokos.sdk.model.dto.ExecutionContextDTO;

import java.util.Map;

/**
 * Builds the context a fun runs in
 */
public class ExecutionContextManager {

    /**
     * The app is the one the caller sent, else the configured app of the user's app key. The batch
     * job id is the "jobId" of the batch properties.
     */
    public static ExecutionContext createContext(ExecutionContextDTO dto, IServiceCaller serviceCaller) {
        AppDTO app = dto.getApp();
        if (app == null) {
            app = MicroExecutorBaseConfiguration.getInstance().getApps().get(dto.getUser().getApp());
        }
        Map<String, String> batch = dto.getBatch() == null ? Map.of() : dto.getBatch();
        return new ExecutionContext(dto.getUser(), app, new BatchContext(batch.get("jobId"), batch), serviceCaller);
    }
}
