package com.telbetix.kokos.sdk.configuration;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.telbetix.kokos.sdk.model.dto.AppDTO;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The configuration every micro executor has: the apps it knows and the metadata it was started with.
 * The last configuration read by {@link ConfigurationManager} is the instance.
 */
public class MicroExecutorBaseConfiguration {

    private static MicroExecutorBaseConfiguration instance;

    /**
     * App name, or a regex of app names, mapped to its app.
     */
    private Map<String, AppDTO> apps = new HashMap<>();
    @JsonIgnore
    private Map<String, String> microExecutorMetadata = Map.of();

    public static MicroExecutorBaseConfiguration getInstance() {
        return instance;
    }

    static void setInstance(MicroExecutorBaseConfiguration configuration) {
        instance = configuration;
    }

    public Map<String, AppDTO> getApps() {
        return apps == null ? Collections.emptyMap() : apps;
    }

    public Map<String, String> getMicroExecutorMetadata() {
        return microExecutorMetadata;
    }

    void setMicroExecutorMetadata(Map<String, String> microExecutorMetadata) {
        this.microExecutorMetadata = microExecutorMetadata;
    }
}
