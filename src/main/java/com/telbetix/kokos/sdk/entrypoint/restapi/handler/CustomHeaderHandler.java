/*
 * Sets a JSON Content-Type on each response, then passes the request to the wrapped handler.
 */
package com.telbetix.kokos.sdk.entrypoint.restapi.handler;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.MimeTypes;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

/**
 * Marks the answer of the wrapped handler as JSON
 */
public class CustomHeaderHandler extends Handler.Wrapper {

    public CustomHeaderHandler(Handler handler) {
        super(handler);
    }

    @Override
    public boolean handle(Request request, Response response, Callback callback) throws Exception {
        // Set before delegating, so the wrapped handler can still replace it; the return value is
        // the wrapped handler's.
        response.getHeaders().put(HttpHeader.CONTENT_TYPE, MimeTypes.Type.APPLICATION_JSON.asString());
        return super.handle(request, response, callback);
    }
}
