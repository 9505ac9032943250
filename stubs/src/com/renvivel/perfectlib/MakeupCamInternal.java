/* Stand-in for the SDK's makeup engine (its native face tracking and makeup rendering); see README. */
package com.renvivel.perfectlib;

import android.util.Pair;

import com.renvivel.perfectlib.makeupcam.camera.ApplyEffectCtrl;
import com.renvivel.perfectlib.makeupcam.camera.LiveMakeupCtrlInterface;
import com.renvivel.perfectlib.makeupcam.camera.LiveSettingCtrl;
import com.renvivel.perfectlib.makeupcam.camera.YMKPrimitiveData;
import com.renvivel.perfectlib.ph.clflurry.EditingEvent;
import com.renvivel.perfectlib.ymk.model.BeautyMode;
import com.renvivel.thirdparty.com.google.common.util.concurrent.Futures;
import com.renvivel.thirdparty.com.google.common.util.concurrent.ListenableFuture;
import com.renvivel.thirdparty.com.google.common.util.concurrent.ListenableFutureTask;
import com.renvivel.thirdparty.io.reactivex.Single;
import com.renvivel.thirdparty.io.reactivex.SingleTransformer;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Builds the engine's configurations from settings, effect ids and looks. There is no makeup
 * engine here: building from settings or looks fails, and nothing is applied, so the effects,
 * intensities and products applied are none.
 */
final class MakeupCamInternal {
    private MakeupCamInternal() {
    }

    private static UnsupportedOperationException unavailable() {
        return new UnsupportedOperationException("The makeup engine is not available.");
    }

    /**
     * A merged configuration, ready to apply.
     */
    static final class ConfigureData {
        final ApplyEffectCtrl.ConfigurationWrapper configurationWrapper;

        ConfigureData(ApplyEffectCtrl.ConfigurationWrapper configurationWrapper) {
            this.configurationWrapper = configurationWrapper;
        }
    }

    /**
     * Logs the usage events of what is applied; there is nothing to log here.
     */
    static final class Logger {
        void reset() {
        }

        void logLook(String lookGuid, LiveSettingCtrl settingCtrl, List<?> effects) {
        }

        void logReshape(ReshapeEffect effect, EditingEvent.EditingSource source) {
        }
    }

    static Single<List<ConfigureData>> buildSkuConfigureData(ApplyEffectCtrl ctrl, LiveSettingCtrl settingCtrl, int faceIndex, int frameIndex,
            List<VtoSetting> settings, EffectConfig config) {
        return Single.error(unavailable());
    }

    static Single<List<ConfigureData>> buildEffectIdConfigureData(ApplyEffectCtrl ctrl, LiveSettingCtrl settingCtrl, boolean isMappingMode,
            Collection<EffectId> effectIds, Iterable<ReshapeEffectId> reshapeEffectIds, int faceIndex, int frameIndex) {
        return Single.error(unavailable());
    }

    static ListenableFuture<ApplyEffectCtrl.ConfigurationWrapper> decodeLook(ApplyEffectCtrl ctrl, LiveSettingCtrl settingCtrl,
            YMKPrimitiveData.Look look, int faceIndex, int frameIndex) {
        return Futures.immediateFailedFuture(unavailable());
    }

    static ConfigureData mergeConfigureData(Set<BeautyMode> effects, ApplyEffectCtrl ctrl, List<ConfigureData> data, boolean isMappingMode) {
        return new ConfigureData(new ApplyEffectCtrl.ConfigurationWrapper(Collections.emptyList()));
    }

    static SingleTransformer<ConfigureData, ConfigureData> loggingTransformer(Logger logger, LiveSettingCtrl settingCtrl) {
        return single -> single;
    }

    static Single<List<EffectId>> getEffectIds(Set<BeautyMode> effects, LiveSettingCtrl settingCtrl, LiveMakeupCtrlInterface liveMakeupCtrl,
            Consumer<Runnable> glThread, boolean isMappingMode) {
        return Single.just(Collections.emptyList());
    }

    static ListenableFutureTask<List<ReshapeEffectId>> getReshapeEffectIdsTask(LiveSettingCtrl settingCtrl) {
        return ListenableFutureTask.create(Collections::emptyList);
    }

    static ListenableFutureTask<Map<PerfectEffect, int[]>> getIntensitiesTask(LiveMakeupCtrlInterface liveMakeupCtrl, LiveSettingCtrl settingCtrl) {
        return ListenableFutureTask.create(Collections::emptyMap);
    }

    /**
     * The task to run on the GL thread, and the future of its product ids.
     */
    static Pair<Runnable, ListenableFuture<List<ProductId>>> getProductIdsTask(Set<BeautyMode> effects, LiveSettingCtrl settingCtrl, boolean isMappingMode) {
        final ListenableFutureTask<List<ProductId>> task = ListenableFutureTask.create(Collections::emptyList);
        return Pair.create(task, task);
    }

    static ApplyEffectCtrl.Configuration buildClearConfiguration(ApplyEffectCtrl ctrl, LiveSettingCtrl settingCtrl, List<PerfectEffect> effects) {
        return new ApplyEffectCtrl.Configuration();
    }

    static List<ApplyEffectCtrl.ConfigurationBuilder> buildIntensityConfigurations(ApplyEffectCtrl ctrl, LiveSettingCtrl settingCtrl,
            Map<PerfectEffect, int[]> intensities) {
        return Collections.emptyList();
    }

    static ApplyEffectCtrl.Configuration buildReshapeConfiguration(ApplyEffectCtrl ctrl, Map<ReshapeEffect, Integer> intensities) {
        return new ApplyEffectCtrl.Configuration();
    }
}
