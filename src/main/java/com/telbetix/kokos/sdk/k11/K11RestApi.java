/*
 * Finds the first K11Client listed for ServiceLoader, registers its execute method with
 * ServiceCaller under the name K11, then starts the REST server. When no client is found, it
 * throws IllegalStateException before the server starts.
 */
package com.telbetix.kokos.sdk.k11;

import com.telbetix.kokos.sdk.caller.ServiceCaller;
import com.telbetix.kokos.sdk.configuration.MicroExecutorConfiguration;
import com.telbetix.kokos.sdk.entrypoint.restapi.RestApi;

import java.util.ServiceLoader;
import java.util.function.Consumer;

/**
 * Starts a micro executor that runs the K11 client of the classpath as the service {@value #K11_SERVICE}
 */
public class K11RestApi {

    public static final String K11_SERVICE = "K11";

    @SuppressWarnings("deprecation")
    public static <T extends MicroExecutorConfiguration> void startServer(String clientId, Class<T> configurationClass, Consumer<T> callBackFunction)
            throws Exception {
        K11Client client = ServiceLoader.load(K11Client.class).findFirst()
                .orElseThrow(() -> new IllegalStateException("No K11Client is listed in META-INF/services"));
        // Registered before the server starts, so the service is there when the first fun arrives.
        ServiceCaller.register(K11_SERVICE, client::execute);
        RestApi.startServer(clientId, configurationClass, callBackFunction);
    }
}
