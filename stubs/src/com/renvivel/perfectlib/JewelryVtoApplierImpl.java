/* Stand-in for the SDK's jewelry applier (rings and wrist objects), which draws with the hand AR engine's native models; see README. */
package com.renvivel.perfectlib;

import android.graphics.Bitmap;

import com.renvivel.perfectlib.internal.DownloadTaskCancelable;
import com.renvivel.perfectlib.ph.clflurry.ClflurryEvents;
import com.renvivel.perfectlib.ph.utility.EffectItem;
import com.renvivel.thirdparty.com.google.common.util.concurrent.ListenableFuture;
import com.renvivel.thirdparty.io.reactivex.disposables.CompositeDisposable;

import java.util.List;

import static com.renvivel.perfectlib.HandVtoApplierImpl.unavailable;

/**
 * Every call reports that the hand engine is not available.
 */
abstract class JewelryVtoApplierImpl extends JewelryVtoApplier {
    final String name;
    final CompositeDisposable taskDisposables;
    final ClflurryEvents.ClflurrySource source;

    JewelryVtoApplierImpl(String name, CompositeDisposable taskDisposables, ClflurryEvents.ClflurrySource source) {
        this.name = name;
        this.taskDisposables = taskDisposables;
        this.source = source;
    }

    abstract ListenableFuture<Bitmap> applyEffects(List<EffectItem> effectItems);

    abstract void assertNotReleased();

    abstract ListenableFuture<Bitmap> clearAllEffects();

    void validateState() {
    }

    void onPictureTaken(Bitmap bitmap) {
    }

    @Override
    public void getProductIds(ProductIdCallback callback) {
        unavailable(callback::onFailure);
    }

    @Override
    public void getEffectIds(EffectIdCallback callback) {
        unavailable(callback::onFailure);
    }

    @Override
    public void applyEffectIds(List<EffectId> effectIds, ApplyCallback callback) {
        unavailable(callback::onFailure);
    }

    @Override
    public void clearAllEffects(ApplyCallback callback) {
        unavailable(callback::onFailure);
    }

    @Override
    public Cancelable setRingPositionAndApply(List<EffectId> effectIds, List<RingPosition> positions, ApplyCallback callback) {
        unavailable(callback::onFailure);
        return DownloadTaskCancelable.NOP;
    }

    @Override
    public Cancelable apply(List<VtoSetting> settings, ApplyCallback callback) {
        unavailable(callback::onFailure);
        return DownloadTaskCancelable.NOP;
    }

    @Override
    public Cancelable apply(LookSetting lookSetting, DownloadAndApplyCallback callback) {
        unavailable(callback::onFailure);
        return DownloadTaskCancelable.NOP;
    }
}
