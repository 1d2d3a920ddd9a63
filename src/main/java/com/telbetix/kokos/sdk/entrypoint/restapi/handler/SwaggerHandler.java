/*
 * Maps the path after /swagger/ to a classpath resource. index.html and openapi.yaml come from
 * /swagger/ on the classpath, and any other non-empty name comes from the swagger-ui webjar, whose
 * version is read once from its pom.properties. A missing resource gives 404, and a found file is
 * read whole and sent with a type guessed from its extension.
 */
package com.telbetix.kokos.sdk.entrypoint.restapi.handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.Properties;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.http.MimeTypes;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

/**
 * Serves the API docs under /swagger/: our page and OpenAPI spec, and the swagger-ui files of its webjar
 */
public class SwaggerHandler extends Handler.Abstract {
    private static final String PREFIX = "/swagger/";
    /**
     * Evaluated once, when the class loads, so the webjar version stays fixed for the process.
     */
    private static final String WEBJAR_FILES = "/META-INF/resources/webjars/swagger-ui/" + webjarVersion() + "/";

    @Override
    public boolean handle(Request request, Response response, Callback callback) throws IOException {
        // Assumes the path starts with /swagger/; for /swagger/swagger-ui.css the name is
        // swagger-ui.css, which is looked up under the webjar folder.
        String file = request.getHttpURI().getDecodedPath().substring(PREFIX.length());
        InputStream in = file.equals("index.html") || file.equals("openapi.yaml")
                ? SwaggerHandler.class.getResourceAsStream(PREFIX + file)
                : file.isEmpty() ? null : SwaggerHandler.class.getResourceAsStream(WEBJAR_FILES + file);
        if (in == null) {
            Response.writeError(request, response, callback, HttpStatus.NOT_FOUND_404);
            return true;
        }
        try (in) {
            String mimeType = MimeTypes.DEFAULTS.getMimeByExtension(file);
            // An unknown extension falls back to application/octet-stream.
            response.getHeaders().put(HttpHeader.CONTENT_TYPE, mimeType == null ? "application/octet-stream" : mimeType);
            response.write(true, ByteBuffer.wrap(in.readAllBytes()), callback);
        }
        return true;
    }

    private static String webjarVersion() {
        try (InputStream in = SwaggerHandler.class.getResourceAsStream("/META-INF/maven/org.webjars/swagger-ui/pom.properties")) {
            Properties properties = new Properties();
            properties.load(in);
            return properties.getProperty("version");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
