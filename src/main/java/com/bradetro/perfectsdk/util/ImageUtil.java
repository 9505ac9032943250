package com.bradetro.perfectsdk.util;

import androidx.camera.core.ImageProxy;

import java.nio.ByteBuffer;

public final class ImageUtil {
  private ImageUtil() {
  }

  /**
   * Copies a YUV_420_888 frame into one NV21 array: the Y plane row by row, then V and U
   * interleaved, each plane read with its own row and pixel stride.
   */
  public static byte[] yuv_420_888toNv21(ImageProxy image) {
    int width = image.getWidth();
    int height = image.getHeight();
    ImageProxy.PlaneProxy[] planes = image.getPlanes();
    byte[] nv21 = new byte[width * height + 2 * (width / 2) * (height / 2)];

    ByteBuffer y = planes[0].getBuffer();
    int yRowStride = planes[0].getRowStride();
    int yPixelStride = planes[0].getPixelStride();
    int out = 0;
    for (int row = 0; row < height; row++) {
      for (int col = 0; col < width; col++) {
        nv21[out++] = y.get(row * yRowStride + col * yPixelStride);
      }
    }

    ByteBuffer u = planes[1].getBuffer();
    ByteBuffer v = planes[2].getBuffer();
    int uvRowStride = planes[1].getRowStride();
    int uvPixelStride = planes[1].getPixelStride();
    for (int row = 0; row < height / 2; row++) {
      for (int col = 0; col < width / 2; col++) {
        int index = row * uvRowStride + col * uvPixelStride;
        nv21[out++] = v.get(index);
        nv21[out++] = u.get(index);
      }
    }
    return nv21;
  }
}
