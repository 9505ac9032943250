package com.renvivel.perfectlib.developermode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * Marks images made in developer mode.
 */
public final class WatermarkBlender {
    private WatermarkBlender() {
    }

    /**
     * Writes "DEVELOPER MODE" across the middle of the (mutable) bitmap.
     */
    public static void blendDeveloperMode(Bitmap bitmap) {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.argb(128, 255, 255, 255));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(bitmap.getWidth() / 10f);
        new Canvas(bitmap).drawText("DEVELOPER MODE", bitmap.getWidth() / 2f, bitmap.getHeight() / 2f, paint);
    }
}
