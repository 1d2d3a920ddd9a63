/*
 * Static null and emptiness checks for strings, byte arrays and maps, plus a file check and a
 * base64 decoder.
 */
package com.telbetix.httpdelegate.utils;

import java.io.File;
import java.util.Base64;
import java.util.Map;

/**
 * GenericUtils: null, empty and file checks, and base64 decoding.
 */
public class GenericUtils {

  public static boolean isNull(Object value) {
    return value == null;
  }

  public static boolean isNotNull(Object value) {
    return value != null;
  }

  public static boolean isNotNullAndNotEmpty(String value) {
    return value != null && !value.isEmpty();
  }

  public static boolean isNotNullAndNotEmpty(byte[] value) {
    return value != null && value.length > 0;
  }

  public static boolean isNotNullAndNotEmpty(Map<?, ?> value) {
    return value != null && !value.isEmpty();
  }

  /**
   * An existing file.
   */
  public static boolean isValidFile(File file) {
    // False for a path that does not exist and for a directory.
    return file != null && file.isFile();
  }

  public static byte[] convertBase64String(String base64) {
    // Uses the basic base64 alphabet, so URL-safe characters or line breaks make decode throw
    // IllegalArgumentException.
    return Base64.getDecoder().decode(base64);
  }
}
