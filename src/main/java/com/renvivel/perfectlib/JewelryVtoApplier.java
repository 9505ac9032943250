/*
 * Declares the public jewelry try-on API and builds its concrete appliers. create() checks the
 * target type and license on an io thread and enables the jewelry functionality on the target. It
 * then returns an anonymous JewelryVtoApplierImpl whose applyEffects splits effect items into
 * wrist items (watches and bracelets) and rings, passing each group to its own applier. The result
 * or failure reaches CreateCallback on the main thread, and a creation event is sent only on
 * success. The callback interfaces redeclare the HandVtoApplierImpl ones and provide no-op
 * instances.
 */
package com.renvivel.perfectlib;

import android.graphics.Bitmap;

import com.renvivel.perfectlib.internal.ModuleConfig;
import com.renvivel.perfectlib.ph.clflurry.ClflurryEvents;
import com.renvivel.perfectlib.ph.utility.EffectItem;
import com.renvivel.perfectlib.ymk.clflurry.MCSDKCreateFunctionalityEvent;
import com.renvivel.thirdparty.com.google.common.util.concurrent.Futures;
import com.renvivel.thirdparty.com.google.common.util.concurrent.ListenableFuture;
import com.renvivel.thirdparty.com.google.common.util.concurrent.MoreExecutors;
import com.renvivel.thirdparty.io.reactivex.Single;
import com.renvivel.thirdparty.io.reactivex.android.schedulers.AndroidSchedulers;
import com.renvivel.thirdparty.io.reactivex.internal.observers.ConsumerSingleObserver;
import com.renvivel.thirdparty.io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public abstract class JewelryVtoApplier
{
    /**
     * Package-private, so only classes in this package can subclass it.
     */
    JewelryVtoApplier()
    {
    }

    /**
     * Gets the product ids of the applied effects.
     */
    public abstract void getProductIds(ProductIdCallback productIdCallback);

    /**
     * Gets the ids of the applied effects.
     */
    public abstract void getEffectIds(EffectIdCallback effectIdCallback);

    /**
     * Applies the given effect ids.
     *
     * @param effectIdList the effect ids that you want to replace with the effects
     * @param applyCallback the callback functions of the results of applying.
     */
    public abstract void applyEffectIds(List<EffectId> effectIdList, ApplyCallback applyCallback);

    /**
     * Clears all applied effects
     */
    public abstract void clearAllEffects(ApplyCallback applyCallback);

    /**
     * Sets the ring positions and applies the given effect ids.
     */
    public abstract Cancelable setRingPositionAndApply(List<EffectId> manuallyModifiedEffectIds, List<RingPosition> ringPositions, ApplyCallback applyCallback);

    /**
     * Applies the given VTO settings.
     */
    public abstract Cancelable apply(List<VtoSetting> vtoSettings, ApplyCallback applyCallback);

    /**
     * Downloads and applies the given look setting.
     */
    public abstract Cancelable apply(LookSetting lookSetting, DownloadAndApplyCallback callback);

    /**
     * Creates a JewelryVtoApplier.
     *
     * @param handApplierTarget a HandCam or PhotoHandAr instance (see {@link HandApplierTarget}).
     * @param createCallback the callback function when this method finishes creating an applier.
     */
    public static void create(HandApplierTarget handApplierTarget, CreateCallback createCallback)
    {
        // Null arguments throw right away on the caller's thread; every later failure goes to
        // createCallback.onFailure instead.
        Objects.requireNonNull(handApplierTarget, "handApplierTarget can't be null");
        Objects.requireNonNull(createCallback, "createCallback can't be null");

        // The checks run inside fromCallable on the io scheduler, so a missing license or an
        // unknown target becomes an error delivered to onFailure on the main thread rather than an
        // exception thrown to the caller.
        Single.fromCallable(() ->
        {
            // When ModuleConfig.SUPPORT_HAND is false, every target falls through to the
            // IllegalArgumentException below.
            if (ModuleConfig.SUPPORT_HAND)
            {
                if (handApplierTarget instanceof HandCam)
                {
                    if (!PerfectLib.handFunctionalities.isJewelryLiveEnabled)
                        throw new UnsupportedOperationException("Doesn't have a valid license.");

                    final HandCam handCam = (HandCam) handApplierTarget;
                    // The functionality is enabled on the camera before the applier exists, so a
                    // license failure above leaves the camera unchanged.
                    handCam.enableFunctionality(Functionality.JEWELRY);
                    // Built on handCam.taskDisposables, so the applier's tasks share the camera's
                    // disposables.
                    final JewelryVtoApplierImpl applier = new JewelryVtoApplierImpl("JewelryVtoApplierHandCam",handCam.taskDisposables, ClflurryEvents.ClflurrySource.LIVE_CAM)
                    {
                        @Override
                        final ListenableFuture<Bitmap> applyEffects(List<EffectItem> effectItems)
                        {
                            // Items of any other effect type are ignored by both lists.
                            List<EffectItem> wristItems = new ArrayList<>();
                            List<EffectItem> rings = new ArrayList<>();

                            for (EffectItem effectItem : effectItems)
                            {
                                if (PerfectEffect.WATCH == effectItem.perfectEffect || PerfectEffect.BRACELET == effectItem.perfectEffect)
                                {
                                    wristItems.add(effectItem);
                                }
                                else if (PerfectEffect.RING == effectItem.perfectEffect)
                                {
                                    rings.add(effectItem);
                                }
                            }

                            // Both appliers are called even when their list is empty.
                            final ListenableFuture<Bitmap> future1 = BraceletVtoApplier.applyWristSettings(handCam, wristItems);
                            final ListenableFuture<Bitmap> future2 = RingVtoApplier.applyRings(handCam, rings);

                            // With both a watch and a ring, the caller waits on the wrist future
                            // and then on the ring future, whose bitmap is delivered.
                            if (future1 == null || future2 == null)
                                return future2 != null ? future2 : future1;
                            return Futures.transformAsync(future1, wristBitmap -> future2, MoreExecutors.directExecutor());
                        }

                        @Override
                        final void assertNotReleased()
                        {
                            handCam.assertNotReleased();
                        }

                        @Override
                        final ListenableFuture<Bitmap> clearAllEffects()
                        {
                            return handCam.handEngineCtrl.clearAllEffects();
                        }
                    };
                    // Pictures taken by the live camera are routed to this applier; the
                    // PhotoHandAr branch sets no such listener.
                    handCam.onPictureTakenListener = applier::onPictureTaken;
                    return applier;
                }
                else if (handApplierTarget instanceof PhotoHandAr)
                {
                    if (!PerfectLib.handFunctionalities.isJewelryPhotoEnabled)
                        throw new UnsupportedOperationException("Doesn't have a valid license.");

                    final PhotoHandAr photoAr = (PhotoHandAr) handApplierTarget;
                    photoAr.enableFunctionality(Functionality.JEWELRY);

                    // Same splitting of items as the camera variant. This variant also overrides
                    // validateState to delegate to photoAr.
                    return new JewelryVtoApplierImpl("JewelryVtoApplierPhotoHandAr",photoAr.taskDisposables, ClflurryEvents.ClflurrySource.PHOTO_EDITING)
                    {
                        @Override
                        final ListenableFuture<Bitmap> applyEffects(List<EffectItem> effectItems)
                        {
                            List<EffectItem> wristItems = new ArrayList<>();
                            List<EffectItem> rings = new ArrayList<>();

                            for (EffectItem effectItem : effectItems)
                            {
                                if (PerfectEffect.WATCH == effectItem.perfectEffect || PerfectEffect.BRACELET == effectItem.perfectEffect)
                                {
                                    wristItems.add(effectItem);
                                }
                                else if (PerfectEffect.RING == effectItem.perfectEffect)
                                {
                                    rings.add(effectItem);
                                }
                            }

                            final ListenableFuture<Bitmap> future1 = BraceletVtoApplier.applyWristSettings(photoAr, wristItems);
                            final ListenableFuture<Bitmap> future2 = RingVtoApplier.applyRings(photoAr, rings);

                            // The wrist future is awaited first here too; the ring bitmap is
                            // delivered when both are present.
                            if (future1 == null || future2 == null)
                                return future2 != null ? future2 : future1;
                            return Futures.transformAsync(future1, wristBitmap -> future2, MoreExecutors.directExecutor());
                        }

                        @Override
                        final void assertNotReleased()
                        {
                            photoAr.assertNotReleased();
                        }

                        @Override
                        final ListenableFuture<Bitmap> clearAllEffects()
                        {
                            return photoAr.handEngineCtrl.clearAllEffects();
                        }

                        @Override
                        final void validateState()
                        {
                            photoAr.validateState();
                        }
                    };
                }
            }

            // Reached for a target that is neither HandCam nor PhotoHandAr, or for any target when
            // hand support is off.
            throw new IllegalArgumentException("Unknown instance of applier target.");
        })
                .subscribeOn(Schedulers.io())
                .doOnSuccess(applier -> new MCSDKCreateFunctionalityEvent(MCSDKCreateFunctionalityEvent.Functionality.JEWELRY).send())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerSingleObserver<>(
                        createCallback::onSuccess,
                        createCallback::onFailure));
    }

    /**
     * Both methods are called on the main thread, because create observes on
     * AndroidSchedulers.mainThread().
     */
    public interface CreateCallback
    {
        /**
         * Called when the instance of jewelry vto applier has been created successfully.
         *
         * @param jewelryVtoApplier the instance that can be manipulated by API of VTO apply
         */
        void onSuccess(JewelryVtoApplier jewelryVtoApplier);

        /**
         * Called when we failed to construct the jewelry vto applier.
         *
         * @param throwable the exception if an error occurred
         */
        void onFailure(Throwable throwable);
    }

    /**
     * Redeclares the parent callback's methods, so callers implement this public type while
     * HandVtoApplierImpl code can still accept it.
     */
    public interface ProductIdCallback extends HandVtoApplierImpl.ProductIdCallback
    {
        @Override
        void onSuccess(List<ProductId> productIds);

        @Override
        void onFailure(Throwable error);
    }

    public interface EffectIdCallback extends HandVtoApplierImpl.EffectIdCallback
    {
        @Override
        void onSuccess(List<EffectId> copyOfEffectIds);

        @Override
        void onFailure(Throwable error);
    }

    public interface ApplyCallback extends HandVtoApplierImpl.ApplyCallback
    {
        @Override
        void onSuccess(Bitmap appliedBitmap);

        @Override
        void onFailure(Throwable error);

        /**
         * Ignores both outcomes, for callers that need no notification.
         */
        ApplyCallback NOP = new ApplyCallback()
        {
            @Override
            public void onSuccess(Bitmap appliedBitmap)
            {

            }

            @Override
            public void onFailure(Throwable error)
            {

            }
        };
    }

    public interface DownloadAndApplyCallback
    {
        void downloadProgress(double progress);

        void onSuccess(Bitmap appliedBitmap);

        void onFailure(Throwable throwable);

        /**
         * Ignores progress, success and failure alike.
         */
        DownloadAndApplyCallback NOP = new DownloadAndApplyCallback()
        {

            @Override
            public void downloadProgress(double progress)
            {

            }

            @Override
            public void onSuccess(Bitmap appliedBitmap)
            {

            }

            @Override
            public void onFailure(Throwable throwable)
            {

            }
        };
    }
}
