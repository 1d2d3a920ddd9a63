/*
 * Checks the HTTP server behind RestApi: health probes, metrics, the Swagger page and files, the
 * JSON 404 body and a custom endpoint. One server is started before all tests and shared by them.
 * The last test stops it and, when its checks pass, launches it again so the other tests still
 * find it running.
 */
package com.telbetix.kokos.sdk.entrypoint.restapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telbetix.httpdelegate.TestServer;

import java.io.IOException;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RestApiTest {

    /**
     * Runs once for the class, so every test talks to the same running server.
     */
    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    @Test
    void livezAndReadyzAnswerUp() throws Exception {
        // Both probes must answer with the same status, content type and body.
        for (String probe : new String[]{"/livez", "/readyz"}) {
            HttpResponse<String> response = TestServer.get(probe);
            assertEquals(200, response.statusCode());
            assertEquals("application/json", response.headers().firstValue("Content-Type").orElseThrow());
            assertEquals("{\"status\":\"UP\"}", response.body());
        }
    }

    @Test
    void metricsShowJettyThreadPoolAndConnections() throws Exception {
        HttpResponse<String> response = TestServer.get("/metrics");
        assertEquals(200, response.statusCode());
        // The thread pool's configured maximum of 200 is printed as a float in the metrics text.
        assertTrue(response.body().contains("jetty_threads_config_max 200.0"), response.body());
        assertTrue(response.body().contains("jetty_connections_current_connections"), response.body());
    }

    @Test
    void swaggerServesThePageTheSpecAndSwaggerUi() throws Exception {
        HttpResponse<String> page = TestServer.get("/swagger/index.html");
        assertEquals(200, page.statusCode());
        assertTrue(page.headers().firstValue("Content-Type").orElseThrow().startsWith("text/html"));
        assertTrue(page.body().contains("swagger-ui-bundle.js") && page.body().contains("openapi.yaml"));
        // The spec must declare the path template for function calls.
        assertTrue(TestServer.get("/swagger/openapi.yaml").body().contains("/api/{microExecutorId}/v3/{funUri}:"));
        assertEquals(200, TestServer.get("/swagger/swagger-ui-bundle.js").statusCode());
        // An unknown file under /swagger only has its status checked.
        assertEquals(404, TestServer.get("/swagger/missing.js").statusCode());
    }

    @Test
    void unservedPathAnswersJsonError() throws Exception {
        HttpResponse<String> response = TestServer.get("/nothing/here");
        assertEquals(404, response.statusCode());
        assertEquals("application/json", response.headers().firstValue("Content-Type").orElseThrow());
        // The status appears in the JSON body as a string, not a number.
        assertTrue(response.body().contains("\"status\":\"404\""), response.body());
    }

    @Test
    void endpointAddedBeforeStartIsServedAndStopServerStopsIt() throws Exception {
        assertEquals("custom", TestServer.get("/custom").body());
        RestApi.stopServer(1000);
        // With the server stopped, the request fails to connect and throws, rather than getting an
        // HTTP status.
        assertThrows(IOException.class, () -> TestServer.get("/livez"));
        // a stopped server can be started again, and keeps its endpoints
        TestServer.launch();
        assertEquals("custom", TestServer.get("/custom").body());
    }
}
