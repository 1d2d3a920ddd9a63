/*
 * Checks RegexManager's lookup of the first app pattern matching a whole name, its parsing of ';'
 * property lists and '&' query strings, and how BatchUtils.isBatch treats the job id.
 */
package com.telbetix.kokos.sdk.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telbetix.kokos.sdk.model.BatchContext;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.util.batch.BatchUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RegexManagerTest {

    @Test
    void appMatchIsTheFirstKeyMatchingTheWholeApp() {
        // A LinkedHashMap keeps insertion order: "shop-it" matches both "shop-.*" and "shop-i.",
        // and the earlier key wins, while "shop" fails because it must match the whole name.
        Map<String, String> apps = new LinkedHashMap<>();
        apps.put("shop", "exact");
        apps.put("shop-.*", "first");
        apps.put("shop-i.", "second");
        assertEquals("shop-.*", RegexManager.findAppMatch(apps, "shop-it"));
        // The pattern occurs inside "my-shop-it" but does not match all of it, so there is no
        // result.
        assertNull(RegexManager.findAppMatch(apps, "my-shop-it"));
        assertNull(RegexManager.findAppMatch(apps, null));
    }

    @Test
    void propertiesAndQueriesAreSplitAndDecoded() {
        // Only the first '=' splits a pair, so "app=a=b" keeps "a=b". Values are percent-decoded,
        // and a bare key gets an empty value.
        assertEquals(Map.of("sessionId", "s 1", "app", "a=b", "flag", ""), RegexManager.parseProperties("sessionId=s%201;app=a=b;flag"));
        // "%26" is decoded after splitting on '&', so it stays inside the value.
        assertEquals(Map.of("batch", "true", "q", "x&y"), RegexManager.parseQueryParamsExpression("batch=true&q=x%26y"));
        assertTrue(RegexManager.parseProperties(null).isEmpty());
        // Null or blank input gives an empty map.
        assertTrue(RegexManager.parseQueryParamsExpression(" ").isEmpty());
    }

    @Test
    void batchNeedsAJobIdThatIsNeitherNullNorEmpty() {
        assertTrue(BatchUtils.isBatch(new ExecutionContext(null, null, new BatchContext("job", Map.of()), null)));
        assertFalse(BatchUtils.isBatch(new ExecutionContext(null, null, new BatchContext("", Map.of()), null)));
        assertFalse(BatchUtils.isBatch(new ExecutionContext(null, null, new BatchContext(null, Map.of()), null)));
    }
}
