/*
 * Tests the program's HTTP routes on the server that TestServer launches. These are the v2
 * executeFun and executeBatchFun routes, which take JSON payloads, and the v3 route, which takes
 * its service and method from the URI and its context from X-Kokos headers. K11 funs call the
 * recording target server, so a test can check which path was requested. Batch runs finish in the
 * background, so those tests wait up to ten seconds on the request queue.
 */
package com.telbetix.kokos.sdk.entrypoint.restapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.fasterxml.jackson.databind.JsonNode;
import com.telbetix.httpdelegate.TestServer;
import com.telbetix.kokos.sdk.caller.ServiceCaller;

import java.net.http.HttpResponse;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.server.internal.HttpChannelState;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

class ExecuteFunTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        // Registers a service that answers the config of the context's app, so that tests can see
        // which configured app the user was matched to.
        ServiceCaller.register("AppConfig", (fun, context) -> context.getApp().getConfig());
    }

    @BeforeEach
    void clearRequests() {
        TestServer.REQUESTS.clear();
    }

    private static String k11Data(String path) {
        // K11 data for a plain GET to the given path on the target, with no sub-config rows, no
        // variables and no payload.
        return TestServer.k11Data("{\"url\":\"" + TestServer.target + path + "\",\"httpMode\":\"GET\"}", "[]", "{}", null);
    }

    private static String payload(String service, String data, String context) {
        return "{\"fun\":{\"service\":\"" + service + "\",\"method\":\"invoke\",\"data\":" + data + "},\"context\":" + context + "}";
    }

    /**
     * Left unclosed so that callers can append fields such as batch before the closing brace.
     */
    private static final String USER = "{\"user\":{\"sessionId\":\"s1\",\"username\":\"ann\",\"app\":\"shop-it\"}";

    private static JsonNode json(HttpResponse<String> response) throws Exception {
        // Fails with the response body as the message when the status is not 200, before any
        // parsing.
        assertEquals(200, response.statusCode(), response.body());
        return TestServer.MAPPER.readTree(response.body());
    }

    @Test
    void executeFunAnswersTheResultInCoreOrTelbetixFormat() throws Exception {
        String body = payload("K11", k11Data("/v2"), USER + "}");
        JsonNode core = json(TestServer.post("/api/v2/executeFun", body));
        assertEquals(200, core.at("/rows/0/code").asInt());
        // The row body is the target's echo, itself JSON text, so it is parsed again to read the
        // path.
        assertEquals("/v2", TestServer.MAPPER.readTree(core.at("/rows/0/body").asText()).get("path").asText());
        // Accept application/telbetix-json wraps the same result under data.
        JsonNode telbetix = json(TestServer.post("/api/v2/executeFun", body, "Accept", "application/telbetix-json"));
        assertEquals(200, telbetix.at("/data/rows/0/code").asInt());
    }

    @Test
    void userAppMatchingAConfiguredRegexGetsThatApp() throws Exception {
        // The user's app shop-it matches the regex shop-.* in the YAML that TestServer writes, so
        // the config answered has region eu.
        JsonNode config = json(TestServer.post("/api/v2/executeFun", payload("AppConfig", "{}", USER + "}")));
        assertEquals("eu", config.get("region").asText());
    }

    @Test
    void executeBatchFunAnswersTheJobIdAndRunsTheFun() throws Exception {
        // Given the job id job-7, the reply echoes it at once while the K11 call happens
        // afterwards.
        String withId = payload("K11", k11Data("/batch"), USER + ",\"batch\":{\"jobId\":\"job-7\"}}");
        JsonNode feedback = json(TestServer.post("/api/v2/executeBatchFun", withId));
        assertEquals("Batch job started with id: job-7", feedback.at("/messages/0/message").asText());
        assertEquals("/batch", TestServer.REQUESTS.poll(10, TimeUnit.SECONDS).get("path").asText());

        // Without a job id, the route makes one in the canonical 8-4-4-4-12 hexadecimal UUID form.
        JsonNode newId = json(TestServer.post("/api/v2/executeBatchFun", payload("K11", k11Data("/batch"), USER + "}")));
        assertTrue(newId.at("/messages/0/message").asText()
                .matches("Batch job started with id: [0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));
        assertNotNull(TestServer.REQUESTS.poll(10, TimeUnit.SECONDS));
    }

    @Test
    void v3RunsTheFunOfTheUriWithTheHeaders() throws Exception {
        // The service K11 and the method invoke come from the URI; the auth header holds key=value
        // pairs separated by semicolons.
        JsonNode result = json(TestServer.post("/api/httpdelegate/v3/K11/invoke", "{\"data\":" + k11Data("/v3") + "}",
                "X-Kokos-Auth", "sessionId=s3;username=ann;app=shop"));
        assertEquals("/v3", TestServer.MAPPER.readTree(result.at("/rows/0/body").asText()).get("path").asText());
    }

    @Test
    void v3BatchRunsInTheBackgroundAndAnswersTheMessage() throws Exception {
        // batch=true in the query runs the fun as a batch, and the job id comes from the
        // X-Kokos-Batch header.
        HttpResponse<String> response = TestServer.post("/api/httpdelegate/v3/K11/invoke?batch=true",
                "{\"data\":" + k11Data("/v3batch") + "}", "X-Kokos-Batch", "jobId=j3");
        assertEquals("Batch job started with id: j3", json(response).at("/messages/0/message").asText());
        assertEquals("/v3batch", TestServer.REQUESTS.poll(10, TimeUnit.SECONDS).get("path").asText());
    }

    @Test
    void eachRouteCompletesTheRequestOnce() throws Exception {
        // The test treats a Jetty channel-state debug message starting with "already completed" as
        // a request that was completed twice.
        Logger jetty = (Logger) LoggerFactory.getLogger(HttpChannelState.class);
        ListAppender<ILoggingEvent> events = new ListAppender<>();
        events.start();
        jetty.addAppender(events);
        // Those messages need debug level; the level and the appender are reset in finally, so
        // other tests keep the normal logging.
        jetty.setLevel(Level.DEBUG);
        try {
            String v3 = "/api/httpdelegate/v3/K11/invoke";
            // Covers success, batch, unknown-service and empty-body calls across both route
            // versions.
            TestServer.post("/api/v2/executeFun", payload("K11", k11Data("/once"), USER + "}"));
            TestServer.post("/api/v2/executeBatchFun", payload("K11", k11Data("/once"), USER + "}"));
            TestServer.post("/api/v2/executeFun", payload("Nope", "{}", USER + "}"));
            TestServer.post(v3, "{\"data\":" + k11Data("/once") + "}");
            TestServer.post(v3 + "?batch=true", "{\"data\":" + k11Data("/once") + "}", "X-Kokos-Batch", "jobId=j4");
            TestServer.post(v3, "");
        } finally {
            jetty.setLevel(null);
            jetty.detachAppender(events);
        }
        assertTrue(events.list.stream().noneMatch(event -> event.getMessage().startsWith("already completed")));
    }

    @Test
    void badBodiesAnswer400AndUnknownServices500AsJson() throws Exception {
        // Empty and malformed bodies on both route versions must answer 400 with a bad request
        // message.
        for (String[] call : new String[][]{{"/api/v2/executeFun", ""}, {"/api/v2/executeFun", "{bad"},
                {"/api/httpdelegate/v3/K11/invoke", ""}}) {
            HttpResponse<String> response = TestServer.post(call[0], call[1]);
            assertEquals(400, response.statusCode());
            assertTrue(response.body().contains("bad request"), response.body());
        }
        // An unregistered service answers 500, naming the service in a JSON body.
        HttpResponse<String> unknown = TestServer.post("/api/v2/executeFun", payload("Nope", "{}", USER + "}"));
        assertEquals(500, unknown.statusCode());
        assertTrue(unknown.body().contains("Service not found: Nope"), unknown.body());
        assertEquals("application/json", unknown.headers().firstValue("Content-Type").orElseThrow());
    }
}
