/*
 * Keeps one static, process-wide table of service functions by name. dispatch looks up the fun's
 * service, applies it to the fun and context, and writes the result as JSON to the stream, while
 * dispatchAsync does the same on a virtual thread. A service has to be registered before any fun
 * naming it is dispatched.
 */
package com.telbetix.kokos.sdk.caller;

import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;

import java.io.OutputStream;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a fun with the service registered under the fun's service name
 */
public class ServiceCaller implements IServiceCaller {
    private final static Logger LOGGER = LoggerFactory.getLogger(ServiceCaller.class);

    /**
     * Static, so every instance, subclasses included, shares it; a second register under the same
     * name replaces the first.
     */
    private static final Map<String, BiFunction<Fun, ExecutionContext, Object>> SERVICES = new ConcurrentHashMap<>();

    /**
     * Register a service
     *
     * @param name    the service name that funs give
     * @param service runs a fun and answers its result
     */
    public static void register(String name, BiFunction<Fun, ExecutionContext, Object> service) {
        SERVICES.put(name, service);
    }

    @Override
    public void dispatch(Fun fun, ExecutionContext context, OutputStream outputStream, boolean coreResponse) throws Exception {
        // A null service name is checked first because ConcurrentHashMap.get rejects null keys; it
        // ends in the same IllegalArgumentException.
        BiFunction<Fun, ExecutionContext, Object> service = fun.getService() == null ? null : SERVICES.get(fun.getService());
        if (service == null) {
            throw new IllegalArgumentException("Service not found: " + fun.getService());
        }
        Object result = service.apply(fun, context);
        outputStream.write(ObjectMapperWrapper.getWriter().writeValueAsBytes(coreResponse ? result : Collections.singletonMap("data", result)));
        outputStream.flush();
    }

    @Override
    public void dispatchAsync(Fun fun, ExecutionContext context, OutputStream outputStream, boolean coreResponse) {
        Thread.ofVirtual().start(() -> {
            try {
                // Exceptions stop here and are only logged, since nothing waits on the thread;
                // dispatchAsync may return before the result is written.
                dispatch(fun, context, outputStream, coreResponse);
            } catch (Exception e) {
                LOGGER.error("Batch job {} failed running {}", context.getBatchContext().getBatchJobId(), fun, e);
            }
        });
    }
}
