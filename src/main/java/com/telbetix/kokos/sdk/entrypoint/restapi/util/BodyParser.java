package com.telbetix.kokos.sdk.entrypoint.restapi.util;

import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;

import java.io.IOException;

import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Request;

public class BodyParser {

    /**
     * Read the JSON body of the request
     *
     * @throws IOException when the body is empty or is not JSON of that class
     */
    public static <T> T getJsonBodyAsPOJO(Request request, Class<T> clazz) throws IOException {
        String body = Content.Source.asString(request);
        if (body == null || body.isBlank()) {
            throw new IOException("empty body");
        }
        return ObjectMapperWrapper.getMapper().readValue(body, clazz);
    }
}
