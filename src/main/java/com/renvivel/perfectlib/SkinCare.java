/*
 * Runs skin analysis on a still image and a live quality check on camera frames, both through one
 * native skin-care engine object. The static create step checks the license and the face-tracking
 * module, gets a FeatureInfo from cached preferences or a server query, and then builds the
 * instance; the constructor loads native libraries and gives the engine its model paths. Every
 * still-image request (setImage, then getReports, getOverallScore, images, masks, skin types and
 * Fitzpatrick scale) runs on one shared single-thread scheduler and reports to its callback on the
 * main thread. Because they run in the order they were sent, they can share the cached bitmap,
 * face-align data and analyzed-feature set. In HD mode setImage also uploads the image to a remote
 * service and feeds the downloaded result images back into the engine. Camera frames go to a
 * dedicated processing thread that tracks the face, estimates head yaw asynchronously and posts
 * quality events through PfCommons.post.
 */
package com.renvivel.perfectlib;

import static com.renvivel.common.io.IO.makeDirPrefix;
import static com.renvivel.perfectlib.core.VenusModel.Assets.getPath;
import static com.renvivel.perfectlib.core.VenusModel.Assets.getPathIfExist;
import static com.renvivel.perfectlib.core.VenusModel.Files.getPath;
import static com.renvivel.perfectlib.core.VenusModel.Files.getPathIfExist;
import static com.renvivel.thirdparty.com.google.common.base.Preconditions.checkArgument;
import static com.renvivel.thirdparty.com.google.common.base.Preconditions.checkState;
import static java.util.Objects.requireNonNull;
import static java.util.concurrent.TimeUnit.NANOSECONDS;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.text.TextUtils;

import com.cyberlink.clgpuimage.skincare.CLSkinCareLiveFilter;
import com.renvivel.common.PfCommons;
import com.renvivel.common.PfCommonsJni;
import com.renvivel.common.concurrent.NamedThreadFactory;
import com.renvivel.common.concurrent.Threads;
import com.renvivel.common.downloader.UnzipHelper;
import com.renvivel.common.gson.GsonHelper;
import com.renvivel.common.io.IO;
import com.renvivel.common.reflect.Proxies;
import com.renvivel.common.rx.Observables;
import com.renvivel.common.utility.Bitmaps;
import com.renvivel.common.utility.FileUtils;
import com.renvivel.common.utility.Log;
import com.renvivel.common.utility.MoreCollections;
import com.renvivel.common.utility.ToastUtils;
import com.renvivel.common.utility.Unchecked;
import com.renvivel.perfectlib.core.FrameProcessingThread;
import com.renvivel.perfectlib.core.ImageBufferBridge;
import com.renvivel.perfectlib.core.LivePreviewHelper;
import com.renvivel.perfectlib.core.VenusModel;
import com.renvivel.perfectlib.core.VenusModel.Assets;
import com.renvivel.perfectlib.core.VenusModel.Files;
import com.renvivel.perfectlib.developermode.WatermarkBlender;
import com.renvivel.perfectlib.exceptions.ModuleLoadFailedException;
import com.renvivel.perfectlib.internal.InternalErrorRetriever;
import com.renvivel.perfectlib.internal.ModuleConfig;
import com.renvivel.perfectlib.jniproxy.CImageBuffer;
import com.renvivel.perfectlib.jniproxy.CUIHeadPose;
import com.renvivel.perfectlib.jniproxy.CUIShadeFinder;
import com.renvivel.perfectlib.jniproxy.CUISkinCareAI;
import com.renvivel.perfectlib.jniproxy.ShadeFinderMode;
import com.renvivel.perfectlib.jniproxy.SkinCareFaceAlignData;
import com.renvivel.perfectlib.jniproxy.headPose.FacePredictResult;
import com.renvivel.perfectlib.makeupcam.camera.ShadeFinderReport;
import com.renvivel.perfectlib.makeupcam.camera.SkinCare3;
import com.renvivel.perfectlib.makeupcam.utility.CameraUtils;
import com.renvivel.perfectlib.yceApiClient.YceApiClient;
import com.renvivel.perfectlib.ymk.clflurry.MCSDKCreateFunctionalityEvent;
import com.renvivel.perfectlib.ymk.clflurry.MCSDKSkincareDetectCompleteEvent;
import com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager.skincare3.SkinCareInfoResponse;
import com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager.skincare3.SkinCareInfoTask;
import com.renvivel.thirdparty.com.getkeepsafe.relinker.ReLinker;
import com.renvivel.thirdparty.com.google.common.base.Joiner;
import com.renvivel.thirdparty.com.google.common.collect.ImmutableList;
import com.renvivel.thirdparty.com.google.common.collect.ImmutableMap;
import com.renvivel.thirdparty.com.google.gson.reflect.TypeToken;
import com.renvivel.thirdparty.io.reactivex.Completable;
import com.renvivel.thirdparty.io.reactivex.Observable;
import com.renvivel.thirdparty.io.reactivex.Scheduler;
import com.renvivel.thirdparty.io.reactivex.Single;
import com.renvivel.thirdparty.io.reactivex.android.schedulers.AndroidSchedulers;
import com.renvivel.thirdparty.io.reactivex.disposables.Disposable;
import com.renvivel.thirdparty.io.reactivex.internal.functions.Functions;
import com.renvivel.thirdparty.io.reactivex.internal.observers.CallbackCompletableObserver;
import com.renvivel.thirdparty.io.reactivex.internal.observers.ConsumerSingleObserver;
import com.renvivel.thirdparty.io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Skin care analysis APIs.
 */
public final class SkinCare implements CameraOperator {

    /**
     * Runs on main thread only.
     */
    public static void create(CreateCallback callback) {
        // create must start on the main thread after SDK init. The init check and the
        // null-callback check throw straight to the caller; they do not reach onFailure.
        Threads.assertMainThread();
        if (!PerfectLib.isSdkInitialized()) {
            throw new IllegalStateException("PerfectLib.init() must be called first.");
        }
        Objects.requireNonNull(callback, "createCallback can't be null");
        // Deferred, so preferences and the license list are read only when the chain subscribes,
        // on the io scheduler set below, and not at call time on the main thread.
        final Single<FeatureInfo> featureSource =
                Single.defer(() -> {
                    Log.d(TAG, "[queryFeatureInfo] start");
                    // An empty cached feature list is treated as having no cache, so the server
                    // answer must be awaited. Any non-empty list lets the cached values be
                    // returned at once.
                    boolean isDefaultFeature = Preferences.getFeatureList().isEmpty();
                    final String allLicense = PerfectLib.getSkinCareFeatureList();
                    final Type listType = new TypeToken<List<ServiceList.Service>>() {
                    }.getType();
                    // The license JSON is parsed only to log details of the first service whose
                    // name contains "skincare". The loop breaks after that service, so at most one
                    // config is fetched.
                    final List<ServiceList.Service> brandLicense = GsonHelper.GSON.fromJson(allLicense, listType);
                    for (ServiceList.Service service : brandLicense) {
                        if (!service.serviceName.contains("skincare")) continue;
                        SkincareService.SkincareServiceConfig config = SkincareService.getInstance().getConfig(service);
                        Log.d(TAG, "[queryFeatureInfo] Skincare" + (config.hdSetting.isEnabled() ? " HD" : "") + " enabled");
                        Log.d(TAG, "[queryFeatureInfo] Available features= " + config.featureSetting.features);
                        break;
                    }
                    // Not subscribed yet. The map step checks the response and then its result for
                    // null, throwing NullPointerException with the given message. It then saves
                    // the color map and the inventory flag and builds FeatureInfo entirely from
                    // Preferences, so newly saved values are read back together with the older
                    // cached ones.
                    Single<FeatureInfo> source = SkinCareInfoTask.query().map(hyper -> {
                        SkinCareInfoResponse.SkinCareResult result = Objects.requireNonNull(Objects.requireNonNull(hyper.getResult(), "No response from server.").result, "No result in response.");
                        Map<String, String> queryMap = result.featureColor;
                        Log.d(TAG, "[queryFeatureInfo] queried color map=" + queryMap);
                        Preferences.saveColorMap(queryMap);

                        String queryInventory = result.CheckInventory;
                        Log.d(TAG, "[queryFeatureInfo] queried check inventory =" + queryInventory);
                        Preferences.saveCheckInventory(queryInventory);
                        return new FeatureInfo(Preferences.getFeatureList(), Preferences.getColorMap(), Preferences.getCheckInventory(), Preferences.getFitzpatrickDetection(), Preferences.getSkinTypeDetection(), Preferences.getSkinTypeSensitive(), Preferences.getFeatureHD());
                    });
                    // With a cache, the query is started without waiting and only refreshes
                    // Preferences for a later create; its result is just logged, and this call
                    // returns a FeatureInfo built from the current cache. Without a cache, the
                    // query itself becomes the result, so a network failure fails create.
                    if (!isDefaultFeature) {
                        source.subscribe(new ConsumerSingleObserver<>(t -> Log.d(TAG, "[queryFeatureInfo] New skin care features updated."),
                                e -> Log.e(TAG, "[queryFeatureInfo] Update skin care features failed.", e)));
                        Log.d(TAG, "[queryFeatureInfo] use the cache");
                        return Single.just(new FeatureInfo(Preferences.getFeatureList(), Preferences.getColorMap(), Preferences.getCheckInventory(), Preferences.getFitzpatrickDetection(), Preferences.getSkinTypeDetection(), Preferences.getSkinTypeSensitive(), Preferences.getFeatureHD()));
                    } else {
                        Log.d(TAG, "[queryFeatureInfo] wait for request");
                        return source;
                    }
                })
                        .subscribeOn(Schedulers.io())
                        .doOnSuccess(featureInfo -> Log.d(TAG, "[queryFeatureInfo] succeeded. featureMode=" + featureInfo))
                        .doOnError(e -> Log.e(TAG, "[queryFeatureInfo] failed", e));

        // Read now, on the main thread, so the instance is built with the value current at call
        // time.
        final boolean developerMode = PerfectLib.configuration.isDeveloperMode;
        final CreateCallback errorSafeCallback =
                Proxies.dispatchUncaughtException(CreateCallback.class, callback);

        // The license and module checks run synchronously on the calling main thread when the
        // chain subscribes. If either throws, the feature query is skipped and the error still
        // reaches onFailure through the same chain. The SkinCare constructor in map runs on the io
        // thread that delivered featureSource, so native library and model loading stay off the
        // main thread.
        Completable.fromAction(() -> {
                    if (!(PerfectLib.enabledFunctionalities.contains(Functionality.SKIN_CARE)) && !(PerfectLib.enabledFunctionalities.contains(Functionality.SKIN_CARE_HD))) {
                        throw new UnsupportedOperationException("Doesn't have a valid license.");
                    }

                    if (!ModuleConfig.SUPPORT_FACE_TRACKING) {
                        throw new ModuleLoadFailedException("Module 'PerfectLibFaceTracking' is missing.");
                    }
                })
                .andThen(featureSource)
                .map(featureInfo -> new SkinCare(featureInfo, developerMode))
                .doOnSuccess(skinCare -> Log.d(TAG, "[createInstance] succeeded"))
                .doOnError(e -> Log.e(TAG, "[createInstance] failed", e))
                .onErrorResumeNext(e -> InternalErrorRetriever.onErrorResumeSingle(e))
                .doOnSuccess(skinCare -> new MCSDKCreateFunctionalityEvent(MCSDKCreateFunctionalityEvent.Functionality.SKINCARE).send())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerSingleObserver<>(errorSafeCallback::onSuccess, errorSafeCallback::onFailure));
    }

    private static final String TAG = "SkinCare";
    /**
     * Upper bound for the polling loop in detectFitzpatrickScale: 15,000 ms, which is
     * 15,000,000,000 ns, compared against differences of System.nanoTime.
     */
    private static final long SKIN_TONE_TIMEOUT_NANOS = TimeUnit.MILLISECONDS.toNanos(15_000);
    /**
     * detectFitzpatrickScale stops polling as soon as ShadeFinderReport.report_id is this value or
     * higher.
     */
    private static final int REPORT_ID_LIVE = 5;
    /**
     * Pause between shade-finder polls. With the 15 s timeout this allows about 227 polls (15000 /
     * 66), and fewer in practice because each track call also takes time.
     */
    private static final long SKIN_TONE_DELAY_MS = 66;
    /**
     * Static, so every SkinCare instance shares one worker thread. All image requests and the
     * bitmap release in onDestroyed queue on it, and no two of them ever run at the same time.
     */
    private static final Scheduler serialScheduler = Schedulers.from(createSerialExecutor());

    /**
     * Builds a one-thread executor whose thread may end after 5 idle seconds, because core threads
     * are allowed to time out; a new thread is started for the next task. The pool size of 1 keeps
     * tasks strictly sequential, in the order they were submitted.
     */
    static ExecutorService createSerialExecutor() {
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1 /*corePoolSize*/, NamedThreadFactory.withName("SkinCareSerialExecutor"));
        executor.setKeepAliveTime(5, TimeUnit.SECONDS);
        executor.setMaximumPoolSize(1);
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    /**
     * setFaceDetectPose sends the ordinal to the engine, so FRONTAL is 0, LEFT is 1 and RIGHT is
     * 2. Reordering the constants changes what the engine receives.
     */
    public enum FaceDetectPose {
        FRONTAL,
        LEFT,
        RIGHT
    }

    /**
     * Gives every model path to the native engine and returns the features that can actually be
     * reported. The steps run in a fixed order: live internal models, still-image internal models,
     * bad-lighting models, the optional head pose model, then either the standard or the HD
     * feature models. Each step first asks the engine which version strings it expects and builds
     * file paths from them, so the files on disk must match those versions. It reads
     * skinTypeEnabled and rednessEnabled and sets headPose and headPoseEnabled, so the constructor
     * must assign the flags first.
     */
    private List<String> loadModels(
            Collection<String> availableFeatures,
            Boolean hdMode) {
        final Context context = PfCommons.getApplicationContext();

        final PerfectLib.ModelPath modelPath = PerfectLib.configuration.modelPath;
        // root is passed only to the head pose engine below. In asset mode it is an external
        // folder given by VenusModel.Assets; otherwise it is the configured path.
        final String root = modelPath.isAssets ? VenusModel.Assets.getExternalFolder(context) : modelPath.path;
        final ImmutableList.Builder<String> loadedFeatureListBuilder = ImmutableList.builder();

        try {
            // ===== check skin care module model version start
            final String[] modelVersions = new String[2];

            // Two slots, read as Davinci at index 0 and Venus at index 1. The same array is
            // overwritten later by GetInternalModelVersion for the non-live pair.
            checkState(skinCareAI.GetInternalModelVersionLive(modelVersions));
            Log.d(TAG, "internal model versions (live)=" + Arrays.toString(modelVersions));

            // In asset mode the file name is built from a prefix, the engine's version string and
            // a suffix. In file mode the version string is given to VenusModel.Files directly.
            // getPath is used because these models are required.
            String davinciMnn = modelPath.isAssets ? VenusModel.Assets.getPath(context, modelPath.path,
                    new VenusModel.Assets("YMK_Davinci_", ".mnn", modelVersions[0])) : VenusModel.Files.getPath(modelPath.path,
                    new VenusModel.Files(modelVersions[0]));

            String venusMnn = modelPath.isAssets ? VenusModel.Assets.getPath(context, modelPath.path,
                    new VenusModel.Assets("YMK_Venus_", ".mnn", modelVersions[1])) : VenusModel.Files.getPath(modelPath.path,
                    new VenusModel.Files(modelVersions[1]));

            long m_startTime = System.nanoTime();
            // The live pair must be set and confirmed loaded before the still-image pair is
            // queried. Any failed checkState throws, and the catch below turns it into a failed
            // module load.
            checkState(skinCareAI.SetInternalModelPathsLive(davinciMnn, venusMnn));
            Log.d(TAG, "SetInternalModelPathsLive in " + NANOSECONDS.toMillis(System.nanoTime() - m_startTime) + " ms");

            checkState(skinCareAI.IsModelLoadedLive());

            // Overwrites both slots with the still-image versions, so the two paths are rebuilt
            // from scratch rather than reused.
            checkState(skinCareAI.GetInternalModelVersion(modelVersions));
            Log.d(TAG, "internal model versions=" + Arrays.toString(modelVersions));

            davinciMnn = modelPath.isAssets ? VenusModel.Assets.getPath(context, modelPath.path,
                    new VenusModel.Assets("YMK_Davinci_", ".mnn", modelVersions[0])) : VenusModel.Files.getPath(modelPath.path,
                    new VenusModel.Files(modelVersions[0]));

            venusMnn = modelPath.isAssets ? VenusModel.Assets.getPath(context, modelPath.path,
                    new VenusModel.Assets("YMK_Venus_", ".mnn", modelVersions[1])) : VenusModel.Files.getPath(modelPath.path,
                    new VenusModel.Files(modelVersions[1]));

            m_startTime = System.nanoTime();
            checkState(skinCareAI.SetInternalModelPaths(davinciMnn, venusMnn));
            Log.d(TAG, "SetInternalModelPaths in " + NANOSECONDS.toMillis(System.nanoTime() - m_startTime) + " ms");

            checkState(skinCareAI.IsModelLoaded());


            // Three bad-lighting models in the order backlighting, exposure, uneven lighting. This
            // order must match the argument order of SetBadLightingModelPath.
            final String[] lightingVersions = new String[3];
            checkState(skinCareAI.GetBadLightingModelVersion(lightingVersions));
            Log.d(TAG, "bad lighting model versions=" + Arrays.toString(lightingVersions));

            final String backlightingBin = modelPath.isAssets ?
                    getPath(context, modelPath.path, new Assets("backlighting_net_", ".bin", lightingVersions[0])) :
                    getPath(modelPath.path, new Files(lightingVersions[0]));

            final String exposureBin = modelPath.isAssets ?
                    getPath(context, modelPath.path, new Assets("exposure_net_", ".bin", lightingVersions[1])) :
                    getPath(modelPath.path, new Files(lightingVersions[1]));

            final String unevenLightingBin = modelPath.isAssets ?
                    getPath(context, modelPath.path, new Assets("uneven_lighting_net_", ".bin", lightingVersions[2])) :
                    getPath(modelPath.path, new Files(lightingVersions[2]));

            m_startTime = System.nanoTime();
            checkState(skinCareAI.SetBadLightingModelPath(backlightingBin, exposureBin, unevenLightingBin));
            Log.d(TAG, "SetBadLightingModelPath in " + NANOSECONDS.toMillis(System.nanoTime() - m_startTime) + " ms");


            // The head pose model is optional and is looked up by a fixed file name in both modes.
            // An empty result turns off yaw estimation instead of failing the load.
            final String pose_model = modelPath.isAssets ?
                    getPathIfExist(context, modelPath.path, new Assets("WHENet_20250808.mnn")) :
                    getPathIfExist(modelPath.path, new Files("WHENet_20250808.mnn"));

            if (TextUtils.isEmpty(pose_model)) {
                Log.d(TAG, "WHENet MNN model not found, disable pose degree.");
                headPoseEnabled = false;
            } else {
                Log.d(TAG, "WHENet MNN model is available, enable pose degree.");
                // The HeadPose library is loaded before CUIHeadPose is built. The engine opens
                // libHeadPose.so from the native library directory and uses root as its model
                // folder.
                ReLinker.loadLibrary(context, "HeadPose");
                headPose = new CUIHeadPose(makeDirPrefix(PfCommonsJni.getNativeLibraryPath()) + "libHeadPose.so", root);
                headPoseEnabled = true;
            }

            // Standard mode reads 18 version slots at fixed indices, so the engine's slot order
            // must match: 0 is skin map, 1 is skin age, 2 to 8 are single-feature models, 9 holds
            // the four acne models, and 10 to 17 are the rest.
            if (!hdMode) {
                final String[] versions = new String[18];
                checkState(skinCareAI.GetSkinCareModelVersions(versions));
                Log.d(TAG, "skin care model versions=" + Arrays.toString(versions));

                // Skin map and skin age use getPath and are checked as non-empty below. Every
                // other model uses getPathIfExist and may come back empty, which only turns its
                // own feature off.
                final String skinMapMnn = modelPath.isAssets ?
                        getPath(context, modelPath.path, new Assets("skin_map_model_", ".mnn", versions[0])) :
                        getPath(modelPath.path, new Files(versions[0]));

                final String skinAgeMnn = modelPath.isAssets ?
                        getPath(context, modelPath.path, new Assets("skin_age_model_", ".mnn", versions[1])) :
                        getPath(modelPath.path, new Files(versions[1]));

                final String darkCircleMnn = modelPath.isAssets ?
                        getPathIfExist(context, modelPath.path, new Assets("skin_dark_circle_model_", ".mnn", versions[2])) :
                        getPathIfExist(modelPath.path, new Files(versions[2]));

                final String moistureMnn = modelPath.isAssets ?
                        getPathIfExist(context, modelPath.path, new Assets("skin_moisture_model_", ".mnn", versions[3])) :
                        getPathIfExist(modelPath.path, new Files(versions[3]));

                final String oilinessMnn = modelPath.isAssets ?
                        getPathIfExist(context, modelPath.path, new Assets("skin_oiliness_model_", ".mnn", versions[4])) :
                        getPathIfExist(modelPath.path, new Files(versions[4]));

                final String rednessMnn = modelPath.isAssets ?
                        getPathIfExist(context, modelPath.path, new Assets("skin_redness_model_", ".mnn", versions[5])) :
                        getPathIfExist(modelPath.path, new Files(versions[5]));

                final String textureMnn = modelPath.isAssets ?
                        getPathIfExist(context, modelPath.path, new Assets("skin_texture_model_", ".mnn", versions[6])) :
                        getPathIfExist(modelPath.path, new Files(versions[6]));

                final String wrinkleMnn = modelPath.isAssets ?
                        getPathIfExist(context, modelPath.path, new Assets("skin_wrinkle_model_", ".mnn", versions[7])) :
                        getPathIfExist(modelPath.path, new Files(versions[7]));

                final String ageSpotMnn = modelPath.isAssets ?
                        getPathIfExist(context, modelPath.path, new Assets("skin_age_spot_model_", ".mnn", versions[8])) :
                        getPathIfExist(modelPath.path, new Files(versions[8]));

                // Slot 9 holds four versions separated by '|'. For example, "a|b|c|d" splits into
                // four parts, read in the order blackhead, whitehead, inflammatory, exclude-hair;
                // the code requires at least four parts.
                final String[] acneModuleMnn = versions[9].split("\\|");
                final String acneBlackHeadMnn = modelPath.isAssets ?
                        getPathIfExist(context, modelPath.path, new Assets("skin_acne_blackhead_model_", ".mnn", acneModuleMnn[0])) :
                        getPathIfExist(modelPath.path, new Files(acneModuleMnn[0]));

                final String acneWhiteHeadMnn = modelPath.isAssets ?
                        getPathIfExist(context, modelPath.path, new Assets("skin_acne_whitehead_model_", ".mnn", acneModuleMnn[1])) :
                        getPathIfExist(modelPath.path, new Files(acneModuleMnn[1]));

                final String acneInflam = modelPath.isAssets ?
                        getPathIfExist(context, modelPath.path, new Assets("skin_acne_inflammatory_model_", ".mnn", acneModuleMnn[2])) :
                        getPathIfExist(modelPath.path, new Files(acneModuleMnn[2]));

                final String acneExcludeHair = modelPath.isAssets ?
                        getPathIfExist(context, modelPath.path, new Assets("acne_exclude_hair_", ".mnn", acneModuleMnn[3])) :
                        getPathIfExist(modelPath.path, new Files(acneModuleMnn[3]));

                // Joined back into one '|'-separated string. If any of the four files is missing
                // the result is empty, and acne is turned off as a whole.
                final String acneModelPaths = joinModelPaths("acne", acneBlackHeadMnn, acneWhiteHeadMnn, acneInflam, acneExcludeHair);

                final String eyeBagMnn = modelPath.isAssets ?
                        getPathIfExist(context, modelPath.path, new Assets("skin_eye_bag_model_", ".mnn", versions[10])) :
                        getPathIfExist(modelPath.path, new Files(versions[10]));

                final String darkCircleFullMnn = modelPath.isAssets ?
                        getPathIfExist(context, modelPath.path, new Assets("skin_dark_circle_v2_model_", ".mnn", versions[11])) :
                        getPathIfExist(modelPath.path, new Files(versions[11]));

                final String poreMnn = modelPath.isAssets ?
                        getPathIfExist(context, modelPath.path, new Assets("skin_pore_model_", ".mnn", versions[12])) :
                        getPathIfExist(modelPath.path, new Files(versions[12]));

                final String radianceMnn = modelPath.isAssets ?
                        getPathIfExist(context, modelPath.path, new Assets("skin_radiance_model_", ".mnn", versions[13])) :
                        getPathIfExist(modelPath.path, new Files(versions[13]));

                final String firmnessMnn = modelPath.isAssets ?
                        getPathIfExist(context, modelPath.path, new Assets("skin_sag_contour_model_", ".mnn", versions[14])) :
                        getPathIfExist(modelPath.path, new Files(versions[14]));

                // Upper and lower eyelid models share one prefix and differ only by version, slot
                // 15 versus slot 16.
                final String sagEyeUpperMnn = modelPath.isAssets ?
                        getPathIfExist(context, modelPath.path, new Assets("skin_sag_eye_model_", ".mnn", versions[15])) :
                        getPathIfExist(modelPath.path, new Files(versions[15]));

                final String sagEyeLowerMnn = modelPath.isAssets ?
                        getPathIfExist(context, modelPath.path, new Assets("skin_sag_eye_model_", ".mnn", versions[16])) :
                        getPathIfExist(modelPath.path, new Files(versions[16]));

                // In asset mode the tear-trough model is found by a fixed asset name instead of
                // versions[17]; in file mode versions[17] is used.
                final String eyeTearTroughMnn = modelPath.isAssets ?
                        getPathIfExist(context, modelPath.path, new Assets("20240617_teartrough_fp16.mnn")) :
                        getPathIfExist(modelPath.path, new Files(versions[17]));

                // Required models. checkArgument throws IllegalArgumentException, which the catch
                // below turns into ModuleLoadFailedException.
                checkArgument(!TextUtils.isEmpty(skinMapMnn), "skin map model doesn't exist");
                checkArgument(!TextUtils.isEmpty(skinAgeMnn), "skin age model doesn't exist");

                // Each call decides both whether the path goes to the engine and whether the
                // feature name goes into the returned list. Moisture and oiliness may also load
                // because of skinTypeEnabled, and redness because of rednessEnabled, without being
                // listed as supported.
                final boolean enableDarkCircle = addFeatureIfEnabled(loadedFeatureListBuilder, availableFeatures, "dark_circle", darkCircleMnn);
                final boolean enableMoisture = addFeatureIfEnabled(loadedFeatureListBuilder, availableFeatures, "moisture", moistureMnn, skinTypeEnabled);
                final boolean enableOiliness = addFeatureIfEnabled(loadedFeatureListBuilder, availableFeatures, "oiliness", oilinessMnn, skinTypeEnabled);
                final boolean enableRedness = addFeatureIfEnabled(loadedFeatureListBuilder, availableFeatures, "redness", rednessMnn, rednessEnabled);
                final boolean enableTexture = addFeatureIfEnabled(loadedFeatureListBuilder, availableFeatures, "texture", textureMnn);
                final boolean enableWrinkle = addFeatureIfEnabled(loadedFeatureListBuilder, availableFeatures, "wrinkle", wrinkleMnn);
                final boolean enableAgeSpot = addFeatureIfEnabled(loadedFeatureListBuilder, availableFeatures, "age_spot", ageSpotMnn);
                final boolean enableAcne = addFeatureIfEnabled(loadedFeatureListBuilder, availableFeatures, "acne", acneModelPaths);
                final boolean enableEyeBag = addFeatureIfEnabled(loadedFeatureListBuilder, availableFeatures, "eye_bag", eyeBagMnn);
                final boolean enableDarkCircleFull = addFeatureIfEnabled(loadedFeatureListBuilder, availableFeatures, "dark_circle_v2", darkCircleFullMnn);
                final boolean enablePore = addFeatureIfEnabled(loadedFeatureListBuilder, availableFeatures, "pore", poreMnn);
                final boolean enableRadiance = addFeatureIfEnabled(loadedFeatureListBuilder, availableFeatures, "radiance", radianceMnn);
                final boolean enableFirmness = addFeatureIfEnabled(loadedFeatureListBuilder, availableFeatures, "firmness", firmnessMnn);
                final boolean enableDroopyUpperEyelid = addFeatureIfEnabled(loadedFeatureListBuilder, availableFeatures, "droopy_upper_eyelid", sagEyeUpperMnn);
                final boolean enableDroopyLowerEyelid = addFeatureIfEnabled(loadedFeatureListBuilder, availableFeatures, "droopy_lower_eyelid", sagEyeLowerMnn);
                final boolean enableEyeTearTrough = addFeatureIfEnabled(loadedFeatureListBuilder, availableFeatures, "teartrough", eyeTearTroughMnn);

                m_startTime = System.nanoTime();
                // A disabled feature is passed as null in its position. Argument order must match
                // the engine's parameter order exactly, because every argument is a plain String.
                checkState(skinCareAI.SetSkinCareModelPaths(
                        skinMapMnn, skinAgeMnn,
                        enableDarkCircle ? darkCircleMnn : null,
                        enableMoisture ? moistureMnn : null,
                        enableOiliness ? oilinessMnn : null,
                        enableRedness ? rednessMnn : null,
                        enableTexture ? textureMnn : null,
                        enableWrinkle ? wrinkleMnn : null,
                        enableAgeSpot ? ageSpotMnn : null,
                        enableAcne ? acneModelPaths : null,
                        enableEyeBag ? eyeBagMnn : null,
                        enableDarkCircleFull ? darkCircleFullMnn : null,
                        enablePore ? poreMnn : null,
                        enableRadiance ? radianceMnn : null,
                        enableFirmness ? firmnessMnn : null,
                        enableDroopyUpperEyelid ? sagEyeUpperMnn : null,
                        enableDroopyLowerEyelid ? sagEyeLowerMnn : null,
                        enableEyeTearTrough ? eyeTearTroughMnn : null),
                        "skin care model set failed");
                Log.d(TAG, "SetSkinCareModelPaths in " + NANOSECONDS.toMillis(System.nanoTime() - m_startTime) + " ms");
            } else {
                // ===== check skin care HD model version start
                final String[] hdModelVersions = new String[1];

                // HD mode. hdModelVersions has one slot, and each Get...Version call refills it
                // right before its path is built, so every query must stay directly before its
                // use.
                checkState(skinCareAI.GetContourSecondStepModelVersion(hdModelVersions));
                Log.d(TAG, "internal contour model versions=" + Arrays.toString(hdModelVersions));

                // In asset mode the contour model has a fixed asset name and uses getPathIfExist,
                // so the path may be empty. In file mode getPath is used with the queried version.
                final String contourAssetsPath_pfmnn = modelPath.isAssets ?
                        getPathIfExist(context, modelPath.path, new Assets("contour_second_step_49pts_20230713_fp16.mnn")) :
                        getPath(modelPath.path, new Files(hdModelVersions[0]));

                m_startTime = System.nanoTime();
                checkState(skinCareAI.SetContourSecondStepModelPath(contourAssetsPath_pfmnn));
                Log.d(TAG, "SetContourSecondStepModelPath in " + NANOSECONDS.toMillis(System.nanoTime() - m_startTime) + " ms");

                // Slot 0 now holds the pose model version; the contour version read above has
                // already been used.
                checkState(skinCareAI.GetFace3DPoseModelVersion(hdModelVersions));
                final String contourAssetsPath_model = modelPath.isAssets ?
                        getPath(context, modelPath.path, new Assets("pose_", ".model", hdModelVersions[0])) :
                        getPath(modelPath.path, new Files(hdModelVersions[0]));

                m_startTime = System.nanoTime();
                checkState(skinCareAI.SetFace3DPoseModelPath(contourAssetsPath_model));
                Log.d(TAG, "SetFace3DPoseModelPath in " + NANOSECONDS.toMillis(System.nanoTime() - m_startTime) + " ms");

                checkState(skinCareAI.Get3DFaceartModelVersion(hdModelVersions));
                final String contourAssetsPath_face_art = modelPath.isAssets ?
                        getPath(context, modelPath.path, new Assets("faceart_", ".model", hdModelVersions[0])) :
                        getPath(modelPath.path, new Files(hdModelVersions[0]));

                m_startTime = System.nanoTime();
                checkState(skinCareAI.Set3DFaceartModelPath(contourAssetsPath_face_art));
                Log.d(TAG, "Set3DFaceartModelPath in " + NANOSECONDS.toMillis(System.nanoTime() - m_startTime) + " ms");

                // Every requested name is given to the engine here, including names that have no
                // local model, before the HD model paths are set.
                String[] hdAvailableFeatures = availableFeatures.toArray(new String[0]);
                checkState(skinCareAI.SetSkinHDFeatureTaskNameLists(hdAvailableFeatures));

                // The HD version slots are read by fixed index: 0 skin map, 1 skin age, then 2 to
                // 12 for the optional HD models in the order used below.
                final String[] internalVersions_hd = new String[17];
                checkState(skinCareAI.GetSkinCareHDModelVersions(internalVersions_hd));
                Log.d(TAG, "skin care hd model versions=" + Arrays.toString(internalVersions_hd));

                final String skinMapMnn_hd = modelPath.isAssets ?
                        getPath(context, modelPath.path, new Assets("skin_map_model_", ".mnn", internalVersions_hd[0])) :
                        getPath(modelPath.path, new Files(internalVersions_hd[0]));

                final String skinAgeMnn_hd = modelPath.isAssets ?
                        getPath(context, modelPath.path, new Assets("skin_age_model_", ".mnn", internalVersions_hd[1])) :
                        getPath(modelPath.path, new Files(internalVersions_hd[1]));

                final String darkCircleMnn_hd = modelPath.isAssets ?
                        getPathIfExist(context, modelPath.path, new Assets("skin_dark_circle_model_", ".mnn", internalVersions_hd[2])) :
                        getPathIfExist(modelPath.path, new Files(internalVersions_hd[2]));

                final String moistureMnn_hd = modelPath.isAssets ?
                        getPathIfExist(context, modelPath.path, new Assets("skin_moisture_model_", ".mnn", internalVersions_hd[3])) :
                        getPathIfExist(modelPath.path, new Files(internalVersions_hd[3]));

                final String oilinessMnn_hd = modelPath.isAssets ?
                        getPathIfExist(context, modelPath.path, new Assets("skin_oiliness_model_", ".mnn", internalVersions_hd[4])) :
                        getPathIfExist(modelPath.path, new Files(internalVersions_hd[4]));

                final String rednessMnn_hd = modelPath.isAssets ?
                        getPathIfExist(context, modelPath.path, new Assets("skin_redness_model_", ".mnn", internalVersions_hd[5])) :
                        getPathIfExist(modelPath.path, new Files(internalVersions_hd[5]));

                final String ageSpotMnn_hd = modelPath.isAssets ?
                        getPathIfExist(context, modelPath.path, new Assets("skin_age_spot_model_", ".mnn", internalVersions_hd[6])) :
                        getPathIfExist(modelPath.path, new Files(internalVersions_hd[6]));

                final String eyeBagMnn_hd = modelPath.isAssets ?
                        getPathIfExist(context, modelPath.path, new Assets("skin_eye_bag_model_", ".mnn", internalVersions_hd[7])) :
                        getPathIfExist(modelPath.path, new Files(internalVersions_hd[7]));

                final String radianceMnn_hd = modelPath.isAssets ?
                        getPathIfExist(context, modelPath.path, new Assets("skin_radiance_model_", ".mnn", internalVersions_hd[8])) :
                        getPathIfExist(modelPath.path, new Files(internalVersions_hd[8]));

                final String firmnessMnn_hd = modelPath.isAssets ?
                        getPathIfExist(context, modelPath.path, new Assets("skin_sag_contour_model_", ".mnn", internalVersions_hd[9])) :
                        getPathIfExist(modelPath.path, new Files(internalVersions_hd[9]));

                final String sagEyeUpperMnn_hd = modelPath.isAssets ?
                        getPathIfExist(context, modelPath.path, new Assets("skin_sag_eye_model_", ".mnn", internalVersions_hd[10])) :
                        getPathIfExist(modelPath.path, new Files(internalVersions_hd[10]));

                final String sagEyeLowerMnn_hd = modelPath.isAssets ?
                        getPathIfExist(context, modelPath.path, new Assets("skin_sag_eye_model_", ".mnn", internalVersions_hd[11])) :
                        getPathIfExist(modelPath.path, new Files(internalVersions_hd[11]));

                // As in standard mode, asset mode uses the fixed tear-trough asset name and
                // ignores the slot-12 version.
                final String eyeTearTroughMnn_hd = modelPath.isAssets ?
                        getPathIfExist(context, modelPath.path, new Assets("20240617_teartrough_fp16.mnn")) :
                        getPathIfExist(modelPath.path, new Files(internalVersions_hd[12]));

                checkArgument(!TextUtils.isEmpty(skinMapMnn_hd), "skin map model doesn't exist");
                checkArgument(!TextUtils.isEmpty(skinAgeMnn_hd), "skin age model doesn't exist");

                // HD feature names carry an hd_ prefix and follow the same listing rules as
                // standard mode, including the unlisted loads allowed by skinTypeEnabled and
                // rednessEnabled.
                final boolean enableDarkCircle_hd = addFeatureIfEnabled(loadedFeatureListBuilder, availableFeatures, "hd_dark_circle", darkCircleMnn_hd);
                final boolean enableMoisture_hd = addFeatureIfEnabled(loadedFeatureListBuilder, availableFeatures, "hd_moisture", moistureMnn_hd, skinTypeEnabled);
                final boolean enableOiliness_hd = addFeatureIfEnabled(loadedFeatureListBuilder, availableFeatures, "hd_oiliness", oilinessMnn_hd, skinTypeEnabled);
                final boolean enableRedness_hd = addFeatureIfEnabled(loadedFeatureListBuilder, availableFeatures, "hd_redness", rednessMnn_hd, rednessEnabled);
                final boolean enableSpot_hd = addFeatureIfEnabled(loadedFeatureListBuilder, availableFeatures, "hd_spot", ageSpotMnn_hd);
                final boolean enableEyeBag_hd = addFeatureIfEnabled(loadedFeatureListBuilder, availableFeatures, "hd_eye_bag", eyeBagMnn_hd);
                final boolean enableRadiance_hd = addFeatureIfEnabled(loadedFeatureListBuilder, availableFeatures, "hd_radiance", radianceMnn_hd);
                final boolean enableFirmness_hd = addFeatureIfEnabled(loadedFeatureListBuilder, availableFeatures, "hd_firmness", firmnessMnn_hd);
                final boolean enableDroopyUpperEyelid_hd = addFeatureIfEnabled(loadedFeatureListBuilder, availableFeatures, "hd_droopy_upper_eyelid", sagEyeUpperMnn_hd);
                final boolean enableDroopyLowerEyelid_hd = addFeatureIfEnabled(loadedFeatureListBuilder, availableFeatures, "hd_droopy_lower_eyelid", sagEyeLowerMnn_hd);
                final boolean enableEyeTearTrough_hd = addFeatureIfEnabled(loadedFeatureListBuilder, availableFeatures, "hd_teartrough", eyeTearTroughMnn_hd);


                // features analyzed on the server are also available when requested
                int[] keyAmount = new int[1];
                // The amount query sizes the name array, and the list query fills it. Names are
                // added without any check for a local model. If either native call returns false,
                // no server feature is added and nothing fails.
                if (skinCareAI.GetSkinHDFeatureServerFeatureAmount(keyAmount)) {
                    int keyAmountInt = keyAmount[0];
                    String[] clientFeatureNameList = new String[keyAmountInt];
                    if (skinCareAI.GetSkinHDFeatureServerFeatureNameList(clientFeatureNameList)) {
                        for (String featureName : new ArrayList<>(Arrays.asList(clientFeatureNameList))) {
                            if (availableFeatures.contains(featureName)) {
                                loadedFeatureListBuilder.add(featureName);
                            }
                        }
                    }
                }

                m_startTime = System.nanoTime();
                // Arguments are passed in a fixed order, and each disabled feature is passed as
                // null in its position.
                checkState(skinCareAI.SetSkinCareHDModelPaths(
                        skinMapMnn_hd, skinAgeMnn_hd,
                        enableDarkCircle_hd ? darkCircleMnn_hd : null,
                        enableMoisture_hd ? moistureMnn_hd : null,
                        enableOiliness_hd ? oilinessMnn_hd : null,
                        enableRedness_hd ? rednessMnn_hd : null,
                        enableSpot_hd ? ageSpotMnn_hd : null,
                        enableEyeBag_hd ? eyeBagMnn_hd : null,
                        enableRadiance_hd ? radianceMnn_hd : null,
                        enableFirmness_hd ? firmnessMnn_hd : null,
                        enableDroopyUpperEyelid_hd ? sagEyeUpperMnn_hd : null,
                        enableDroopyLowerEyelid_hd ? sagEyeLowerMnn_hd : null,
                        enableEyeTearTrough_hd ? eyeTearTroughMnn_hd : null),
                        "skin care model set failed");
                Log.d(TAG, "SetSkinCareModelPaths in " + NANOSECONDS.toMillis(System.nanoTime() - m_startTime) + " ms");
            }
        } catch (Throwable e) {
            // Catches Throwable, so native errors and failed checks are logged and then all
            // surface as ModuleLoadFailedException.
            Log.e(TAG, "Module load failed", e);
            throw new ModuleLoadFailedException(e);
        }
        // Enable checking face quality for SkinCare
        checkState(skinCareAI.EnableSkinCareFaceQualityCheck(true));
        // These three settings are outside the try, so a failure here throws IllegalStateException
        // from checkState, not ModuleLoadFailedException. A maximum of one face fits the live
        // thread, which reads only index 0 of the frame information.
        checkState(skinCareAI.SetIsBadLightingDetectionEnabled(true));
        checkState(skinCareAI.SetMaxDetectedFaceNumber(1));
        // Holds only the names accepted by addFeatureIfEnabled or by the server-feature check, in
        // the order they were added. The list may be shorter than the request.
        return loadedFeatureListBuilder.build();
    }

    /**
     * Sends each feature-to-color entry to the engine, one call per entry. The first rejected
     * entry throws with its key and value, and the remaining entries are not sent. An empty map
     * does nothing. It is called from the constructor, so a throw here fails create.
     */
    private static void setFeatureColors(
            CUISkinCareAI skinCareAI,
            Map<String, String> featuresColor) {
        for (Map.Entry<String, String> entry : featuresColor.entrySet()) {
            checkState(skinCareAI.SetIndividualSkinCareAIFeatureColor(entry.getKey(), entry.getValue()), "Set feature color failed. key=" + entry.getKey() + ", value=" + entry.getValue());
        }
    }

    /**
     * Returns whether a model path should be given to the engine. A listed feature with a
     * non-empty path is added to the builder and returns true; a listed feature with an empty path
     * returns false with a warning. An unlisted feature returns true only when flags were passed,
     * all of them are true and the path is non-empty, and its name is not added. Example:
     * "moisture" is not requested, skinTypeEnabled is true and the model is found, so the model
     * loads but "moisture" is not reported as supported.
     */
    private static boolean addFeatureIfEnabled(
            ImmutableList.Builder<String> builder,
            Collection<String> featureList,
            String featureName,
            CharSequence path,
            boolean... condition) {

        if (featureList.contains(featureName)) {
            if (!TextUtils.isEmpty(path)) {
                builder.add(featureName);
                return true;
            } else {
                Log.w(TAG, featureName + " is enabled but the model file doesn't exist");
            }
        } else if (condition.length > 0) {
            // AND of every flag; a single false flag makes the result false.
            boolean allTure = true;
            for (boolean c : condition) allTure &= c;
            if (allTure) {
                if (!TextUtils.isEmpty(path)) {
                    return true;
                } else {
                    Log.w(TAG, "flags are true but the model file doesn't exist");
                }
            }
        }

        return false;
    }

    /**
     * Builds one '|'-separated string from the first four paths, for example p1|p2|p3|p4. An empty
     * or null array, or an empty entry among the four, gives an empty string, which
     * addFeatureIfEnabled treats as a missing model. Callers must pass at least four paths.
     */
    private static String joinModelPaths(
            String name,
            String... paths) {
        if (MoreCollections.isEmpty(paths)) {
            Log.i(TAG, name + " modelPaths is empty");
            return "";
        }

        final StringBuilder sb = new StringBuilder();

        for (int i = 0; i < 4; ++i) {
            final String path = paths[i];
            if (TextUtils.isEmpty(path)) {
                Log.w(TAG, "one of the " + name + " model file doesn't exist");
                return "";
            }
            sb.append(path);
            sb.append('|');
        }
        // Removes the '|' added after the fourth path. This line is reached only when all four
        // paths are non-empty, so the builder is never empty here.
        sb.setLength(sb.length() - 1);

        return sb.toString();
    }

    /**
     * Feeds the same still image to the shade finder again and again, as if it were a stream of
     * frames, until the report id reaches REPORT_ID_LIVE, then returns that report's scale. The
     * bitmap is converted to NV21 once and passed with rotation 0 and no flip. The shade finder
     * must already be initialized, and it is reset first so that earlier input does not count. If
     * 15 seconds pass first, a TimeoutException wrapped by Unchecked.of is thrown.
     */
    private static int detectFitzpatrickScale(
            CUIShadeFinder cuiShadeFinder,
            Bitmap bitmap) {
        final byte[] data = CameraUtils.PictureTaken.getNV21(bitmap, false);

        checkState(cuiShadeFinder.ResetShadeFinder(), "ResetShadeFinder failed.");

        final ShadeFinderReport report = new ShadeFinderReport();

        long start = System.nanoTime();
        while (true) {
            // Elapsed time is checked before each track call, so a call that starts just under the
            // limit still runs; the timeout is only noticed on the next loop.
            if (System.nanoTime() - start < SKIN_TONE_TIMEOUT_NANOS) {
                cuiShadeFinder.TrackYUV420Biplanar(
                        data,
                        bitmap.getWidth(),
                        bitmap.getHeight(),
                        0,
                        false,
                        false);
                checkState(cuiShadeFinder.GetShadeFinderData(report, false),
                        "GetShadeFinderData failed. detectionMode=SkinCare Fitzpatrick");
                if (report.report_id >= REPORT_ID_LIVE) {
                    break;
                }
                // Exceptions from sleep are swallowed and polling continues.
                try {
                    Thread.sleep(SKIN_TONE_DELAY_MS);
                } catch (Exception e) {
                }
            } else {
                throw Unchecked.of(new TimeoutException("Can't detect skin tone"));
            }
        }

        return report.fitzpatrick_scale;
    }

    /**
     * Reads optional integer score overrides from skin_care_result.ini in the app's external files
     * directory, in Java properties format. Keys are feature names or "overall" and "skin_age",
     * used by getReports and getOverallScore. A missing file or a failed load gives an empty map.
     * For example, acne=80 makes getReports return 80 as both the score and the raw score for
     * acne.
     */
    private static Map<String, Integer> loadTestConfig() {
        final Context context = PfCommons.getApplicationContext();
        final File configFile = new File(context.getExternalFilesDir(null), "skin_care_result.ini");

        if (configFile.exists()) {
            final Properties configs = new Properties();

            try (InputStream inputStream = new FileInputStream(configFile)) {
                configs.load(inputStream);
            } catch (Throwable e) {
                Log.e(TAG, "load test config failed", e);
                return Collections.emptyMap();
            }

            final ImmutableMap.Builder<String, Integer> scores = ImmutableMap.builder();

            // A value that is not an integer, such as wrinkle=high, is logged and skipped, and the
            // other keys still load.
            for (String key : configs.stringPropertyNames()) {
                final String value = configs.getProperty(key);
                try {
                    scores.put(key, Integer.parseInt(value));
                } catch (NumberFormatException e) {
                    Log.e(TAG, "parse the value '" + value + "' failed for property '" + key + "'");
                }
            }

            final ImmutableMap<String, Integer> result = scores.build();
            Log.d(TAG, "test config loaded. result=" + result);
            return result;
        }

        return Collections.emptyMap();
    }

    /**
     * Native engine owned by this object. It is created in the constructor after its libraries
     * load and is shared with the live frame thread.
     */
    private final CUISkinCareAI skinCareAI;
    /**
     * The requested feature names from FeatureInfo. getAvailableFeatures returns this list, and it
     * may include names that no loaded model supports.
     */
    private final List<String> availableFeatures;
    /**
     * The part of the request that loadModels accepted. Every request by feature name must appear
     * both here and in availableFeatures.
     */
    private final List<String> supportedFeatures;
    private final LivePreviewHelper livePreviewHelper;
    /**
     * Owns live frame processing; it is stopped by onDestroyed.
     */
    private final SkinCareFrameProcessingThread frameProcessingThread;
    private final boolean developerMode;
    private final SkinSmoothRenderer skinSmoothRenderer;
    /**
     * From featureInfo.isAvailable; gates getFitzpatrickScaleType.
     */
    private final boolean fitzpatrickLicensed;
    /**
     * Set from featureInfo.isPremium in the constructor, before loadModels reads it. It gates
     * getSkinTypes and lets the moisture and oiliness models load without being listed.
     */
    private boolean skinTypeEnabled = false;
    /**
     * From featureInfo.isEditable. It lets the redness model load without being listed, and it is
     * passed to GetSkinTypeReport.
     */
    private boolean rednessEnabled = false;
    /**
     * From featureInfo.isVisible. It selects HD model loading, the HD report and score calls, and
     * the server round trip in setImage.
     */
    private final boolean hdMode;
    /**
     * for {@link #getOverallScore(GetOverallScoreCallback)} and {@link #getReports(List, GetReportsCallback)}
     */
    private final Set<String> analyzedFeatures = new HashSet<>();
    /**
     * Produced by AnalyzeSkinCareImage in setImage and passed to every report and result call for
     * that image. It is null only briefly while setImage resets its state.
     */
    private SkinCareFaceAlignData faceAlignData;
    /**
     * Private copy of the last image given to setImage. Requests read it on the serial thread, and
     * onDestroyed recycles it there.
     */
    private Bitmap originalBitmap;
    /**
     * Integer overrides from loadTestConfig, read once at construction; the map is empty unless
     * the test file exists.
     */
    private final Map<String, Integer> scoreOverrides;
    /**
     * Set inside loadModels when the head pose model is found; it decides whether the frame thread
     * receives headPose.
     */
    private boolean headPoseEnabled = false;
    private CUIHeadPose headPose;
    /**
     * Done flags for the four HD features analyzed on the server. setImage clears them, and
     * processHDResult sets each one only when the engine accepts that part of the result.
     */
    private boolean acneDone = false;
    private boolean textureDone = false;
    private boolean wrinkleDone = false;
    private boolean poreDone = false;

    /**
     * Runs on the io thread from create. The native libraries load before CUISkinCareAI is built,
     * because the engine opens libvenus_skincare.so from the native library directory. The four
     * feature flags are assigned before loadModels, which reads them. loadModels also sets
     * headPose and headPoseEnabled, and the frame thread constructor below depends on them. Any
     * throw here fails create.
     */
    private SkinCare(FeatureInfo featureInfo, boolean developerMode) {
        Context context = PfCommons.getApplicationContext();
        ReLinker.loadLibrary(context, "PFMNN");
        ReLinker.loadLibrary(context, "venus_tracking");
        ReLinker.loadLibrary(context, "venus_skincare");
        skinCareAI = new CUISkinCareAI(makeDirPrefix(PfCommonsJni.getNativeLibraryPath()) + "libvenus_skincare.so");
        availableFeatures = featureInfo.keys;
        this.developerMode = developerMode;
        this.skinTypeEnabled = featureInfo.isPremium;
        this.rednessEnabled = featureInfo.isEditable;
        this.fitzpatrickLicensed = featureInfo.isAvailable;
        this.hdMode = featureInfo.isVisible;

        supportedFeatures = loadModels(featureInfo.keys, this.hdMode);
        // Only a warning. Later requests for removed features fail the supported-list check in
        // getReports and in the image and mask calls.
        if (supportedFeatures.size() != featureInfo.keys.size()) {
            Log.w(TAG, "Some unsupported features are removed. before=" + featureInfo.keys + "; after=" + supportedFeatures);
        }

        if (headPoseEnabled) {
            ReLinker.loadLibrary(context, "HeadPose");
        }

        livePreviewHelper = new LivePreviewHelper();
        frameProcessingThread = new SkinCareFrameProcessingThread(
                skinCareAI,
                livePreviewHelper,
                headPoseEnabled ? headPose : null);
        // The Nop renderer draws nothing; in developer mode it only shows a toast.
        skinSmoothRenderer = new SkinSmoothRenderer.Nop();
        setFeatureColors(skinCareAI, featureInfo.values);
        // Loaded last, so a missing or bad test file cannot affect model loading.
        scoreOverrides = loadTestConfig();
    }

    /**
     * Lists, in a fixed order, the HD features whose server result has not been accepted yet;
     * getReports and getAnalyzedHDImage drop these names. Example: after processHDResult accepts
     * only wrinkle and pore, it returns [hd_acne, hd_texture]. The flags also stay false outside
     * HD mode, so these four names are filtered there too.
     */
    private List<String> getPendingHdFeatures() {
        List<String> pendingHdFeatures = new ArrayList<>();

        if (!acneDone) {
            pendingHdFeatures.add("hd_acne");
        }
        if (!textureDone) {
            pendingHdFeatures.add("hd_texture");
        }
        if (!wrinkleDone) {
            pendingHdFeatures.add("hd_wrinkle");
        }
        if (!poreDone) {
            pendingHdFeatures.add("hd_pore");
        }

        return pendingHdFeatures;
    }

    /**
     * Needs skinTypeEnabled and an image from setImage, because the report uses the cached bitmap
     * and faceAlignData. The license failure is thrown inside defer, so it reaches onFailure
     * rather than the caller.
     */
    public final void getSkinTypes(GetSkinTypesCallback callback) {
        Objects.requireNonNull(callback, "callback can't be null");
        final GetSkinTypesCallback errorSafeCallback =
                Proxies.dispatchUncaughtException(GetSkinTypesCallback.class, callback);

        Log.d(TAG, "[getSkinTypes] start");
        final Disposable disposable = Single.defer(() -> {
            if (skinTypeEnabled) {
                ensureBitmapValid();
                // The bitmap is locked into a native buffer, and the finally block always unlocks
                // it, even when the report fails.
                final CImageBuffer inputBuffer = ImageBufferBridge.lockAndSwap(originalBitmap);
                // The engine fills three ints, read in index order as full face, T-zone and
                // U-zone, and each becomes a SkinType.
                final int[] reports = new int[3];
                try {
                    checkState(skinCareAI.GetSkinTypeReport(inputBuffer, faceAlignData, rednessEnabled, reports), "get skin type analysis report failed");
                } finally {
                    ImageBufferBridge.unlockAndSwap(inputBuffer);
                }
                return Single.just(
                        ImmutableList.of(
                                new SkinTypeAnalysisData("FullFace", SkinType.fromInt(reports[0])),
                                new SkinTypeAnalysisData("T-Zone", SkinType.fromInt(reports[1])),
                                new SkinTypeAnalysisData("U-Zone", SkinType.fromInt(reports[2]))
                        )
                );
            } else {
                throw new UnsupportedOperationException("Doesn't have a valid license.");
            }
        })
                .subscribeOn(serialScheduler)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        reports -> {
                            Log.d(TAG, "[getSkinTypes] succeeded");
                            errorSafeCallback.onSuccess(reports);
                        },
                        e -> {
                            Log.e(TAG, "[getSkinTypes] failed", e);
                            errorSafeCallback.onFailure(e);
                        });

        PerfectLib.taskDisposables.add(disposable);
    }

    /**
     * Draws the skin-type result on a copy of the cached bitmap, so the cached image stays
     * unmarked for later calls. It has no license check of its own; it only needs a valid cached
     * bitmap.
     */
    public final void getSkinTypeAnalyzedImage(GetSkinTypeAnalyzedImageCallback callback) {
        Objects.requireNonNull(callback, "callback can't be null");
        final GetSkinTypeAnalyzedImageCallback errorSafeCallback =
                Proxies.dispatchUncaughtException(GetSkinTypeAnalyzedImageCallback.class, callback);

        Log.d(TAG, "[getSkinTypeAnalyzedImage] start");
        final Disposable disposable = Single.fromCallable(() -> {
            String[] params = new String[]{"skin_type"};
            ensureBitmapValid();
            // The copy is what gets drawn on and returned; originalBitmap itself is never modified
            // here.
            final Bitmap result = Bitmaps.copyBitmap(originalBitmap);
            final CImageBuffer outputBuffer = ImageBufferBridge.lockAndSwap(result);

            try {
                checkState(skinCareAI.ShowSkinAnalysisAIResult(outputBuffer, params), "get analyzed image failed");
            } finally {
                ImageBufferBridge.unlockAndSwap(outputBuffer);
            }

            WatermarkBlender.blendDeveloperMode(result);
            return result;
        })
                .subscribeOn(serialScheduler)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        result -> {
                            Log.d(TAG, "[getSkinTypeAnalyzedImage] succeeded");
                            errorSafeCallback.onSuccess(result);
                        },
                        e -> {
                            Log.e(TAG, "[getSkinTypeAnalyzedImage] failed", e);
                            errorSafeCallback.onFailure(e);
                        });

        PerfectLib.taskDisposables.add(disposable);
    }

    public final void onCreated() {
        Threads.assertMainThread();
    }

    public final void onStarted() {
        Threads.assertMainThread();
    }

    /**
     * Resume and pause are forwarded to the preview helper; the other lifecycle methods only check
     * the thread.
     */
    public final void onResumed() {
        Threads.assertMainThread();
        livePreviewHelper.onResume();
    }

    public final void onPaused() {
        Threads.assertMainThread();
        livePreviewHelper.onPause();
    }

    public final void onStopped() {
        Threads.assertMainThread();
    }

    /**
     * Stops head pose work with shutdownNow, which interrupts a running task, and then the frame
     * thread. It then recycles the cached bitmap as a task on the serial scheduler, so image
     * requests already queued finish first. Any later request fails ensureBitmapValid.
     */
    public final void onDestroyed() {
        Threads.assertMainThread();

        frameProcessingThread.shutdownExecutor();
        frameProcessingThread.quit();
        // A failure while recycling is only logged, so onDestroyed never reports an error.
        Completable.fromAction(() -> {
            if (originalBitmap != null) {
                originalBitmap.recycle();
                originalBitmap = null;
            }
        }).subscribeOn(serialScheduler).subscribe(new CallbackCompletableObserver(
                e -> Log.e(TAG, "release originalPicture failed"),
                Functions.EMPTY_ACTION));
    }

    @Override
    public final void onCameraOpened(
            boolean isFrontCamera,
            int deviceRotation,
            int viewWidth,
            int viewHeight) {
        // Must be called on a worker thread. The helper stores the camera facing and rotation that
        // the frame thread later reads for flip and orientation.
        Threads.assertWorkerThread();
        livePreviewHelper.onCameraOpened(isFrontCamera, deviceRotation, viewWidth, viewHeight);
        livePreviewHelper.applyOnPreview();
    }

    @Override
    public final void sendCameraBuffer(CameraFrame frame) {
        // Copies the frame fields into a new Frame for the processing thread. The data array is
        // shared by reference, not copied. The renderer then runs on this same worker thread,
        // after the frame has been handed off.
        Threads.assertWorkerThread();
        final FrameProcessingThread.Frame frameToHandle = new FrameProcessingThread.Frame();
        frameToHandle.data = frame.data;
        frameToHandle.width = frame.width;
        frameToHandle.height = frame.height;
        // timestamp is fixed at -1.
        frameToHandle.timestamp = -1;
        frameToHandle.needToResetTracking = frame.needToResetTracking;
        {
            frameProcessingThread.sendNewFrame(frameToHandle);
        }
        skinSmoothRenderer.render(frameToHandle, developerMode);
    }

    /**
     * Stored in a volatile field of the frame thread, so the next processed frame sees it. A null
     * callback stops events.
     */
    public final void setSkinAnalysisCallback(SkinAnalysisCallback callback) {
        Threads.assertMainThread();
        frameProcessingThread.setCallback(callback);
    }

    /**
     * Sets the pose (FRONTAL, LEFT or RIGHT) used for face detection.
     * For the front camera, LEFT and RIGHT are swapped.
     *
     * @param pose one of FRONTAL, LEFT or RIGHT
     */
    public final void setFaceDetectPose(FaceDetectPose pose) {
        Objects.requireNonNull(pose, "pose can't be null");
        if (livePreviewHelper.isFrontCamera()) {
            if (pose == FaceDetectPose.LEFT) {
                pose = FaceDetectPose.RIGHT;
            } else if (pose == FaceDetectPose.RIGHT) {
                pose = FaceDetectPose.LEFT;
            }
        }
        // Goes straight to the engine from the calling thread, not through the serial scheduler.
        // The front-camera check relies on the facing recorded in onCameraOpened.
        skinCareAI.SetPoseModeAndThreshold(pose.ordinal());
    }

    /**
     * Set image to wait for skin analysis
     *
     * @param image    the image to set
     * @param callback the callback
     */
    public final void setImage(Bitmap image, SetImageCallback callback) {
        // The null checks throw at call time; every other failure reaches onFailure.
        Objects.requireNonNull(image, "image can't be null");
        Objects.requireNonNull(callback, "callback can't be null");
        final SetImageCallback errorSafeCallback = Proxies.dispatchUncaughtException(SetImageCallback.class, callback);

        Log.d(TAG, "[setImage] start");

        // Runs on the serial thread. It recycles the previous bitmap, draws the input into a new
        // ARGB_8888 bitmap and stores a copy, so later changes to the caller's bitmap do not
        // affect analysis.
        final Completable job = Completable
                .fromAction(() -> {
                    if (originalBitmap != null && !originalBitmap.isRecycled()) {
                        originalBitmap.recycle();
                    }
                    final Bitmap newBmp;
                    if (image == null) {
                        newBmp = null;
                    } else {
                        newBmp = Bitmap
                                .createBitmap(
                                        image.getWidth(),
                                        image.getHeight(),
                                        Bitmap.Config.ARGB_8888);
                        new Canvas(newBmp).drawBitmap(image, 0, 0, null);
                    }
                    // All per-image state is cleared before the engine reset, so a failed analysis
                    // leaves no reports, scores or HD flags from the earlier image.
                    this.originalBitmap = Bitmaps.copyBitmap(newBmp);
                    analyzedFeatures.clear();
                    acneDone = false;
                    textureDone = false;
                    wrinkleDone = false;
                    poreDone = false;
                    faceAlignData = null;
                    checkState(skinCareAI.ResetSkinAnalysis(), "reset skin analysis failed");

                    final CImageBuffer inputBuffer = ImageBufferBridge.lockAndSwap(originalBitmap);
                    try {
                        faceAlignData = new SkinCareFaceAlignData();
                        final int[] report = new int[3];
                        // On failure the three report codes are checked. The code accepts 3 for
                        // face area, 2 for frontal, and 2 or 3 for lighting; each other value adds
                        // a phrase. Example: {3, 1, 2} gives "Analyze image failed. Bad face
                        // frontal quality", and {1, 1, 2} gives "Bad face area, face frontal
                        // quality". If all three pass but the call still fails, the message is
                        // "Bad quality".
                        if (skinCareAI.AnalyzeSkinCareImage(inputBuffer, faceAlignData, report, true)) {
                        } else {
                            final List<String> errorMsg = new ArrayList<>();
                            if (report[0] != 3) {
                                Log.e(TAG, "bad face area quality=" + report[0]);
                                errorMsg.add(" face area");
                            }

                            if (report[1] != 2) {
                                Log.e(TAG, "bad face frontal quality=" + report[1]);
                                errorMsg.add(" face frontal");
                            }

                            if (report[2] != 2 && report[2] != 3) {
                                Log.e(TAG, "bad lighting quality=" + report[2]);
                                errorMsg.add(" lighting");
                            }

                            final String errorInfo = "Bad" + Joiner.on(',').join(errorMsg) + " quality";
                            throw new IllegalStateException("Analyze image failed. " + errorInfo);
                        }
                    } finally {
                        ImageBufferBridge.unlockAndSwap(inputBuffer);
                    }
                });
        // Defaults to a job that completes at once. In HD mode the server key list is read now, on
        // the calling thread, while the upload is deferred until after the main job on the serial
        // thread, when faceAlignData and originalBitmap belong to the new image. If either key
        // query fails, a log line is the only result and setImage succeeds without server work.
        Completable hdjob = Completable.complete();
        if (hdMode) {
            int[] keyAmount = new int[1];
            if (skinCareAI.GetSkinHDFeatureServerKeyAmount(keyAmount)) {
                int keyAmountInt = keyAmount[0];
                // The amount query sizes the array that the list query then fills.
                String[] clientKeyNameList = new String[keyAmountInt];
                if (skinCareAI.GetSkinHDFeatureServerKeyList(clientKeyNameList)) {
                    List<String> keyList = new ArrayList<>(Arrays.asList(clientKeyNameList));
                    hdjob = Completable.defer(() -> {
                    Object[] result = new Object[1];
                    ArrayList<float[]> faceKeyPoints = new ArrayList<>();
                    result[0] = faceKeyPoints;
                    // GetFeaturePoints returns the landmarks through result[0], which is the list
                    // made just above, so faceKeyPoints is filled in place and uploaded with the
                    // bitmap.
                    if (skinCareAI.GetFeaturePoints(faceAlignData, result)) {
                        // A null resultURL completes without work. Otherwise processHDResult
                        // downloads and applies the result on the same serial thread. An error
                        // from runSkinCareHD itself fails setImage, while errors inside
                        // processHDResult are only logged.
                        return YceApiClient.runSkinCareHD(keyList, originalBitmap, faceKeyPoints).flatMapCompletable(hyper -> {
                            if (hyper.resultURL != null) {
                                Log.d(TAG, "[runSkinCareHD] Result URL: " + hyper.resultURL);
                                return Completable.fromAction(() -> processHDResult(hyper));
                            } else {
                                return Completable.complete();
                            }
                        });
                     } else {
                        Log.d(TAG, "[runSkinCareHD] GetFeaturePoints failed"); 
                        return Completable.complete();
                    }
                    });
                } else {
                    Log.d(TAG, "[runSkinCareHD] GetSkinHDFeatureServerFeatureNameList failed");
                }
            }else {
                Log.d(TAG, "[runSkinCareHD] GetSkinHDFeatureServerKeyAmount failed");
            }
        }

        // The HD job starts only after the local analysis succeeds, and onSuccess fires after
        // both, so the HD done flags are final when the callback runs.
        final Disposable disposable = job.andThen(hdjob).subscribeOn(serialScheduler)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        () -> {
                            Log.d(TAG, "[setImage] succeeded");
                            errorSafeCallback.onSuccess();
                        },
                        e -> {
                            Log.e(TAG, "[setImage] failed", e);
                            errorSafeCallback.onFailure(e);
                        });

        PerfectLib.taskDisposables.add(disposable);
    }

    /**
     * Scores the features that getReports has analyzed so far. With none analyzed it returns -1
     * for both values instead of failing.
     */
    public final void getOverallScore(GetOverallScoreCallback callback) {
        Objects.requireNonNull(callback, "callback can't be null");
        final GetOverallScoreCallback errorSafeCallback = Proxies.dispatchUncaughtException(GetOverallScoreCallback.class, callback);
        Log.d(TAG, "[getOverallScore] start");

        final Disposable disposable = Single.fromCallable(() -> {
            final SkinCare3.OverallReport overallReport = new SkinCare3.OverallReport();
            if (analyzedFeatures.isEmpty()) {
                Log.e(TAG, "[getOverallScore] doesn't get a valid report yet");
                overallReport.overallScore = -1;
                overallReport.skinAge = -1;
            } else {
                // At most 50 names from the set go to the engine, in the set's iteration order.
                final String[] params = Observable.fromIterable(analyzedFeatures)
                        .take(50)
                        .to(Observables.array(String[].class));

                checkState(hdMode ? skinCareAI.GetOverallScoreForHD(params, overallReport) : skinCareAI.GetOverallScore(params, overallReport), "get overall score failed");
            }

            // Overrides for "overall" and "skin_age" replace the engine values, and they apply in
            // the -1 case too.
            if (scoreOverrides.containsKey("overall")) {
                overallReport.overallScore = requireNonNull(scoreOverrides.get("overall"));
            }
            if (scoreOverrides.containsKey("skin_age")) {
                overallReport.skinAge = requireNonNull(scoreOverrides.get("skin_age"));
            }

            return overallReport;
        })
                .subscribeOn(serialScheduler)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        report -> {
                            Log.d(TAG, "[getOverallScore] succeeded");
                            errorSafeCallback.onSuccess(report.overallScore, report.skinAge);
                        },
                        e -> {
                            Log.e(TAG, "[getOverallScore] failed", e);
                            errorSafeCallback.onFailure(e);
                        });

        PerfectLib.taskDisposables.add(disposable);
    }

    /**
     * Every name must be in both availableFeatures and supportedFeatures; otherwise an
     * IllegalArgumentException goes to onFailure.
     */
    public final void getReports(List<String> featureList, GetReportsCallback callback) {
        Objects.requireNonNull(featureList, "features can't be null");
        Objects.requireNonNull(callback, "callback can't be null");
        final GetReportsCallback errorSafeCallback = Proxies.dispatchUncaughtException(GetReportsCallback.class, callback);
        Log.d(TAG, "[getReports] start");

        final Disposable disposable = Single.defer(() -> {
            if (!new HashSet<>(availableFeatures).containsAll(featureList) || !new HashSet<>(supportedFeatures).containsAll(featureList)) {
                throw new IllegalArgumentException("Contains unsupported features.");
            }

            ensureBitmapValid();
            // Duplicates are removed while keeping the first order, at most 50 names are kept, and
            // HD features still pending are dropped silently. Example: [acne, wrinkle, acne]
            // becomes [acne, wrinkle]. The result can be shorter than the request.
            final List<String> params = Observable
                    .fromIterable(new LinkedHashSet<>(featureList))
                    .take(50)
                    .filter(feature -> !getPendingHdFeatures().contains(feature))
                    .to(Observables.list());

            // One report per name, with only engineFeature set; the engine fills the scores in
            // place.
            final int reportNum = params.size();
            final SkinCare3.SkinFeatureReport[] reports = new SkinCare3.SkinFeatureReport[reportNum];
            for (int i = 0; i < reportNum; ++i) {
                reports[i] = new SkinCare3.SkinFeatureReport();
                reports[i].engineFeature = params.get(i);
            }
            final CImageBuffer inputBuffer = ImageBufferBridge.lockAndSwap(originalBitmap);
            try {
                // HD and standard reports use different engine calls. Both read the cached bitmap
                // and the face alignment from setImage.
                if (hdMode) {
                    checkState(skinCareAI.GetSkinHDFeatureReport(inputBuffer, faceAlignData, reports), "get skin analysis hd report failed");
                } else {
                    checkState(skinCareAI.GetSkinAnalysisAIReport(inputBuffer, faceAlignData, reports), "get skin analysis report failed");
                }
            } finally {
                ImageBufferBridge.unlockAndSwap(inputBuffer);
            }

            // The analytics event is sent with the filtered names before the results are built.
            new MCSDKSkincareDetectCompleteEvent(params).send();

            // Reports become SkinAnalysisData in params order. analyzedFeatures is updated only
            // after the whole list is built, and only with the filtered names, so pending HD
            // features stay unusable for the image and mask calls.
            return Observable.fromArray(reports)
                    .map(report -> {
                        final String feature = report.engineFeature;
                        int score;
                        int rawScore;


                        // An override replaces both the score and the raw score. Otherwise
                        // rawScore is the engine's float rounded to the nearest int: 72.5 gives 73
                        // and 72.4 gives 72.
                        if (scoreOverrides.containsKey(feature)) {
                            score = requireNonNull(scoreOverrides.get(feature));
                            rawScore = requireNonNull(scoreOverrides.get(feature));
                        } else {
                            score = report.uiScore;
                            rawScore = Math.round(report.rawScore);
                        }

                        return new SkinAnalysisData(feature, score, rawScore);
                    })
                    .toList()
                    .doOnSuccess(ignore -> analyzedFeatures.addAll(params));
        })
                .subscribeOn(serialScheduler)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        reports -> {
                            Log.d(TAG, "[getReports] succeeded");
                            errorSafeCallback.onSuccess(reports);
                        },
                        e -> {
                            Log.e(TAG, "[getReports] failed", e);
                            errorSafeCallback.onFailure(e);
                        });

        PerfectLib.taskDisposables.add(disposable);
    }

    // Get process result from server
    public final void processHDResult(YceApiClient.RunSkinCareHDResult hyper) {
        // Downloads the HD result zip from resultURL, unpacks it in the cache directory, and gives
        // the wrinkle, pore, acne and texture outputs to the engine. Each done flag is set only
        // when the engine accepts that part. Any exception is logged and swallowed, so a partial
        // result leaves the remaining features pending. It reads originalBitmap and faceAlignData,
        // so it must run after setImage has analyzed the same image, which the serial scheduler
        // ensures.
        Log.d(TAG, "processHDResult: Starting processing for URL: " + hyper.resultURL);

        HttpURLConnection connection = null;
        try {

            URL url = new URL(hyper.resultURL);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // 15,000 ms each for connecting and for waiting on data. Exceeding either throws, and
            // the catch below logs it.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);

            // get ZIP file
            int responseCode = connection.getResponseCode();
            // A response other than 200 ends processing with all four flags still false.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "processHDResult: Download failed, code: " + responseCode);
                return;
            }

            // make folder
            Context context = PfCommons.getApplicationContext();
            File cacheDir = context.getCacheDir();
            File downloadDir = new File(cacheDir, "skinanalysisResult_download");
            // The download and unzip folders are wiped first, so files from an earlier result
            // cannot be picked up.
            if (downloadDir.exists()) FileUtils.deleteRecursive(downloadDir);
            downloadDir.mkdirs();

            File zipFile = new File(downloadDir, "result.zip");
            // Copied in 4 KB chunks. Try-with-resources closes both streams before the unzip reads
            // the file.
            try (InputStream inputStream = connection.getInputStream();
                 FileOutputStream outputStream = new FileOutputStream(zipFile)) {
                byte[] buffer = new byte[4096];
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
            }

            Log.d(TAG, "processHDResult: Download completed, file saved at: " + zipFile.getAbsolutePath());

            // unzip
            File unzipDir = new File(cacheDir, "skinanalysisResult");
            if (unzipDir.exists()) FileUtils.deleteRecursive(unzipDir);
            UnzipHelper.unzip(zipFile, unzipDir);
            // Result files are read from a skinanalysisResult folder inside the unzip folder, so
            // the archive must contain that top-level folder. Otherwise every file below decodes
            // as missing.
            File currentDir = new File(unzipDir, "skinanalysisResult");
            Log.d(TAG, "processHDResult: Unzip succeeded");

            // Parse JSON
            File wrinkleInfoFile = new File(currentDir, "wrinkle_info.json");
            String wrinkleJsonPath = wrinkleInfoFile.getAbsolutePath();
            // The wrinkle JSON gates the whole wrinkle step; a null map skips it.
            Map<String, Object> maps = YceApiClient.parseJSON(wrinkleJsonPath);

            // read wrinkle maps
            if (maps != null) {
                File file0 = new File(currentDir, "wrinkle_output0.png");
                File file1 = new File(currentDir, "wrinkle_output1.png");
                File file2 = new File(currentDir, "wrinkle_output2.png");
                File file3 = new File(currentDir, "wrinkle_output3.png");
                File file4 = new File(currentDir, "wrinkle_output4.png");
                File file5 = new File(currentDir, "wrinkle_output5.png");
                File file6 = new File(currentDir, "wrinkle_output6.png");

                // decodeFile returns null for a missing or unreadable image. A null map becomes a
                // null buffer and is passed to the engine as is.
                Bitmap wrinkleMap0 = BitmapFactory.decodeFile(file0.getAbsolutePath());
                Bitmap wrinkleMap1 = BitmapFactory.decodeFile(file1.getAbsolutePath());
                Bitmap wrinkleMap2 = BitmapFactory.decodeFile(file2.getAbsolutePath());
                Bitmap wrinkleMap3 = BitmapFactory.decodeFile(file3.getAbsolutePath());
                Bitmap wrinkleMap4 = BitmapFactory.decodeFile(file4.getAbsolutePath());
                Bitmap wrinkleMap5 = BitmapFactory.decodeFile(file5.getAbsolutePath());
                Bitmap wrinkleMap6 = BitmapFactory.decodeFile(file6.getAbsolutePath());

                // Result images are applied with the original image's buffer and size, so the
                // engine can place them on the source image.
                final CImageBuffer originalImage = ImageBufferBridge.lockAndSwap(originalBitmap);
                CImageBuffer image0 = (wrinkleMap0 != null) ? ImageBufferBridge.lockAndSwap(wrinkleMap0) : null;
                CImageBuffer image1 = (wrinkleMap1 != null) ? ImageBufferBridge.lockAndSwap(wrinkleMap1) : null;
                CImageBuffer image2 = (wrinkleMap2 != null) ? ImageBufferBridge.lockAndSwap(wrinkleMap2) : null;
                CImageBuffer image3 = (wrinkleMap3 != null) ? ImageBufferBridge.lockAndSwap(wrinkleMap3) : null;
                CImageBuffer image4 = (wrinkleMap4 != null) ? ImageBufferBridge.lockAndSwap(wrinkleMap4) : null;
                CImageBuffer image5 = (wrinkleMap5 != null) ? ImageBufferBridge.lockAndSwap(wrinkleMap5) : null;
                CImageBuffer image6 = (wrinkleMap6 != null) ? ImageBufferBridge.lockAndSwap(wrinkleMap6) : null;
                try {
                    // wrinkleDone is set only when the engine returns true; a false result leaves
                    // hd_wrinkle pending.
                    if (skinCareAI.SetHDWrinkleImageToEngineFromServerResult(originalImage, image0, image1, image2, image3, image4, image5, image6, maps, faceAlignData, originalBitmap.getWidth(), originalBitmap.getHeight())) {
                        wrinkleDone = true;
                    }

                    Log.d(TAG, "processHDResult: Wrinkle info processed");
                } finally {

                    // Every buffer locked above is unlocked here, whether or not the engine call
                    // succeeded.
                    ImageBufferBridge.unlockAndSwap(originalImage);

                    if (image0 != null) ImageBufferBridge.unlockAndSwap(image0);
                    if (image1 != null) ImageBufferBridge.unlockAndSwap(image1);
                    if (image2 != null) ImageBufferBridge.unlockAndSwap(image2);
                    if (image3 != null) ImageBufferBridge.unlockAndSwap(image3);
                    if (image4 != null) ImageBufferBridge.unlockAndSwap(image4);
                    if (image5 != null) ImageBufferBridge.unlockAndSwap(image5);
                    if (image6 != null) ImageBufferBridge.unlockAndSwap(image6);
                }
            }

            // read pore image
            File poreOutputFile = new File(currentDir, "pore_output.png");
            Bitmap poreOutputBitmap = BitmapFactory.decodeFile(poreOutputFile.getAbsolutePath());

            // The pore step needs only its one image; without it hd_pore stays pending.
            if (poreOutputBitmap != null) {
                CImageBuffer poreOutputImage = ImageBufferBridge.lockAndSwap(poreOutputBitmap);
                try {
                    if (skinCareAI.SetHDPoreImageToEngineFromServerResult(poreOutputImage, faceAlignData, originalBitmap.getWidth(), originalBitmap.getHeight())) {
                        poreDone = true;
                    }
                    Log.d(TAG, "processHDResult: Pore result processed");
                } finally {
                    ImageBufferBridge.unlockAndSwap(poreOutputImage);
                }
            }

            // read acne image
            File acneOutputFile = new File(currentDir, "acne_output.png");
            File acneInfectedOutputFile = new File(currentDir, "acne_infected_output.png");

            Bitmap acneOutputBitmap = BitmapFactory.decodeFile(acneOutputFile.getAbsolutePath());
            Bitmap acneInfectedOutputBitmap = BitmapFactory.decodeFile(acneInfectedOutputFile.getAbsolutePath());

            // The acne step needs both images; if either is missing, hd_acne stays pending.
            if (acneOutputBitmap != null && acneInfectedOutputBitmap != null) {
                CImageBuffer acneImage = ImageBufferBridge.lockAndSwap(acneOutputBitmap);
                CImageBuffer acneInfectedImage = ImageBufferBridge.lockAndSwap(acneInfectedOutputBitmap);
                try {
                    if (skinCareAI.SetHDAcneImageToEngineFromServerResult(acneImage, acneInfectedImage, faceAlignData, originalBitmap.getWidth(), originalBitmap.getHeight())) {
                        acneDone = true;
                    }
                    Log.d(TAG, "processHDResult: Acne result processed");
                } finally {
                    ImageBufferBridge.unlockAndSwap(acneImage);
                    ImageBufferBridge.unlockAndSwap(acneInfectedImage);
                }
            }

            // read texture image
            File textureOutputFile = new File(currentDir, "texture_output.png");
            File textureInfoFile = new File(currentDir, "texture_info.json");

            Bitmap textureOutputBitmap = BitmapFactory.decodeFile(textureOutputFile.getAbsolutePath());
            Map<String, Object> textureInfoMaps = YceApiClient.parseJSON(textureInfoFile.getAbsolutePath());

            if (textureOutputBitmap != null && textureInfoMaps != null) {
                // The texture score comes from the "scores" key; if it is missing or not a number,
                // 0.0 is passed. Example: {"scores": 63.5} gives 63.5f, while {"scores": "63.5"}
                // gives 0.0f, because a string is not a Number.
                Object scoresObject = textureInfoMaps.get("scores");
                float textureScores = 0.0f;
                if (scoresObject instanceof Number) {
                    textureScores = ((Number) scoresObject).floatValue();
                }
                CImageBuffer textureImage = ImageBufferBridge.lockAndSwap(textureOutputBitmap);
                try {
                    if (skinCareAI.SetHDTextureImageToEngineFromServerResult(textureImage, faceAlignData, originalBitmap.getWidth(), originalBitmap.getHeight(), textureScores)) {
                        textureDone = true;
                    }
                    Log.d(TAG, "processHDResult: Texture result processed");
                } finally {
                    ImageBufferBridge.unlockAndSwap(textureImage);
                }
            }

            Log.d(TAG, "processHDResult: All results processed successfully");

        } catch (Exception e) {
            Log.e(TAG, "processHDResult: Exception during processing", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Draws the overlays of already analyzed features onto a copy of the cached bitmap. Each name
     * must be supported and already in analyzedFeatures, so getReports must have succeeded for it
     * first. An empty list passes the checks and draws with no features.
     */
    public final void getAnalyzedImage(List<String> featureList, GetAnalyzedImageCallback callback) {
        Objects.requireNonNull(featureList, "features can't be null");
        Objects.requireNonNull(callback, "callback can't be null");
        final GetAnalyzedImageCallback errorSafeCallback = Proxies.dispatchUncaughtException(GetAnalyzedImageCallback.class, callback);
        Log.d(TAG, "[getAnalyzedImage] start");

        final Disposable disposable = Single.fromCallable(() -> {
            if (!new HashSet<>(availableFeatures).containsAll(featureList) || !new HashSet<>(supportedFeatures).containsAll(featureList)) {
                throw new IllegalArgumentException("Contains unsupported features.");
            }

            if (!analyzedFeatures.containsAll(featureList)) {
                throw new IllegalArgumentException("Contains feature that didn't be analyzed yet.");
            }

            // Duplicates are removed in first-seen order, and at most 50 names go to the engine.
            final String[] params = Observable.fromIterable(new LinkedHashSet<>(featureList))
                    .take(50)
                    .to(Observables.array(String[].class));

            ensureBitmapValid();
            final Bitmap result = Bitmaps.copyBitmap(originalBitmap);
            final CImageBuffer outputBuffer = ImageBufferBridge.lockAndSwap(result);
            try {
                checkState(skinCareAI.ShowSkinAnalysisAIResult(outputBuffer, params), "get analyzed image failed");
            } finally {
                ImageBufferBridge.unlockAndSwap(outputBuffer);
            }

            WatermarkBlender.blendDeveloperMode(result);
            return result;
        })
                .subscribeOn(serialScheduler)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        result -> {
                            Log.d(TAG, "[getAnalyzedImage] succeeded");
                            errorSafeCallback.onSuccess(result);
                        },
                        e -> {
                            Log.e(TAG, "[getAnalyzedImage] failed", e);
                            errorSafeCallback.onFailure(e);
                        });

        PerfectLib.taskDisposables.add(disposable);
    }

    /**
     * Single-feature HD variant of getAnalyzedImage, with the same checks on support and prior
     * analysis.
     */
    public final void getAnalyzedHDImage(String feature, GetAnalyzedHDImageCallback callback) {
        Objects.requireNonNull(feature, "features can't be null");
        Objects.requireNonNull(callback, "callback can't be null");
        final GetAnalyzedHDImageCallback errorSafeCallback = Proxies.dispatchUncaughtException(GetAnalyzedHDImageCallback.class, callback);
        Log.d(TAG, "[getAnalyzedHDImage] start");

        final Disposable disposable = Single.fromCallable(() -> {
            if (!availableFeatures.contains(feature) || !supportedFeatures.contains(feature)) {
                throw new IllegalArgumentException("Contains unsupported feature.");
            }

            if (!analyzedFeatures.contains(feature)) {
                throw new IllegalArgumentException("Contains feature that didn't be analyzed yet.");
            }

            final List<String> params = Observable.fromIterable(Collections.singletonList(feature))
                    .take(50)
                    .filter(f -> !getPendingHdFeatures().contains(f))
                    .to(Observables.list());

            ensureBitmapValid();
            final Bitmap result = Bitmaps.copyBitmap(originalBitmap);
            final CImageBuffer outputBuffer = ImageBufferBridge.lockAndSwap(result);
            try {
                // If the feature is still pending, the filter leaves params empty and the engine
                // receives null as the target type.
                String targetFeatureType = params.size() > 0 ? params.get(0) : null;
                checkState(skinCareAI.ShowHDSkinAnalysisAIResult(outputBuffer, targetFeatureType), "get analyzed image failed");
            } finally {
                ImageBufferBridge.unlockAndSwap(outputBuffer);
            }

            WatermarkBlender.blendDeveloperMode(result);
            return result;
        })
                .subscribeOn(serialScheduler)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        result -> {
                            Log.d(TAG, "[getAnalyzedHDImage] succeeded");
                            errorSafeCallback.onSuccess(result);
                        },
                        e -> {
                            Log.e(TAG, "[getAnalyzedHDImage] failed", e);
                            errorSafeCallback.onFailure(e);
                        });

        PerfectLib.taskDisposables.add(disposable);
    }

    /**
     * Produces one mask bitmap per feature, each drawn on its own copy of the cached bitmap.
     */
    public final void getAnalyzedImageMasks(List<String> featureList, GetAnalyzedImageMasksCallback callback) {
        Objects.requireNonNull(featureList, "features can't be null");
        Objects.requireNonNull(callback, "callback can't be null");
        final GetAnalyzedImageMasksCallback errorSafeCallback = Proxies.dispatchUncaughtException(GetAnalyzedImageMasksCallback.class, callback);
        Log.d(TAG, "[getAnalyzedImageMasks] start");

        final Disposable disposable = Single.fromCallable(() -> {
            if (!new HashSet<>(availableFeatures).containsAll(featureList) || !new HashSet<>(supportedFeatures).containsAll(featureList)) {
                throw new IllegalArgumentException("Contains unsupported features.");
            }

            if (!analyzedFeatures.containsAll(featureList)) {
                throw new IllegalArgumentException("Contains feature that didn't be analyzed yet.");
            }

            final String[] params = Observable.fromIterable(new LinkedHashSet<>(featureList))
                    .take(50)
                    .to(Observables.array(String[].class));

            ensureBitmapValid();
            final Map<String, Bitmap> result = new HashMap<>();
            // A feature whose mask call fails is logged and left out, so the map can have fewer
            // keys than requested, or none, while the other masks are still returned. The
            // HashMap's iteration order is unspecified.
            for (String param : params) {
                final Bitmap outputBmp = Bitmaps.copyBitmap(originalBitmap);
                final CImageBuffer outputBuffer = ImageBufferBridge.lockAndSwap(outputBmp);
                try {
                    if (!skinCareAI.GetSkinCareAIMaskResult(outputBuffer, param)) {
                        Log.w(TAG, "[getAnalyzedImageMasks] failed to get mask for feature: " + param);
                    } else {
                        WatermarkBlender.blendDeveloperMode(outputBmp);
                        result.put(param, outputBmp);
                    }
                } finally {
                    ImageBufferBridge.unlockAndSwap(outputBuffer);
                }
            }

            return result;
        })
                .subscribeOn(serialScheduler)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        result -> {
                            Log.d(TAG, "[getAnalyzedImageMasks] succeeded");
                            errorSafeCallback.onSuccess(result);
                        },
                        e -> {
                            Log.e(TAG, "[getAnalyzedImageMasks] failed", e);
                            errorSafeCallback.onFailure(e);
                        });

        PerfectLib.taskDisposables.add(disposable);
    }

    /**
     * Same flow as getAnalyzedImageMasks but with the HD mask call. Pending HD features are never
     * in analyzedFeatures, so the check below already rejects them.
     */
    public final void getAnalyzedHDImageMasks(List<String> featureList, GetAnalyzedHDImageMasksCallback callback) {
        Objects.requireNonNull(featureList, "features can't be null");
        Objects.requireNonNull(callback, "callback can't be null");
        final GetAnalyzedHDImageMasksCallback errorSafeCallback = Proxies.dispatchUncaughtException(GetAnalyzedHDImageMasksCallback.class, callback);
        Log.d(TAG, "[getAnalyzedHDImageMasks] start");

        final Disposable disposable = Single.fromCallable(() -> {
            if (!new HashSet<>(availableFeatures).containsAll(featureList) || !new HashSet<>(supportedFeatures).containsAll(featureList)) {
                throw new IllegalArgumentException("Contains unsupported features.");
            }

            if (!analyzedFeatures.containsAll(featureList)) {
                throw new IllegalArgumentException("Contains feature that didn't be analyzed yet.");
            }

            final String[] params = Observable.fromIterable(new LinkedHashSet<>(featureList))
                    .take(50)
                    .to(Observables.array(String[].class));

            ensureBitmapValid();
            final Map<String, Bitmap> result = new HashMap<>();
            for (String param : params) {
                final Bitmap outputBmp = Bitmaps.copyBitmap(originalBitmap);
                final CImageBuffer outputBuffer = ImageBufferBridge.lockAndSwap(outputBmp);
                try {
                    if (!skinCareAI.GetSkinCareHDAIMaskResult(outputBuffer, param)) {
                        Log.w(TAG, "[getAnalyzedHDImageMasks] failed to get mask for feature: " + param);
                    } else {
                        WatermarkBlender.blendDeveloperMode(outputBmp);
                        result.put(param, outputBmp);
                    }
                } finally {
                    ImageBufferBridge.unlockAndSwap(outputBuffer);
                }
            }

            return result;
        })
                .subscribeOn(serialScheduler)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        result -> {
                            Log.d(TAG, "[getAnalyzedHDImageMasks] succeeded");
                            errorSafeCallback.onSuccess(result);
                        },
                        e -> {
                            Log.e(TAG, "[getAnalyzedHDImageMasks] failed", e);
                            errorSafeCallback.onFailure(e);
                        });

        PerfectLib.taskDisposables.add(disposable);
    }

    /**
     * Requires fitzpatrickLicensed. Any exception thrown inside the detection block is delivered
     * through onSuccess as FitzpatrickScale.UNKNOWN, not through onFailure.
     */
    public final void getFitzpatrickScaleType(GetFitzpatrickScaleTypeCallback callback) {
        Objects.requireNonNull(callback, "callback can't be null");
        final GetFitzpatrickScaleTypeCallback errorSafeCallback = Proxies.dispatchUncaughtException(GetFitzpatrickScaleTypeCallback.class, callback);
        Log.d(TAG, "[getFitzpatrickScaleType] start");

        final Disposable disposable = Single.fromCallable(() -> {
            // The bitmap check comes before the license check, so with no image the failure is the
            // invalid bitmap, not the license.
            ensureBitmapValid();
            if (fitzpatrickLicensed) {
                try {
                    final Context context = PfCommons.getApplicationContext();
                    ReLinker.loadLibrary(context, "PFMNN");
                    ReLinker.loadLibrary(context, "venus_tracking");
                    ReLinker.loadLibrary(context, "venus_shadefinder");

                    // Found by reflection. invoke(null, ...) calls initShadeFinder as a static
                    // method, and a missing class or method throws into the catch below.
                    Class<?> shadeFinderClass = Class.forName("com.renvivel.perfectlib.ShadeFinder");
                    Method initShadeFinder = shadeFinderClass.getMethod("initShadeFinder", CUIShadeFinder.class, ShadeFinderMode.class);
                    CUIShadeFinder cuiShadeFinder = new CUIShadeFinder(IO.makeDirPrefix(PfCommonsJni.getNativeLibraryPath()) + "libvenus_shadefinder.so");
                    int fitzpatrickScale;
                    try {
                        initShadeFinder.invoke(null, cuiShadeFinder, ShadeFinderMode.SHADE_FINDER_WITHOUT_CALIBRATION_V4_FACE_ATTRIBUTE);

                        fitzpatrickScale = detectFitzpatrickScale(cuiShadeFinder, originalBitmap);
                    } finally {
                        // A shade finder engine is created for each call and always deleted here,
                        // whether detection succeeds or throws.
                        cuiShadeFinder.delete();
                    }
                    return fitzpatrickScale;
                } catch (Exception e) {
                    // Logged and mapped to the UNKNOWN ordinal, which fromInt later turns back
                    // into a FitzpatrickScale.
                    Log.e(TAG, "[getFitzpatrickScaleType] Unexpected error in fitzpatrick detection", e);
                    return FitzpatrickScale.UNKNOWN.ordinal();
                }
            } else {
                throw new UnsupportedOperationException("Doesn't have a valid license.");
            }
        })
                .subscribeOn(serialScheduler)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        scale -> {
                            Log.d(TAG, "[getFitzpatrickScaleType] succeeded");
                            errorSafeCallback.onSuccess(FitzpatrickScale.fromInt(scale));
                        },
                        e -> {
                            Log.e(TAG, "[getFitzpatrickScaleType] failed", e);
                            errorSafeCallback.onFailure(e);
                        });

        PerfectLib.taskDisposables.add(disposable);
    }

    /**
     * Returns the requested list as given at creation, including features that loadModels removed.
     * It is the same list object that the field holds.
     */
    public final List<String> getAvailableFeatures() {
        return availableFeatures;
    }

    /**
     * Fails before any setImage has stored a bitmap, and after onDestroyed has recycled it;
     * Bitmaps.isValid makes the decision.
     */
    private void ensureBitmapValid() {
        if (!Bitmaps.isValid(originalBitmap)) {
            throw new IllegalStateException("Cached bitmap is invalid. SkinCare is already released or never set a valid image.");
        }
    }

    /**
     * Hook called for each camera frame right after the frame is queued for processing.
     */
    interface SkinSmoothRenderer {
        void render(FrameProcessingThread.Frame frame, boolean developerMode);

        final class Nop implements SkinSmoothRenderer {

            /**
             * With this interval, the developer-mode toast appears at most once every 10 s while
             * frames keep arriving.
             */
            private static final long TOAST_INTERVAL_NANOS = TimeUnit.SECONDS.toNanos(10);

            /**
             * Volatile because frames arrive on a camera worker thread.
             */
            private volatile long lastToastNanos;

            @Override
            public final void render(FrameProcessingThread.Frame frame, boolean developerMode) {
                if (developerMode) {
                    // A frame that asks for a tracking reset sets the timestamp back to 0, so the
                    // interval check is measured from that value.
                    if (frame.needToResetTracking) {
                        lastToastNanos = 0;
                    }
                    if (System.nanoTime() - lastToastNanos > TOAST_INTERVAL_NANOS) {
                        ToastUtils.showCenterToast("DEVELOPER MODE");
                        lastToastNanos = System.nanoTime();
                    }
                }
            }
        }
    }

    /**
     * Processes camera frames on its own thread. It tracks the face with the shared engine, reads
     * per-frame metadata, a face-quality result and a bad-lighting report into reused fields, and
     * posts copies to the callback through PfCommons.post. Head yaw is estimated on a separate
     * one-thread executor so that a slow prediction does not hold up tracking. Frames that arrive
     * while a prediction runs keep reporting the last yaw.
     */
    static final class SkinCareFrameProcessingThread extends FrameProcessingThread {

        private final CUISkinCareAI skinCareAI;
        private final CUIHeadPose headPose;
        private final LivePreviewHelper livePreview;
        /**
         * One-element arrays that the engine fills in place for the single tracked face; they are
         * reused every frame.
         */
        private final CLSkinCareLiveFilter.LiveFrameInformation[] m_frameInfo = new CLSkinCareLiveFilter.LiveFrameInformation[1];
        private CLSkinCareLiveFilter.LiveDynamicRangeMetadata[] m_dynamicRangeMetadata = new CLSkinCareLiveFilter.LiveDynamicRangeMetadata[1];
        private final SkinCare3.SkinCareCheckResult checkResult = new SkinCare3.SkinCareCheckResult();
        private final SkinCare3.BadLightingReport badLightingReport = new SkinCare3.BadLightingReport();
        /**
         * Runs head pose predictions off the frame thread; shutdownExecutor stops it.
         */
        private final ExecutorService executor = Executors.newSingleThreadExecutor();
        /**
         * Set to true by compareAndSet before a prediction is submitted, and back to false in that
         * prediction's finally, so a failed prediction does not block later ones.
         */
        private final AtomicBoolean predicting = new AtomicBoolean(false);
        /*head pose yaw angle*/
        private volatile int headPose_yaw = 0;
        /*Skin care live report callback*/
        private volatile SkinAnalysisCallback callback;

        public SkinCareFrameProcessingThread(
                CUISkinCareAI skinCareAI,
                LivePreviewHelper livePreview,
                CUIHeadPose headPose) {
            super("SkinCareFrameProcessingThread");
            this.skinCareAI = skinCareAI;
            this.headPose = headPose;
            this.livePreview = livePreview;
            // The loop covers only index 0, filling the single slot of each array before the first
            // frame.
            for (int i = 0; i <= 0; ++i) {
                m_frameInfo[i] = new CLSkinCareLiveFilter.LiveFrameInformation();
                m_dynamicRangeMetadata[i] = new CLSkinCareLiveFilter.LiveDynamicRangeMetadata();
            }
        }

        public final void shutdownExecutor() {
            executor.shutdownNow();
        }

        final void setCallback(SkinAnalysisCallback callback) {
            this.callback = callback;
        }

        @Override
        protected final void processing(
                FrameProcessingThread.Frame frame) {
            // A negative frameOrientation means the frame carries none, so the device rotation
            // from the preview helper is used.
            final boolean flip = livePreview.isFrontCamera();
            final int orientation = frame.frameOrientation < 0 ? livePreview.getDeviceRotation() : frame.frameOrientation;

            // skinCareAI Live Tracking
            skinCareAI.TrackYUV420Biplanar(
                    frame.data, frame.width, frame.height,
                    orientation, flip, frame.needToResetTracking);

            // skinCareAI Live Get HDR Metadata Information
            skinCareAI.GetSkinCareLiveMetadataForMultiFace(m_frameInfo, m_dynamicRangeMetadata);

            // Both reports are reused objects overwritten each frame; copies are taken below
            // before they leave this thread.
            skinCareAI.GetSkinCareCheckResult(checkResult);
            skinCareAI.GetBadLightingReport(badLightingReport);

            // When no face is found, yaw goes back to 0 at once. A prediction still running may
            // write a value after this.
            if (m_frameInfo[0].face_size <= 0) {
                headPose_yaw = 0;
            }

            // A prediction starts only with a head pose engine, a detected face and no prediction
            // already in flight; the compareAndSet claims the slot atomically.
            if (headPose != null && m_frameInfo[0].face_size > 0 && predicting.compareAndSet(false, true)) {
                byte[] nv21Data = frame.data;
                int inWidth = frame.width;
                int inHeight = frame.height;
                // Converts NV21 to ARGB pixels. NV21 is a full-size Y plane followed by
                // interleaved V,U pairs at half resolution, so each 2x2 block shares one pair. For
                // pixel (i, j) the pair is at S + (j/2)*width + i rounded down to even; at width
                // 4, pixel (3, 1) reads V at S+2 and U at S+3.
                int[] pixels = new int[inWidth * inHeight];
                int S = inWidth * inHeight;
                for (int j = 0; j < inHeight; j++) {
                    int yRow = j * inWidth;
                    int uvRow = S + (j >> 1) * inWidth;
                    for (int i = 0; i < inWidth; i++) {
                        int Y = nv21Data[yRow + i] & 0xFF;
                        int uvIdx = uvRow + (i & ~1);
                        int V = nv21Data[uvIdx] & 0xFF;
                        int U = nv21Data[uvIdx + 1] & 0xFF;
                        int y = Y - 16;
                        if (y < 0) y = 0;
                        U -= 128;
                        V -= 128;
                        // Fixed-point conversion with coefficients scaled by 256, plus 128 for
                        // rounding before the shift; results are clamped to 0..255. Example: Y=235
                        // and U=V=128 give y=219 and r=(298*219+128)>>8=65390>>8=255, a white
                        // pixel. Y=16 gives 0, which is black.
                        int r = (298 * y + 409 * V + 128) >> 8;
                        int g = (298 * y - 100 * U - 208 * V + 128) >> 8;
                        int b = (298 * y + 516 * U + 128) >> 8;
                        if (r < 0) r = 0; else if (r > 255) r = 255;
                        if (g < 0) g = 0; else if (g > 255) g = 255;
                        if (b < 0) b = 0; else if (b > 255) b = 255;
                        pixels[j * inWidth + i] = 0xFF000000 | (r << 16) | (g << 8) | b;
                    }
                }
                int outWidth = inWidth;
                int outHeight = inHeight;
                // Maps any orientation into 0..359, so -90 becomes 270. Values other than 90, 180
                // and 270 leave the pixels unrotated.
                int angle = ((orientation % 360) + 360) % 360;
                switch (angle) {
                    case 90: {
                        // Source (i, j) moves to row width-1-i, column j of an image inHeight
                        // pixels wide, and width and height swap. With a 4x2 input, pixel (0, 0)
                        // lands at index 3*2+0 = 6, the first column of the last row.
                        int[] rotated = new int[inWidth * inHeight];
                        for (int j = 0; j < inHeight; j++) {
                            int row = j * inWidth;
                            for (int i = 0; i < inWidth; i++) {
                                rotated[(inWidth - 1 - i) * inHeight + j] = pixels[row + i];
                            }
                        }
                        pixels = rotated;
                        int t = outWidth;
                        outWidth = outHeight;
                        outHeight = t;
                        break;
                    }
                    case 180: {
                        int[] rotated = new int[inWidth * inHeight];
                        // Reversing the array order flips the image both vertically and
                        // horizontally, which is a 180-degree turn; the dimensions stay the same.
                        for (int k = 0, m = inWidth * inHeight - 1; k < rotated.length; k++, m--) {
                            rotated[m] = pixels[k];
                        }
                        pixels = rotated;
                        break;
                    }
                    case 270: {
                        int[] rotated = new int[inWidth * inHeight];
                        for (int j = 0; j < inHeight; j++) {
                            int row = j * inWidth;
                            for (int i = 0; i < inWidth; i++) {
                                // Source (i, j) moves to row i, column inHeight-1-j. With a 4x2
                                // input, pixel (0, 0) lands at index 0*2+1 = 1, the last column of
                                // the first row.
                                rotated[i * inHeight + (inHeight - 1 - j)] = pixels[row + i];
                            }
                        }
                        pixels = rotated;
                        int t = outWidth;
                        outWidth = outHeight;
                        outHeight = t;
                        break;
                    }
                }
                // For the front camera, each row is mirrored in place after rotation by swapping
                // from both ends toward the middle. In a 5-pixel row, 0 and 4 swap, 1 and 3 swap,
                // and 2 stays.
                if (flip) {
                    for (int j = 0; j < outHeight; j++) {
                        int left = j * outWidth;
                        int right = left + outWidth - 1;
                        while (left < right) {
                            int temp = pixels[left];
                            pixels[left] = pixels[right];
                            pixels[right] = temp;
                            left++;
                            right--;
                        }
                    }
                }
                // Width is rounded down to a multiple of 4 and height to an even number, so
                // 481x641 becomes 480x640. The bitmap is rescaled only when a size changes;
                // otherwise it is built directly.
                int alignedWidth = outWidth & ~3;
                int alignedHeight = outHeight & ~1;
                Bitmap processedBitmap = null;
                if (outWidth != alignedWidth || outHeight != alignedHeight) {
                    Bitmap tempBmp = Bitmap.createBitmap(pixels, outWidth, outHeight, Bitmap.Config.ARGB_8888);
                    processedBitmap = Bitmap.createScaledBitmap(tempBmp, alignedWidth, alignedHeight, true);
                    tempBmp.recycle();
                } else {
                    processedBitmap = Bitmap.createBitmap(pixels, outWidth, outHeight, Bitmap.Config.ARGB_8888);
                }
                if (processedBitmap != null) {
                    Bitmap predictBitmap = processedBitmap;
                    // The landmarks are copied now, because the next frame overwrites m_frameInfo
                    // while the prediction is still running.
                    final List<float[]> featurePoints = new ArrayList<>(m_frameInfo[0].feature_points);
                    executor.submit(() -> {
                        try {
                            FacePredictResult facePredictResult = new FacePredictResult();
                            CUIHeadPose pose = headPose;
                            // A direct buffer of width*height*4 bytes receives the ARGB_8888
                            // pixels, four bytes each.
                            ByteBuffer byteBuffer = ByteBuffer.allocateDirect(predictBitmap.getWidth() * predictBitmap.getHeight() * 4);
                            predictBitmap.copyPixelsToBuffer(byteBuffer);
                            boolean facepass[] = new boolean[]{true};
                            pose.predictImage(byteBuffer, predictBitmap.getWidth(), predictBitmap.getHeight(),
                                    featurePoints, facepass, facePredictResult);
                            // Yaw is cut to an int, so 12.8 becomes 12 and -12.8 becomes -12. It
                            // is written from the executor thread and read by the frame thread
                            // through the volatile field.
                            headPose_yaw = (int) facePredictResult.headPose.yaw;
                        } finally {
                            // The flag is cleared and the bitmap recycled even if the prediction
                            // throws, so the next face frame can start a new one.
                            predicting.set(false);
                            predictBitmap.recycle();
                        }
                    });
                } else {
                    predicting.set(false);
                }
            }
            // Yaw is read once, so the event holds a single value even if the executor writes a
            // new one meanwhile.
            final int h_yaw = headPose_yaw;
            // Send Live Face Detection Report to UI
            final SkinAnalysisCallback callback = this.callback;
            // callback is read once into a local, so a concurrent setCallback(null) cannot change
            // it between the check and the use. Copies of the reused reports are posted, so the
            // receiver never sees a later frame's values.
            if (callback != null) {
                final SkinCareQualityCheck event = new SkinCareQualityCheck(
                        new SkinCare3.SkinCareCheckResult(checkResult),
                        new SkinCare3.BadLightingReport(badLightingReport),
                        livePreview.isFrontCamera(), h_yaw);
                // One event per processed frame while a callback is set.
                PfCommons.post(() -> callback.onAnalyze(event));
            }
        }
    }

    /**
     * The callback of creating a SkinCare instance.
     */
    public interface CreateCallback {
        /**
         * Delivered on the main thread after the instance has finished loading its models.
         */
        void onSuccess(SkinCare skinCare);

        /**
         * Also on the main thread. License, module, feature-query and model-load failures all
         * arrive here.
         */
        void onFailure(Throwable e);
    }

    /**
     * The callback of sending Bitmap to SkinCare instance.
     */
    public interface SetImageCallback {
        /**
         * Called after the local analysis and, in HD mode, after the server step too.
         */
        void onSuccess();

        void onFailure(Throwable e);
    }

    public interface GetOverallScoreCallback {
        /**
         * -1 for both values when no feature has been analyzed yet, unless the test config
         * overrides them.
         */
        void onSuccess(int score, int skinAge);

        void onFailure(Throwable e);
    }

    public interface GetReportsCallback {
        /**
         * One entry per name left after removing duplicates, the 50-name cap and pending HD
         * filtering, in request order.
         */
        void onSuccess(List<SkinAnalysisData> reports);

        void onFailure(Throwable e);
    }

    public interface GetSkinTypesCallback {
        /**
         * Three entries, in the order FullFace, T-Zone, U-Zone.
         */
        void onSuccess(List<SkinTypeAnalysisData> reports);

        void onFailure(Throwable e);
    }

    public interface GetSkinTypeAnalyzedImageCallback {
        void onSuccess(Bitmap image);

        void onFailure(Throwable e);
    }

    public interface GetFitzpatrickScaleTypeCallback {
        /**
         * UNKNOWN arrives here when detection throws, while an unlicensed call goes to onFailure.
         */
        void onSuccess(FitzpatrickScale report);

        void onFailure(Throwable e);
    }

    public interface GetAnalyzedImageCallback {
        void onSuccess(Bitmap image);

        void onFailure(Throwable e);
    }

    public interface GetAnalyzedHDImageCallback {
        void onSuccess(Bitmap image);

        void onFailure(Throwable e);
    }

    public interface GetAnalyzedImageMasksCallback {

        /**
         * Only features whose mask call succeeded appear as keys.
         */
        void onSuccess(Map<String, Bitmap> analyzedMasks);

        void onFailure(Throwable e);
    }

    public interface GetAnalyzedHDImageMasksCallback {

        /**
         * Same rule: failed HD masks are absent from the map.
         */
        void onSuccess(Map<String, Bitmap> analyzedMasks);

        void onFailure(Throwable e);
    }

    @FunctionalInterface
    public interface SkinAnalysisCallback {
        /**
         * Called through PfCommons.post for each frame the processing thread handles.
         */
        void onAnalyze(SkinCareQualityCheck event);
    }
}
