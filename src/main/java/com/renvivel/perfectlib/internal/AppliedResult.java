/*
 * Pairs an applied configuration with the bitmap it produced. Both are set once in the constructor
 * and are returned as the same references.
 */
package com.renvivel.perfectlib.internal;

import android.graphics.Bitmap;

import com.renvivel.perfectlib.makeupcam.camera.ApplyEffectCtrl;

/**
 * A configuration applied, and the picture it gave.
 */
public final class AppliedResult {
    private final ApplyEffectCtrl.Configuration configuration;
    private final Bitmap bitmap;

    public AppliedResult(ApplyEffectCtrl.Configuration configuration, Bitmap bitmap) {
        this.configuration = configuration;
        this.bitmap = bitmap;
    }

    public ApplyEffectCtrl.Configuration getConfiguration() {
        return configuration;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
