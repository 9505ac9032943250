/*
 * Success and failure are both dropped silently, for callers that need no word of the bracelet
 * result.
 */
package com.renvivel.perfectlib;

import android.graphics.Bitmap;

/**
 * The no-op {@link BraceletVtoApplier.ApplyCallback}.
 */
final class BraceletVtoApplier$ApplyCallback$1 implements BraceletVtoApplier.ApplyCallback {
    @Override
    public void onSuccess(Bitmap bitmap) {
    }

    @Override
    public void onFailure(Throwable throwable) {
    }
}
