package com.telbetix.kokos.sdk.util.batch;

import com.telbetix.kokos.sdk.model.ExecutionContext;

public class BatchUtils {

    /**
     * A fun runs as a batch job when its context has a job id that is neither null nor empty.
     */
    public static boolean isBatch(ExecutionContext context) {
        String jobId = context.getBatchContext().getBatchJobId();
        return jobId != null && !jobId.isEmpty();
    }
}
