/*
 * Both callback methods ignore their argument, so an apply can run without anyone hearing its
 * result.
 */
package com.renvivel.perfectlib;

import android.graphics.Bitmap;

/**
 * The no-op {@link AccessoryVtoApplier.ApplyCallback}.
 */
final class AccessoryVtoApplier$ApplyCallback$1 implements AccessoryVtoApplier.ApplyCallback {
    @Override
    public void onSuccess(Bitmap bitmap) {
    }

    @Override
    public void onFailure(Throwable throwable) {
    }
}
