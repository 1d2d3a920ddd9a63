/*
 * Answers every request with 200 and the fixed body {"status":"UP"}, without checking anything
 * else.
 */
package com.telbetix.kokos.sdk.entrypoint.restapi.handler;

import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

/**
 * Liveness probe: the server answers, so it is up
 */
public class LivezHandler extends Handler.Abstract {
    private static final String STATUS_UP = "{\"status\":\"UP\"}";

    @Override
    public boolean handle(Request request, Response response, Callback callback) {
        response.setStatus(HttpStatus.OK_200);
        // Because last is true, the response ends and the callback completes after the write;
        // returning true tells Jetty the request was handled.
        Content.Sink.write(response, true, STATUS_UP, callback);
        return true;
    }
}
