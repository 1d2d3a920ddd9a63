package com.telbetix.kokos.sdk.metrics;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tags;
import io.micrometer.core.instrument.binder.jetty.JettyConnectionMetrics;
import io.micrometer.core.instrument.binder.jetty.JettyServerThreadPoolMetrics;
import io.micrometer.prometheusmetrics.PrometheusConfig;
import io.micrometer.prometheusmetrics.PrometheusMeterRegistry;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.component.LifeCycle;

/**
 * The metrics of the micro executor, scraped by Prometheus
 */
public class Metrics {

    private static PrometheusMeterRegistry registry;

    public static void initMetrics() {
        registry = new PrometheusMeterRegistry(PrometheusConfig.DEFAULT);
    }

    /**
     * Measure the thread pool and the connectors of the server. The connectors are measured once the
     * server starts, so connectors added after this call are measured too.
     */
    public static void bindJettyServerMetrics(Server server) {
        MeterRegistry serverRegistry = registry;
        new JettyServerThreadPoolMetrics(server.getThreadPool(), Tags.empty()).bindTo(serverRegistry);
        server.addEventListener(new LifeCycle.Listener() {
            @Override
            public void lifeCycleStarting(LifeCycle event) {
                JettyConnectionMetrics.addToAllConnectors(server, serverRegistry);
            }
        });
    }

    public static PrometheusMeterRegistry getRegistry() {
        return registry;
    }
}
