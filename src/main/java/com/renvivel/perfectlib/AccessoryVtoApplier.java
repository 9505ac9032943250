/*
 * Exposes a single factory, create, that turns a necklace-capable target into an
 * AccessoryVtoApplier. The factory checks the target and its license on an IO thread, enables the
 * necklace functionality on the target and builds a camera- or photo-specific implementation. For
 * the camera case it also routes the target's picture-taken events to that implementation. A
 * creation event is sent on success, and the caller's CreateCallback is always invoked on the
 * Android main thread, with either the applier or the error that stopped creation.
 */
package com.renvivel.perfectlib;

import android.graphics.Bitmap;

import com.renvivel.perfectlib.internal.ModuleConfig;
import com.renvivel.perfectlib.ph.clflurry.ClflurryEvents;
import com.renvivel.perfectlib.ymk.clflurry.MCSDKCreateFunctionalityEvent;
import com.renvivel.thirdparty.io.reactivex.Single;
import com.renvivel.thirdparty.io.reactivex.android.schedulers.AndroidSchedulers;
import com.renvivel.thirdparty.io.reactivex.internal.observers.ConsumerSingleObserver;
import com.renvivel.thirdparty.io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.Objects;

/**
 * Public API for necklace try-on; the abstract methods are implemented by the objects create
 * builds, and callers never construct instances directly.
 */
public abstract class AccessoryVtoApplier
{
    public interface EffectIdCallback extends AccessoryVtoApplierImpl.EffectIdCallback
    {
        @Override
        void onSuccess(List<EffectId> effectIds);

        @Override
        void onFailure(Throwable throwable);
    }

    public interface ProductIdCallback extends AccessoryVtoApplierImpl.ProductIdCallback
    {
        @Override
        void onSuccess(List<ProductId> effectIds);

        @Override
        void onFailure(Throwable throwable);
    }

    public interface ApplyCallback
    {
        /**
         * Shared do-nothing callback for callers that want an apply or clear to run without
         * handling its result.
         */
        ApplyCallback NOP = new AccessoryVtoApplier$ApplyCallback$1();

        void onSuccess(Bitmap bitmap);

        void onFailure(Throwable throwable);
    }

    public interface CreateCallback
    {
        void onSuccess(AccessoryVtoApplier accessoryVtoApplier);

        void onFailure(Throwable throwable);
    }

    /**
     * Both arguments are checked before any work is scheduled, so a null fails synchronously with
     * NullPointerException rather than through createCallback.onFailure.
     */
    public static void create(final AccessoryApplierTarget target, final CreateCallback createCallback)
    {
        Objects.requireNonNull(target, "accessoryApplierTarget can't be null");
        Objects.requireNonNull(createCallback, "createCallback can't be null");
        // The callable runs on Schedulers.io(); anything it throws reaches
        // createCallback.onFailure on the main thread, and the creation event is sent only when an
        // applier is returned.
        Single.fromCallable(() ->
                            {
                                if (ModuleConfig.SUPPORT_ACCESSORY)
                                {
                                    // Casting through Object keeps these instanceof tests valid
                                    // whatever the declared relation between
                                    // AccessoryApplierTarget and the concrete classes is.
                                    if ((Object) target instanceof AccessoryCam)
                                    {
                                        // Live and photo licenses are checked separately, so a
                                        // license for photo necklace does not allow a camera
                                        // applier.
                                        if (!PerfectLib.accessoryFunctionalities.isNecklaceLiveEnabled)
                                        {
                                            throw new UnsupportedOperationException("Doesn't have a valid license.");
                                        }
                                        final AccessoryCam accessoryCam = (AccessoryCam) (Object) target;
                                        // Necklace is enabled on the target before the applier is
                                        // built, so the applier starts against a target already
                                        // switched to that functionality.
                                        accessoryCam.enableFunctionality(Functionality.NECKLACE);
                                        final AccessoryVtoApplierImpl vtoApplierImpl = new AccessoryVtoApplier$1("AccessoryVtoApplierAccessoryCam",
                                                                                                                   accessoryCam.taskDisposables,
                                                                                                                   ClflurryEvents.ClflurrySource.LIVE_CAM,
                                                                                                                   accessoryCam);
                                        // Replaces any previous listener on the camera, so only
                                        // the most recently created applier receives picture-taken
                                        // events.
                                        accessoryCam.onPictureTakenListener = vtoApplierImpl::onPictureTaken;
                                        return vtoApplierImpl;
                                    }
                                    else if ((Object) target instanceof PhotoAccessoryAr)
                                    {
                                        if (!PerfectLib.accessoryFunctionalities.isNecklacePhotoEnabled)
                                        {
                                            throw new UnsupportedOperationException("Doesn't have a valid license.");
                                        }
                                        final PhotoAccessoryAr photoAccessoryAr = (PhotoAccessoryAr) (Object) target;
                                        photoAccessoryAr.enableFunctionality(Functionality.NECKLACE);
                                        return new AccessoryVtoApplier$2("AccessoryVtoApplierPhotoAccessoryAr",
                                                                         photoAccessoryAr.taskDisposables,
                                                                         ClflurryEvents.ClflurrySource.PHOTO_EDITING,
                                                                         photoAccessoryAr);
                                    }
                                }
                                // Reached when the accessory module is off or the target is
                                // neither AccessoryCam nor PhotoAccessoryAr.
                                throw new IllegalArgumentException("Unknown instance of applier target.");
                            }
        ).subscribeOn(Schedulers.io())
               .doOnSuccess(impl -> new MCSDKCreateFunctionalityEvent(MCSDKCreateFunctionalityEvent.Functionality.NECKLACE).send())
               .observeOn(AndroidSchedulers.mainThread()).subscribe(new ConsumerSingleObserver<>(
                value -> createCallback.onSuccess(value),
                throwable -> createCallback.onFailure(throwable)
        ));
    }

    public abstract void getProductIds(final ProductIdCallback productIdCallback);

    public abstract void getEffectIds(final EffectIdCallback effectIdCallback);

    public abstract Cancelable apply(final List<VtoSetting> vtoSettings,
                                     final ApplyCallback applyCallback);

    public abstract void applyEffectIds(final List<EffectId> effectIds,
                                        final ApplyCallback applyCallback);

    public abstract void clearAllEffects(final ApplyCallback applyCallback);

    /**
     * Package-private, so only classes in this package can subclass the applier.
     */
    AccessoryVtoApplier() {}
}
