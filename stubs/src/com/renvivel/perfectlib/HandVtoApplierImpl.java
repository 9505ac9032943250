/* Stand-in for the SDK's hand try-on appliers' engine side (they draw with the hand AR engine's native models); see README. */
package com.renvivel.perfectlib;

import android.graphics.Bitmap;

import com.renvivel.common.PfCommons;

import java.util.List;
import java.util.function.Consumer;

/**
 * The callbacks of hand appliers, and the answer every applier stand-in gives: the engine is not
 * available, reported on the main thread.
 */
abstract class HandVtoApplierImpl {
    public interface EffectIdCallback {
        void onSuccess(List<EffectId> effectIds);

        void onFailure(Throwable throwable);
    }

    public interface ProductIdCallback {
        void onSuccess(List<ProductId> productIds);

        void onFailure(Throwable throwable);
    }

    public interface ApplyCallback {
        void onSuccess(Bitmap bitmap);

        void onFailure(Throwable throwable);
    }

    static void unavailable(Consumer<Throwable> onFailure) {
        PfCommons.post(() -> onFailure.accept(HandEngineCtrl.unavailable()));
    }

    private HandVtoApplierImpl() {
    }
}
