/*
 * Returns the empty string for null and any other string unchanged.
 */
package com.bradetro.perfectsdk.util;

public final class StringUtil {
  private StringUtil() {
  }

  public static String nullToEmpty(String text) {
    return text == null ? "" : text;
  }
}
