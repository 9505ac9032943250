package com.renvivel.perfectlib.core;

import android.graphics.Bitmap;

import com.renvivel.perfectlib.jniproxy.CImageBuffer;

/**
 * Lends a bitmap's pixels to the engine: lock gives a buffer over them, unlock writes what the
 * engine left in the buffer back into the bitmap.
 */
public final class ImageBufferBridge {
    private ImageBufferBridge() {
    }

    public static CImageBuffer lockAndSwap(Bitmap bitmap) {
        final CImageBuffer buffer = new CImageBuffer();
        final int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        buffer.Attach(pixels, bitmap.getWidth(), bitmap.getHeight(), bitmap);
        return buffer;
    }

    public static void unlockAndSwap(CImageBuffer buffer) {
        final Bitmap bitmap = (Bitmap) buffer.GetOwner();
        if (bitmap.isMutable()) {
            bitmap.setPixels(buffer.GetPixels(), 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
        buffer.Detach();
    }
}
