/* Stand-in for the SDK's nail applier, which draws with the hand AR engine's native models; see README. */
package com.renvivel.perfectlib;

import android.graphics.Bitmap;

import com.renvivel.perfectlib.internal.DownloadTaskCancelable;
import com.renvivel.perfectlib.ph.clflurry.ApplyEvent;
import com.renvivel.thirdparty.io.reactivex.disposables.CompositeDisposable;

import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.renvivel.perfectlib.HandVtoApplierImpl.unavailable;

/**
 * Every call reports that the hand engine is not available.
 */
abstract class NailVtoApplierImpl extends NailVtoApplier {
    final String name;
    final CompositeDisposable taskDisposables;
    final ApplyEvent.SourceType sourceType;
    final HandApplierTarget target;

    NailVtoApplierImpl(String name, CompositeDisposable taskDisposables, ApplyEvent.SourceType sourceType, HandApplierTarget target) {
        this.name = name;
        this.taskDisposables = taskDisposables;
        this.sourceType = sourceType;
        this.target = target;
    }

    protected abstract boolean checkApplyingTarget();

    /**
     * Whether the camera is showing live frames; it never is here.
     */
    boolean checkLiveState(boolean throwIfNotLive) {
        if (throwIfNotLive) {
            throw new IllegalStateException("The camera is not live.");
        }
        return false;
    }

    void onPictureTaken(Bitmap bitmap) {
    }

    @Override
    public void getEffectIds(EffectIdCallback callback) {
        unavailable(callback::onFailure);
    }

    @Override
    public void applyEffectIds(List<EffectId> effectIds, boolean isImmediate, ApplyCallback callback) {
        unavailable(callback::onFailure);
    }

    @Override
    public void getIntensities(IntensitiesCallback callback) {
        unavailable(callback::onFailure);
    }

    @Override
    public void clearAllEffects(ApplyCallback callback) {
        unavailable(callback::onFailure);
    }

    @Override
    public void clearEffects(Set<NailPosition> positions, ApplyCallback callback) {
        unavailable(callback::onFailure);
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

    @Override
    public void setIntensities(Map<NailPosition, Integer> intensities, ApplyCallback callback) {
        unavailable(callback::onFailure);
    }

    @Override
    public void getProductIds(ProductIdCallback callback) {
        unavailable(callback::onFailure);
    }
}
