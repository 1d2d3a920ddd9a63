/*
 * Wraps one HTTP response and, through process, turns it into a K11 table of a single row holding
 * the status code and either the body text or the path of the file the body was written to. A
 * caller may check isSuccessStatusCode and set an error value before calling process, which reads
 * and closes the response.
 */
package com.telbetix.httpdelegate.client;

import com.telbetix.kokos.sdk.model.k11.K11TableResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.io.entity.EntityUtils;

/**
 * HttpResponseHandler: turns the http response into the K11 table, one row with the status code
 * and the body, or the file the body is saved in.
 */
public class HttpResponseHandler {

  private final ClassicHttpResponse response;
  private final String responseFilePath;
  private String errorValue = null;

  public HttpResponseHandler(ClassicHttpResponse response, String responseFilePath) {
    this.response = response;
    this.responseFilePath = responseFilePath;
  }

  public boolean isSuccessStatusCode() {
    // Only the 2xx range counts: 204 gives true, while 199 and 300 give false.
    return response.getCode() >= 200 && response.getCode() < 300;
  }

  public void setErrorValue(String errorValue) {
    this.errorValue = errorValue;
  }

  /**
   * Reads and closes the response.
   */
  public K11TableResponse process() throws IOException, ParseException {
    Map<String, Object> row = new LinkedHashMap<>();
    // The code is read before the try block, and the LinkedHashMap keeps "code" as the first
    // column, ahead of "body" or "file".
    row.put("code", response.getCode());
    try (response) {
      HttpEntity entity = response.getEntity();
      if (responseFilePath != null) {
        // Files.newOutputStream creates or truncates the file even when there is no entity, so a
        // response without a body leaves an empty file.
        try (OutputStream out = Files.newOutputStream(Path.of(responseFilePath))) {
          if (entity != null) {
            entity.writeTo(out);
          }
        }
        row.put("file", responseFilePath);
      } else {
        row.put("body", entity == null ? "" : EntityUtils.toString(entity, StandardCharsets.UTF_8));
      }
    }
    K11TableResponse tableResponse = new K11TableResponse();
    tableResponse.getRows().add(row);
    tableResponse.setError(errorValue);
    return tableResponse;
  }
}
