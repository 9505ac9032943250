package com.renvivel.perfectlib;

import android.graphics.Bitmap;

import com.renvivel.videoconsultsdk.api.Makeup;
import com.renvivel.videoconsultsdk.api.ProgressResultCallback;

import java.util.List;
import java.util.Map;

/**
 * Applies makeup to a {@link MakeupCam} or a {@link PhotoMakeup}, and tells what is applied.
 */
public abstract class VtoApplier {
    public interface ApplyCallback {
        void onSuccess(Bitmap bitmap);

        void onFailure(Throwable throwable);
    }

    public interface DownloadAndApplyCallback {
        void onSuccess(Bitmap bitmap);

        void onFailure(Throwable throwable);

        void downloadProgress(double progress);
    }

    /**
     * Hints what the face should do for a fun sticker to show, e.g. "open your mouth".
     */
    public interface FunStickerActionHintCallback {
        FunStickerActionHintCallback NOP = hint -> {
        };

        void onActionHint(String hint);
    }

    public interface EffectIdCallback {
        void onSuccess(List<EffectId> effectIds);

        void onFailure(Throwable throwable);
    }

    public interface IntensitiesCallback {
        void onSuccess(Map<PerfectEffect, int[]> intensities);

        void onFailure(Throwable throwable);
    }

    public interface ProductIdCallback {
        void onSuccess(List<ProductId> productIds);

        void onFailure(Throwable throwable);
    }

    public interface ReshapeEffectIdCallback {
        void onSuccess(List<ReshapeEffectId> reshapeEffectIds);

        void onFailure(Throwable throwable);
    }

    public interface ReshapeIntensitiesCallback {
        void onSuccess(Map<ReshapeEffect, Integer> intensities);

        void onFailure(Throwable throwable);
    }

    /**
     * Package-private, so only classes in this package can subclass it.
     */
    VtoApplier() {
    }

    /**
     * The video call's requests, reported as the video consultation SDK takes them.
     */
    abstract void apply(LookSetting lookSetting, ProgressResultCallback<SimpleMessage, String> callback);

    abstract void apply(List<VtoSetting> vtoSettings, EffectConfig effectConfig, ProgressResultCallback<SimpleMessage, String> callback);

    abstract void clearEffect(PerfectEffect perfectEffect, ProgressResultCallback<SimpleMessage, String> callback);

    abstract void getProductIds(ProgressResultCallback<List<Makeup>, String> callback);

    /**
     * The applier of a {@link MakeupCam}; its implementation does the work on the camera.
     */
    abstract static class MakeupCamApplier extends VtoApplier {
        final Implementation implementation;

        MakeupCamApplier(Implementation implementation) {
            this.implementation = implementation;
        }

        interface Implementation {
            void clearEffects(List<PerfectEffect> perfectEffects, ProgressResultCallback<SimpleMessage, String> callback,
                    FunStickerActionHintCallback funStickerActionHintCallback);
        }
    }
}
