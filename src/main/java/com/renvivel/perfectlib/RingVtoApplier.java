/*
 * Defines the public ring virtual try-on API: create builds a live-camera or photo applier off the
 * main thread after a license check and delivers it on the main thread, while the abstract methods
 * are implemented by subclasses such as RingVtoApplierImpl. applyRings is the package helper that
 * feeds rings to the hand engine of a HandCam or PhotoHandAr, grouping them by ring position first
 * so each ring gets an index within its position and the engine learns which positions are in use.
 * The callback interfaces fix the success and failure shapes for apply, effect-id and product-id
 * results.
 */
package com.renvivel.perfectlib;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvivel.perfectlib.internal.ModuleConfig;
import com.renvivel.perfectlib.ph.clflurry.VtoUsageEvent;
import com.renvivel.perfectlib.ph.utility.RingApplySetting;
import com.renvivel.perfectlib.ymk.clflurry.MCSDKCreateFunctionalityEvent;
import com.renvivel.perfectlib.ymk.utility.RingPositionHelper;
import com.renvivel.thirdparty.com.google.common.util.concurrent.ListenableFuture;
import com.renvivel.thirdparty.io.reactivex.Single;
import com.renvivel.thirdparty.io.reactivex.android.schedulers.AndroidSchedulers;
import com.renvivel.thirdparty.io.reactivex.internal.observers.ConsumerSingleObserver;
import com.renvivel.thirdparty.io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static java.util.Objects.requireNonNull;

abstract public class RingVtoApplier
{
    /* package */ static ListenableFuture<Bitmap> applyRings(@NonNull HandApplierTarget target, @NonNull List<? extends RingApplySetting> ringList)
    {
        // Group the rings by their position.
        Map<RingPosition, List<RingApplySetting>> ringPositionMap = new HashMap<>();

        // Builds one list per position in input order; for rings A and C on one position and B on
        // another, the map holds [A, C] and [B]. The put stores the same list again for a known
        // key, so it only matters for the first ring of a position.
        for (RingApplySetting ring : ringList)
        {
            List<RingApplySetting> eachRingList = ringPositionMap.containsKey(ring.ringPosition) ? ringPositionMap.get(ring.ringPosition) : new ArrayList<>();
            eachRingList.add(ring);
            ringPositionMap.put(ring.ringPosition, eachRingList);
        }

        // The key set is walked twice without changing the map, so the engine names built here
        // line up with the group order used below; there is one name per distinct position, not
        // per ring.
        Set<RingPosition> ringPositions = ringPositionMap.keySet();
        String[] ringPositionsString = new String[ringPositions.size()];


        int index = 0;
        for (RingPosition ringPosition : ringPositions)
        {
            ringPositionsString[index] = RingPositionHelper.getEngineTypeString(ringPosition);
            index++;
        }

        // ringPositionIndex counts every ring processed across all groups, so with three rings it
        // reaches 2 only on the very last one, which is the only one passed isLastRing true; i, by
        // contrast, restarts at 0 in each group.
        int ringPositionIndex = 0;
        ListenableFuture<Bitmap> bitmapFuture = null;
        for (RingPosition ringPosition : ringPositions)
        {
            List<RingApplySetting> eachRingList = ringPositionMap.get(ringPosition);

            // The list is never null here because every key came from the map built above.
            for (int i = 0; i < requireNonNull(eachRingList).size(); i++)
            {
                RingApplySetting ringVtoSetting = eachRingList.get(i);
                int currentRingPositionIndex = RingPositionHelper.getIndex(ringVtoSetting.ringPosition);
                // Both branches do the same steps on their own target type: load the ring's 3D
                // object for index i at this position, then hand the returned pre-draw task and
                // the ring's engine settings to applyRing. Any other target type loads nothing and
                // leaves the future unchanged.
                if (target instanceof HandCam)
                {
                    HandCam handCam = (HandCam) target;
                    Runnable preDrawTask = handCam.loadRing3dObject(ringVtoSetting.ring3dObject, i, currentRingPositionIndex);
                    boolean isLastRing = ringPositionIndex == ringList.size() - 1;
                    bitmapFuture = handCam.handEngineCtrl.applyRing(preDrawTask, i, eachRingList.size(), isLastRing, ringVtoSetting.engineArgument, ringVtoSetting.engineOption, ringVtoSetting.engineValue, ringVtoSetting.ringPosition, ringPositionsString);
                }
                else if (target instanceof PhotoHandAr)
                {
                    PhotoHandAr handAr = (PhotoHandAr) target;
                    Runnable preDrawTask = handAr.loadRing3dObject(ringVtoSetting.ring3dObject, i, currentRingPositionIndex);
                    boolean isLastRing = ringPositionIndex == ringList.size() - 1;
                    bitmapFuture = handAr.handEngineCtrl.applyRing(preDrawTask, i, eachRingList.size(), isLastRing, ringVtoSetting.engineArgument, ringVtoSetting.engineOption, ringVtoSetting.engineValue, ringVtoSetting.ringPosition, ringPositionsString);
                }
                ringPositionIndex++;
            }
        }
        // Only the future from the last applyRing call is returned; with an empty ring list, or a
        // target that is neither HandCam nor PhotoHandAr, this is null.
        return bitmapFuture;
    }

    /**
     * Package-private, so only classes in this package, such as RingVtoApplierImpl, can subclass
     * it.
     */
    RingVtoApplier()
    {
    }
    
	/**
	 * Create an objective of VTO.
	 *
	 * @param target    the target used to create a {@link RingVtoApplier}. {@link HandCam} is used for live. {@link PhotoHandAr} is used for photo.
	 * @param callback  returns {@link RingVtoApplier} if success.
	 */
    public static void create(@NonNull HandApplierTarget target, @NonNull final CreateCallback callback)
    {
        requireNonNull(target, "handApplierTarget can't be null");
        requireNonNull(callback, "createCallback can't be null");

        // The whole check-and-build runs on an io thread; any exception thrown here, including a
        // missing license or unknown target, reaches callback.onFailure on the main thread instead
        // of escaping create.
        Single.fromCallable(() -> {
            RingVtoApplier vtoApplier;
            // A HandCam is accepted only when SUPPORT_HAND is set and live ring use is licensed;
            // it gets RING enabled and its picture-taken listener pointed at the new applier.
            if (ModuleConfig.SUPPORT_HAND && target instanceof HandCam)
            {
                if (!PerfectLib.handFunctionalities.isRingLiveEnabled)
                {
                    throw new UnsupportedOperationException("Doesn't have a valid license.");
                }

                HandCam handCam = (HandCam) target;
                handCam.enableFunctionality(Functionality.RING);
                RingVtoApplierImpl impl = new RingVtoApplierImpl("RingVtoApplierHandCam", handCam.taskDisposables, VtoUsageEvent.Source.LIVE_CAM, handCam) {};
                handCam.onPictureTakenListener = impl::onPictureTaken;
                vtoApplier = impl;
            } else if (ModuleConfig.SUPPORT_HAND && target instanceof PhotoHandAr)
            {
                if (!PerfectLib.handFunctionalities.isRingPhotoEnabled)
                {
                    throw new UnsupportedOperationException("Doesn't have a valid license.");
                }

                // The photo path mirrors the live one with the photo license flag and the
                // PHOTO_EDITING source, but sets no picture-taken listener.
                PhotoHandAr photoHandAr = (PhotoHandAr) target;
                photoHandAr.enableFunctionality(Functionality.RING);
                RingVtoApplierImpl impl = new RingVtoApplierImpl("RingVtoApplierPhotoHandAr", photoHandAr.taskDisposables, VtoUsageEvent.Source.PHOTO_EDITING, photoHandAr) {};
                vtoApplier = impl;
            } else
            {
                throw new IllegalArgumentException("Unknown instance of applier target.");
            }

            // After the applier is returned, the creation event is sent on the io thread, and only
            // then does observeOn move the onSuccess call to the main thread.
            return vtoApplier;
        }).subscribeOn(Schedulers.io())
                .doOnSuccess(impl -> new MCSDKCreateFunctionalityEvent(MCSDKCreateFunctionalityEvent.Functionality.RING).send())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerSingleObserver<>(
                        callback::onSuccess,
                        callback::onFailure
                ));
    }

    /**
     * The callback responsible for receiving a {@link RingVtoApplier} instance by {@link RingVtoApplier#create(HandApplierTarget, CreateCallback)}.
     */
    public interface CreateCallback
	{
		public abstract
		void
		onSuccess(@NonNull RingVtoApplier ringVtoApplier);
	
		public abstract
		void
		onFailure(@NonNull Throwable throwable);
	
	}

    /**
     * Apply a list of rings.
     *
     * @param ringList      the ring list with setting.
     * @param applyCallback the callback which is called when apply action finished.
     */
    public abstract Cancelable apply(@NonNull List<VtoSetting> ringList, @Nullable ApplyCallback applyCallback);

    public abstract void getProductIds(@NonNull final ProductIdCallback callback);

    /**
     * Set the ring position and also apply a list of rings.
     *
     * @param effectIds             the list of effect id with ring position.
     * @param ringPositionpositions the positions of each effect id.
     * @param applyCallback         the callback which is called when apply action finished.
     */
    public abstract Cancelable setRingPositionAndApply(@NonNull List<EffectId> effectIds, @NonNull List<RingPosition> ringPositionpositions, @NonNull ApplyCallback applyCallback);

    public abstract void applyEffectIds(@NonNull List<EffectId> applyEffectIds, @NonNull ApplyCallback applyCallback);

    /**
     * Clear all previously applied ring.
     *
     * @param applyCallback the callback which is called when clear action finished.
     */
    public abstract void clearAllEffects(ApplyCallback applyCallback);

    /**
     * Get all effect id which are applied.
     *
     * @param callback the callback to get all effect id of applied ring.
     */
    public abstract void getEffectIds(@NonNull final EffectIdCallback callback);

    /**
     * The callback when finish ring apply action.
     */
    public interface ApplyCallback extends HandVtoApplierImpl.ApplyCallback
    {

        /**
         * A do-nothing callback for callers that want no apply result.
         */
        static public final ApplyCallback NOP = new ApplyCallback()
        {
            @Override
            public void onSuccess(Bitmap bitmap)
            {
            }

            @Override
            public void onFailure(Throwable throwable)
            {
            }
        };
        
        public abstract 
        void 
        onSuccess(final @NonNull Bitmap bitmap);


        public abstract
        void
        onFailure(final @NonNull Throwable throwable);
        
    }

    public interface EffectIdCallback extends HandVtoApplierImpl.EffectIdCallback
    {
        void onSuccess(List<EffectId> applyEffectIds);

        void onFailure(Throwable throwable);
    }

    public interface ProductIdCallback extends HandVtoApplierImpl.ProductIdCallback
    {
        void onSuccess(List<ProductId> applyProductIds);

        void onFailure(Throwable throwable);
    }
	
}
