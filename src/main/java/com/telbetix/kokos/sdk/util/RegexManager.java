package com.telbetix.kokos.sdk.util;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class RegexManager {

    /**
     * The first app key that, as a regex, matches the whole app
     *
     * @return the key, or null when none matches or the app is null
     */
    public static <T> String findAppMatch(Map<String, T> apps, String app) {
        if (app == null) {
            return null;
        }
        return apps.keySet().stream().filter(app::matches).findFirst().orElse(null);
    }

    /**
     * Parse "k=v;k2=v2", URL-decoded; null or blank gives an empty map
     */
    public static Map<String, String> parseProperties(String properties) {
        return parse(properties, ";");
    }

    /**
     * Parse a query "a=1&amp;b=2", URL-decoded; null or blank gives an empty map
     */
    public static Map<String, String> parseQueryParamsExpression(String query) {
        return parse(query, "&");
    }

    private static Map<String, String> parse(String expression, String separator) {
        Map<String, String> result = new HashMap<>();
        if (expression == null || expression.isBlank()) {
            return result;
        }
        for (String pair : expression.split(separator)) {
            if (pair.isBlank()) {
                continue;
            }
            String[] keyValue = pair.split("=", 2);
            result.put(URLDecoder.decode(keyValue[0].trim(), StandardCharsets.UTF_8),
                    keyValue.length > 1 ? URLDecoder.decode(keyValue[1].trim(), StandardCharsets.UTF_8) : "");
        }
        return result;
    }
}
