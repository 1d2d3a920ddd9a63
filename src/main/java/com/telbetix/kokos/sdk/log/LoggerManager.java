package com.telbetix.kokos.sdk.log;

import org.slf4j.MDC;

/**
 * Puts what a request runs for into the MDC, where the log pattern prints it
 */
public class LoggerManager {

    public static void setMDCArgument(String sessionId, String app, String username, String fun) {
        MDC.put("sessionId", sessionId);
        MDC.put("app", app);
        MDC.put("username", username);
        MDC.put("fun", fun);
    }
}
