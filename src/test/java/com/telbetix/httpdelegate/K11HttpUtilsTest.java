/*
 * Tests the K11 helpers that fill {name} placeholders from variables and A38 rows, resolve Mgout
 * rows, and collect the rows of one type.
 */
package com.telbetix.httpdelegate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.telbetix.httpdelegate.utils.K11HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class K11HttpUtilsTest {

  private static HashMap<String, String> row(String type, String name, String value) {
    return new HashMap<>(Map.of("type", type, "name", name, "value", value));
  }

  /**
   * Holds two A38 values, a Hea row sharing the name path with an A38 row, and an Mgout file path
   * containing a placeholder.
   */
  private final ArrayList<HashMap<String, String>> subCfg = new ArrayList<>(List.of(
      row("A38", "host", "a38-host"), row("A38", "path", "a38-path"), row("Hea", "path", "header"),
      row("Mgout", "ResponseFilePath", "/out/{path}.json")));

  @Test
  void placeholdersTakeTheVariableElseTheA38RowElseStay() {
    // Variables win over A38 rows, so host comes from its variable, path comes from its A38 row,
    // and other, found in neither, stays literal.
    assertEquals("http://var-host/a38-path/{other}",
        K11HttpUtils.resolveA38Variable("http://{host}/{path}/{other}", Map.of("host", "var-host"), subCfg));
    // A variable value of $1 comes out literally rather than as a regex group reference.
    assertEquals("a38-host $1", K11HttpUtils.resolveA38Variable("{host} {x}", Map.of("x", "$1"), subCfg));
    assertNull(K11HttpUtils.resolveA38Variable(null, Map.of(), subCfg));
  }

  @Test
  void mgoutRowsAreResolvedAndMissingOnesAreNull() {
    // The Mgout value is resolved too: with no variables, {path} takes its A38 value and not the
    // Hea one.
    assertEquals("/out/a38-path.json", K11HttpUtils.resolveMgoutVariable("ResponseFilePath", null, subCfg));
    // A name with no Mgout row resolves to null.
    assertNull(K11HttpUtils.resolveMgoutVariable("PostFile", Map.of(), subCfg));
    assertEquals(Map.of("path", "header"), K11HttpUtils.getAllParametersOfSameType(subCfg, "Hea"));
  }
}
