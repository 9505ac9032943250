/* Stand-in for the SDK's ring applier, which draws with the hand AR engine's native models; see README. */
package com.renvivel.perfectlib;

import android.graphics.Bitmap;

import com.renvivel.perfectlib.internal.DownloadTaskCancelable;
import com.renvivel.perfectlib.ph.clflurry.VtoUsageEvent;
import com.renvivel.thirdparty.io.reactivex.disposables.CompositeDisposable;

import java.util.List;

import static com.renvivel.perfectlib.HandVtoApplierImpl.unavailable;

/**
 * Every call reports that the hand engine is not available.
 */
abstract class RingVtoApplierImpl extends RingVtoApplier {
    final String name;
    final CompositeDisposable taskDisposables;
    final VtoUsageEvent.Source source;
    final HandApplierTarget target;

    RingVtoApplierImpl(String name, CompositeDisposable taskDisposables, VtoUsageEvent.Source source, HandApplierTarget target) {
        this.name = name;
        this.taskDisposables = taskDisposables;
        this.source = source;
        this.target = target;
    }

    void onPictureTaken(Bitmap bitmap) {
    }

    @Override
    public Cancelable apply(List<VtoSetting> settings, ApplyCallback callback) {
        unavailable(callback::onFailure);
        return DownloadTaskCancelable.NOP;
    }

    @Override
    public void getProductIds(ProductIdCallback callback) {
        unavailable(callback::onFailure);
    }

    @Override
    public Cancelable setRingPositionAndApply(List<EffectId> effectIds, List<RingPosition> positions, ApplyCallback callback) {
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

    @Override
    public void getEffectIds(EffectIdCallback callback) {
        unavailable(callback::onFailure);
    }
}
