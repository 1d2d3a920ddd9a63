package com.telbetix.httpdelegate.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * K11HttpUtils: reads the rows of a K11 sub-configuration, each {type, name, value}, and resolves
 * the {name} placeholders of the http settings.
 */
public class K11HttpUtils {

  private static final Pattern PLACEHOLDER = Pattern.compile("\\{([^{}]+)}");
  private static final String A38 = "A38";
  private static final String MGOUT = "Mgout";

  /**
   * Each {name} of the value becomes the variable name, else the value of the A38 row of that
   * name, else stays as it is.
   */
  public static String resolveA38Variable(
      String value, Map<String, String> variables, ArrayList<HashMap<String, String>> subCfg) {
    if (value == null) {
      return null;
    }
    HashMap<String, String> a38 = getAllParametersOfSameType(subCfg, A38);
    return PLACEHOLDER.matcher(value).replaceAll(match -> {
      String name = match.group(1);
      String resolved = variables == null ? null : variables.get(name);
      if (resolved == null) {
        resolved = a38.get(name);
      }
      return Matcher.quoteReplacement(resolved == null ? match.group() : resolved);
    });
  }

  /**
   * The value of the Mgout row of that name, its placeholders resolved; null when there is none.
   */
  public static String resolveMgoutVariable(
      String name, Map<String, String> variables, ArrayList<HashMap<String, String>> subCfg) {
    return resolveA38Variable(getAllParametersOfSameType(subCfg, MGOUT).get(name), variables, subCfg);
  }

  /**
   * Name to value of the rows of that type.
   */
  public static HashMap<String, String> getAllParametersOfSameType(
      ArrayList<HashMap<String, String>> subCfg, String type) {
    HashMap<String, String> parameters = new HashMap<>();
    if (subCfg != null) {
      for (HashMap<String, String> row : subCfg) {
        if (type.equals(row.get("type"))) {
          parameters.put(row.get("name"), row.get("value"));
        }
      }
    }
    return parameters;
  }
}
