package com.telbetix.httpdelegate;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telbetix.kokos.sdk.entrypoint.restapi.RestApi;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.eclipse.jetty.http.HttpField;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.Callback;

/**
 * The program started as Main starts it, on a free port, and a target HTTP server for its K11 calls
 * that answers each request as JSON {method, path, query, headers, body} and keeps it in {@link #REQUESTS}.
 */
public class TestServer {
  public static final ObjectMapper MAPPER = new ObjectMapper();
  public static final BlockingQueue<JsonNode> REQUESTS = new LinkedBlockingQueue<>();
  public static String base;
  public static String target;

  public static synchronized void start() throws Exception {
    if (base != null) {
      return;
    }
    Server targetServer = new Server(freePort());
    targetServer.setHandler(new Handler.Abstract() {
      @Override
      public boolean handle(Request request, Response response, Callback callback) throws Exception {
        Map<String, String> headers = new TreeMap<>();
        for (HttpField field : request.getHeaders()) {
          headers.put(field.getName(), field.getValue());
        }
        JsonNode seen = MAPPER.valueToTree(Map.of("method", request.getMethod(),
            "path", request.getHttpURI().getPath(), "query", String.valueOf(request.getHttpURI().getQuery()),
            "headers", headers, "body", Content.Source.asString(request, StandardCharsets.ISO_8859_1)));
        REQUESTS.add(seen);
        response.setStatus(request.getHttpURI().getPath().contains("fail") ? 503 : 200);
        Content.Sink.write(response, true, MAPPER.writeValueAsString(seen), callback);
        return true;
      }
    });
    targetServer.start();
    target = "http://127.0.0.1:" + targetServer.getURI().getPort();

    int port = freePort();
    Path config = Files.createTempFile("config", ".yaml");
    Files.writeString(config, "server:\n  port: " + port + "\napps:\n  \"shop-.*\":\n    config: {region: eu}\n");
    System.setProperty("kokos.config", config.toString());
    base = "http://127.0.0.1:" + port;
    // Code that uses the SDK adds its endpoints before the start.
    RestApi.addEndpoint("/custom", new Handler.Abstract() {
      @Override
      public boolean handle(Request request, Response response, Callback callback) {
        Content.Sink.write(response, true, "custom", callback);
        return true;
      }
    });
    launch();
  }

  /** Run Main on its own thread, as the start command does, and wait until it serves. */
  public static void launch() throws Exception {
    Thread main = new Thread(() -> {
      try {
        Main.main(new String[0]);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    main.setDaemon(true);
    main.start();
    for (int i = 0; i < 100; i++) {
      try {
        if (get("/livez").statusCode() == 200) {
          return;
        }
      } catch (java.io.IOException notYet) {
        Thread.sleep(100);
      }
    }
    throw new IllegalStateException("the server did not start");
  }

  public static HttpResponse<String> get(String path) throws Exception {
    return send(HttpRequest.newBuilder(URI.create(base + path)));
  }

  public static HttpResponse<String> post(String path, String body, String... headers) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path)).POST(HttpRequest.BodyPublishers.ofString(body));
    if (headers.length > 0) {
      request.headers(headers);
    }
    return send(request);
  }

  /** Each request on a connection of its own, closed after it, so that a graceful stop has none to wait for. */
  private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
    try (HttpClient client = HttpClient.newHttpClient()) {
      return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
  }

  /** The K11 fun data of a call to the target server; sezConfig and subCfg given as JSON. */
  public static String k11Data(String sezConfig, String subCfg, String variables, String payload) {
    return "{\"config\":{\"sez\":{\"sezConfig\":" + sezConfig + ",\"subs\":[{\"id\":\"c1\",\"subCfg\":" + subCfg + "}]}},"
        + "\"configId\":\"c1\",\"variables\":" + variables + (payload == null ? "" : ",\"payload\":\"" + payload + "\"") + "}";
  }

  private static int freePort() throws Exception {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }
}
