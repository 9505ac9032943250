/*
 * Builds bracelet appliers for hand targets and shares the step that places wrist 3D objects on
 * them. create checks the target type and the matching license on an IO thread, enables the
 * bracelet functionality and returns a camera- or photo-specific implementation, reporting the
 * result through CreateCallback on the main thread. applyWristSettings walks a list of wrist
 * effect items in order and, for each one, loads the item's 3D object on the target. It then hands
 * that load step, the item's slot index and the total count to the target's hand engine, which
 * returns a future for the rendered bitmap.
 */
package com.renvivel.perfectlib;

import android.graphics.Bitmap;

import com.renvivel.perfectlib.internal.ModuleConfig;
import com.renvivel.perfectlib.ph.clflurry.ClflurryEvents;
import com.renvivel.perfectlib.ph.utility.EffectItem;
import com.renvivel.perfectlib.ymk.clflurry.MCSDKCreateFunctionalityEvent;
import com.renvivel.thirdparty.com.google.common.util.concurrent.ListenableFuture;
import com.renvivel.thirdparty.io.reactivex.Single;
import com.renvivel.thirdparty.io.reactivex.android.schedulers.AndroidSchedulers;
import com.renvivel.thirdparty.io.reactivex.internal.observers.ConsumerSingleObserver;
import com.renvivel.thirdparty.io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.Objects;

/**
 * The bracelet VTO applier for {@link HandCam} and {@link PhotoHandAr}.
 */
public abstract class BraceletVtoApplier
{
    public interface EffectIdCallback extends HandVtoApplierImpl.EffectIdCallback
    {
        @Override
        void onSuccess(List<EffectId> effectIds);

        @Override
        void onFailure(Throwable throwable);
    }

    public interface ProductIdCallback extends HandVtoApplierImpl.ProductIdCallback
    {
        @Override
        void onSuccess(List<ProductId> effectIds);

        @Override
        void onFailure(Throwable throwable);
    }

    public interface ApplyCallback extends HandVtoApplierImpl.ApplyCallback
    {
        /**
         * Shared no-op callback for callers that do not need apply or clear results.
         */
        ApplyCallback NOP = new BraceletVtoApplier$ApplyCallback$1();

        void onSuccess(Bitmap bitmap);

        void onFailure(Throwable throwable);
    }

    public interface CreateCallback
    {
        void onSuccess(BraceletVtoApplier faceVtoApplier);

        void onFailure(Throwable throwable);
    }

    /**
     * Null arguments throw immediately; later failures, such as a missing license or an unknown
     * target type, arrive through createCallback.onFailure on the main thread after the IO-thread
     * work.
     */
    public static void create(final HandApplierTarget target, final CreateCallback createCallback)
    {
        Objects.requireNonNull(target, "handApplierTarget can't be null");
        Objects.requireNonNull(createCallback, "createCallback can't be null");
        Single.fromCallable(() ->
                            {
                                if (ModuleConfig.SUPPORT_HAND)
                                {
                                    // HandCam is tested before PhotoHandAr, and each branch checks
                                    // its own license flag, so the two modes are licensed
                                    // independently.
                                    if (target instanceof HandCam)
                                    {
                                        if (!PerfectLib.handFunctionalities.isBraceletLiveEnabled)
                                        {
                                            throw new UnsupportedOperationException("Doesn't have a valid license.");
                                        }
                                        final HandCam handCam = (HandCam) target;
                                        handCam.enableFunctionality(Functionality.BRACELET);
                                        final BraceletVtoApplierImpl vtoApplierImpl = new BraceletVtoApplier$1("BraceletVtoApplierHandCam",
                                                                                                                 handCam.taskDisposables,
                                                                                                                 ClflurryEvents.ClflurrySource.LIVE_CAM,
                                                                                                                 handCam);
                                        // Wires the camera's capture output to the new applier and
                                        // overwrites any listener set by an earlier applier.
                                        handCam.onPictureTakenListener = vtoApplierImpl::onPictureTaken;
                                        return vtoApplierImpl;
                                    }
                                    else if (target instanceof PhotoHandAr)
                                    {
                                        if (!PerfectLib.handFunctionalities.isBraceletPhotoEnabled)
                                        {
                                            throw new UnsupportedOperationException("Doesn't have a valid license.");
                                        }
                                        final PhotoHandAr photoHandAr = (PhotoHandAr) target;
                                        photoHandAr.enableFunctionality(Functionality.BRACELET);
                                        return new BraceletVtoApplier$2("BraceletVtoApplierPhotoHandAr",
                                                                        photoHandAr.taskDisposables,
                                                                        ClflurryEvents.ClflurrySource.PHOTO_EDITING,
                                                                        photoHandAr);
                                    }
                                }
                                // Thrown when the hand module is disabled or the target is neither
                                // HandCam nor PhotoHandAr; the error is delivered through
                                // onFailure.
                                throw new IllegalArgumentException("Unknown instance of applier target.");
                            }
        ).subscribeOn(Schedulers.io())
               .doOnSuccess(impl -> new MCSDKCreateFunctionalityEvent(MCSDKCreateFunctionalityEvent.Functionality.BRACELET).send())
               .observeOn(AndroidSchedulers.mainThread()).subscribe(new ConsumerSingleObserver<>(
                value -> createCallback.onSuccess(value),
                throwable -> createCallback.onFailure(throwable)
        ));
    }

    /**
     * Loads and applies the 3D object of each wrist effect; returns the future of the last one applied.
     */
    static ListenableFuture<Bitmap> applyWristSettings(final HandApplierTarget handApplierTarget, final List<EffectItem> effectItems)
    {
        // Stays null when effectItems is empty or the target matches neither known type, and then
        // the method returns null instead of a future.
        ListenableFuture applyWristCompletableFuture = null;
        for (int i = 0; i < effectItems.size(); i++)
        {
            final EffectItem effectItem = effectItems.get(i);
            // Only the WATCH type is treated as a watch; every other type, including bracelets,
            // loads as a non-watch wrist object.
            final boolean isWatch = effectItem.perfectEffect == PerfectEffect.WATCH;
            if (handApplierTarget instanceof HandCam)
            {
                final HandCam handCam = (HandCam) handApplierTarget;
                // The loop index i is passed as the object's slot, so item order in the list sets
                // each item's slot.
                final Runnable loadWristRunner = handCam.loadWrist3dObject(effectItem.object3d, isWatch, i, 5);
                // Each call overwrites the previous future, so only the future for the last item
                // is kept; passing effectItems.size() tells the engine how many items make up the
                // full set.
                applyWristCompletableFuture = handCam.handEngineCtrl.applyWrist(loadWristRunner,
                                                                                i,
                                                                                effectItems.size(),
                                                                                isWatch,
                                                                                effectItem.material,
                                                                                effectItem.texture);
            }
            else if (handApplierTarget instanceof PhotoHandAr)
            {
                // Same steps as the camera branch but with the photo target's loader and engine.
                final PhotoHandAr photoHandAr = (PhotoHandAr) handApplierTarget;
                final Runnable loadWristRunner = photoHandAr.loadWrist3dObject(effectItem.object3d, isWatch, i, 5);
                applyWristCompletableFuture = photoHandAr.handEngineCtrl.applyWrist(loadWristRunner,
                                                                                    i,
                                                                                    effectItems.size(),
                                                                                    isWatch,
                                                                                    effectItem.material,
                                                                                    effectItem.texture);
            }
        }
        // Callers get the future of the final applyWrist call; for a two-item list that is the
        // call made with index 1 and size 2.
        return applyWristCompletableFuture;
    }

    public abstract void getProductIds(final ProductIdCallback productIdCallback);

    public abstract void getEffectIds(final EffectIdCallback effectIdCallback);

    public abstract Cancelable apply(final List<VtoSetting> vtoSettings,
                                     final ApplyCallback applyCallback);

    public abstract void applyEffectIds(final List<EffectId> effectIds,
                                        final ApplyCallback applyCallback);

    public abstract void clearAllEffects(final ApplyCallback applyCallback);

    /**
     * Package-private, so subclasses can only be created within this package.
     */
    BraceletVtoApplier() {}
}
