/* Stand-in for the SDK's bracelet applier, which draws with the hand AR engine's native models; see README. */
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
abstract class BraceletVtoApplierImpl extends BraceletVtoApplier {
    final String name;
    final CompositeDisposable taskDisposables;
    final ClflurryEvents.ClflurrySource source;
    final HandApplierTarget target;

    BraceletVtoApplierImpl(String name, CompositeDisposable taskDisposables, ClflurryEvents.ClflurrySource source, HandApplierTarget target) {
        this.name = name;
        this.taskDisposables = taskDisposables;
        this.source = source;
        this.target = target;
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
