/*
 * Forces Jetty's error pages into JSON and offers two static helpers that end a request with a 400
 * or a 500 through Response.writeError, which completes the callback.
 */
package com.telbetix.kokos.sdk.entrypoint.restapi.handler;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;

import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.http.MimeTypes;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.handler.ErrorHandler;
import org.eclipse.jetty.util.Callback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Answers every error as JSON, whatever the request accepts
 */
public class ApiErrorHandler extends ErrorHandler {
    private final static Logger LOGGER = LoggerFactory.getLogger(ApiErrorHandler.class);

    @Override
    protected boolean generateAcceptableResponse(Request request, Response response, Callback callback, String contentType,
                                                 List<Charset> charsets, int code, String message, Throwable cause) throws IOException {
        // Whatever content type Jetty negotiated from the Accept header is replaced by
        // application/json before the base class renders the page.
        return super.generateAcceptableResponse(request, response, callback, MimeTypes.Type.APPLICATION_JSON.asString(), charsets, code, message, cause);
    }

    /**
     * Answer 400 with the message
     */
    public static void badRequest(Response response, Callback callback, String message) {
        // The request is taken from the response, so callers pass only the response and the
        // callback.
        Response.writeError(response.getRequest(), response, callback, HttpStatus.BAD_REQUEST_400, message);
    }

    /**
     * Log the exception and answer 500 with its message
     */
    public static void internalServerError(Response response, Callback callback, Exception e) {
        LOGGER.error("Internal server error", e);
        // Logged first so the stack trace is kept; the client sees only the message, which may be
        // null.
        Response.writeError(response.getRequest(), response, callback, HttpStatus.INTERNAL_SERVER_ERROR_500, e.getMessage());
    }
}
