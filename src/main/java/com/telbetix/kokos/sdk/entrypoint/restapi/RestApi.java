/*
 * Starts and stops one embedded Jetty server per JVM, kept in static fields. startServer loads the
 * typed configuration and runs the optional callback on it. It then builds the thread pool,
 * connector, metrics binding and path mappings on the shared root handler, starts the server and
 * blocks in join until the server stops. addEndpoint adds further mappings to that same root, and
 * stopServer stops the static server with a chosen or default timeout. The deprecated overloads
 * only wrap their arguments in a MicroExecutorStartupContext and delegate.
 */
package com.telbetix.kokos.sdk.entrypoint.restapi;

import com.telbetix.kokos.sdk.caller.ServiceCaller;
import com.telbetix.kokos.sdk.caller.ServiceCallerV3;
import com.telbetix.kokos.sdk.configuration.ConfigurationManager;
import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.configuration.MicroExecutorConfiguration;
import com.telbetix.kokos.sdk.configuration.MicroExecutorStartupContext;
import com.telbetix.kokos.sdk.entrypoint.restapi.handler.ApiErrorHandler;
import com.telbetix.kokos.sdk.entrypoint.restapi.handler.CustomHeaderHandler;
import com.telbetix.kokos.sdk.entrypoint.restapi.handler.ExecuteFunHandler;
import com.telbetix.kokos.sdk.entrypoint.restapi.handler.ExecuteFunHandlerV3;
import com.telbetix.kokos.sdk.entrypoint.restapi.handler.LivezHandler;
import com.telbetix.kokos.sdk.entrypoint.restapi.handler.MetricsScrapeHandler;
import com.telbetix.kokos.sdk.entrypoint.restapi.handler.ReadyzHandler;
import com.telbetix.kokos.sdk.entrypoint.restapi.handler.SwaggerHandler;
import com.telbetix.kokos.sdk.metrics.Metrics;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.function.Consumer;

import org.eclipse.jetty.http.pathmap.PathSpec;
import org.eclipse.jetty.http.pathmap.RegexPathSpec;
import org.eclipse.jetty.server.ForwardedRequestCustomizer;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.PathMappingsHandler;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible for starting the Jetty server and registering the
 * endpoints
 *
 */
public class RestApi {
    private final static Logger LOGGER = LoggerFactory.getLogger(RestApi.class);

    private final static String API_V2 = "/api/v2";
    private final static String API_V3_FUN = "/api/([a-zA-Z0-9_\\-]+)/v3/(.*)"; // /{microExecutorId}/v3/{uri}
    private final static String EXECUTE_FUN = "/executeFun";
    private final static String EXECUTE_BATCH_FUN = "/executeBatchFun";
    private final static String LIVEZ = "/livez";
    private final static String READYZ = "/readyz";
    private final static String METRICS = "/metrics";
    private final static String SWAGGER = "/swagger/*";

    private static final long DEFAULT_SHUTDOWN_TIMEOUT = 30000;
    /**
     * Created at class load rather than in startServer, so addEndpoint can register mappings
     * before the server starts, and the built-in mappings added later land in the same instance.
     */
    static PathMappingsHandler root = new PathMappingsHandler();
    private static Server server = null;

    /**
     * Start the Jetty server
     *
     * @param startupContext the parameters to start the server
     */
    public static <T extends MicroExecutorConfiguration> void startServer(MicroExecutorStartupContext<T> startupContext)
            throws Exception {
        // Rejects only a server that is currently started; after a stop, a new Server is built and
        // replaces the static field.
        if (server != null && server.isStarted())
            throw new IllegalStateException("Server is already started");
        Objects.requireNonNull(startupContext.getMicroExecutorId(), "Micro executor id isn't defined. Please define it");
        Objects.requireNonNull(startupContext.getConfigurationClass(), "Micro executor configuration class isn't defined. Please define it");
        // The callback receives the same model object that every server setting below is read
        // from, so it runs before any of them is used.
        T configurationModel = ConfigurationManager.init(startupContext.getMicroExecutorId(), startupContext.getConfigurationClass(), startupContext.getMicroExecutorMetadata());
        if (startupContext.getCallBackFunction() != null) {
            startupContext.getCallBackFunction().accept(configurationModel);
        }
        // Server definition
        QueuedThreadPool threadPool;
        // In virtual mode, Jetty uses the given executor and each task gets its own virtual
        // thread, named jetty-v-thread-0, jetty-v-thread-1 and so on. Otherwise the platform pool
        // is bounded by the configured max threads, keeps at least 10 threads and uses the
        // configured idle timeout.
        if (configurationModel.getServer().isUseVirtualThreads()) {
            threadPool = new QueuedThreadPool();
            ThreadFactory factory = Thread.ofVirtual().name("jetty-v-thread-", 0).factory();
            ExecutorService executor = Executors.newThreadPerTaskExecutor(factory);
            threadPool.setVirtualThreadsExecutor(executor);
        } else {
            threadPool = new QueuedThreadPool(
                    configurationModel.getServer().getMaxThreads(),
                    10, // min threads
                    configurationModel.getServer().getIdleTimeout());
            threadPool.setName("jetty-thread");
        }
        server = new Server(threadPool);
        // HTTP configuration definition
        HttpConfiguration httpConfiguration = new HttpConfiguration();
        // Keeps the Jetty version out of the Server response header.
        httpConfiguration.setSendServerVersion(false);
        // With this customizer, Jetty takes the scheme, host and client address from Forwarded or
        // X-Forwarded-* headers instead of the socket.
        if (configurationModel.getServer().isHandleXForwarded()) {
            httpConfiguration.addCustomizer(new ForwardedRequestCustomizer());
        }
        // Connector definition
        ServerConnector connector = new ServerConnector(server, new HttpConnectionFactory(httpConfiguration));
        connector.setPort(configurationModel.getServer().getPort());
        // The same configured idle timeout is applied to both the connector and the platform
        // thread pool.
        connector.setIdleTimeout(configurationModel.getServer().getIdleTimeout());
        // init micro executor metrics
        Metrics.initMetrics();
        Metrics.bindJettyServerMetrics(server);
        // Paths definition
        root.addMapping(PathSpec.from(SWAGGER), new SwaggerHandler());
        root.addMapping(new RegexPathSpec(API_V3_FUN + "$"), new CustomHeaderHandler(new ExecuteFunHandlerV3(new ServiceCallerV3())));
        root.addMapping(PathSpec.from(API_V2 + EXECUTE_FUN), new CustomHeaderHandler(new ExecuteFunHandler(false, new ServiceCaller())));
        root.addMapping(PathSpec.from(API_V2 + EXECUTE_BATCH_FUN), new CustomHeaderHandler(new ExecuteFunHandler(true, new ServiceCaller())));
        root.addMapping(PathSpec.from(METRICS), new MetricsScrapeHandler());
        root.addMapping(PathSpec.from(LIVEZ), new CustomHeaderHandler(new LivezHandler()));
        root.addMapping(PathSpec.from(READYZ), new CustomHeaderHandler(new ReadyzHandler()));
        // Server settings definition
        server.setHandler(root);
        // A graceful stop waits up to 30000 ms; setStopAtShutdown also has Jetty stop the server
        // on JVM exit, alongside the hook below.
        server.setStopTimeout(DEFAULT_SHUTDOWN_TIMEOUT);
        server.setStopAtShutdown(true);
        server.setErrorHandler(new ApiErrorHandler());
        server.addConnector(connector);
        // shutdown hook
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            LOGGER.info("Shutting down server gracefully");
            try {
                server.stop();
            } catch (Exception e) {
                LOGGER.error("Failed to stop Jetty Server");
            }
        }));

        // start server
        server.start();

        // The startup lines, including the Swagger URL and each metadata entry, are logged only if
        // start() left the server in the started state.
        if (server.isStarted()) {
            LOGGER.info("Micro executor Java is started on port {}", configurationModel.getServer().getPort());
            LOGGER.info("Go to http://localhost:{}/swagger/index.html for api docs", configurationModel.getServer().getPort());
            MicroExecutorBaseConfiguration.getInstance().getMicroExecutorMetadata().forEach((key, value) -> LOGGER.info("{}: {}", key, value));
        }
        // join blocks the calling thread until the server stops, so startServer returns only after
        // shutdown and should be the caller's last step or run on its own thread.
        server.join();
    }

    @Deprecated
    public static <T extends MicroExecutorConfiguration> void startServer(String microExecutorId, Class<T> configurationClass) throws Exception {
        startServer(new MicroExecutorStartupContext<>(microExecutorId, configurationClass));
    }

    @Deprecated
    public static <T extends MicroExecutorConfiguration> void startServer(
            String microExecutorId,
            Class<T> configurationClass,
            Consumer<T> callBackFunction) throws Exception {
        MicroExecutorStartupContext<T> startupContext = new MicroExecutorStartupContext<>(microExecutorId, configurationClass);
        startupContext.setCallBackFunction(callBackFunction);
        startServer(startupContext);
    }

    /**
     * Register a new endpoint
     *
     * @param path    the endpoint to register
     * @param handler the handler to call when the endpoint is requested
     */
    public static void addEndpoint(String path, Handler handler) {
        addEndpoint(PathSpec.from(path), handler);
    }

    /**
     * Register a new endpoint
     *
     * @param path    the endpoint to register
     * @param handler the handler to call when the endpoint is requested
     */
    public static void addEndpoint(PathSpec path, Handler handler) {
        if (root == null) {
            throw new IllegalStateException("Server has not been initialized yet.");
        }
        // Mappings can be added before startServer or while the server runs, because root is the
        // static instance the server uses as its handler.
        root.addMapping(path, handler);
        LOGGER.info("New endpoint added: {}", path);
    }

    /**
     * Stop the Jetty server
     *
     * @param timeout the timeout for the server to stop
     */
    public static void stopServer(long timeout) throws Exception {
        if (server != null && server.isStarted()) {
            LOGGER.info("Stopping server");
            // The new timeout stays on this Server instance, so it also applies to any later stop
            // of the same server, including the shutdown hook's.
            server.setStopTimeout(timeout);
            server.stop();
        } else {
            LOGGER.info("Server is not started");
        }
    }

    /**
     * Stop the Jetty server with the default timeout {@value #DEFAULT_SHUTDOWN_TIMEOUT}
     */
    public static void stopServer() throws Exception {
        stopServer(DEFAULT_SHUTDOWN_TIMEOUT);
    }
}
