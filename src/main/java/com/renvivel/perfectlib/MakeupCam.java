/*
 * Wraps a native face-tracking engine and a live makeup controller behind a camera-facing API.
 * Construction loads the native libraries, queries a remote custom-feature setting, loads the
 * models that the enabled effects need, and then builds a GPU filter chain (live filter, plugin,
 * recorder and overlay filters) on the given renderer. Camera frames enter through
 * sendCameraBuffer, pass to the controller, and each processed frame is fanned out to the
 * registered frame listeners. Creation and picture capture run on an io thread and report back on
 * the main thread through wrapped callbacks. Once a release task is stored, every guarded method
 * throws, and lifecycle calls must come from the main thread.
 */
package com.renvivel.perfectlib;

import static com.renvivel.perfectlib.Functionality.BACKGROUND;
import static com.renvivel.perfectlib.Functionality.EARRINGS;
import static com.renvivel.perfectlib.Functionality.EYEWEAR;
import static com.renvivel.perfectlib.Functionality.EYEWEAR_3D;
import static com.renvivel.perfectlib.Functionality.FUN_STICKER;
import static com.renvivel.perfectlib.Functionality.HAIR_COLOR;
import static com.renvivel.perfectlib.Functionality.MAKEUP;
import static com.renvivel.perfectlib.Functionality.NECKLACE;
import static com.renvivel.perfectlib.Functionality.RESHAPE;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Surface;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cyberlink.clgpuimage.CLMakeupLivePluginFilter;
import com.cyberlink.clgpuimage.GPUImageFilter;
import com.cyberlink.clgpuimage.GPUImageRenderer;
import com.cyberlink.clgpuimage.GPUImageRenderer.YUVBuffer;
import com.cyberlink.clgpuimage.cosmetic.CLMakeupLiveFilter;
import com.cyberlink.clgpuimage.cosmetic.CLShowAlignFilter;
import com.renvivel.common.PfCommons;
import com.renvivel.common.concurrent.Threads;
import com.renvivel.common.network.RequestTask;
import com.renvivel.common.reflect.Proxies;
import com.renvivel.common.rx.CompletableObservers;
import com.renvivel.common.utility.BasicPreferences;
import com.renvivel.common.utility.DatabaseSharedPreferences;
import com.renvivel.common.utility.Log;
import com.renvivel.perfectlib.core.ApplyEffectParams;
import com.renvivel.perfectlib.core.BaseVenus;
import com.renvivel.perfectlib.core.FrameProcessingThread;
import com.renvivel.perfectlib.core.VenusModel;
import com.renvivel.perfectlib.developermode.WatermarkBlender;
import com.renvivel.perfectlib.exceptions.ModuleLoadFailedException;
import com.renvivel.perfectlib.internal.FramebufferRendererImpl;
import com.renvivel.perfectlib.internal.ModuleConfig;
import com.renvivel.perfectlib.internal.NecklaceFilter;
import com.renvivel.perfectlib.makeupcam.camera.GPUImageFilterBuilder;
import com.renvivel.perfectlib.makeupcam.camera.LiveMakeupCtrl;
import com.renvivel.perfectlib.makeupcam.camera.RootViewFinder;
import com.renvivel.perfectlib.makeupcam.utility.CameraUtils;
import com.renvivel.perfectlib.makeupcam.video.VideoRecorder;
import com.renvivel.perfectlib.ymk.clflurry.MCSDKCreateFunctionalityEvent;
import com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager.makeup.MakeupFeatureApi;
import com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager.makeup.MakeupFeatureQuery;
import com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager.makeup.MakeupFeatureQuery.CustomFeature;
import com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager.makeup.MakeupFeatureQuery.QueryResult;
import com.renvivel.perfectlib.ymk.model.BeautyMode;
import com.renvivel.perfectlib.ymk.utility.Nulls;
import com.renvivel.thirdparty.com.getkeepsafe.relinker.ReLinker;
import com.renvivel.thirdparty.com.google.common.base.Preconditions;
import com.renvivel.thirdparty.com.google.common.collect.ImmutableSet;
import com.renvivel.thirdparty.io.reactivex.Completable;
import com.renvivel.thirdparty.io.reactivex.Single;
import com.renvivel.thirdparty.io.reactivex.android.schedulers.AndroidSchedulers;
import com.renvivel.thirdparty.io.reactivex.disposables.CompositeDisposable;
import com.renvivel.thirdparty.io.reactivex.disposables.Disposable;
import com.renvivel.thirdparty.io.reactivex.functions.Consumer;
import com.renvivel.thirdparty.io.reactivex.internal.observers.ConsumerSingleObserver;
import com.renvivel.thirdparty.io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Instances come only from the static create methods, since every constructor is private. The
 * releaseTask field doubles as the released flag that assertNotReleased checks, and most state is
 * reached through the inner camera object's live makeup controller.
 */
public final class MakeupCam implements ApplierTarget, CameraOperator {
    /**
     * Native engine created once per instance after the native libraries load; loadModels fills it
     * with model paths and brand flags, and the inner camera object is built on the same engine.
     */
    private BaseVenus venus;

    /**
     * Result callback of the CameraView-based create overloads; both methods are called on the
     * main thread after construction finishes or fails on the io thread.
     */
    public interface CreateCallback {
        void onSuccess(@NonNull MakeupCam makeupCam);

        void onFailure(@NonNull Throwable exception);
    }
    /**
     * Result callback of the framebuffer-based create overloads; the second argument is the
     * renderer built on the io thread together with the instance.
     */
    public interface CreateCallback2 {
        void onSuccess(@NonNull MakeupCam makeupCam, @Nullable FramebufferRenderer framebufferRenderer);
        void onFailure(@NonNull Throwable exception);
    }

    /**
     * Called on the main thread when the shared release task ends, whether or not the teardown
     * steps succeeded, because release errors are turned into a normal result.
     */
    public interface ReleaseCallback {
        void onReleased();
    }

    /**
     * Receives pupil results that the controller reports, wrapped into PupilData and
     * PupilQualityCheck before being posted.
     */
    public interface PupilAnalysisCallback {
        void onAnalyze(@Nullable PupilData pupilData, @NonNull PupilQualityCheck pupilQualityCheck);
    }

    public interface QualityCheckCallback {
        void onAnalyze(@NonNull QualityCheck qualityCheck);
    }

    /**
     * onFrameEncoded receives the encoder's presentation time divided by 1000, as set up in
     * startRecording.
     */
    public interface VideoCallback {
        void onFailure(@NonNull Throwable exception);

        void onFrameEncoded(long timestamp);
    }

    /**
     * Both bitmaps come straight from the controller's TakePictureResult; in takePicture the
     * original picture has the developer-mode watermark blended in first.
     */
    public interface PictureCallback {
        void onFailure(@NonNull Throwable exception);

        void onPictureTaken(@Nullable Bitmap picture, @Nullable Bitmap originalPicture);
    }

    /**
     * Persistent store shared by parseCustomFeature, which writes the last queried custom feature,
     * and applyBrandSettings, which reads it back. The static field is created the first time this
     * nested class is used.
     */
    private static final class Preferences {
        private static SharedPreferences prefs = new BasicPreferences(
                DatabaseSharedPreferences.create("MakeupPreferences")
        );

        /**
         * With nothing stored, the default value takes the non-"LV" branch of applyBrandSettings.
         */
        static String getCustomFeatureBrand() {
            return prefs.getString("CUSTOM_FEATURE_BRAND", "");
        }
    }

    /**
     * Thrown by checkFilterReady inside capture tasks, so an early capture reaches the picture
     * callback's onFailure instead of reading an unsized filter.
     */
    private static final class GpuFilterNotReadyException extends IllegalStateException {
        GpuFilterNotReadyException() {
            super("GPU filter not ready yet.");
        }
    }

    /**
     * Hook run on the io thread right after each capture returns from the controller; NOP is the
     * default so the volatile field can be called without a null check.
     */
    @FunctionalInterface
    interface OnPictureTakenListener {
        void onTaken();

        OnPictureTakenListener NOP = () -> {
        };
    }

    /**
     * Fan-out listener given to every frame in sendCameraBuffer. The concurrent queue lets
     * setPlugin add or remove listeners while a frame is being dispatched, and listeners run in
     * insertion order, so the show-align listener added in the constructor runs ahead of any
     * plugin listener.
     */
    static final class OnFrameAvailableListenerWrapper implements GPUImageRenderer.OnFrameAvailableListener<YUVBuffer> {
        private final Queue<com.cyberlink.clgpuimage.GPUImageRenderer.OnFrameAvailableListener<? super YUVBuffer>>
                listeners = new ConcurrentLinkedQueue<>();

        final void addListener(GPUImageRenderer.OnFrameAvailableListener<? super YUVBuffer> listener) {
            this.listeners.add(listener);
        }

        /**
         * Returns false when the listener was not registered, for example when a position had no
         * plugin before.
         */
        final boolean removeListener(GPUImageRenderer.OnFrameAvailableListener<? super YUVBuffer> listener) {
            return this.listeners.remove(listener);
        }

        @Override
        public final void onFrameAvailable(@NonNull YUVBuffer buffer) {
            // Iteration over the concurrent queue does not fail if another thread changes it
            // mid-loop; a listener added during dispatch may or may not see the current frame.
            for (com.cyberlink.clgpuimage.GPUImageRenderer.OnFrameAvailableListener<? super YUVBuffer> listener : this.listeners) {
                listener.onFrameAvailable(buffer);
            }
        }
    }

    /**
     * Adapts a caller-supplied MakeupPlugin to the GPU plugin filter and live-control callbacks by
     * forwarding each hook to the plugin. It is also registered as a frame listener, so the plugin
     * learns each frame's timestamp.
     */
    private static final class MakeupPluginFilter extends CLMakeupLivePluginFilter implements GPUImageRenderer.OnFrameAvailableListener<YUVBuffer>, LiveMakeupCtrl.LivePluginListener {

        private final MakeupPlugin plugin;

        MakeupPluginFilter(MakeupPlugin plugin) {
            this.plugin = plugin;
        }

        @Override
        public final boolean GetEnabled() {
            // Reported back to the filter chain each time it asks, so the plugin can switch itself
            // on or off without being removed.
            return plugin.isEnabled();
        }

        @Override
        public final void onAlignmentUpdated(CLShowAlignFilter.ShowAlignData[] showAlignDataArray, List<PointF>[] pointFListArray) {
            // Only element 0 of each array is read, so the plugin gets data for the first face
            // only and both arrays must hold at least one entry.
            plugin.setMetadata(FaceAlignmentData.fromAlignData(showAlignDataArray[0], pointFListArray[0]));
        }

        @Override
        public final void onDestroy() {
            plugin.onDestroy();
        }

        @Override
        public final void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
            plugin.onDraw(textureId, cubeBuffer, textureBuffer);
        }

        @Override
        public final void onFrameAvailable(@NonNull GPUImageRenderer.YUVBuffer buffer) {
            // Forwards only the timestamp, not the pixel data.
            plugin.onFrameReady(buffer.getTimestamp());
        }

        @Override
        public final void onInit() {
            plugin.onInit();
        }

        @Override
        public final void onOutputSizeChanged(int width, int height) {
            plugin.onOutputSizeChanged(width, height);
        }
    }

    /**
     * Snapshot returned by getCurrentFrameInfo; faceRect stays null unless the OPTION_FACE_RECT
     * bit was requested, while faceCount is always filled.
     */
    public static class FrameInfo {
        /**
         * Bit tested with a mask in collectFrameInfo, so further options can be OR-ed into the
         * same int.
         */
        public static final int OPTION_FACE_RECT = 1;
        public RectF[] faceRect;
        public int faceCount;
    }

    /**
     * Copies the stored custom-feature values onto the engine. It reads only preferences, never
     * the query result, so it gives the same outcome whether it follows a fresh query or a failed
     * one, and calling it twice changes nothing.
     */
    private static void applyBrandSettings(@NonNull BaseVenus venus) {
        final String brand = Preferences.getCustomFeatureBrand();
        // Each flag defaults to false when it was never stored.
        final boolean lvLightingEnabled = Preferences.prefs.getBoolean("CUSTOM_FEATURE_BAD_LIGHTING_LV", false);
        final boolean lvSkinsmoothEnabled = Preferences.prefs.getBoolean("CUSTOM_FEATURE_SKINSMOOTH_LV", false);
        final boolean lvLookComparisonEnabled = Preferences.prefs.getBoolean("CUSTOM_FEATURE_LOOK_COMPARISON_LV", false);

        // Lighting check is enabled for every brand
        venus.enableLightingCheck = true;

        if ("LV".equals(brand)) {
            // Use the stored custom feature flags
            venus.lightingDetectThreshold = lvLightingEnabled ? 40 : 50;
            venus.isSkinsmoothLVEnabled = lvSkinsmoothEnabled;
            venus.isLookComparisonLVEnabled = lvLookComparisonEnabled;
            Log.i("MakeupCam", "Brand " + brand
                    + ", LV Lighting: " + (lvLightingEnabled ? "ON" : "OFF")
                    + ", LV Skinsmooth: " + (lvSkinsmoothEnabled ? "ON" : "OFF")
                    + ", LV Look Comparison: " + (lvLookComparisonEnabled ? "ON" : "OFF"));
        } else {
            // Default: threshold 50, all custom features off
            venus.lightingDetectThreshold = 50;
            venus.isSkinsmoothLVEnabled = false;
            venus.isLookComparisonLVEnabled = false;
        }
    }

    /**
     * Unwraps the server reply and saves its custom feature so later applyBrandSettings calls see
     * it. A missing response or missing result throws NullPointerException with the given message,
     * which the caller's error path turns into a fallback. When the result holds no custom
     * feature, an empty CustomFeature is returned and nothing is written, so values from an
     * earlier run stay in force.
     */
    @NonNull
    private static CustomFeature parseCustomFeature(@NonNull RequestTask.Response<MakeupFeatureQuery> response) {
        QueryResult result = Objects.requireNonNull(
                Objects.requireNonNull(response.getResult(), "No response from server.").result,
                "No result in response."
        );

        if (result.customFeature == null) {
            return new CustomFeature();
        }
        final CustomFeature feature = Objects.requireNonNull(result.customFeature, "No custom feature in result.");
        if (feature != null) {
            // commit() is used so the write finishes before returning, per the SharedPreferences
            // contract, ahead of the doOnSuccess step that reads the values back.
            Preferences.prefs.edit()
                    .putString("CUSTOM_FEATURE_BRAND", feature.brand)
                    .putBoolean("CUSTOM_FEATURE_BAD_LIGHTING_LV", feature.badLightingLV)
                    .putBoolean("CUSTOM_FEATURE_SKINSMOOTH_LV", feature.skinsmoothLV)
                    .putBoolean("CUSTOM_FEATURE_LOOK_COMPARISON_LV", feature.lookComparisonLV)
                    .commit();
        } else {
            Log.e("Preferences", "CustomFeature is null. Skipping save.");
        }
        Log.d("MakeupCam", "[queryCustomFeatures] queried custom feature=" + feature.brand);
        return feature;
    }

    /**
     * Loads every model the requested effects need into the engine and returns the functionalities
     * that are both enabled and backed by loaded models. Missing optional models only log a
     * warning and leave their functionality out, while any thrown error, including failed
     * Preconditions checks, is rethrown as ModuleLoadFailedException. It also writes file paths
     * into effectParams and reports through hasTrackingModelLoaded whether face tracking came up.
     * It waits on a network query, which is why the constructor runs it from an io thread.
     */
    @NonNull
    static Set<Functionality> loadModels(
            @NonNull Set<Functionality> enabledFunctionalities,
            @NonNull BaseVenus venus,
            @NonNull ApplyEffectParams effectParams,
            boolean support3DFunSticker,
            @Nullable AccessoryCamWrapper accessoryCamWrapper,
            @NonNull AtomicBoolean hasTrackingModelLoaded) {
        Context context = PfCommons.getApplicationContext();
        PerfectLib.ModelPath modelPath = PerfectLib.configuration.modelPath;

        /** Query custom feature (brand) from server or use stored preferences as fallback. */
        try {
            // The query is subscribed on an io thread and this thread waits for it. Both outcomes
            // call applyBrandSettings: after success it uses the values parseCustomFeature just
            // saved, after failure the ones stored by an earlier run.
            CustomFeature customFeature = Single.defer(() -> {
                Log.d("MakeupCam", "[queryCustomFeatures] start");
                return MakeupFeatureApi.queryCustomFeature()
                        .map(MakeupCam::parseCustomFeature)
                        .doOnSuccess(result -> {
                            applyBrandSettings(venus);
                            Log.d("MakeupCam", "[queryCustomFeatures] succeeded. customFeature="
                                    + result.brand);
                        })
                        .doOnError(e -> {
                            Log.e("MakeupCam", "[queryCustomFeatures] failed, using stored preferences", e);
                            applyBrandSettings(venus);
                        });
            }).subscribeOn(Schedulers.io()).blockingGet();
            Log.d("MakeupCam", "Custom feature applied: " + customFeature.brand);
        } catch (Exception e) {
            Log.e("MakeupCam", "Error applying custom feature", e);
            // Fallback to stored preferences
            applyBrandSettings(venus);
        }

        // The immutable builder drops duplicates and the built set cannot be changed by callers.
        ImmutableSet.Builder<Functionality> enabledFunctionalitiesWithRequiredModels = ImmutableSet.builder();

        try {
            String[] allModelPaths;
            String modelPath1;
            String modelPath2;
            String modelPath3;

            // Reset first so a caller's flag is never left true from an earlier call if tracking
            // fails to load below.
            hasTrackingModelLoaded.set(false);
            // Face tracking is loaded when any effect in this list is on; hair dye, background or
            // necklace alone skip it and leave hasTrackingModelLoaded false.
            if (effectParams.enableMakeup
                    || effectParams.enableFoundationOnly
                    || effectParams.enableFunSticker
                    || effectParams.enableDetailedReshape
                    || effectParams.enableCubeEyewear
                    || effectParams.enableReal3DEyewear
                    || effectParams.enableEarrings) {
                /** Custom feature: if skinsmooth is enabled, use the internal LV models. */
                if (venus.isSkinsmoothLVEnabled) {
                    // The engine fills four version names, used below by index as teeth model 1,
                    // teeth model 2, eye model and skin-mask model.
                    String[] internalLvVersions = new String[4];
                    Preconditions.checkState(venus.GetInternalModelVersionLV(internalLvVersions));
                    Log.d("MakeupCam", "internal LV model versions=" + Arrays.toString(internalLvVersions));
                    String teethModel1 = modelPath.isAssets
                            ? VenusModel.Assets.getPathIfExist(context, modelPath.path, new VenusModel.Assets(internalLvVersions[0]))
                            : VenusModel.Files.getPathIfExist(modelPath.path, new VenusModel.Files(internalLvVersions[0]));
                    String teethModel2 = modelPath.isAssets
                            ? VenusModel.Assets.getPathIfExist(context, modelPath.path, new VenusModel.Assets(internalLvVersions[1]))
                            : VenusModel.Files.getPathIfExist(modelPath.path, new VenusModel.Files(internalLvVersions[1]));
                    String eyeModel = modelPath.isAssets
                            ? VenusModel.Assets.getPathIfExist(context, modelPath.path, new VenusModel.Assets(internalLvVersions[2]))
                            : VenusModel.Files.getPathIfExist(modelPath.path, new VenusModel.Files(internalLvVersions[2]));
                    String skinMaskModel = modelPath.isAssets
                            ? VenusModel.Assets.getPathIfExist(context, modelPath.path, new VenusModel.Assets(internalLvVersions[3]))
                            : VenusModel.Files.getPathIfExist(modelPath.path, new VenusModel.Files(internalLvVersions[3]));

                    // Unlike the regular path, a missing required LV model is fatal: the exception
                    // is caught by the outer handler and rethrown wrapped, so construction fails.
                    if (TextUtils.isEmpty(teethModel1) || TextUtils.isEmpty(teethModel2) || TextUtils.isEmpty(skinMaskModel)) {
                        Log.e("MakeupCam", "No face tracking model(s) found.");
                        Log.e("MakeupCam", "Please take the models from CSM : " + teethModel1 + ", " + teethModel2 + ", " + skinMaskModel);
                        throw new ModuleLoadFailedException("Makeup module load failed. Please take the models from CSM.");
                    }

                    // The eye model is optional and is passed to the engine empty or null when
                    // absent.
                    if (TextUtils.isEmpty(eyeModel)) {
                        Log.w("MakeupCam", "No second step eye model found.");
                    }

                    long loadTime = System.nanoTime();
                    Preconditions.checkState(venus.SetInternalModelPathsLV(teethModel1, teethModel2, eyeModel, skinMaskModel));
                    Log.d("MakeupCam", "SetInternalLVModelPaths in " + TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - loadTime) + " ms");
                    Preconditions.checkState(venus.IsModelLoaded());

                    hasTrackingModelLoaded.set(true);

                    // Face-region occlusion is switched on only in this LV branch, after the
                    // models report loaded.
                    Preconditions.checkState(venus.SetFaceRegionOccludeLV(true));

                    // Functionalities are added only after IsModelLoaded passes and only if the
                    // license enabled them; FUN_STICKER also needs support3DFunSticker.
                    if (enabledFunctionalities.contains(MAKEUP)) {
                        enabledFunctionalitiesWithRequiredModels.add(MAKEUP);
                    }
                    if (enabledFunctionalities.contains(RESHAPE)) {
                        enabledFunctionalitiesWithRequiredModels.add(RESHAPE);
                    }
                    if (support3DFunSticker && enabledFunctionalities.contains(FUN_STICKER)) {
                        enabledFunctionalitiesWithRequiredModels.add(FUN_STICKER);
                    }
                } else {
                // Regular path: the four versions name two face-tracking models plus optional
                // second-step eye and mouth models, each looked up in assets or files according to
                // modelPath.isAssets.
                allModelPaths = new String[4];
                Preconditions.checkState(venus.GetInternalModelVersion(allModelPaths));
                Log.d("MakeupCam", "internal model versions=" + Arrays.toString(allModelPaths));
                modelPath1 = modelPath.isAssets
                        ? VenusModel.Assets.getPathIfExist(context, modelPath.path, new VenusModel.Assets("YMK_Davinci_", ".mnn", allModelPaths[0]))
                        : VenusModel.Files.getPathIfExist(modelPath.path, new VenusModel.Files(allModelPaths[0]));
                modelPath2 = modelPath.isAssets
                        ? VenusModel.Assets.getPathIfExist(context, modelPath.path, new VenusModel.Assets("YMK_Venus_", ".mnn", allModelPaths[1]))
                        : VenusModel.Files.getPathIfExist(modelPath.path, new VenusModel.Files(allModelPaths[1]));
                modelPath3 = modelPath.isAssets
                        ? VenusModel.Assets.getPathIfExist(context, modelPath.path, new VenusModel.Assets("second_step_eye_model_", ".mnn", allModelPaths[2]))
                        : VenusModel.Files.getPathIfExist(modelPath.path, new VenusModel.Files(allModelPaths[2]));
                String modelPath4 = modelPath.isAssets
                        ? VenusModel.Assets.getPathIfExist(context, modelPath.path, new VenusModel.Assets("second_step_mouth_model_", ".mnn", allModelPaths[3]))
                        : VenusModel.Files.getPathIfExist(modelPath.path, new VenusModel.Files(allModelPaths[3]));
                // A missing primary model here only logs, so MAKEUP, RESHAPE and FUN_STICKER stay
                // out of the result and the tracking flag stays false, which in turn keeps eyewear
                // out further down.
                if (TextUtils.isEmpty(modelPath1) || TextUtils.isEmpty(modelPath2)) {
                    Log.w("MakeupCam", "No face tracking model(s) found.");
                } else {
                    if (TextUtils.isEmpty(modelPath3)) {
                        Log.w("MakeupCam", "No second step eye model found.");
                    }
                    if (TextUtils.isEmpty(modelPath4)) {
                        Log.w("MakeupCam", "No second step mouth model found.");
                    }
                    long loadTime = System.nanoTime();
                    Preconditions.checkState(venus.SetInternalModelPaths(modelPath1, modelPath2, modelPath3, modelPath4));
                    Log.d("MakeupCam", "SetInternalModelPaths in " + TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - loadTime) + " ms");
                    Preconditions.checkState(venus.IsModelLoaded());

                    hasTrackingModelLoaded.set(true);

                    if (enabledFunctionalities.contains(MAKEUP)) {
                        enabledFunctionalitiesWithRequiredModels.add(MAKEUP);
                    }
                    if (enabledFunctionalities.contains(RESHAPE)) {
                        enabledFunctionalitiesWithRequiredModels.add(RESHAPE);
                    }
                    if (support3DFunSticker && enabledFunctionalities.contains(FUN_STICKER)) {
                        enabledFunctionalitiesWithRequiredModels.add(FUN_STICKER);
                    }
                }
                } // end else (non-LV path)
            }
            Log.d("MakeupCam", "hasFaceTrackingModels=" + hasTrackingModelLoaded.get());

            // Hair color is gated on effectParams.enableHairDye, not on enabledFunctionalities,
            // and does not need face tracking; HAIR_COLOR is reported whenever its model file is
            // found.
            if (effectParams.enableHairDye) {
                allModelPaths = new String[1];
                Preconditions.checkState(venus.GetHairColorModelVersion(allModelPaths));
                Log.d("MakeupCam", "hair color model versions=" + Arrays.toString(allModelPaths));
                modelPath1 = modelPath.isAssets
                        ? VenusModel.Assets.getPathIfExist(context, modelPath.path, new VenusModel.Assets("seg_init_net_", ".mnn", allModelPaths[0]))
                        : VenusModel.Files.getPathIfExist(modelPath.path, new VenusModel.Files(allModelPaths[0]));
                if (!TextUtils.isEmpty(modelPath1)) {
                    long loadTime = System.nanoTime();
                    Preconditions.checkState(venus.SetHairColorModelPath(modelPath1));
                    Log.d("MakeupCam", "SetHairColorModelPath in " + TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - loadTime) + " ms");
                    enabledFunctionalitiesWithRequiredModels.add(HAIR_COLOR);
                } else {
                    Log.w("MakeupCam", "No hair color model found.");
                }
            }

            // Same pattern for background segmentation: BACKGROUND is reported whenever its model
            // file is found, independent of tracking.
            if (effectParams.enableBackground) {
                allModelPaths = new String[1];
                Preconditions.checkState(venus.GetBackgroundModelVersion(allModelPaths));
                Log.d("MakeupCam", "background model versions=" + Arrays.toString(allModelPaths));
                modelPath1 = modelPath.isAssets
                        ? VenusModel.Assets.getPathIfExist(context, modelPath.path, new VenusModel.Assets(allModelPaths[0]))
                        : VenusModel.Files.getPathIfExist(modelPath.path, new VenusModel.Files(allModelPaths[0]));
                if (!TextUtils.isEmpty(modelPath1)) {
                    long loadTime = System.nanoTime();
                    Preconditions.checkState(venus.SetBackgroundModelPath(modelPath1));
                    Log.d("MakeupCam", "SetBackgroundModelPath in " + TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - loadTime) + " ms");
                    enabledFunctionalitiesWithRequiredModels.add(BACKGROUND);
                } else {
                    Log.w("MakeupCam", "No Background model found.");
                }
            }

            // Records whether the 3D pose model loaded; the earrings check in the face-art block
            // reads it, so this block must run first.
            boolean singleFaceModelsLoaded = false;
            if (effectParams.enableMakeup
                    || effectParams.enableFoundationOnly
                    || effectParams.enableCubeEyewear
                    || effectParams.enableReal3DEyewear
                    || effectParams.enableEarrings) {
                allModelPaths = new String[1];
                Preconditions.checkState(venus.GetFace3DPoseModelVersion(allModelPaths));
                Log.d("MakeupCam", "face 3D pose model versions=" + Arrays.toString(allModelPaths));
                modelPath1 = modelPath.isAssets
                        ? VenusModel.Assets.getPathIfExist(context, modelPath.path, new VenusModel.Assets("pose_", ".mtnet", allModelPaths[0]))
                        : VenusModel.Files.getPathIfExist(modelPath.path, new VenusModel.Files(allModelPaths[0]));
                if (!TextUtils.isEmpty(modelPath1)) {
                    long loadTime = System.nanoTime();
                    Preconditions.checkState(venus.SetFace3DPoseModelPath(modelPath1));
                    Log.d("MakeupCam", "SetFace3DPoseModelPath in " + TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - loadTime) + " ms");

                    singleFaceModelsLoaded = true;

                    // Eyewear needs both the pose model and face tracking; with a pose model but
                    // no tracking, EYEWEAR and EYEWEAR_3D stay out.
                    if (hasTrackingModelLoaded.get()) {
                        if (enabledFunctionalities.contains(EYEWEAR)) {
                            enabledFunctionalitiesWithRequiredModels.add(EYEWEAR);
                        }
                        if (enabledFunctionalities.contains(EYEWEAR_3D)) {
                            enabledFunctionalitiesWithRequiredModels.add(EYEWEAR_3D);
                        }
                    }
                } else {
                    Log.w("MakeupCam", "No face pose model found.");
                }
            }

            // The eyebrow model adds no functionality of its own; its absence only logs.
            if (effectParams.enableMakeup
                    || effectParams.enableFoundationOnly) {
                allModelPaths = new String[1];
                Preconditions.checkState(venus.Get3DEyebrowModelVersion(allModelPaths));
                Log.d("MakeupCam", "eyebrow 3D model versions=" + Arrays.toString(allModelPaths));
                modelPath1 = modelPath.isAssets
                        ? VenusModel.Assets.getPathIfExist(context, modelPath.path, new VenusModel.Assets("eyebrow_", ".model", allModelPaths[0]))
                        : VenusModel.Files.getPathIfExist(modelPath.path, new VenusModel.Files(allModelPaths[0]));
                if (!TextUtils.isEmpty(modelPath1)) {
                    long loadTime = System.nanoTime();
                    Preconditions.checkState(venus.Set3DEyebrowModelPath(modelPath1));
                    Log.d("MakeupCam", "Set3DEyebrowModelPath in " + TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - loadTime) + " ms");
                } else {
                    Log.w("MakeupCam", "No eyebrow model found.");
                }
            }

            if (effectParams.enableMakeup
                    || effectParams.enableFoundationOnly
                    || effectParams.enableEarrings) {
                allModelPaths = new String[1];
                Preconditions.checkState(venus.Get3DFaceartModelVersion(allModelPaths));
                Log.d("MakeupCam", "face art 3D model versions=" + Arrays.toString(allModelPaths));
                modelPath1 = modelPath.isAssets
                        ? VenusModel.Assets.getPathIfExist(context, modelPath.path, new VenusModel.Assets("faceart_", ".model", allModelPaths[0]))
                        : VenusModel.Files.getPathIfExist(modelPath.path, new VenusModel.Files(allModelPaths[0]));
                if (!TextUtils.isEmpty(modelPath1)) {
                    long loadTime = System.nanoTime();
                    Preconditions.checkState(venus.Set3DFaceartModelPath(modelPath1));
                    Log.d("MakeupCam", "Set3DFaceartModelPath in " + TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - loadTime) + " ms");

                    // EARRINGS needs the pose model, the face-art model and a license entry;
                    // tracking is not checked directly here.
                    if (singleFaceModelsLoaded && enabledFunctionalities.contains(EARRINGS)) {
                        enabledFunctionalitiesWithRequiredModels.add(EARRINGS);
                    }
                } else {
                    Log.w("MakeupCam", "No face art model found.");
                }
            }

            // These texture files do not decide availability. Missing ones are stored as empty
            // strings through Nulls.toEmpty, so effectParams never keeps a null path.
            if (effectParams.enableMakeup) {
                String eyeshadowHdrFilePath = modelPath.isAssets
                        ? VenusModel.Assets.getPathIfExist(context, modelPath.path, new VenusModel.Assets("eye_ibl.hdr"))
                        : VenusModel.Files.getPathIfExist(modelPath.path, new VenusModel.Files("eye_ibl.hdr"));
                if (!TextUtils.isEmpty(eyeshadowHdrFilePath)) {
                    Log.d("MakeupCam", "eyeshadow & eyeliner HDR model path=" + eyeshadowHdrFilePath);
                } else {
                    Log.w("MakeupCam", "No eyeshadow & eyeliner HDR model. EyeShadow & eyeliner function may not work.");
                }
                String eyeshadowPngFilePath = modelPath.isAssets
                        ? VenusModel.Assets.getPathIfExist(context, modelPath.path, new VenusModel.Assets("eye_normal.png"))
                        : VenusModel.Files.getPathIfExist(modelPath.path, new VenusModel.Files("eye_normal.png"));
                if (!TextUtils.isEmpty(eyeshadowPngFilePath)) {
                    Log.d("MakeupCam", "eyeshadow & eyeliner PNG model path=" + eyeshadowPngFilePath);
                } else {
                    Log.w("MakeupCam", "No eyeshadow & eyeliner PNG model. EyeShadow & eyeliner function may not work.");
                }
                effectParams.eyeshadowHdrFilePath = Nulls.toEmpty(eyeshadowHdrFilePath);
                effectParams.eyeshadowPngFilePath = Nulls.toEmpty(eyeshadowPngFilePath);
            }

            // The cube and real-3D eyewear modes use different occluder files and fill different
            // effectParams fields.
            if (effectParams.enableCubeEyewear) {
                String occluderFilePath = modelPath.isAssets
                        ? VenusModel.Assets.getPathIfExist(context, modelPath.path, new VenusModel.Assets("eyewear_mean_face_occluder", ".obb", "eyewear_mean_face_occluder.obb"))
                        : VenusModel.Files.getPathIfExist(modelPath.path, new VenusModel.Files("eyewear_mean_face_occluder.obb"));
                if (!TextUtils.isEmpty(occluderFilePath)) {
                    Log.d("MakeupCam", "eyewear occluder model path=" + occluderFilePath);
                } else {
                    Log.w("MakeupCam", "No eyewear occluder model. Eyewear function may not work.");
                }
                effectParams.defaultEyewearOccluderFilePath = Nulls.toEmpty(occluderFilePath);
            }

            if (effectParams.enableReal3DEyewear) {
                String occluderFilePath = modelPath.isAssets
                        ? VenusModel.Assets.getPathIfExist(context, modelPath.path, new VenusModel.Assets("mean_face_occluder", ".obb", "mean_face_occluder.obb"))
                        : VenusModel.Files.getPathIfExist(modelPath.path, new VenusModel.Files("mean_face_occluder.obb"));
                if (!TextUtils.isEmpty(occluderFilePath)) {
                    Log.d("MakeupCam", "occluder model path=" + occluderFilePath);
                } else {
                    Log.w("MakeupCam", "No occluder model. Eyewear function may not work.");
                }
                effectParams.defaultOccluderFilePath = Nulls.toEmpty(occluderFilePath);
            }

            // Necklace depends on the caller-supplied accessory wrapper; without one the
            // functionality is dropped even when effectParams enables it. initAr runs before the
            // occluder lookups.
            if (effectParams.enableNecklace) {
                if (accessoryCamWrapper != null) {
                    accessoryCamWrapper.initAr();
                    String occluderFilePath1 = modelPath.isAssets
                            ? VenusModel.Assets.getPathIfExist(context, modelPath.path, new VenusModel.Assets("necklace_occluder_1", ".obb", "necklace_occluder_1.obb"))
                            : VenusModel.Files.getPathIfExist(modelPath.path, new VenusModel.Files("necklace_occluder_1.obb"));
                    if (!TextUtils.isEmpty(occluderFilePath1)) {
                        Log.d("MakeupCam", "occluder model path=" + occluderFilePath1);
                    } else {
                        Log.w("MakeupCam", "No occluder model 1. Necklace function may not work.");
                    }
                    effectParams.defaultNecklaceOccluderFilePath1 = Nulls.toEmpty(occluderFilePath1);
                    String occluderFilePath2 = modelPath.isAssets
                            ? VenusModel.Assets.getPathIfExist(context, modelPath.path, new VenusModel.Assets("necklace_occluder_2", ".obb", "necklace_occluder_2.obb"))
                            : VenusModel.Files.getPathIfExist(modelPath.path, new VenusModel.Files("necklace_occluder_2.obb"));
                    if (!TextUtils.isEmpty(occluderFilePath2)) {
                        Log.d("MakeupCam", "occluder model path=" + occluderFilePath2);
                    } else {
                        Log.w("MakeupCam", "No occluder model 2. Necklace function may not work.");
                    }
                    effectParams.defaultNecklaceOccluderFilePath2 = Nulls.toEmpty(occluderFilePath2);
                    // NECKLACE is reported even when one or both occluder files are missing, since
                    // those only log a warning.
                    enabledFunctionalitiesWithRequiredModels.add(NECKLACE);
                } else {
                    Log.w("MakeupCam", "Missing necklace wrapper. Necklace function is disabled.");
                }
            }
        } catch (Throwable t) {
            // Catching Throwable means every failure, including native errors and the LV
            // ModuleLoadFailedException above, reaches the caller as a ModuleLoadFailedException
            // wrapping the cause.
            Log.e("MakeupCam", "Module load failed", t);
            throw new ModuleLoadFailedException(t);
        }
        return enabledFunctionalitiesWithRequiredModels.build();
    }

    /**
     * Per-instance copy of the global effect parameters; loadModels writes model file paths into
     * it, so changes stay with this instance.
     */
    final ApplyEffectParams effectParams = new ApplyEffectParams();
    /**
     * Holds in-flight picture tasks so onDestroyed can cancel their delivery.
     */
    final CompositeDisposable taskDisposables = new CompositeDisposable();
    /**
     * Volatile because capture tasks read it on the io thread.
     */
    volatile OnPictureTakenListener onPictureTakenListener = OnPictureTakenListener.NOP;
    /**
     * Inner camera object that owns the live makeup controller and the GL-thread queue; nearly
     * every method goes through it.
     */
    final com.renvivel.perfectlib.makeupcam.camera.MakeupCam makeupCam;
    final VideoRecorder videoRecorder;
    /**
     * Set only when the instance was built with video capture enabled; stays null otherwise.
     */
    private VideoCaptureSourceImpl videoCaptureSource;
    private final Set<Functionality> availableFunctionalities;
    private final OnFrameAvailableListenerWrapper frameAvailableListeners =
            new OnFrameAvailableListenerWrapper();
    /**
     * Null until release is first called; a non-null value both marks the instance released and
     * holds the cached release work shared by every caller.
     */
    private final AtomicReference<Single<String>> releaseTask = new AtomicReference<>();

    /**
     * At most one plugin filter per position; setPlugin also synchronises on this map.
     */
    private final Map<PluginPosition, MakeupPluginFilter> pluginFilters = new EnumMap<>(PluginPosition.class);
    private Object applier;
    private CameraView cameraView;

    /**
     * Shared constructor for both creation paths. It checks the license and the face-tracking
     * module, loads native libraries and models, builds the inner camera object, then builds the
     * filter chain and installs it on the renderer. It does blocking work, so the create methods
     * run it on an io thread.
     */
    private MakeupCam(
            @NonNull GPUImageRenderer renderer,
            @NonNull Consumer<Runnable> queueEvent,
            boolean enableFPSMode,
            boolean enableVideoCapture,
            @Nullable AccessoryCamWrapper accessoryCamWrapper) {
        Set<Functionality> enabledFunctionalities = PerfectLib.enabledFunctionalities;
        // Throws unless at least one of these nine functionalities is licensed.
        if (!enabledFunctionalities.contains(MAKEUP)
                && !enabledFunctionalities.contains(HAIR_COLOR)
                && !enabledFunctionalities.contains(FUN_STICKER)
                && !enabledFunctionalities.contains(RESHAPE)
                && !enabledFunctionalities.contains(EYEWEAR)
                && !enabledFunctionalities.contains(EYEWEAR_3D)
                && !enabledFunctionalities.contains(EARRINGS)
                && !enabledFunctionalities.contains(BACKGROUND)
                && !enabledFunctionalities.contains(NECKLACE)) {
            throw new UnsupportedOperationException("Doesn't have a valid license.");
        }
        if (!ModuleConfig.SUPPORT_FACE_TRACKING) {
            throw new ModuleLoadFailedException("Module 'PerfectLibFaceTracking' is missing.");
        }
        this.effectParams.copyFrom(PerfectLib.effectParams);
        Context context = PfCommons.getApplicationContext();
        // The three libraries are loaded in this order before the engine object is created.
        ReLinker.loadLibrary(context, "PFMNN");
        ReLinker.loadLibrary(context, "venus_tracking");
        ReLinker.loadLibrary(context, "venus");
        this.venus = new BaseVenus();
        // support3DFunSticker is passed as true, so FUN_STICKER depends only on the license and
        // the tracking models.
        this.availableFunctionalities = MakeupCam.loadModels(
                enabledFunctionalities,
                this.venus,
                this.effectParams,
                true,
                accessoryCamWrapper,
                new AtomicBoolean()
        );
        ApplyEffectParams effectParams = this.effectParams;
        this.makeupCam = new com.renvivel.perfectlib.makeupcam.camera.MakeupCam(
                this.venus,
                renderer,
                GPUImageFilterBuilder.build(2, 0),
                effectParams,
                enableFPSMode,
                accessoryCamWrapper,
                queueEvent
        );
        // Default intensity is 70 when makeup is enabled and 0 otherwise; the skin smoother is
        // then refreshed so it matches the starting state.
        this.makeupCam.getLiveMakeupCtrl().setDefaultIntensity(effectParams.enableMakeup ? 70 : 0);
        this.makeupCam.getLiveMakeupCtrl().refreshSkinSmooth(true, 0);
        this.videoRecorder = new VideoRecorder(PerfectLib.watermarkOnPreviewOnlyImagePath);
        // Registered first, so this listener runs ahead of any plugin listener that setPlugin adds
        // later.
        this.frameAvailableListeners.addListener(makeupCam.getLiveMakeupCtrl().getFilter().new ShowAlignFilterOnFrameAvailableListener());
        CLMakeupLiveFilter liveFilter = this.makeupCam.getLiveMakeupCtrl().getFilter();
        // The necklace filter comes before the accessory filter in the plugin list, and the list
        // is installed only if it holds at least one filter.
        List<CLMakeupLivePluginFilter> makeupPluginFilters = new ArrayList<>();
        if (this.makeupCam.getLiveMakeupCtrl().isNecklaceEnabled()) {
            NecklaceFilter necklaceFilter = this.makeupCam.getLiveMakeupCtrl().getNecklaceFilter();
            if (null != necklaceFilter) {
                makeupPluginFilters.add(necklaceFilter);
            }
        }
        if (this.makeupCam.getLiveMakeupCtrl().isAccessoryEnabled()) {
            makeupPluginFilters.add(this.makeupCam.getLiveMakeupCtrl().getAccessoryFilter());
        }

        if (!makeupPluginFilters.isEmpty()) {
            liveFilter.addPluginFilters(makeupPluginFilters, false);
        }

        // The recorder filter is always installed; the capture-source filter is appended only when
        // video capture was requested.
        List<CLMakeupLivePluginFilter> recorderFilters = new ArrayList<>();
        recorderFilters.add(videoRecorder.getRecordingFilter());
        if (enableVideoCapture) {
            videoCaptureSource = new VideoCaptureSourceImpl();
            recorderFilters.add(videoCaptureSource.filter);
        }
        liveFilter.setRecorderFilters(recorderFilters);
        if (this.makeupCam.getLiveMakeupCtrl().isAccessoryEnabled()) {
            liveFilter.setOverlayFilters(Collections.singletonList(this.makeupCam.getLiveMakeupCtrl().getAccessoryOverlayFilter()));
        }
        // The renderer receives the live filter last, after its plugin, recorder and overlay
        // filters are in place.
        renderer.setFilter(liveFilter);
    }

    /**
     * CameraView path: GL work is queued on the view, and a render is requested once the shared
     * constructor has finished wiring. The view is stored afterwards for enableFPSMode and cleared
     * in onDestroyed.
     */
    private MakeupCam(
            @NonNull CameraView cameraView,
            boolean enableVideoCapture,
            @Nullable AccessoryCamWrapper accessoryCamWrapper) {
        this(Objects.requireNonNull(cameraView).getGPUImage().getRender(),
                queue -> cameraView.queueEvent(queue),
                false,
                enableVideoCapture,
                accessoryCamWrapper);
        cameraView.requestRender();
        this.cameraView = cameraView;
    }

    /**
     * Framebuffer path: GL work is queued through runOnDraw and the renderer marks the framebuffer
     * dirty through notifyDirty; video capture is never enabled here.
     */
    private MakeupCam(@NonNull FramebufferRendererImpl framebufferRenderer, boolean enableFPSMode, boolean enableVideoCapture, @Nullable AccessoryCamWrapper accessoryCamWrapper) {
        this(Objects.requireNonNull(framebufferRenderer).renderer, framebufferRenderer::runOnDraw, enableFPSMode, false, accessoryCamWrapper);
        framebufferRenderer.renderer.setGlInvalidator(framebufferRenderer::notifyDirty);
    }

    /**
     * Copies face data from the controller under its lock, so the count and the rectangles come
     * from the same state. Rectangles are scaled to 0..1 by the frame size, swapping width and
     * height when the frame orientation is not a multiple of 180, and then rotated by the
     * difference between frame and display orientation.
     */
    @NonNull
    private FrameInfo collectFrameInfo(int options) {
        assertNotReleased();
        FrameInfo frameInfo = new FrameInfo();
        LiveMakeupCtrl liveMakeupCtrl = this.makeupCam.getLiveMakeupCtrl();

        synchronized (liveMakeupCtrl.lock) {
            frameInfo.faceCount = liveMakeupCtrl.faceCount;
            if ((options & FrameInfo.OPTION_FACE_RECT) == FrameInfo.OPTION_FACE_RECT) {
                frameInfo.faceRect = new RectF[frameInfo.faceCount];
                for (int i = 0; i < frameInfo.faceCount; ++i) {
                    // Example: a 640x480 frame at orientation 0 with a face at left 64, top 48,
                    // right 192, bottom 144 gives (0.1, 0.1, 0.3, 0.3).
                    if (liveMakeupCtrl.frameOrientation % 180 == 0) {
                        frameInfo.faceRect[i] = new RectF(
                                (float) liveMakeupCtrl.faceRects[i].left / liveMakeupCtrl.frameWidth,
                                (float) liveMakeupCtrl.faceRects[i].top / liveMakeupCtrl.frameHeight,
                                (float) liveMakeupCtrl.faceRects[i].right / liveMakeupCtrl.frameWidth,
                                (float) liveMakeupCtrl.faceRects[i].bottom / liveMakeupCtrl.frameHeight
                        );
                    } else {
                        frameInfo.faceRect[i] = new RectF(
                                (float) liveMakeupCtrl.faceRects[i].left / liveMakeupCtrl.frameHeight,
                                (float) liveMakeupCtrl.faceRects[i].top / liveMakeupCtrl.frameWidth,
                                (float) liveMakeupCtrl.faceRects[i].right / liveMakeupCtrl.frameHeight,
                                (float) liveMakeupCtrl.faceRects[i].bottom / liveMakeupCtrl.frameWidth
                        );
                    }
                    // Adjust orientation
                    switch (liveMakeupCtrl.frameOrientation - liveMakeupCtrl.displayOrientation) {
                        // Any difference not listed here leaves the rectangle unchanged.
                        case 0:
                            break;
                        // Example: (0.1, 0.2, 0.3, 0.4) becomes (0.2, 0.7, 0.4, 0.9).
                        case 90:
                        case -270:
                            frameInfo.faceRect[i] = new RectF(
                                    frameInfo.faceRect[i].top,
                                    1 - frameInfo.faceRect[i].right,
                                    frameInfo.faceRect[i].bottom,
                                    1 - frameInfo.faceRect[i].left);
                            break;
                        // Example: (0.1, 0.2, 0.3, 0.4) becomes (0.7, 0.6, 0.9, 0.8).
                        case 180:
                        case -180:
                            frameInfo.faceRect[i] = new RectF(
                                    1 - frameInfo.faceRect[i].right,
                                    1 - frameInfo.faceRect[i].bottom,
                                    1 - frameInfo.faceRect[i].left,
                                    1 - frameInfo.faceRect[i].top);
                            break;
                        // Example: (0.1, 0.2, 0.3, 0.4) becomes (0.6, 0.1, 0.8, 0.3).
                        case 270:
                        case -90:
                            frameInfo.faceRect[i] = new RectF(
                                    1 - frameInfo.faceRect[i].bottom,
                                    frameInfo.faceRect[i].left,
                                    1 - frameInfo.faceRect[i].top,
                                    frameInfo.faceRect[i].right);
                            break;
                    }
                }
            }
        }
        return frameInfo;
    }

    /**
     * Throws as soon as release has been called, even while the release work is still running.
     */
    final void assertNotReleased() {
        if (null != this.releaseTask.get()) {
            throw new IllegalStateException("Instance is already released.");
        }
    }

    /**
     * Shared by the framebuffer create overloads: checks run on the main thread, the renderer and
     * the instance are built on an io thread, and both are delivered on the main thread;
     * construction errors go to onFailure.
     */
    private static void createWithFramebuffer(boolean enableFPSMode, @Nullable AccessoryCamWrapper accessoryCamWrapper, @NonNull MakeupCam.CreateCallback2 createCallback) {
        Threads.assertMainThread();
        if (!PerfectLib.isSdkInitialized()) {
            throw new IllegalStateException("PerfectLib.init() must be called first.");
        }
        Objects.requireNonNull(createCallback, "createCallback can't be null");
        MakeupCam.CreateCallback2 wrappedCallback = Proxies.dispatchUncaughtException(MakeupCam.CreateCallback2.class, createCallback);
        Single.fromCallable(() -> {
            FramebufferRendererImpl framebufferRenderer = new FramebufferRendererImpl();
            MakeupCam makeupCam = new MakeupCam(framebufferRenderer, false, false, accessoryCamWrapper);
            return Pair.<MakeupCam, FramebufferRendererImpl>create(makeupCam, framebufferRenderer);
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerSingleObserver<>(result -> wrappedCallback.onSuccess(result.first, result.second), wrappedCallback::onFailure));
    }

    /**
     * Output width or height stays zero or below until the filter has been sized, so a capture
     * requested that early fails with GpuFilterNotReadyException.
     */
    private void checkFilterReady() {
        GPUImageFilter filter = this.makeupCam.getFilter();
        if (filter.getOutputWidth() <= 0 || filter.getOutputHeight() <= 0) {
            throw new GpuFilterNotReadyException();
        }
    }

    /**
     * Must run off the main thread; release schedules it on an io thread and stopRecording calls
     * it from the caller's worker thread.
     */
    private void stopVideoRecorder() {
        Threads.assertWorkerThread();
        this.videoRecorder.stop();
    }

    /**
     * Framebuffer instance with an accessory wrapper; FPS mode and video capture are off.
     */
    public static void create(@Nullable AccessoryCamWrapper accessoryCamWrapper, @NonNull MakeupCam.CreateCallback2 createCallback) {
        MakeupCam.createWithFramebuffer(false, accessoryCamWrapper, createCallback);
    }

    /**
     * CameraView instance with an accessory wrapper and video capture off. The analytics event is
     * sent only on success, on the io thread, before the result moves to the main thread.
     */
    public static void create(
            @NonNull CameraView cameraView,
            @Nullable AccessoryCamWrapper accessoryCamWrapper,
            @NonNull MakeupCam.CreateCallback createCallback) {
        Threads.assertMainThread();
        if (!PerfectLib.isSdkInitialized()) {
            throw new IllegalStateException("PerfectLib.init() must be called first.");
        }
        Objects.requireNonNull(cameraView, "cameraView can't be null");
        Objects.requireNonNull(createCallback, "createCallback can't be null");
        MakeupCam.CreateCallback wrappedCallback = Proxies.dispatchUncaughtException(MakeupCam.CreateCallback.class, createCallback);
        Single.fromCallable(() -> new MakeupCam(cameraView, false, accessoryCamWrapper))
                .doOnSuccess(result -> new MCSDKCreateFunctionalityEvent(MCSDKCreateFunctionalityEvent.Functionality.MAKEUP).send())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerSingleObserver<>(wrappedCallback::onSuccess, wrappedCallback::onFailure));
    }

    /**
     * Delegates with video capture off and no accessory wrapper.
     */
    public static void create(@NonNull CameraView cameraView, @NonNull MakeupCam.CreateCallback createCallback) {
        MakeupCam.create(cameraView, false, createCallback);
    }

    /**
     * Same flow as the accessory overload but without a wrapper, so loadModels never reports
     * NECKLACE for these instances.
     */
    public static void create(
            @NonNull CameraView cameraView,
            boolean enableVideoCapture,
            @NonNull MakeupCam.CreateCallback createCallback) {
        Threads.assertMainThread();
        if (!PerfectLib.isSdkInitialized()) {
            throw new IllegalStateException("PerfectLib.init() must be called first.");
        }
        Objects.requireNonNull(cameraView, "cameraView can't be null");
        Objects.requireNonNull(createCallback, "createCallback can't be null");
        MakeupCam.CreateCallback wrappedCallback = Proxies.dispatchUncaughtException(MakeupCam.CreateCallback.class, createCallback);
        Single.fromCallable(() -> new MakeupCam(cameraView, enableVideoCapture, null))
                .doOnSuccess(result -> new MCSDKCreateFunctionalityEvent(MCSDKCreateFunctionalityEvent.Functionality.MAKEUP).send())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerSingleObserver<>(wrappedCallback::onSuccess, wrappedCallback::onFailure));
    }

    /**
     * Framebuffer instance without an accessory wrapper.
     */
    public static void create(@NonNull MakeupCam.CreateCallback2 createCallback) {
        MakeupCam.createWithFramebuffer(false, null, createCallback);
    }

    /**
     * Sets the engine flag, then drives one of two comparison modes, chosen by the LV
     * look-comparison flag that applyBrandSettings set on the engine.
     */
    public final void enableComparison(boolean enabled) {
        Log.d("MakeupCam", "enableComparison::enabled=" + enabled);
        assertNotReleased();
        LiveMakeupCtrl liveMakeupCtrl = this.makeupCam.getLiveMakeupCtrl();
        liveMakeupCtrl.getBaseVenus().enableComparison = enabled;
        // With look comparison enabled, comparison is driven by the slider position
        if (liveMakeupCtrl.getBaseVenus().isLookComparisonLVEnabled) {
            if (applier != null) {
                try {
                    // The applier is untyped, so its callback interface and method are found by
                    // name; if the method is absent the step is skipped with a debug log, and
                    // other errors are only logged.
                    @SuppressLint("PrivateApi")
                    Class<?> applyCallbackClass = Class.forName("com.renvivel.perfectlib.VtoApplier$ApplyCallback");
                    // The proxy answers every callback method with null.
                    Object callback = Proxy.newProxyInstance(
                            applyCallbackClass.getClassLoader(),
                            new Class<?>[]{applyCallbackClass},
                            (Object proxy, Method method, Object[] args) -> {
                                // onSuccess callback - no action needed
                                if ("onSuccess".equals(method.getName())) {
                                }
                                return null;
                            }
                    );
                    // Effects are cleared only when comparison is turned on; turning it off only
                    // moves the slider back.
                    if (enabled) {
                        applier.getClass()
                                .getMethod("clearAllEffectsExceptSkinSmooth", applyCallbackClass)
                                .invoke(applier, callback);
                    }
                } catch (NoSuchMethodException e) {
                    Log.d("MakeupCam", "clearAllEffects not available on this applier");
                } catch (Exception e) {
                    Log.e("MakeupCam", e.getMessage());
                }
            }
            // Slider position 0.5 when enabled, 0 when disabled
            liveMakeupCtrl.getFilter().setLookComparisonPosition(enabled ? 0.5F : 0.0F);
        } else {
            liveMakeupCtrl.getFilter().enableComparison(enabled);
        }
    }

    /**
     * FPS mode needs the activity root view, which is looked up only for CameraView-based
     * instances; if the lookup fails the mode is forced off, and framebuffer instances pass a null
     * root view.
     */
    public final void enableFPSMode(boolean enabled) {
        Log.d("MakeupCam", "enableFPSMode:enabled=" + enabled);
        @Nullable ViewGroup rootView = null;
        if (enabled && null != this.cameraView) {
            try {
                rootView = RootViewFinder.find(this.cameraView);
            } catch (IllegalStateException e) {
                Log.w("MakeupCam", "Unable to get Activity root view, disabling FPS Mode", e);
                enabled = false;
            }
        }
        this.makeupCam.getLiveMakeupCtrl().enableFPSMode(enabled, rootView);
    }

    /**
     * The skin smoother is refreshed right after the flag changes so the new region takes effect.
     */
    public final void enableSkinSmoothFaceOnly(boolean faceOnly) {
        Log.d("MakeupCam", "enableSkinSmoothFaceOnly:enabled=" + faceOnly);
        assertNotReleased();
        this.makeupCam.getLiveMakeupCtrl().skinSmoothFaceOnly = faceOnly;
        this.makeupCam.getLiveMakeupCtrl().refreshSkinSmooth(true, 0);
    }

    /**
     * Set built by loadModels during construction and immutable afterwards.
     */
    public final Set<Functionality> getAvailableFunctionalities() {
        return this.availableFunctionalities;
    }

    @NonNull
    public final FrameInfo getCurrentFrameInfo(int option) {
        return collectFrameInfo(option);
    }

    /**
     * Null unless the instance was created with video capture.
     */
    @Nullable
    public final Object getVideoCaptureSource() {
        return videoCaptureSource;
    }

    /**
     * Preview size and camera info are set on the calling worker thread before the refresh is
     * queued on the GL thread, so the refresh reads the new values. The capture-source filter is
     * also told which camera faces the user.
     */
    @Override
    public final void onCameraOpened(boolean isCameraFront, int cameraOrientation, int previewWidth, int previewHeight) {
        Threads.assertWorkerThread();
        Log.d("MakeupCam",
                "onCameraOpened::isFront=" + isCameraFront
                        + ", cameraOrientation=" + cameraOrientation
                        + ", previewWidth=" + previewWidth
                        + ", previewHeight=" + previewHeight);
        this.makeupCam.getLiveMakeupCtrl().setPreviewSize(previewWidth, previewHeight);
        this.makeupCam.getLiveMakeupCtrl().setCameraInfo(isCameraFront, cameraOrientation);
        this.makeupCam.runOnGLThread(() -> this.makeupCam.getLiveMakeupCtrl().refreshOnCameraOpened());
        VideoCaptureSourceImpl videoCaptureSource = this.videoCaptureSource;
        if (videoCaptureSource != null) {
            videoCaptureSource.filter.setFrontCamera(isCameraFront);
        }
    }

    public final void onCreated() {
        Threads.assertMainThread();
        Log.d("MakeupCam", "onCreated");
        this.makeupCam.getLiveMakeupCtrl().onCreated();
    }

    /**
     * Disposes pending picture deliveries, tears down the controller and drops the view reference;
     * release calls this too. After disposal, tasks added to the composite are disposed at once,
     * per RxJava.
     */
    public final void onDestroyed() {
        Threads.assertMainThread();
        Log.d("MakeupCam", "onDestroyed");
        this.taskDisposables.dispose();
        this.makeupCam.getLiveMakeupCtrl().onDestroyed();
        this.cameraView = null;
    }

    public final void onPaused() {
        Threads.assertMainThread();
        Log.d("MakeupCam", "onPaused");
        this.makeupCam.getLiveMakeupCtrl().onPaused();
    }

    public final void onResumed() {
        Threads.assertMainThread();
        Log.d("MakeupCam", "onResumed");
        this.makeupCam.getLiveMakeupCtrl().onResumed();
    }

    /**
     * Only checks the thread and logs.
     */
    public final void onStarted() {
        Threads.assertMainThread();
        Log.d("MakeupCam", "onStarted");
    }

    public final void onStopped() {
        Threads.assertMainThread();
        Log.d("MakeupCam", "onStopped");
    }

    /**
     * Starts teardown once and lets any number of callers wait for it. The first call builds a
     * cached Single and stores it with compareAndSet, and later calls reuse the stored one. Every
     * caller subscribes through observeRelease, and each callback fires on the main thread when
     * the shared work ends.
     */
    public final void release(@NonNull MakeupCam.ReleaseCallback releaseCallback) {
        Threads.assertMainThread();
        Objects.requireNonNull(releaseCallback, "releaseCallback can't be null");
        Log.d("MakeupCam", "release");
        MakeupCam.ReleaseCallback wrappedCallback = Proxies.dispatchUncaughtException(MakeupCam.ReleaseCallback.class, releaseCallback);

        String message;
        Threads.assertMainThread();

        if (this.releaseTask.get() != null) {
            message = "Listen to existed release task.";

        } else {
            // There is no subscribeOn, so this step runs on the thread that first subscribes,
            // which is the main thread via observeRelease, as the assertion requires.
            Single<String> releaseSingle = Single.fromCallable(() -> {
                Threads.assertMainThread();
                this.removeApplier();
                this.makeupCam.getLiveMakeupCtrl().onPaused();
                // Stopping the recorder must be off the main thread, so it is started on io and
                // not awaited.
                Completable.fromAction(MakeupCam.this::stopVideoRecorder)
                        .subscribeOn(Schedulers.io())
                        .subscribe(CompletableObservers.nop());
                this.onDestroyed();
                return "MakeupCam";
            }).observeOn(Schedulers.io()).map(s -> {
                this.makeupCam.getLiveMakeupCtrl().release();
                return s;
            }).onErrorReturn(e -> {
                Log.e("MakeupCam", "release failed", e);
                return "MakeupCam";
            }).cache();

            // Guards two calls racing here; the losing Single is dropped without ever being
            // subscribed, so its steps never run.
            if (this.releaseTask.compareAndSet(null, releaseSingle)) {
                message = "Ready to release instance.";
            } else {
                message = "Already has release task";
            }
        }

        Log.d("MakeupCam", message);
        this.observeRelease(wrappedCallback);
    }

    /**
     * Subscribing to the cached Single starts the release on the first call and replays the stored
     * result on later ones; doOnTerminate fires the callback on the main thread.
     */
    private void observeRelease(@NonNull MakeupCam.ReleaseCallback wrappedCallback) {
        releaseTask.get()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnTerminate(wrappedCallback::onReleased)
                .subscribe(new ConsumerSingleObserver<>(
                        result -> Log.d("MakeupCam", "Instance released."),
                        e -> {
                            throw new AssertionError("Shouldn't get here.");
                        }
                ));
    }

    public final void removeApplier() {
        applier = null;
    }

    /**
     * Entry point for camera frames on a worker thread. Each frame gets a monotonic timestamp in
     * microseconds and the listener wrapper, so every registered listener sees it, takes its
     * orientation from the camera frame, and is handed to the controller.
     */
    @Override
    public final void sendCameraBuffer(@NonNull CameraFrame frame) {
        Threads.assertWorkerThread();
        assertNotReleased();
        // The recorder is told about every frame before the frame is queued.
        this.videoRecorder.onCameraFrame();
        // Example: System.nanoTime() of 5,000,000,000 gives 5,000,000.
        long timestamp = System.nanoTime() / 1000;
        FrameProcessingThread.Frame yuvFrame = new FrameProcessingThread.Frame();
        yuvFrame.data = frame.data;
        yuvFrame.width = frame.width;
        yuvFrame.height = frame.height;
        yuvFrame.listener = this.frameAvailableListeners;
        yuvFrame.timestamp = timestamp;
        yuvFrame.needToResetTracking = frame.needToResetTracking;
        frame.setFrameOrientation(yuvFrame);
        this.makeupCam.getLiveMakeupCtrl().sendFrame(yuvFrame);
    }

    /**
     * Held so enableComparison can call it by reflection; removeApplier, also run by release,
     * clears it.
     */
    public final void setApplier(@Nullable Object applier) {
        this.applier = applier;
    }

    /**
     * Routes to the look-comparison slider when LV look comparison is on, otherwise to the plain
     * comparison split.
     */
    public final void setComparisonPosition(float position) {
        Log.d("MakeupCam", "setComparisonPosition::position=" + position);
        this.assertNotReleased();
        LiveMakeupCtrl liveMakeupCtrl = this.makeupCam.getLiveMakeupCtrl();
        boolean isLookComparison = liveMakeupCtrl.getBaseVenus().isLookComparisonLVEnabled;
        CLMakeupLiveFilter filter = liveMakeupCtrl.getFilter();
        if (isLookComparison) {
            filter.setLookComparisonPosition(position);
        } else {
            filter.setComparisonPosition(position);
        }
    }

    /**
     * Replaces the plugin at one position: the filter's plugins there are cleared, the old wrapper
     * leaves the map and the frame listeners, and the controller gets the remaining list. Passing
     * null only clears the position. Synchronising on the map keeps concurrent calls from
     * interleaving.
     */
    public final void setPlugin(@Nullable MakeupPlugin pluginFilter, @NonNull PluginPosition pluginPosition) {
        Objects.requireNonNull(pluginPosition, "pluginPosition can't be null");
        synchronized (this.pluginFilters) {
            switch (pluginPosition) {
                case FRONT:
                    this.makeupCam.getLiveMakeupCtrl().getFilter().clearFrontPlugins();
                    break;
                case BACK:
                    this.makeupCam.getLiveMakeupCtrl().getFilter().clearBackPlugins();
                    break;
            }
            final MakeupPluginFilter removedFilter = this.pluginFilters.remove(pluginPosition);
            // The controller list follows the enum's declaration order, since EnumMap iterates
            // that way.
            this.makeupCam.getLiveMakeupCtrl().setPluginFilters(new ArrayList<>(this.pluginFilters.values()));
            this.frameAvailableListeners.removeListener(removedFilter);

            if (null != pluginFilter) {
                final MakeupPluginFilter addedFilter = new MakeupPluginFilter(pluginFilter);
                switch (pluginPosition) {
                    case FRONT:
                        this.makeupCam.getLiveMakeupCtrl().getFilter().setFrontPlugins(Collections.singletonList(addedFilter));
                        break;
                    case BACK:
                        this.makeupCam.getLiveMakeupCtrl().getFilter().setBackPlugins(Collections.singletonList(addedFilter));
                        break;
                }
                this.pluginFilters.put(pluginPosition, addedFilter);
                // The list is sent again after insertion so the controller sees the new plugin,
                // and only then is the wrapper added as a frame listener.
                this.makeupCam.getLiveMakeupCtrl().setPluginFilters(new ArrayList<>(this.pluginFilters.values()));
                this.frameAvailableListeners.addListener(addedFilter);
            }
        }
    }

    /**
     * A non-null callback turns hair-dye-only mode off on a pool thread and wraps each result
     * before posting it. Clearing the callback lets refreshLiveMakeup, run on the GL thread,
     * decide whether hair-dye-only mode should come back.
     */
    public final void setPupilAnalysisCallback(@Nullable MakeupCam.PupilAnalysisCallback pupilAnalysisCallback) {
        Log.d("MakeupCam", "setPupilAnalysisCallback");
        if (pupilAnalysisCallback != null) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(
                    () -> this.makeupCam.getLiveMakeupCtrl().setHairDyeOnlyMode(false)
            );
            this.makeupCam.getLiveMakeupCtrl().setPupilAnalysisCallback((info, result) -> {
                PupilData pupilData = new PupilData(info);
                PupilQualityCheck pupilQualityCheck = new PupilQualityCheck(result);
                PfCommons.post(() -> pupilAnalysisCallback.onAnalyze(pupilData, pupilQualityCheck));
            }, true);
        } else {
            this.makeupCam.getLiveMakeupCtrl().setPupilAnalysisCallback(null, false);
            this.makeupCam.runOnGLThread(this::refreshLiveMakeup);
        }
    }

    /**
     * Turns hair-dye-only mode on only when, after the skin smoother is removed from the set, hair
     * dye is the single enabled effect and fun stickers are off. Example: {SKIN_SMOOTHER,
     * HAIR_DYE} gives true; any further effect, or fun stickers enabled, gives false. The switch
     * itself runs on a pool thread.
     */
    final void refreshLiveMakeup() {
        Set<BeautyMode> enabledEffects = makeupCam.getLiveMakeupCtrl().getLiveSettingCtrl().getEnabledEffects();
        enabledEffects.remove(BeautyMode.SKIN_SMOOTHER);
        if (enabledEffects.size() == 1
                && enabledEffects.contains(BeautyMode.HAIR_DYE)
                && !effectParams.enableFunSticker) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> makeupCam.getLiveMakeupCtrl().setHairDyeOnlyMode(true));
        } else {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> makeupCam.getLiveMakeupCtrl().setHairDyeOnlyMode(false));
        }
    }

    /**
     * Rejects NaN and negatives; Float.compare also rejects -0.0 because it orders it below 0.0,
     * while zero and positive infinity pass. The value goes to both the primary and secondary
     * distance on the GL thread.
     */
    public final void setPupilDistance(float pupilDistance) {
        Preconditions.checkArgument(!Float.isNaN(pupilDistance), "pupilDistance shouldn't be NaN");
        Preconditions.checkArgument(Float.compare(pupilDistance, 0f) >= 0, "pupilDistance shouldn't be less than 0");
        Log.d("MakeupCam", "setPupilDistance");
        this.makeupCam.runOnGLThread(() -> {
            this.makeupCam.getLiveMakeupCtrl().getFilter().setPupilDistance(pupilDistance);
            this.makeupCam.getLiveMakeupCtrl().getFilter().setSecondaryPupilDistance(pupilDistance);
        });
    }

    /**
     * The controller's raw result is wrapped into QualityCheck on the thread that reports it, then
     * delivered through PfCommons.post; null unregisters.
     */
    public final void setQualityCheckCallback(@Nullable MakeupCam.QualityCheckCallback qualityCheckCallback) {
        Log.d("MakeupCam", "setQualityCheckCallback");
        final LiveMakeupCtrl liveMakeupCtrl = this.makeupCam.getLiveMakeupCtrl();
        if (null != qualityCheckCallback) {
            LiveMakeupCtrl.QualityCheckCallback callback = qualityCheck -> {
                QualityCheck checkResult = new QualityCheck(qualityCheck);
                PfCommons.post(() -> qualityCheckCallback.onAnalyze(checkResult));
            };
            liveMakeupCtrl.setQualityCheckCallback(callback);
        } else {
            liveMakeupCtrl.setQualityCheckCallback(null);
        }
    }

    /**
     * Starts encoding from a worker thread. Width and height may be swapped to match the combined
     * device and camera rotation, and the encoder callback reports timestamps through
     * PfCommons.post.
     */
    public final void startRecording(
            @NonNull String filePath,
            int width,
            int height,
            int bitRate,
            int frameRate,
            @NonNull VideoCallback videoCallback) {
        Threads.assertWorkerThread();
        Log.d("MakeupCam", "startRecording");
        Threads.assertWorkerThread();
        assertNotReleased();
        Objects.requireNonNull(videoCallback, "videoCallback can't be null.");
        boolean isLandscape = PfCommons.getApplicationContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Display rotation in degrees; ROTATION_0 keeps the default 0.
        int deviceRotation = 0;
        switch (((WindowManager) Objects.requireNonNull(
                PfCommons.getApplicationContext().getSystemService(Context.WINDOW_SERVICE),
                "Can't get WINDOW_SERVICE.")).getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                deviceRotation = 90;
                break;
            case Surface.ROTATION_180:
                deviceRotation = 180;
                break;
            case Surface.ROTATION_270:
                deviceRotation = 270;
                break;
        }
        VideoRecorder recorder = this.videoRecorder;
        // Value is (device + camera rotation) mod 180. Tracing both branches, width and height end
        // up swapped exactly when it is 0, whatever the orientation. Example: device 90 and camera
        // 270 give 0, so 1280x720 is recorded as 720x1280; device 0 and camera 270 give 90 and
        // keep 1280x720.
        int recordRotation = (deviceRotation + this.makeupCam.getLiveMakeupCtrl().getCameraRotation()) % 180;
        if ((isLandscape && recordRotation == 0) || (!isLandscape && recordRotation != 0)) {
            if (isLandscape) {
                int i = width;
                width = height;
                height = i;
            }
        } else if (!isLandscape) {
            int i = width;
            width = height;
            height = i;
        }
        recorder.start(filePath, width, height, bitRate, frameRate);
        // The callback is set after start; the presentation time is divided by 1000 before
        // reaching onFrameEncoded, so 2,500,000 becomes 2500.
        this.videoRecorder.setCallback((framePtsInUs, muxedByteSize) ->
                PfCommons.post(() -> videoCallback.onFrameEncoded(framePtsInUs / 1000)));
    }

    /**
     * Stops recording on the caller's worker thread; refused once release has been called.
     */
    public final void stopRecording() {
        Threads.assertWorkerThread();
        Log.d("MakeupCam", "stopRecording");
        Threads.assertWorkerThread();
        assertNotReleased();
        this.stopVideoRecorder();
    }

    /**
     * Checks run on the main thread, capture runs on an io thread from the current frame, and the
     * result is delivered on the main thread. The subscription is kept in taskDisposables so
     * onDestroyed cancels delivery of a capture still in flight.
     */
    public final void takePicture(
            boolean isFrontCamera,
            boolean flipForFrontCamera,
            boolean continueCapture,
            boolean needOriginal,
            @NonNull PictureCallback pictureCallback) {
        Threads.assertMainThread();
        Log.d("MakeupCam", "takePicture");
        final PictureCallback wrappedCallback = Proxies.dispatchUncaughtException(PictureCallback.class, pictureCallback);

        Threads.assertMainThread();
        assertNotReleased();
        Objects.requireNonNull(wrappedCallback, "pictureCallback can't be null");
        Log.d("MakeupCam", "takePicture");

        Disposable task = Single.<LiveMakeupCtrl.TakePictureResult>fromCallable(() -> {
            Threads.assertWorkerThread();
            checkFilterReady();
            Log.d("MakeupCam",
                    "[takePicture]" +
                            " isFrontCamera=" + isFrontCamera +
                            ", flipForFrontCamera=" + flipForFrontCamera +
                            ", continueCapture=" + continueCapture +
                            ", needOriginal=" + needOriginal
            );
            // The controller gets the negated isFrontCamera flag first and a null frame, where
            // takePictureByBuffer passes its own; the listener hook runs only if capture returns
            // without throwing.
            LiveMakeupCtrl.TakePictureResult result = this.makeupCam.getLiveMakeupCtrl().takePicture(
                    !isFrontCamera, flipForFrontCamera, false, continueCapture, needOriginal, null);
            this.onPictureTakenListener.onTaken();
            return result;
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    Log.d("MakeupCam", "takePicture success");
                    // The developer-mode watermark is blended into originalPicture here;
                    // takePictureByBuffer does not do this.
                    WatermarkBlender.blendDeveloperMode(result.originalPicture);
                    wrappedCallback.onPictureTaken(result.picture, result.originalPicture);
                }, e -> {
                    Log.e("MakeupCam", "takePicture failed", e);
                    wrappedCallback.onFailure(e);
                });
        taskDisposables.add(task);
    }

    /**
     * Same flow as takePicture, but the frame comes from the caller's NV21 bytes instead of the
     * live camera frame.
     */
    public final void takePictureByBuffer(
            boolean isFrontCamera,
            boolean flipForFrontCamera,
            boolean continueCapture,
            boolean needOriginal,
            @NonNull byte[] nv21Bytes,
            int width,
            int height,
            @NonNull PictureCallback pictureCallback) {
        Threads.assertMainThread();
        Log.d("MakeupCam", "takePictureByBuffer");
        final PictureCallback wrappedCallback = Proxies.dispatchUncaughtException(PictureCallback.class, pictureCallback);

        Threads.assertMainThread();
        assertNotReleased();
        Objects.requireNonNull(nv21Bytes, "nv21Buffer can't be null");
        Objects.requireNonNull(wrappedCallback, "pictureCallback can't be null");
        Log.d("MakeupCam", "takePictureByBuffer");
        Disposable task = Single.<LiveMakeupCtrl.TakePictureResult>fromCallable(() -> {
            Threads.assertWorkerThread();
            checkFilterReady();
            Log.d("MakeupCam", "[takePictureByBuffer]" +
                    " isFrontCamera=" + isFrontCamera +
                    ", flipForFrontCamera=" + flipForFrontCamera +
                    ", continueCapture=" + continueCapture +
                    ", needOriginal=" + needOriginal
            );
            // The frame is built on the io thread from the caller's array and the given
            // dimensions.
            FrameProcessingThread.Frame frame = CameraUtils.PictureTaken.newFrame(nv21Bytes, width, height);
            Log.d("MakeupCam", "[takePictureByBuffer] frame=" + frame);
            LiveMakeupCtrl.TakePictureResult result = this.makeupCam.getLiveMakeupCtrl().takePicture(
                    !isFrontCamera, flipForFrontCamera, false, continueCapture, needOriginal, frame);
            this.onPictureTakenListener.onTaken();
            return result;
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    Log.d("MakeupCam", "takePictureByBuffer success");
                    wrappedCallback.onPictureTaken(result.picture, result.originalPicture);
                }, e -> {
                    Log.e("MakeupCam", "takePictureByBuffer failed", e);
                    wrappedCallback.onFailure(e);
                });
        // Tracked like takePicture so onDestroyed cancels delivery of a capture still in flight.
        taskDisposables.add(task);
    }
}
