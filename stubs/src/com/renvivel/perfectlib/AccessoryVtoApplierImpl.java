/* Stand-in for the SDK's accessory applier, which draws with the AR engine's native models; see README. */
package com.renvivel.perfectlib;

import android.graphics.Bitmap;

import com.renvivel.perfectlib.internal.DownloadTaskCancelable;
import com.renvivel.perfectlib.ph.clflurry.ClflurryEvents;
import com.renvivel.thirdparty.io.reactivex.disposables.CompositeDisposable;

import java.util.List;

import static com.renvivel.perfectlib.HandVtoApplierImpl.unavailable;

/**
 * Every call reports that the engine is not available.
 */
abstract class AccessoryVtoApplierImpl extends AccessoryVtoApplier {
    public interface EffectIdCallback {
        void onSuccess(List<EffectId> effectIds);

        void onFailure(Throwable throwable);
    }

    public interface ProductIdCallback {
        void onSuccess(List<ProductId> productIds);

        void onFailure(Throwable throwable);
    }

    final String name;
    final CompositeDisposable taskDisposables;
    final ClflurryEvents.ClflurrySource source;
    final AccessoryApplierTarget target;

    AccessoryVtoApplierImpl(String name, CompositeDisposable taskDisposables, ClflurryEvents.ClflurrySource source, AccessoryApplierTarget target) {
        this.name = name;
        this.taskDisposables = taskDisposables;
        this.source = source;
        this.target = target;
    }

    void onPictureTaken(Bitmap bitmap) {
    }

    @Override
    public void getProductIds(AccessoryVtoApplier.ProductIdCallback callback) {
        unavailable(callback::onFailure);
    }

    @Override
    public void getEffectIds(AccessoryVtoApplier.EffectIdCallback callback) {
        unavailable(callback::onFailure);
    }

    @Override
    public Cancelable apply(List<VtoSetting> settings, ApplyCallback callback) {
        unavailable(callback::onFailure);
        return DownloadTaskCancelable.NOP;
    }

    @Override
    public void applyEffectIds(List<EffectId> effectIds, ApplyCallback callback) {
        unavailable(callback::onFailure);
    }

    @Override
    public void clearAllEffects(ApplyCallback callback) {
        unavailable(callback::onFailure);
    }
}
