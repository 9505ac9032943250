package com.bradetro.perfectsdk.util;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public final class BitmapUtil {
  private BitmapUtil() {
  }

  /**
   * The bitmap as a JPEG (quality 90) in base64, on one line.
   */
  public static String toBase64String(Bitmap bitmap) {
    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
    return Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP);
  }
}
