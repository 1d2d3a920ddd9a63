/*
 * Holds a batch job id and batch properties, both fixed at construction; when
 * ExecutionContextManager builds it, the id is the jobId entry of the properties and may be null.
 */
package com.telbetix.kokos.sdk.model;

import java.util.Map;

/**
 * The batch job a fun runs in, if any.
 */
public class BatchContext {
    private final String batchJobId;
    private final Map<String, String> batchProperties;

    public BatchContext(String batchJobId, Map<String, String> batchProperties) {
        this.batchJobId = batchJobId;
        this.batchProperties = batchProperties;
    }

    public String getBatchJobId() {
        return batchJobId;
    }

    public Map<String, String> getBatchProperties() {
        return batchProperties;
    }
}
