/*
 * Builds a skin-tone analyzer only after license, module and server checks pass, then runs each
 * camera frame through a native shade-finder engine on a dedicated worker thread. create runs a
 * license check, the detection-mode query and a custom-feature query on the IO scheduler, and only
 * then builds the instance. The constructor loads native libraries and model files through
 * initShadeFinder. The host's camera calls feed frames through sendCameraBuffer into
 * ShadeFinderFrameProcessingThread, which tracks the face, reads a report and a quality check, and
 * posts copies to the registered callback. The static LV flag, loaded from Preferences, must be
 * set before initShadeFinder reads it, so the custom-feature step comes before construction.
 */
package com.renvivel.perfectlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.renvivel.common.PfCommons;
import com.renvivel.common.PfCommonsJni;
import com.renvivel.common.concurrent.Threads;
import com.renvivel.common.io.IO;
import com.renvivel.common.network.RequestTask;
import com.renvivel.common.reflect.Proxies;
import com.renvivel.common.utility.BasicPreferences;
import com.renvivel.common.utility.DatabaseSharedPreferences;
import com.renvivel.common.utility.Log;
import com.renvivel.common.utility.ToastUtils;
import com.renvivel.perfectlib.core.FrameProcessingThread;
import com.renvivel.perfectlib.core.LivePreviewHelper;
import com.renvivel.perfectlib.core.VenusModel;
import com.renvivel.perfectlib.exceptions.ModuleLoadFailedException;
import com.renvivel.perfectlib.internal.InternalErrorRetriever;
import com.renvivel.perfectlib.internal.ModuleConfig;
import com.renvivel.perfectlib.jniproxy.CUIShadeFinder;
import com.renvivel.perfectlib.jniproxy.ShadeFinderMode;
import com.renvivel.perfectlib.makeupcam.camera.ShadeFinderReport;
import com.renvivel.perfectlib.makeupcam.camera.SkinCare3;
import com.renvivel.perfectlib.ymk.clflurry.MCSDKCreateFunctionalityEvent;
import com.renvivel.perfectlib.ymk.clflurry.MCSDKShadeFinderDetectCompleteEvent;
import com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager.shadefinder.CustomFeatureResponse;
import com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager.shadefinder.ShadeFinderRequests;
import com.renvivel.perfectlib.ymk.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.renvivel.thirdparty.com.getkeepsafe.relinker.ReLinker;
import com.renvivel.thirdparty.com.google.common.base.Preconditions;
import com.renvivel.thirdparty.io.reactivex.Completable;
import com.renvivel.thirdparty.io.reactivex.Single;
import com.renvivel.thirdparty.io.reactivex.android.schedulers.AndroidSchedulers;
import com.renvivel.thirdparty.io.reactivex.internal.observers.ConsumerSingleObserver;
import com.renvivel.thirdparty.io.reactivex.schedulers.Schedulers;

import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * Analyzes skin tone from camera frames.
 */
public final class ShadeFinder implements CameraOperator {
    private static final String TAG = "ShadeFinder";
    /**
     * Minimum gap between developer-mode toasts, 10 seconds, kept in nanoseconds so it can be
     * compared with System.nanoTime differences.
     */
    private static final long developerToastIntervalNanos = TimeUnit.SECONDS.toNanos(10);

    private final LivePreviewHelper livePreviewHelper;
    private final ShadeFinderFrameProcessingThread frameProcessingThread;
    private final boolean isDeveloperMode;
    /**
     * Volatile because sendCameraBuffer writes it from a worker thread; a tracking reset sets it
     * to 0, so the interval check is then measured from zero.
     */
    private volatile long lastDeveloperToastNanos;
    /**
     * Static, so one flag is shared by every instance and every frame thread: true while reports
     * are incomplete, false once the detect-complete event has gone out for the current run of
     * complete reports.
     */
    private static boolean detectCompleteEventEnabled = true;

    /**
     * Selects the three-model LV branch in initShadeFinder; only loadLvShadeFinderFlag writes it,
     * it starts false, and any brand other than "LV" resets it to false.
     */
    private static boolean lvShadeFinderEnabled = false;

    /**
     * Callback for receiving recognized skin tone info.
     */
    @FunctionalInterface
    public interface ShadeFinderCallback {
        /**
         * @param shadeFinderData the detection data
         * @param qualityCheck holds quality information
         */
        void onAnalyze(ShadeFinderData shadeFinderData, ShadeFinderQualityCheck qualityCheck);
    }

    /**
     * The callback for receiving result of {@link #create(CreateCallback)}.
     */
    public interface CreateCallback {
        /**
         * Will be called to notify {@link ShadeFinder} was created successfully.
         */
        void onSuccess(ShadeFinder shadeFinder);

        /**
         * Will be called to notify {@link #create(CreateCallback)} failed.
         */
        void onFailure(Throwable ex);
    }

    /**
     * Runs on the IO thread from create. The three native libraries are loaded before the
     * CUIShadeFinder wrapper is built from the absolute path of the shade-finder library.
     * initShadeFinder throws when any model fails to load, so construction fails and create
     * reports the error instead of returning an instance.
     */
    private ShadeFinder(
        String detectionMode,
        boolean isDeveloperMode)
    {
        final Context appContext = PfCommons.getApplicationContext();

        ReLinker.loadLibrary(appContext, "PFMNN");
        ReLinker.loadLibrary(appContext, "venus_tracking");
        ReLinker.loadLibrary(appContext, "venus_shadefinder");

        final String shadeFinderLibPath = IO.makeDirPrefix(PfCommonsJni.getNativeLibraryPath()) + "libvenus_shadefinder.so";

        final CUIShadeFinder shadeFinder = new CUIShadeFinder(shadeFinderLibPath);
        // Always starts in the V4 mode without calibration; the LV model set is then chosen only
        // by the static flag that create refreshed just before.
        initShadeFinder(shadeFinder, ShadeFinderMode.SHADE_FINDER_WITHOUT_CALIBRATION_V4);
        this.livePreviewHelper = new LivePreviewHelper();
        // The thread keeps the detection mode string from the server or cache and shares
        // livePreviewHelper with this instance, so the camera facing and rotation set in
        // onCameraOpened reach frame processing.
        this.frameProcessingThread = new ShadeFinderFrameProcessingThread(shadeFinder, detectionMode, livePreviewHelper);
        this.isDeveloperMode = isDeveloperMode;
    }

    /**
     * A missing response or result throws NullPointerException, which create's onErrorReturn turns
     * into an empty feature. A null customFeature also yields an empty object but skips saving, so
     * the brand stored earlier stays in effect.
     */
    private static CustomFeatureResponse.CustomFeature extractCustomFeature(RequestTask.Response<CustomFeatureResponse> resp) {
        final CustomFeatureResponse.Result customFeatureQueryResult = Objects.requireNonNull(
            Objects.requireNonNull(resp.getResult(), "No response from server.").result,
            "No result in response.");

        if (customFeatureQueryResult.customFeature == null) {
            return new CustomFeatureResponse.CustomFeature();
        }

        final CustomFeatureResponse.CustomFeature customFeature = Objects.requireNonNull(customFeatureQueryResult.customFeature, "No custom feature in result.");

        // Stores the brand and the derived LV flag so that a later start with a failed query can
        // still load them through loadLvShadeFinderFlag.
        Preferences.saveCustomFeature(customFeature);

        Log.d(TAG, "[queryCustomFeatures] queried custom feature=" + customFeature.brand);
        return customFeature;
    }

    /**
     * The stored flag counts only when the stored brand is exactly "LV". For example, brand "LV"
     * with a true flag enables it, while any other brand, including none saved, forces it false.
     */
    private static void loadLvShadeFinderFlag() {
        final String brand = Preferences.getBrand();
        final boolean isLvShadeFinder = Preferences.isLvShadeFinder();

        if ("LV".equals(brand)) {
            lvShadeFinderEnabled = isLvShadeFinder;

            Log.i(TAG, "Brand " + brand + ", LV ShadeFinder: " + (isLvShadeFinder ? "ON" : "OFF"));

            return;
        }

        lvShadeFinderEnabled = false;
    }

    /**
     * Create a ShadeFinder instance.
     *
     * @param createCallback The callback for creating {@link ShadeFinder} instance result.
     */
    public static void create(CreateCallback createCallback) {
        // Must run on the main thread after PerfectLib.init(). A null callback throws at once;
        // every failure inside the chain is delivered to onFailure on the main thread instead.
        Threads.assertMainThread();

        if (!PerfectLib.isSdkInitialized()) {
            throw new IllegalStateException("PerfectLib.init() must be called first.");
        }

        Objects.requireNonNull(createCallback, "createCallback can't be null");

        final CreateCallback decoratedCallback = Proxies.dispatchUncaughtException(CreateCallback.class, createCallback);

        // Read here on the calling thread before the chain moves to IO, so the new instance uses
        // the setting as it was at call time.
        final boolean isDeveloperMode = PerfectLib.configuration.isDeveloperMode;

        // Order of steps: license and module checks, then detection mode, then custom features,
        // then construction. An exception in the checks skips every later step.
        Completable.fromAction(() -> {
                // hasValidLicense
                if (!PerfectLib.enabledFunctionalities.contains(Functionality.SHADE_FINDER)) {
                    throw new UnsupportedOperationException("Doesn't have a valid license.");
                }

                // SUPPORT_FACE_TRACKING
                if (!ModuleConfig.SUPPORT_FACE_TRACKING) {
                    throw new ModuleLoadFailedException("Module 'PerfectLibFaceTracking' is missing.");
                }
            })
            .andThen(queryDetectionMode())
            .flatMap(
                detectionMode -> Single
                    .defer(() -> {
                        Log.d(TAG, "[queryCustomFeatures] start");

                        // The fetched feature itself is discarded by the map below. The query is
                        // needed only for its side effects, saving preferences and refreshing the
                        // LV flag before the constructor reads it.
                        return ShadeFinderRequests.queryCustomFeatures().map(ShadeFinder::extractCustomFeature).doOnSuccess(
                                customFeature -> {
                                    loadLvShadeFinderFlag();

                                    Log.d(TAG, "[queryCustomFeatures] succeeded. customFeature" + "=" + customFeature.brand);
                                })
                            .onErrorReturn(
                                ex -> {
                                    // A failed query does not fail creation; the flag still comes
                                    // from whatever an earlier successful query stored.
                                    Log.e(TAG, "[queryCustomFeatures] failed, using stored " + "preferences", ex);
                                    loadLvShadeFinderFlag();
                                    return new CustomFeatureResponse.CustomFeature();
                                });
                    })
                    .subscribeOn(Schedulers.io())
                    .map(ignore -> new ShadeFinder(detectionMode, isDeveloperMode)))
            .subscribeOn(Schedulers.io())
            .doOnSuccess(shadeFinder -> Log.d(TAG, "[createInstance] succeeded"))
            .doOnError(ex -> Log.e(TAG, "[createInstance] failed", ex))
            .onErrorResumeNext(InternalErrorRetriever::onErrorResumeSingle)
            .doOnSuccess(ignore -> new MCSDKCreateFunctionalityEvent(MCSDKCreateFunctionalityEvent.Functionality.SHADE_FINDER).send())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new ConsumerSingleObserver<>(
                decoratedCallback::onSuccess,
                decoratedCallback::onFailure));
    }

    /**
     * Loads face-tracking models, then shade-finder models, into the native engine and configures
     * it. The native wrapper reports each step as a boolean, which checkState turns into an
     * exception. The engine names the model versions it expects, and each version is resolved to a
     * path in app assets or on disk according to PerfectLib.configuration.modelPath. Any failure
     * inside the try becomes ModuleLoadFailedException; the two settings after it throw
     * IllegalStateException directly.
     */
    public static void initShadeFinder(
        CUIShadeFinder shadeFinder,
        ShadeFinderMode shadeFinderMode)
    {
        final Context appContext = PfCommons.getApplicationContext();
        final PerfectLib.ModelPath modelPath = PerfectLib.configuration.modelPath;


        try {
            // The LV branch needs three tracking models and the other branch needs two; either the
            // static flag or an explicit LV detect mode selects it.
            if (lvShadeFinderEnabled || shadeFinderMode == ShadeFinderMode.SHADE_FINDER_LV_SHADE_DETECT) {
                // Filled by the native call; index 0 is used for detection, 1 for landmarks and 2
                // for the anti-face model below.
                String[] lvModelVersion = new String[3];

                Preconditions.checkState(shadeFinder.GetInternalModelVersionLV(lvModelVersion));

                Log.d(TAG, "internal LV model versions=" + Arrays.toString(lvModelVersion));

                final String detectionModel = modelPath.isAssets ?
                    VenusModel.Assets.getPathIfExist(appContext, modelPath.path, new VenusModel.Assets(lvModelVersion[0])) :
                    VenusModel.Files.getPathIfExist(modelPath.path, new VenusModel.Files(lvModelVersion[0]));

                final String landmarksModel = modelPath.isAssets ?
                    VenusModel.Assets.getPathIfExist(appContext, modelPath.path, new VenusModel.Assets(lvModelVersion[1])) :
                    VenusModel.Files.getPathIfExist(modelPath.path, new VenusModel.Files(lvModelVersion[1]));

                final String antiFaceModel = modelPath.isAssets ?
                    VenusModel.Assets.getPathIfExist(appContext, modelPath.path, new VenusModel.Assets(lvModelVersion[2])) :
                    VenusModel.Files.getPathIfExist(modelPath.path, new VenusModel.Files(lvModelVersion[2]));

                // Any unresolved model stops loading here, after all three resolved paths are
                // logged.
                if (TextUtils.isEmpty(detectionModel) || TextUtils.isEmpty(landmarksModel) || TextUtils.isEmpty(antiFaceModel)) {
                    Log.e(TAG, "No face tracking model(s) found.");
                    Log.e(TAG, "Please take the models from CSM : " + detectionModel + ", " + landmarksModel + ", " + antiFaceModel + "");
                    throw new ModuleLoadFailedException("Makeup module load failed. Please take the models from CSM.");
                }

                final long startTime = System.nanoTime();

                Preconditions.checkState(shadeFinder.SetInternalModelPathsLV(detectionModel, landmarksModel, antiFaceModel));

                Log.d(TAG, "SetInternalLVModelPaths in " + TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime) + " ms");
            } else {
                String[] modelVersion = new String[2];

                Preconditions.checkState(shadeFinder.GetInternalModelVersion(modelVersion));

                Log.d(TAG, "internal model versions=" + Arrays.toString(modelVersion));

                // The asset lookup wraps the version with a name prefix and the .mnn extension,
                // while the file lookup uses the version as given. These paths get no emptiness
                // check, so a bad path shows up only as a false result from SetInternalModelPaths.
                final String detectionModel = modelPath.isAssets ?
                    VenusModel.Assets.getPath(appContext, modelPath.path, new VenusModel.Assets("YMK_Davinci_", ".mnn", modelVersion[0])) :
                    VenusModel.Files.getPath(modelPath.path, new VenusModel.Files(modelVersion[0]));

                final String landmarksModel = modelPath.isAssets ?
                    VenusModel.Assets.getPath(appContext, modelPath.path, new VenusModel.Assets("YMK_Venus_", ".mnn", modelVersion[1])) :
                    VenusModel.Files.getPath(modelPath.path, new VenusModel.Files(modelVersion[1]));

                final long startTime = System.nanoTime();

                Preconditions.checkState(shadeFinder.SetInternalModelPaths(detectionModel, landmarksModel));

                Log.d(TAG, "SetInternalModelPaths in " + TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime) + " ms");
            }

            // Tracking models must report loaded before the shade-finder stage starts, so this
            // gate sits between the two stages.
            Preconditions.checkState(shadeFinder.IsModelLoaded());

            // A new two-slot array for the shade-finder models of the requested mode: index 0
            // conventional, index 1 regression.
            String[] modelVersion = new String[2];

            Preconditions.checkState(shadeFinder.GetShadeFinderModelVersion(modelVersion, shadeFinderMode));

            Log.d(TAG, "shade finder model versions=" + Arrays.toString(modelVersion));

            final String conventionalModel = modelPath.isAssets ?
                VenusModel.Assets.getPathIfExist(appContext, modelPath.path, new VenusModel.Assets(modelVersion[0])) :
                VenusModel.Files.getPathIfExist(modelPath.path, new VenusModel.Files(modelVersion[0]));

            final String regressionModel = modelPath.isAssets ?
                VenusModel.Assets.getPathIfExist(appContext, modelPath.path, new VenusModel.Assets(modelVersion[1])) :
                VenusModel.Files.getPathIfExist(modelPath.path, new VenusModel.Files(modelVersion[1]));

            final long startTime = System.nanoTime();

            // The resolved paths are passed without an emptiness check; the native return value
            // alone decides success.
            Preconditions.checkState(shadeFinder.SetShadeFinderModelPath(conventionalModel, regressionModel, shadeFinderMode));

            Log.d(TAG, "SetShadeFinderModelPath in " + TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime) + " ms");
        } catch (Throwable ex) {
            Log.e(TAG, "Module load failed", ex);
            throw new ModuleLoadFailedException(ex);
        }

        // Tracking is limited to one face, and the mode is applied last, after every model has
        // loaded.
        Preconditions.checkState(shadeFinder.SetMaxDetectedFaceNumber(1));
        Preconditions.checkState(shadeFinder.SetShadeFinderMode(shadeFinderMode));
    }

    /**
     * Prefers the cached mode. On a cache hit it answers at once and refreshes the cache in the
     * background; on a miss it waits for the server. Errors are logged and rewrapped by
     * wrapNoNetworkExceptionIfNecessary, and create receives that error.
     */
    static Single<String> queryDetectionMode() {
        return Single.defer(
                () -> {
                    Log.d(TAG, "[queryDetectionMode] start");
                    final Single<String> detectionModeFromRemoteSingle = ShadeFinderRequests
                        .queryDetectionMode()
                        .map(
                            resp -> {
                                // A null result or a null mode throws NullPointerException and
                                // fails the request, so only a non-null mode is ever cached.
                                final String mode = Objects.requireNonNull(resp.getResult()).getSetting().mode;
                                Objects.requireNonNull(mode, "shade finder detection mode should not be null");
                                Log.d(TAG, "[queryDetectionMode] queried shade finder detect " + "mode=" + mode);
                                QuickLaunchPreferenceHelper.setShadeFinderDetectMode(mode);
                                return mode;
                            });
                    // Read inside defer, so each subscription sees the cache as it is at that
                    // moment.
                    final String cachedCommandMode = QuickLaunchPreferenceHelper.getShadeFinderDetectMode();

                    if (cachedCommandMode != null) {
                        // Refresh the cached mode in the background and answer with the cached one.
                        detectionModeFromRemoteSingle.subscribe(
                            new ConsumerSingleObserver<>(
                                value -> Log.d(TAG, "[queryDetectionMode] New shade finder " + "detection mode updated."),
                                ex -> Log.e(TAG, "[queryDetectionMode] Update shade finder " + "detection mode failed.", ex)));
                        Log.d(TAG, "[queryDetectionMode] use the cache");
                        return Single.just(cachedCommandMode);
                    } else {
                        Log.d(TAG, "[queryDetectionMode] wait for request");
                        // On a cache miss create waits on this request, so a failed query with no
                        // cache means no instance.
                        return detectionModeFromRemoteSingle;
                    }
                })
            .subscribeOn(Schedulers.io())
            .doOnSuccess(featureMode -> Log.d(TAG, "[queryDetectionMode] succeeded. featureMode=" + featureMode))
            .doOnError(ex -> Log.e(TAG, "[queryDetectionMode] failed", ex))
            .onErrorResumeNext(ex -> {
                    final Throwable retrievedEx = InternalErrorRetriever.wrapNoNetworkExceptionIfNecessary(ex);
                    return Single.error(retrievedEx);
                }
            );
    }

    @Override
    public final void onCameraOpened(
        boolean isFrontCamera,
        int previewWidth,
        int previewHeight,
        int deviceRotation)
    {
        // Expected on a worker thread, unlike the other lifecycle methods here, which assert the
        // main thread.
        Threads.assertWorkerThread();
        livePreviewHelper.onCameraOpened(isFrontCamera, previewWidth, previewHeight, deviceRotation);
        // Applies the new camera parameters; processing later reads the front-camera flag and
        // device rotation from this same helper.
        livePreviewHelper.applyOnPreview();
    }

    public final void onCreated() {
        Threads.assertMainThread();
    }

    public final void onDestroyed() {
        Threads.assertMainThread();
        // Stops frame processing; nothing in this class starts the thread again.
        frameProcessingThread.quit();
    }

    public final void onPaused() {
        Threads.assertMainThread();
        livePreviewHelper.onPause();
    }

    public final void onResumed() {
        Threads.assertMainThread();
        livePreviewHelper.onResume();
    }

    public final void onStarted() {
        Threads.assertMainThread();
    }

    public final void onStopped() {
        Threads.assertMainThread();
    }

    @Override
    public final void sendCameraBuffer(CameraFrame cameraFrame) {
        Threads.assertWorkerThread();
        // A new Frame is built for each buffer and shares the caller's data array.
        // frameOrientation is not set here, and processing falls back to device rotation when it
        // is negative.
        FrameProcessingThread.Frame frame = new FrameProcessingThread.Frame();
        frame.data = cameraFrame.data;
        frame.width = cameraFrame.width;
        frame.height = cameraFrame.height;
        frame.timestamp = -1;
        frame.needToResetTracking = cameraFrame.needToResetTracking;

        frameProcessingThread.sendNewFrame(frame);
        if (isDeveloperMode) {
            if (cameraFrame.needToResetTracking) {
                // A tracking reset re-arms the developer toast by clearing the last-shown time.
                lastDeveloperToastNanos = 0;
            }

            // Example: a toast at 0 s with frames every 3 s; at 3, 6 and 9 s the gap is within the
            // 10 s interval, and at 12 s the toast shows again and the count restarts.
            if (System.nanoTime() - lastDeveloperToastNanos > developerToastIntervalNanos) {
                ToastUtils.showCenterToast("DEVELOPER MODE");
                lastDeveloperToastNanos = System.nanoTime();
            }
        }
    }

    /**
     * Set callback for receiving skin tone detection info.
     */
    public final void setShadeFinderCallback(ShadeFinderCallback shadeFinderCallback) {
        Threads.assertMainThread();

        // Null stops delivery. Otherwise the app callback is wrapped so that an exception it
        // throws is logged and dispatched as uncaught, instead of escaping the posted runnable.
        if (shadeFinderCallback == null) {
            frameProcessingThread.setCallback(null);
        } else {
            frameProcessingThread.setCallback(
                (shadeFinderData, qualityCheck) -> {
                    try {
                        shadeFinderCallback.onAnalyze(shadeFinderData, qualityCheck);
                    } catch (Throwable ex) {
                        Log.e(TAG, "UncaughtException", ex);
                        Threads.dispatchUncaughtException(ex);
                    }
                });
        }
    }

    /**
     * Worker thread that feeds each Frame to the native tracker. It hands copies to the callback
     * only when both the report read and the quality-check read succeed.
     */
    static final class ShadeFinderFrameProcessingThread extends FrameProcessingThread {

        private final CUIShadeFinder shadeFinder;
        private final String detectionMode;
        private final LivePreviewHelper livePreviewHelper;
        /**
         * Output buffers reused on every frame and refilled by the native engine; they are copied
         * before leaving this thread because the next frame overwrites them.
         */
        private final ShadeFinderReport shadeFinderReport;
        private final SkinCare3.SkinCareCheckResult skinCareCheckResult;

        /**
         * Volatile so that a setCallback call on the main thread becomes visible to processing.
         */
        private volatile ShadeFinderCallback callback;

        public ShadeFinderFrameProcessingThread(
            CUIShadeFinder shadeFinder,
            String detectionMode,
            LivePreviewHelper livePreviewHelper)
        {
            super("ShadeFinderFrameProcessingThread");
            this.shadeFinderReport = new ShadeFinderReport();
            this.skinCareCheckResult = new SkinCare3.SkinCareCheckResult();
            this.shadeFinder = shadeFinder;
            this.detectionMode = detectionMode;
            this.livePreviewHelper = livePreviewHelper;
        }

        final void setCallback(ShadeFinderCallback callback) {
            this.callback = callback;
        }

        @Override
        protected final void processing(FrameProcessingThread.Frame frame) {
            final boolean isFrontCamera = livePreviewHelper.isFrontCamera();
            // A negative frame orientation means none was supplied, so the device rotation
            // recorded in onCameraOpened is used.
            final int frameOrientation = frame.frameOrientation < 0 ? livePreviewHelper.getDeviceRotation() : frame.frameOrientation;

            if (frame.needToResetTracking) {
                // A failed reset is only logged; tracking still runs with the reset flag passed
                // through.
                if (!shadeFinder.ResetShadeFinder()) {
                    Log.e(TAG, "ResetShadeFinder failed.");
                }
            }

            shadeFinder.TrackYUV420Biplanar(frame.data, frame.width, frame.height, frameOrientation, isFrontCamera, frame.needToResetTracking);

            // If either native read fails, this frame is skipped entirely, including the callback
            // and the event logic.
            if (!shadeFinder.GetShadeFinderData(detectionMode, shadeFinderReport)) {
                Log.e(TAG, "GetShadeFinderData failed. detectionMode=" + detectionMode);
                return;
            }

            if (!shadeFinder.GetShadeFinderCheckResult(skinCareCheckResult)) {
                Log.e(TAG, "GetShadeFinderCheckResult failed.");
                return;
            }

            // Read once into a local, so a concurrent setCallback(null) cannot change the callback
            // between the null check and the post.
            final ShadeFinderCallback callback = this.callback;

            if (callback != null) {
                // Copies keep this frame's values for the posted callback even after the next
                // frame refills the shared buffers. ShadeFinderData and qualityCheck share the
                // same copied check result.
                final ShadeFinderReport shadeFinderReport = new ShadeFinderReport(this.shadeFinderReport);
                final SkinCare3.SkinCareCheckResult skinCareCheckResult = new SkinCare3.SkinCareCheckResult(this.skinCareCheckResult);
                final ShadeFinderQualityCheck qualityCheck = new ShadeFinderQualityCheck(skinCareCheckResult);
                final ShadeFinderData shadeFinderData = new ShadeFinderData(shadeFinderReport, qualityCheck);

                PfCommons.post(() -> callback.onAnalyze(shadeFinderData, qualityCheck));

                // The detect-complete event is sent once each time the report becomes complete.
                if (shadeFinderReport.report_id >= 6 && !detectCompleteEventEnabled) {
                    // The event logic runs only while a callback is set, so frames with no
                    // callback neither send the event nor re-arm the flag.
                    return;
                }

                // Example: report_id 4, 6, 6, 3, 7 sends the event at the first 6 and at 7. The
                // second 6 returns early, and 3 re-arms the flag.
                if (shadeFinderReport.report_id >= 6 && detectCompleteEventEnabled) {
                    detectCompleteEventEnabled = false;
                    new MCSDKShadeFinderDetectCompleteEvent().send();
                } else if (shadeFinderReport.report_id < 6) {
                    detectCompleteEventEnabled = true;
                }
            }
        }
    }

    /**
     * Two keys in a database-backed store: the brand, and a boolean that is true only when the
     * brand equals "LV". saveCustomFeature writes both in one commit so they stay consistent.
     */
    static final class Preferences {
        private Preferences() {}

        private static SharedPreferences preferences = new BasicPreferences(DatabaseSharedPreferences.create("ShadeFinderPreferences"));

        static String getBrand() {
            // Defaults to an empty string when nothing is saved, which loadLvShadeFinderFlag
            // treats like any brand other than "LV".
            return preferences.getString("CUSTOM_FEATURE_BRAND", "");
        }

        static void saveCustomFeature(CustomFeatureResponse.CustomFeature customFeature) {
            if (customFeature != null) {
                preferences
                    .edit()
                    .putString("CUSTOM_FEATURE_BRAND", customFeature.brand)
                    .putBoolean("CUSTOM_FEATURE_SHADE_FINDER_LV", TextUtils.equals(customFeature.brand, "LV"))
                    .commit();
            } else {
                Log.e("Preferences", "CustomFeature is null. Skipping save.");
            }
        }

        static boolean isLvShadeFinder() {
            return preferences.getBoolean("CUSTOM_FEATURE_SHADE_FINDER_LV", false);
        }
    }
}
