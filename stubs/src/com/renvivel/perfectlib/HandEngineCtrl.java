/* Stand-in for the SDK's hand AR engine (nails, rings, wrist objects), which needs native hand-tracking models; see README. */
package com.renvivel.perfectlib;

import android.graphics.Bitmap;

import com.renvivel.thirdparty.com.google.common.util.concurrent.Futures;
import com.renvivel.thirdparty.com.google.common.util.concurrent.ListenableFuture;

/**
 * Every draw answers a failed future: there are no hand models here.
 */
final class HandEngineCtrl {
    static UnsupportedOperationException unavailable() {
        return new UnsupportedOperationException("The hand engine is not available.");
    }

    ListenableFuture<Bitmap> applyWrist(Runnable load, int index, int count, boolean isWatch, String material, String texture) {
        return Futures.immediateFailedFuture(unavailable());
    }

    ListenableFuture<Bitmap> applyRing(Runnable preDraw, int index, int count, boolean isLast, String argument, String option, String value,
            RingPosition position, String[] positions) {
        return Futures.immediateFailedFuture(unavailable());
    }

    ListenableFuture<Bitmap> clearAllEffects() {
        return Futures.immediateFailedFuture(unavailable());
    }
}
