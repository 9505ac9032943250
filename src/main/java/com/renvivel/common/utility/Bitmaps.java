package com.renvivel.common.utility;

import android.graphics.Bitmap;

public final class Bitmaps {
    private Bitmaps() {
    }

    public static boolean isValid(Bitmap bitmap) {
        return bitmap != null && !bitmap.isRecycled() && bitmap.getWidth() > 0 && bitmap.getHeight() > 0;
    }

    /**
     * A mutable copy in the same config (ARGB_8888 when the source has none).
     */
    public static Bitmap copyBitmap(Bitmap bitmap) {
        final Bitmap.Config config = bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888;
        return bitmap.copy(config, true);
    }
}
