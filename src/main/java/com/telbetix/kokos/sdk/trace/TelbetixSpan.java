/*
 * Wraps one span from the global OpenTelemetry tracer under the instrumentation name kokos-sdk;
 * startSpan starts it and makes it current, and attributes are recorded only after that.
 */
package com.telbetix.kokos.sdk.trace;

import io.opentelemetry.api.GlobalOpenTelemetry;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.context.Scope;

/**
 * An OpenTelemetry span, current from {@link #startSpan} until it is closed
 */
public class TelbetixSpan implements AutoCloseable {
    private static final String INSTRUMENTATION_NAME = "kokos-sdk";

    private Span span;
    private Scope scope;

    public void startSpan(String name) {
        span = GlobalOpenTelemetry.getTracer(INSTRUMENTATION_NAME).spanBuilder(name).startSpan();
        scope = span.makeCurrent();
    }

    public void setAttribute(String key, String value) {
        if (span != null) {
            span.setAttribute(key, value);
        }
    }

    @Override
    public void close() {
        // Closing before startSpan does nothing; otherwise the scope is closed before the span
        // ends, so the previous context is current again.
        if (span != null) {
            scope.close();
            span.end();
        }
    }
}
