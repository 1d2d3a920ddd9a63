/*
 * Converts a string to its UTF-8 bytes; a null text throws NullPointerException.
 */
package com.telbetix.kokos.sdk.util;

import java.nio.charset.StandardCharsets;

public class TelbetixDataStructurePrinter {

    public static byte[] utf8Encode(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
