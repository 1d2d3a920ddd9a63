/*
 * Tests the K11 HTTP client end to end against the recording target server that TestServer starts.
 * Each case builds K11 fun data from a section config, sub-config rows and a Base64 payload. It
 * runs the data through the client directly or through the program's v2 route. It then checks the
 * returned table and the request the target recorded in the shared REQUESTS queue, which is
 * cleared before each test so that every poll reads that test's own calls.
 */
package com.telbetix.httpdelegate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.k11.K11TableResponse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HttpK11ClientTest {

  /**
   * JUnit makes a fresh instance of the class for each test method by default, so each test gets
   * its own client.
   */
  private final HttpK11Client client = new HttpK11Client();

  @BeforeAll
  static void start() throws Exception {
    // TestServer.start returns at once after its first call, so the program and the target start
    // only once for every test class using them.
    TestServer.start();
  }

  @BeforeEach
  void clearRequests() {
    // Without this, requests left by earlier tests would be the ones polled here.
    TestServer.REQUESTS.clear();
  }

  private static String base64(String text) {
    // Uses the platform default charset, which is enough for the ASCII texts these tests encode.
    return Base64.getEncoder().encodeToString(text.getBytes());
  }

  private static String sez(String url, String mode) {
    // A minimal section config with only the target URL and the HTTP method, and no auth.
    return "{\"url\":\"" + url + "\",\"httpMode\":\"" + mode + "\"}";
  }

  /** Runs the K11 fun service with that data and answers the table and what the target server saw. */
  private K11TableResponse call(String sezConfig, String subCfg, String payload) throws Exception {
    // The client gets a null context, so these cases rely on the K11 data alone.
    JsonNode data = TestServer.MAPPER.readTree(TestServer.k11Data(sezConfig, subCfg, "{}", payload));
    return client.execute(new Fun("K11", "invoke", data), null);
  }

  @Test
  void funThroughTheProgramMakesTheDescribedCall() throws Exception {
    // The placeholders come from different places: {id} and {mode} come from the variables and {q}
    // from an A38 row, while {unknown} matches nothing and must stay in the URL literally.
    String sezConfig = "{\"url\":\"" + TestServer.target + "/items/{id}?q={q}&x={unknown}\",\"httpMode\":\"{mode}\","
        + "\"httpAuth\":\"basic\",\"httpUsPw\":\"bob:secret\"}";
    // The A38 rows feed placeholders and the Hea row becomes a request header; the id row's value
    // 1 loses to the variable 42, as the asserted path /items/42 shows.
    String subCfg = "[{\"type\":\"A38\",\"name\":\"q\",\"value\":\"a b\"},{\"type\":\"A38\",\"name\":\"id\",\"value\":\"1\"},"
        + "{\"type\":\"Hea\",\"name\":\"Content-Type\",\"value\":\"application/json\"}]";
    String data = TestServer.k11Data(sezConfig, subCfg, "{\"id\":\"42\",\"mode\":\"POST\"}", base64("{\"a\":1}"));
    // Goes through the program's v2 route, so the fun is dispatched by the service name K11
    // instead of calling the client directly.
    String response = TestServer.post("/api/v2/executeFun",
        "{\"fun\":{\"service\":\"K11\",\"method\":\"invoke\",\"data\":" + data + "},\"context\":{\"user\":{\"app\":\"a\"}}}").body();

    JsonNode table = TestServer.MAPPER.readTree(response);
    // The first row of the table carries the status code the target answered.
    assertEquals(200, table.at("/rows/0/code").asInt(), response);
    // A successful call sends error as JSON null rather than leaving it out.
    assertTrue(table.get("error").isNull());
    JsonNode seen = TestServer.REQUESTS.poll();
    assertEquals("POST", seen.get("method").asText());
    assertEquals("/items/42", seen.get("path").asText());
    // Worked example: the A38 value "a b" is encoded as a%20b, and the unresolved {unknown} is
    // sent with its braces encoded as %7B and %7D.
    assertEquals("q=a%20b&x=%7Bunknown%7D", seen.get("query").asText());
    // With httpAuth basic, httpUsPw bob:secret becomes an Authorization header of Basic plus the
    // Base64 of bob:secret.
    assertEquals("Basic " + base64("bob:secret"), seen.at("/headers/Authorization").asText());
    assertTrue(seen.at("/headers/Content-Type").asText().startsWith("application/json"));
    // The payload is Base64-decoded before it is sent, so the target sees the raw JSON text.
    assertEquals("{\"a\":1}", seen.get("body").asText());
  }

  @Test
  void eachMethodSendsTheBodyOnlyWhereItHasOne() throws Exception {
    for (String method : new String[]{"GET", "PUT", "PATCH", "DELETE"}) {
      assertNull(call(sez(TestServer.target + "/m", method), "[]", base64("k=v")).getError());
      JsonNode seen = TestServer.REQUESTS.poll();
      assertEquals(method, seen.get("method").asText());
      // PUT and PATCH start with P and must carry the decoded payload; GET and DELETE must send an
      // empty body even though a payload is given.
      boolean hasBody = method.startsWith("P");
      assertEquals(hasBody ? "k=v" : "", seen.get("body").asText(), method);
      if (hasBody) {
        // With no Hea Content-Type row, the body is sent as a UTF-8 URL-encoded form; the header
        // is compared ignoring case.
        assertTrue(seen.at("/headers/Content-Type").asText().equalsIgnoreCase("application/x-www-form-urlencoded; charset=UTF-8"));
      }
    }
  }

  @Test
  void octetStreamPayloadIsSentAsBinary() throws Exception {
    // The bytes 0, 0xFF and 10 would be altered by a text round trip, so they exercise the binary
    // path.
    byte[] bytes = {0, (byte) 0xFF, 10};
    String subCfg = "[{\"type\":\"Hea\",\"name\":\"Content-Type\",\"value\":\"application/octet-stream\"}]";
    JsonNode data = TestServer.MAPPER.readTree(TestServer.k11Data(sez(TestServer.target + "/bin", "POST"), subCfg, "{}",
        Base64.getEncoder().encodeToString(bytes)));
    assertNull(client.execute(new Fun("K11", "invoke", data), null).getError());
    // The target reads bodies as ISO-8859-1, which maps each byte to one char, so equal strings
    // mean the exact bytes arrived.
    assertEquals(new String(bytes, "ISO-8859-1"), TestServer.REQUESTS.poll().get("body").asText());
  }

  @Test
  void postFileIsSentAloneOrInAMultipartBodyWithThePayload(@TempDir Path dir) throws Exception {
    Path file = Files.writeString(dir.resolve("note.txt"), "file text");
    // The {name} placeholder in the PostFile path is filled from an A38 row, which names the temp
    // file note.txt.
    String subCfg = "[{\"type\":\"Mgout\",\"name\":\"PostFile\",\"value\":\"" + dir + "/{name}\"},"
        + "{\"type\":\"A38\",\"name\":\"name\",\"value\":\"" + file.getFileName() + "\"}]";
    // Without a payload, the file content alone is the body.
    call(sez(TestServer.target + "/file", "POST"), subCfg, null);
    assertEquals("file text", TestServer.REQUESTS.poll().get("body").asText());

    // With a payload as well, one multipart body carries the payload as the part input and the
    // file as a part named after it.
    call(sez(TestServer.target + "/file", "POST"), subCfg, base64("hello"));
    JsonNode seen = TestServer.REQUESTS.poll();
    // This multipart content type carries charset ISO-8859-1, unlike the UTF-8 of the
    // Hea-requested case below.
    assertTrue(seen.at("/headers/Content-Type").asText().startsWith("multipart/form-data; charset=ISO-8859-1; boundary="));
    String body = seen.get("body").asText();
    assertTrue(body.contains("name=\"input\"") && body.contains("hello"), body);
    // The .txt file's part gets Content-Type text/plain.
    assertTrue(body.contains("name=\"note.txt\"") && body.contains("Content-Type: text/plain") && body.contains("file text"), body);

    // A file extension that is not recognised falls back to application/octet-stream for its part.
    Files.writeString(dir.resolve("note.zzq"), "zzq text");
    call(sez(TestServer.target + "/file", "POST"), subCfg.replace("note.txt", "note.zzq"), base64("hello"));
    assertTrue(TestServer.REQUESTS.poll().get("body").asText().contains("Content-Type: application/octet-stream\r\n\r\nzzq text"));

    // A Hea row asking for multipart/form-data, with no PostFile row, still sends a multipart
    // body, here with charset UTF-8, and the payload as part input.
    call(sez(TestServer.target + "/file", "POST"), "[{\"type\":\"Hea\",\"name\":\"Content-Type\",\"value\":\"multipart/form-data\"}]", base64("hello"));
    seen = TestServer.REQUESTS.poll();
    assertTrue(seen.at("/headers/Content-Type").asText().startsWith("multipart/form-data; charset=UTF-8; boundary="));
    assertTrue(seen.get("body").asText().contains("name=\"input\""));
  }

  @Test
  void responseFilePathSavesTheAnswer(@TempDir Path dir) throws Exception {
    Path saved = dir.resolve("answer.json");
    // ResponseFilePath makes the client write the response body to that file.
    String subCfg = "[{\"type\":\"Mgout\",\"name\":\"ResponseFilePath\",\"value\":\"" + saved + "\"}]";
    K11TableResponse table = call(sez(TestServer.target + "/saved", "GET"), subCfg, null);
    // The row then holds only the status code and the file path, not the body.
    assertEquals(Map.of("code", 200, "file", saved.toString()), table.getRows().get(0));
    // The target echoes each request as JSON, so the saved file shows the path it saw.
    assertTrue(Files.readString(saved).contains("\"path\":\"/saved\""));
  }

  @Test
  void failedCallsAnswerTheTableWithItsError() throws Exception {
    // Any path containing fail makes the target answer 503.
    K11TableResponse notOk = call(sez(TestServer.target + "/fail", "GET"), "[]", null);
    // A status that is not OK still gives a row with its code, plus an error text.
    assertEquals("Error response code returned: 503", notOk.getError());
    assertEquals(503, notOk.getRows().get(0).get("code"));

    // HEAD is reported as unsupported in the error text rather than thrown out of execute.
    assertEquals("Exception during httpCall: java.lang.IllegalArgumentException: Http method not supported",
        call(sez(TestServer.target, "HEAD"), "[]", null).getError());
    // Nothing is expected to listen on port 1, so the connection failure comes back as the error.
    assertTrue(call(sez("http://127.0.0.1:1/down", "GET"), "[]", null).getError().startsWith("Exception during httpCall"));
    String noUserPassword = "{\"url\":\"" + TestServer.target + "\",\"httpMode\":\"GET\",\"httpAuth\":\"basic\"}";
    // Basic auth without httpUsPw is reported as missing parameters.
    assertTrue(call(noUserPassword, "[]", null).getError().contains("Parameters Not defined or incorrected"));
    // A section config without httpMode fails while the client is set up.
    assertTrue(call("{\"url\":\"" + TestServer.target + "\"}", "[]", null).getError().startsWith("Error during Client init"));
    // The HEAD, missing-password and missing-mode cases all aim at the bare target URL, whose path
    // is /, so none of them may have reached the target.
    assertTrue(TestServer.REQUESTS.stream().noneMatch(seen -> seen.get("path").asText().equals("/")));
  }
}
