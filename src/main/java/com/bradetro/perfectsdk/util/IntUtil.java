package com.bradetro.perfectsdk.util;

public final class IntUtil {
  private IntUtil() {
  }

  /**
   * The decimal integer in the text, or null when it holds none.
   */
  public static Integer tryParse(String text) {
    try {
      return Integer.valueOf(text.trim());
    } catch (NumberFormatException e) {
      return null;
    }
  }
}
