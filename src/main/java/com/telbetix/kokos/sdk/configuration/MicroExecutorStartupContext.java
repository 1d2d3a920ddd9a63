/*
 * Holds what starting a micro executor needs: its id and configuration class, fixed at
 * construction, plus a callback that stays null until setCallBackFunction is called.
 */
package com.telbetix.kokos.sdk.configuration;

import java.util.Map;
import java.util.function.Consumer;

/**
 * What a micro executor is started with.
 *
 * @param <T> the configuration class of the micro executor
 */
public class MicroExecutorStartupContext<T extends MicroExecutorConfiguration> {

    private final String microExecutorId;
    /**
     * Because of the bound to MicroExecutorConfiguration, the class always carries the server
     * settings.
     */
    private final Class<T> configurationClass;
    private Map<String, String> microExecutorMetadata;
    /**
     * Typed on T, so it receives the micro executor's own configuration class, not the base type.
     */
    private Consumer<T> callBackFunction;

    public MicroExecutorStartupContext(String microExecutorId, Class<T> configurationClass) {
        this.microExecutorId = microExecutorId;
        this.configurationClass = configurationClass;
    }

    public String getMicroExecutorId() {
        return microExecutorId;
    }

    public Class<T> getConfigurationClass() {
        return configurationClass;
    }

    public Map<String, String> getMicroExecutorMetadata() {
        return microExecutorMetadata;
    }

    public Consumer<T> getCallBackFunction() {
        return callBackFunction;
    }

    public void setCallBackFunction(Consumer<T> callBackFunction) {
        this.callBackFunction = callBackFunction;
    }
}
