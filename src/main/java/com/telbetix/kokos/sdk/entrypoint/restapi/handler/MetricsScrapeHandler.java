/*
 * Answers each request with 200 and the current contents of the Prometheus registry held by
 * Metrics, as text.
 */
package com.telbetix.kokos.sdk.entrypoint.restapi.handler;

import com.telbetix.kokos.sdk.metrics.Metrics;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

/**
 * Answers the metrics in the Prometheus text format
 */
public class MetricsScrapeHandler extends Handler.Abstract {
    /**
     * Version 0.0.4 is the Prometheus text exposition format.
     */
    private static final String PROMETHEUS_TEXT = "text/plain; version=0.0.4; charset=utf-8";

    @Override
    public boolean handle(Request request, Response response, Callback callback) {
        response.setStatus(HttpStatus.OK_200);
        response.getHeaders().put(HttpHeader.CONTENT_TYPE, PROMETHEUS_TEXT);
        // Metrics.getRegistry() is null until Metrics.initMetrics() has run, so that call has to
        // come before the first scrape.
        Content.Sink.write(response, true, Metrics.getRegistry().scrape(), callback);
        return true;
    }
}
