/*
 * Converts a picture for the frame pipeline. getNV21 reads an ARGB bitmap and writes an NV21 byte
 * array: a full-size luma plane followed by interleaved V and U samples, one pair per 2×2 block.
 * It can mirror the picture left to right. newFrame wraps such an array, with its size, in a Frame
 * stamped with the current time.
 */
package com.renvivel.perfectlib.makeupcam.utility;

import android.graphics.Bitmap;

import com.renvivel.perfectlib.core.FrameProcessingThread;

public final class CameraUtils {
    private CameraUtils() {
    }

    public static final class PictureTaken {
        private PictureTaken() {
        }

        /**
         * The picture as an NV21 frame (BT.601), optionally mirrored left to right. Width and
         * height should be even.
         */
        /**
         * The NV21 picture as a frame to process.
         */
        public static FrameProcessingThread.Frame newFrame(byte[] nv21, int width, int height) {
            // The array is stored as it is, not copied. The timestamp comes from System.nanoTime,
            // a monotonic clock rather than the wall-clock time.
            final FrameProcessingThread.Frame frame = new FrameProcessingThread.Frame();
            frame.data = nv21;
            frame.width = width;
            frame.height = height;
            frame.timestamp = System.nanoTime();
            return frame;
        }

        public static byte[] getNV21(Bitmap bitmap, boolean mirror) {
            final int width = bitmap.getWidth();
            final int height = bitmap.getHeight();
            final int[] argb = new int[width * height];
            bitmap.getPixels(argb, 0, width, 0, 0, width, height);
            // The size is the luma plane plus one V,U pair per 2×2 block, rounded up. For 3×3 that
            // is 9 + 2·2·2 = 17 bytes, which matches the samples written at even x and y.
            final byte[] nv21 = new byte[width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2)];
            int uv = width * height;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // When mirroring, output column x reads source column width-1-x.
                    final int pixel = argb[y * width + (mirror ? width - 1 - x : x)];
                    final int r = (pixel >> 16) & 0xff, g = (pixel >> 8) & 0xff, b = pixel & 0xff;
                    // Uses BT.601 integer luma with +128 rounding. For white (255,255,255):
                    // (220·255+128)>>8 = 219, plus 16 gives 235.
                    nv21[y * width + x] = (byte) clamp(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                    // Chroma is taken from the top-left pixel of each 2×2 block, not averaged over
                    // the block.
                    if (y % 2 == 0 && x % 2 == 0) {
                        // V (Cr) is written before U (Cb), as the NV21 order requires. For any
                        // grey pixel, the coefficients sum to 0, so V = U = 128.
                        nv21[uv++] = (byte) clamp(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                        nv21[uv++] = (byte) clamp(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    }
                }
            }
            return nv21;
        }

        /**
         * Keeps each result in 0..255 before the byte cast. Values above 127 are stored as
         * negative Java bytes that hold the unsigned value.
         */
        private static int clamp(int value) {
            return Math.max(0, Math.min(255, value));
        }
    }
}
