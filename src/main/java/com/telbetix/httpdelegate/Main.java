/*
 * Starts the K11 REST server under the client id "httpdelegate" with MicroExecutorConfiguration.
 */
package com.telbetix.httpdelegate;

import com.telbetix.kokos.sdk.configuration.MicroExecutorConfiguration;
import com.telbetix.kokos.sdk.k11.K11RestApi;

public class Main {

  private static final String HTTP_DELEGATE_CLIENT_ID = "httpdelegate";

  public static void main(String[] args) throws Exception {
    K11RestApi.startServer(HTTP_DELEGATE_CLIENT_ID, MicroExecutorConfiguration.class, null);
  }
}
