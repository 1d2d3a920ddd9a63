/*
 * Serves a K11 invocation by building one HTTP request from its configuration and turning the
 * reply into a K11TableResponse. invoke reads the url, httpMode, httpAuth and httpUsPw entries of
 * the Sez config and picks the Sub whose id equals configId. It resolves those entries against the
 * caller's variables and that Sub's settings, then hands them to a new HttpDelegateClient with the
 * "Hea" headers, the converted payload and an optional post file. The request runs on a shared
 * pooled client, and HttpResponseHandler reads the response. A failed lookup, setup or call comes
 * back as an error on the returned response; invoke does not rethrow it.
 */
package com.telbetix.httpdelegate;

import com.telbetix.httpdelegate.client.HttpDelegateClient;
import com.telbetix.httpdelegate.client.HttpResponseHandler;
import com.telbetix.httpdelegate.utils.GenericUtils;
import com.telbetix.httpdelegate.utils.K11HttpUtils;
import com.telbetix.kokos.sdk.k11.K11Client;
import com.telbetix.kokos.sdk.model.Sub;
import com.telbetix.kokos.sdk.model.k11.K11Config;
import com.telbetix.kokos.sdk.model.k11.K11TableResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.DefaultHttpRequestRetryStrategy;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.util.TimeValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpK11Client extends K11Client {

  private static final Logger LOGGER = LoggerFactory.getLogger(HttpK11Client.class.getName());
  /**
   * Shared by every invoke on this instance and built by initHttpClient on the first call, so
   * pooled connections are reused between calls.
   */
  private CloseableHttpClient httpClient;

  @Override
  public K11TableResponse invoke(
      K11Config k11Config, String configId, Map<String, String> variables, String payload) {
    LOGGER.info("----- K11Client => Invoke -----");
    if (GenericUtils.isNull(httpClient)) {
      initHttpClient();
    }
    LOGGER.info(
        String.format(
            "K11 Call parameters => configId: %s - variables: %s - payload: %s",
            configId, variables, payload));
    K11TableResponse tableResponse = new K11TableResponse();
    String urlAddress = (String) k11Config.getSez().getSezConfig().get("url");
    String httpMode = (String) k11Config.getSez().getSezConfig().get("httpMode");
    String httpAuth = (String) k11Config.getSez().getSezConfig().get("httpAuth");
    String httpUsPw = (String) k11Config.getSez().getSezConfig().get("httpUsPw");

    List<Sub> subs = k11Config.getSez().getSubs();
    // Only the first Sub whose id equals configId is used; with no match the method returns at
    // once with an error and sends nothing.
    Sub sub = subs.stream().filter(s -> s.getId().equals(configId)).findFirst().orElse(null);
    if (sub == null) {
      tableResponse.setError("Config id not found: " + configId);
      return tableResponse;
    }
    ArrayList<HashMap<String, String>> configs = sub.getSubCfg();

    // A null payload stays null, so no body bytes reach the delegate client; otherwise the string
    // goes through GenericUtils.convertBase64String first.
    byte[] payloadBytes = payload == null ? null : GenericUtils.convertBase64String(payload);

    LOGGER.info(
        String.format(
            "Http infos not resolved => url: %s - httpMode: %s - httpAuth: %s - httpUsPw: %s",
            urlAddress, httpMode, httpAuth, httpUsPw == null ? null : "****"));

    // Only these resolved values, built from the caller's variables and the matched Sub's
    // settings, go into the request; the raw ones are kept only for logging and error text.
    String urlAddressResolved = K11HttpUtils.resolveA38Variable(urlAddress, variables, configs);
    String httpModeResolved = K11HttpUtils.resolveA38Variable(httpMode, variables, configs);
    String httpAuthResolved = K11HttpUtils.resolveA38Variable(httpAuth, variables, configs);
    String httpUsPwResolved = K11HttpUtils.resolveA38Variable(httpUsPw, variables, configs);

    // Every Sub setting of type "Hea" becomes a request header; postFile stays null when
    // "PostFile" does not resolve.
    HashMap<String, String> headers = K11HttpUtils.getAllParametersOfSameType(configs, "Hea");
    String postFileVar = K11HttpUtils.resolveMgoutVariable("PostFile", variables, configs);
    File postFile = postFileVar != null ? new File(postFileVar) : null;

    LOGGER.info(
        String.format(
            "Http infos resolved => url: %s - httpMode: %s - httpAuth: %s - httpUsPw: %s - headers: %s - postFilePath: %s",
            urlAddressResolved, httpModeResolved, httpAuthResolved,
            httpUsPwResolved == null ? null : "****", headers, postFileVar));

    HttpDelegateClient delegateClient = new HttpDelegateClient();
    // A failed init, such as an unparsable URL or a missing method, is recorded on the response,
    // and the containError check below then skips the call.
    try {
      delegateClient.init(
          urlAddressResolved, httpModeResolved, httpAuthResolved, httpUsPwResolved, headers,
          payloadBytes, postFile);
    } catch (Exception e) {
      LOGGER.error("-- Error during HttpDelegateClient - Init --");
      tableResponse.setError(
          "Error during Client init. Check Url: " + urlAddress + " and Method: " + httpMode);
    }
    if (!tableResponse.containError()) {
      try {
        ClassicHttpResponse response = delegateClient.call(httpClient);
        HttpResponseHandler handler =
            new HttpResponseHandler(
                response, K11HttpUtils.resolveMgoutVariable("ResponseFilePath", variables, configs));
        // A non-success status is logged and passed to the handler as an error value, but process
        // still runs and its result replaces tableResponse.
        if (!handler.isSuccessStatusCode()) {
          LOGGER.error(String.format("Error response code: %s", response.getCode()));
          handler.setErrorValue("Error response code returned: " + response.getCode());
        }
        tableResponse = handler.process();

      } catch (Exception e) {
        // If call or process throws, the error is set on the response created before the call,
        // because the assignment from process never happened.
        LOGGER.error(String.format("Exception during httpCall: %s", e));
        tableResponse.setError("Exception during httpCall: " + e);
      }
    }
    LOGGER.debug("----- K11Client => Return TableResponse -----");
    return tableResponse;
  }

  private void initHttpClient() {
    LOGGER.debug("-- K11Client - Initialize HttpClient --");
    // Expect: 100-continue lets the server refuse a request before a large body or file is sent.
    RequestConfig requestConfig = RequestConfig.custom().setExpectContinueEnabled(true).build();
    PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager();
    // Create a connection manager with custom configuration.
    cm.setValidateAfterInactivity(TimeValue.ofSeconds(1));

    // Expired connections and connections idle for more than five seconds are evicted in the
    // background; requests the default strategy deems retryable are retried up to three times, 500
    // ms apart.
    httpClient =
        HttpClients.custom()
            .setConnectionManager(cm)
            .setDefaultRequestConfig(requestConfig)
            .evictExpiredConnections()
            .evictIdleConnections(TimeValue.ofSeconds(5))
            .setRetryStrategy(
                new DefaultHttpRequestRetryStrategy(3, TimeValue.of(500, TimeUnit.MILLISECONDS)))
            .build();
  }


}
