/*
 * Turns a still photo into skin-retouching previews and also feeds live camera frames to an
 * on-device face and skin analysis engine held in one CUISkinCareAI instance. create checks the
 * license and face-tracking module, gets the enabled feature list (cached or from the server) and
 * builds the instance on success. The constructor loads the live, still-image, bad-lighting and
 * emulation models in that order. setImage then analyses a picture and keeps it with its face
 * alignment data; getEmulationImage uses both to render a retouched copy. Both tasks, and the
 * release in onDestroyed, run on executorScheduler and share originalPicture and faceAlignData.
 */
package com.renvivel.perfectlib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.renvivel.common.PfCommons;
import com.renvivel.common.PfCommonsJni;
import com.renvivel.common.concurrent.Threads;
import com.renvivel.common.gson.GsonHelper;
import com.renvivel.common.io.IO;
import com.renvivel.common.reflect.Proxies;
import com.renvivel.common.utility.Bitmaps;
import com.renvivel.common.utility.Log;
import com.renvivel.common.utility.MoreCollections;
import com.renvivel.common.utility.Unchecked;
import com.renvivel.perfectlib.core.FrameProcessingThread;
import com.renvivel.perfectlib.core.ImageBufferBridge;
import com.renvivel.perfectlib.core.LivePreviewHelper;
import com.renvivel.perfectlib.core.VenusModel;
import com.renvivel.perfectlib.developermode.WatermarkBlender;
import com.renvivel.perfectlib.exceptions.ModuleLoadFailedException;
import com.renvivel.perfectlib.internal.InternalErrorRetriever;
import com.renvivel.perfectlib.internal.ModuleConfig;
import com.renvivel.perfectlib.jniproxy.CImageBuffer;
import com.renvivel.perfectlib.jniproxy.CUISkinCareAI;
import com.renvivel.perfectlib.jniproxy.SkinCareFaceAlignData;
import com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager.skincare3.SkinCareInfoTask;
import com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager.skincare3.SkinCareInfoResponse;
import com.renvivel.thirdparty.com.google.common.base.Joiner;
import com.renvivel.thirdparty.com.google.common.base.Preconditions;
import com.renvivel.thirdparty.com.google.common.collect.ImmutableList;
import com.renvivel.thirdparty.com.google.common.collect.ImmutableMap;
import com.renvivel.thirdparty.com.google.common.collect.ImmutableSet;
import com.renvivel.thirdparty.com.google.gson.reflect.TypeToken;
import com.renvivel.thirdparty.io.reactivex.Completable;
import com.renvivel.thirdparty.io.reactivex.Scheduler;
import com.renvivel.thirdparty.io.reactivex.Single;
import com.renvivel.thirdparty.io.reactivex.android.schedulers.AndroidSchedulers;
import com.renvivel.thirdparty.io.reactivex.disposables.Disposable;
import com.renvivel.thirdparty.io.reactivex.internal.functions.Functions;
import com.renvivel.thirdparty.io.reactivex.internal.observers.CallbackCompletableObserver;
import com.renvivel.thirdparty.io.reactivex.internal.observers.ConsumerSingleObserver;
import com.renvivel.thirdparty.io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public final class SkinEmulation implements CameraOperator {

  /**
   * Shared by every instance: setImage, getEmulationImage and the bitmap release in onDestroyed
   * all run their work here, off the main thread.
   */
  private static final Scheduler executorScheduler = Schedulers.from(SkinCare.createSerialExecutor());

  /**
   * Maps each top-level feature name, as the feature list stores it, to the sub-feature keys that
   * callers pass in emulationValues; expandFeatures uses it to build the sets of keys that are
   * accepted.
   */
  private static final Map<String, List<String>> featureSubFeatures =
      new ImmutableMap.Builder<String, List<String>>()
          .put("wrinkleRemoval", ImmutableList.of("wrinkleLowerFace", "wrinkleForehead", "wrinkleAroundEyes"))
          .put("poreRemoval", ImmutableList.of("pore"))
          .put("darkCircleRemoval", ImmutableList.of("darkCircle"))
          .put("spotRemoval", ImmutableList.of("spot"))
          .put("textureRemoval", ImmutableList.of("texture"))
          .put("eyebagRemoval", ImmutableList.of("eyebag"))
          .put("rednessRemoval", ImmutableList.of("redness"))
          .build();

  /**
   * Must be called on the main thread after the SDK is initialised; both checks throw
   * synchronously, before anything is scheduled. Every later failure, including license and module
   * checks, goes to callback.onFailure on the main thread instead.
   */
  public static void create(CreateCallback callback) {
    Threads.assertMainThread();
    if (!PerfectLib.isSdkInitialized()) {
      throw new IllegalStateException("PerfectLib.init() must be called first.");
    }
    Objects.requireNonNull(callback, "createCallback can't be null");

    // Deferred, so the Preferences and feature-list reads run only on subscription, on the io
    // scheduler, and only after the license check below passes.
    final Single<FeatureInfo> queryFeatureInfo = Single.defer(() -> {
      Log.d("SkinEmulation", "[queryFeatureInfo] start");
      // Read before any network call, so it tells whether the feature list was stored by an
      // earlier run; this decides between returning the cache at once and waiting for the server.
      final boolean isNonEmptyCache = !Preferences.getFeatureEmulationList().isEmpty();
      String json = PerfectLib.getSkinCareFeatureList();
      // Parses the SDK's skincare feature list as a JSON array of services and logs the emulation
      // features of the first service whose name contains "skincare"; the loop stops at that
      // match.
      for (final ServiceList.Service service : GsonHelper.GSON.<List<ServiceList.Service>>fromJson(
          json,
          new TypeToken<List<ServiceList.Service>>() {
          }.getType())) {
        if (service.serviceName.contains("skincare")) {
          final SkincareService.SkincareServiceConfig config = SkincareService.getInstance().getConfig(service);
          Log.d("SkinEmulation", "[queryFeatureInfo] SkinEmulation enabled");
          Log.d("SkinEmulation", "[queryFeatureInfo] Available skin emulation features= " + config.emulation.features);
          break;
        }
      }

      // The server reply writes the color map and check-inventory flag into Preferences, and the
      // FeatureInfo is then built from Preferences. The result therefore mixes fresh values with
      // values already stored there.
      final Single<FeatureInfo> querySkinEmulationFeatures = SkinCareInfoTask.query()
          .map(rs -> {
            // A missing response or a missing result fails the Single with a NullPointerException
            // carrying these messages; nothing is saved in that case.
            final SkinCareInfoResponse.SkinCareResult result = Objects.requireNonNull(
                Objects.requireNonNull(rs.getResult(), "No response from server.").result,
                "No result in response.");
            Map<String, String> featureColor = result.featureColor;
            Log.d("SkinEmulation", "[queryFeatureInfo] queried color map=" + featureColor);
            Preferences.saveColorMap(featureColor);
            String checkInventory = result.CheckInventory;
            Log.d("SkinEmulation", "[queryFeatureInfo] queried check inventory =" + checkInventory);
            Preferences.saveCheckInventory(checkInventory);

            return new FeatureInfo(
                Preferences.getFeatureEmulationList(),
                Preferences.getColorMap(),
                Preferences.getCheckInventory(),
                Preferences.getFitzpatrickDetection(),
                Preferences.getSkinTypeDetection(),
                Preferences.getSkinTypeSensitive(),
                Preferences.getFeatureHD());
          });

      // With a cache, the server query is started separately as fire-and-forget and only logged.
      // The caller gets the cached FeatureInfo immediately, so a refresh only affects the next
      // create call.
      if (isNonEmptyCache) {
        querySkinEmulationFeatures.subscribe(new ConsumerSingleObserver<FeatureInfo>(
            featureInfo -> Log.d("SkinEmulation", "[queryFeatureInfo] New skin emulation features updated."),
            t -> Log.e("SkinEmulation", "[queryFeatureInfo] Update skin emulation features failed.", t)));

        Log.d("SkinEmulation", "[queryFeatureInfo] use the cache");
        return Single.just(new FeatureInfo(
            Preferences.getFeatureEmulationList(),
            Preferences.getColorMap(),
            Preferences.getCheckInventory(),
            Preferences.getFitzpatrickDetection(),
            Preferences.getSkinTypeDetection(),
            Preferences.getSkinTypeSensitive(),
            Preferences.getFeatureHD()));
      }

      // First run with no cache: creation waits for the server query, and a query failure fails
      // create.
      Log.d("SkinEmulation", "[queryFeatureInfo] wait for request");
      return querySkinEmulationFeatures;
    })
        .subscribeOn(Schedulers.io())
        .doOnSuccess(mode -> Log.d("SkinEmulation", "[queryFeatureInfo] succeeded. featureMode=" + mode))
        .doOnError(t -> Log.e("SkinEmulation", "[queryFeatureInfo] failed", t));

    // Read now on the calling thread, so a later change to the configuration does not affect this
    // instance.
    final boolean isDeveloperMode = PerfectLib.configuration.isDeveloperMode;
    CreateCallback callback2 = Proxies.dispatchUncaughtException(CreateCallback.class, callback);
    // Runs before queryFeatureInfo; without a SKIN_CARE license or the face-tracking module, no
    // feature query or model loading happens.
    Completable.fromAction(() -> {
      if (!PerfectLib.enabledFunctionalities.contains(Functionality.SKIN_CARE)) {
        throw new UnsupportedOperationException("Doesn't have a valid license.");
      } else if (!ModuleConfig.SUPPORT_FACE_TRACKING) {
        throw new ModuleLoadFailedException("Module 'PerfectLibFaceTracking' is missing.");
      }
    }).andThen(queryFeatureInfo)
        .map(featureInfo -> new SkinEmulation(
            isDeveloperMode,
            !featureInfo.keys.isEmpty(),
            new HashSet<>(featureInfo.keys)))
        .doOnSuccess(b -> Log.d("SkinEmulation", "[createInstance] succeeded"))
        .doOnError(t -> Log.e("SkinEmulation", "[createInstance] failed", t))
        .onErrorResumeNext(InternalErrorRetriever::onErrorResumeSingle)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new ConsumerSingleObserver<>(
            callback2::onSuccess,
            callback2::onFailure));
  }

  /**
   * Both methods are called on the main thread through a proxy wrapping the caller's
   * implementation; exactly one of them fires per create call.
   */
  public interface CreateCallback {

    /**
     * Be called when SkinEmulation created successfully.
     *
     * @param skinEmulation The SkinEmulation object
     */
    void onSuccess(SkinEmulation skinEmulation);

    /**
     * Be called when SkinEmulation created failed.
     *
     * @param throwable The cause of the error.
     */
    void onFailure(Throwable throwable);
  }

  /**
   * 提供對應(模型)不同類別的參數
   */
  static final class RemovalParameters {

    /**
     * Each of these intensities is taken from emulationValues by sub-feature key and defaults to 0
     * when the key is absent; the engine receives the whole object in GetSkinEmulationResult.
     */
    private final int wrinkle_removal_intensity_around_eyes;
    private final int wrinkle_removal_intensity_forehead;
    private final int wrinkle_removal_intensity_lower_face;
    private final int dark_circle_removal_strength;
    /**
     * Filled from the "spot" key, not from a key named after this field.
     */
    private final int unevenness_removal_strength;
    private final int pore_removal_intensity;
    /**
     * Filled from the "texture" key.
     */
    private final int texture_stream_removal_intensity;
    private final int eyebag_removal_intensity;
    private final int redness_removal_intensity;

    /**
     * Keys this constructor does not read are ignored here; getEmulationImage has already rejected
     * unsupported keys with isSupportedEmulation. A key present with a null value would throw, but
     * the map passed in is an immutable copy, which cannot hold null values. Example: {"pore": 50,
     * "spot": 30} gives pore 50, unevenness 30 and every other intensity 0.
     */
    RemovalParameters(Map<String, Integer> emulationValues) {
      if (emulationValues.containsKey("wrinkleAroundEyes")) {
        wrinkle_removal_intensity_around_eyes = Objects.requireNonNull(emulationValues.get("wrinkleAroundEyes"));
      } else {
        wrinkle_removal_intensity_around_eyes = 0;
      }

      if (emulationValues.containsKey("wrinkleForehead")) {
        wrinkle_removal_intensity_forehead = Objects.requireNonNull(emulationValues.get("wrinkleForehead"));
      } else {
        wrinkle_removal_intensity_forehead = 0;
      }

      if (emulationValues.containsKey("wrinkleLowerFace")) {
        wrinkle_removal_intensity_lower_face = Objects.requireNonNull(emulationValues.get("wrinkleLowerFace"));
      } else {
        wrinkle_removal_intensity_lower_face = 0;
      }

      if (emulationValues.containsKey("darkCircle")) {
        dark_circle_removal_strength = Objects.requireNonNull(emulationValues.get("darkCircle"));
      } else {
        dark_circle_removal_strength = 0;
      }

      if (emulationValues.containsKey("spot")) {
        unevenness_removal_strength = Objects.requireNonNull(emulationValues.get("spot"));
      } else {
        unevenness_removal_strength = 0;
      }

      if (emulationValues.containsKey("pore")) {
        pore_removal_intensity = Objects.requireNonNull(emulationValues.get("pore"));
      } else {
        pore_removal_intensity = 0;
      }

      if (emulationValues.containsKey("texture")) {
        texture_stream_removal_intensity = Objects.requireNonNull(emulationValues.get("texture"));
      } else {
        texture_stream_removal_intensity = 0;
      }

      if (emulationValues.containsKey("eyebag")) {
        eyebag_removal_intensity = Objects.requireNonNull(emulationValues.get("eyebag"));
      } else {
        eyebag_removal_intensity = 0;
      }

      if (emulationValues.containsKey("redness")) {
        redness_removal_intensity = Objects.requireNonNull(emulationValues.get("redness"));
      } else {
        redness_removal_intensity = 0;
      }
    }
  }

  /**
   * Sub-feature keys that getEmulationImage accepts; built by loadEmulationModels from the same
   * requested set as availableFeatures, so both hold the same keys.
   */
  private final Set<String> supportedFeatures;
  /**
   * Sub-feature keys, not top-level names; for example, a request for "wrinkleRemoval" shows up
   * here as its three wrinkle region keys.
   */
  private final Set<String> availableFeatures;

  /**
   * One native engine shared by live frame analysis, still image analysis and emulation; every
   * model path and setting is applied to it in the constructor.
   */
  private final CUISkinCareAI skinCareAI;

  private final SkinCare.SkinCareFrameProcessingThread frameProcessingThread;
  private final LivePreviewHelper livePreviewHelper;

  private final boolean developerMode;
  /**
   * True only when the feature list had at least one entry at creation; getEmulationImage checks
   * this first.
   */
  private final boolean skinEmulationEnabled;

  /**
   * Gets current available features
   *
   * @return the available sub-feature names
   */
  public Set<String> getAvailableFeatures() {
    // Returns the immutable set built at construction; it does not change for the life of the
    // instance.
    return availableFeatures;
  }


  /**
   * Always the Nop renderer in this class; sendCameraBuffer still calls it for every frame.
   */
  private final SkinCare.SkinSmoothRenderer skinSmoothRenderer;

  /**
   * Must be called on the main thread; the callback is handed to the frame processing thread that
   * analyses live frames.
   */
  public void setSkinAnalysisCallback(SkinCare.SkinAnalysisCallback skinAnalysisCallback) {
    Threads.assertMainThread();
    frameProcessingThread.setCallback(skinAnalysisCallback);
  }

  /**
   * Private ARGB_8888 copy of the last image passed to setImage; replaced and recycled by
   * setImage, recycled again in onDestroyed.
   */
  private Bitmap originalPicture;
  /**
   * Non-null only after setImage analysed a face successfully; getEmulationImage refuses to run
   * without it.
   */
  private SkinCareFaceAlignData faceAlignData;

  /**
   * Runs inside create's reactive chain, not on the main thread. Any failure while loading models
   * becomes ModuleLoadFailedException, which reaches CreateCallback.onFailure.
   */
  private SkinEmulation(boolean developerMode,
                        boolean skinEmulationEnabled,
                        Set<String> requestedFeatures
  ) {
    this.developerMode = developerMode;
    this.skinEmulationEnabled = skinEmulationEnabled;
    availableFeatures = expandFeatures(requestedFeatures);

    final String abi = PfCommonsJni.getNativeLibraryPath();
    // Loads the native skincare library from the app's native library directory; the wrapper must
    // exist before any model call below.
    skinCareAI = new CUISkinCareAI(IO.makeDirPrefix(abi) + "libvenus_skincare.so");

    final Context context = PfCommons.getApplicationContext();
    final PerfectLib.ModelPath modelPath = PerfectLib.configuration.modelPath;

    // Each block asks the engine which model versions it expects, resolves a file for each one
    // from assets or from a directory depending on modelPath, and then passes the paths in. A
    // false return from any native call fails checkState.
    try {
      {
        // versionLive[0] names the Davinci model and versionLive[1] the Venus model; the same
        // layout holds for the still-image block below.
        final String[] versionLive = new String[2];
        Preconditions.checkState(skinCareAI.GetInternalModelVersionLive(versionLive));
        Log.d("SkinEmulation", "internal model versions (live)=" + Arrays.toString(versionLive));

        final String davinciLive = (modelPath.isAssets)
            ? VenusModel.Assets.getPath(context, modelPath.path,
            new VenusModel.Assets("YMK_Davinci_", ".mnn", versionLive[0]))
            : VenusModel.Files.getPath(modelPath.path,
            new VenusModel.Files(versionLive[0]));


        final String venusLive = (modelPath.isAssets)
            ? VenusModel.Assets.getPath(context, modelPath.path,
            new VenusModel.Assets("YMK_Venus_", ".mnn", versionLive[1]))
            : VenusModel.Files.getPath(modelPath.path,
            new VenusModel.Files(versionLive[1]));

        long t0 = System.nanoTime();
        Preconditions.checkState(skinCareAI.SetInternalModelPathsLive(davinciLive, venusLive));
        Log.d("SkinEmulation", "SetInternalModelPathsLive in " +
            TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - t0) + " ms");
        // Confirms the live models are ready before the still-image models are configured.
        Preconditions.checkState(skinCareAI.IsModelLoadedLive());
      }
      {
        final String[] version = new String[2];
        Preconditions.checkState(skinCareAI.GetInternalModelVersion(version));
        Log.d("SkinEmulation", "internal model versions=" + Arrays.toString(version));

        final String davinci = (modelPath.isAssets)
            ? VenusModel.Assets.getPath(context, modelPath.path,
            new VenusModel.Assets("YMK_Davinci_", ".mnn", version[0]))
            : VenusModel.Files.getPath(modelPath.path,
            new VenusModel.Files(version[0]));


        final String venus = (modelPath.isAssets)
            ? VenusModel.Assets.getPath(context, modelPath.path,
            new VenusModel.Assets("YMK_Venus_", ".mnn", version[1]))
            : VenusModel.Files.getPath(modelPath.path,
            new VenusModel.Files(version[1]));

        long t0 = System.nanoTime();
        Preconditions.checkState(skinCareAI.SetInternalModelPaths(davinci, venus));
        Log.d("SkinEmulation", "SetInternalModelPaths in " +
            TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - t0) + " ms");
        Preconditions.checkState(skinCareAI.IsModelLoaded());
      }

      {
        // Three versions, in order: backlighting, exposure and uneven-lighting networks, stored as
        // .bin files rather than .mnn.
        final String[] version = new String[3];
        Preconditions.checkState(skinCareAI.GetBadLightingModelVersion(version));
        Log.d("SkinEmulation", "bad lighting model versions=" + Arrays.toString(version));
        final String backlightingNet = (modelPath.isAssets)
            ? VenusModel.Assets.getPath(context, modelPath.path,
            new VenusModel.Assets("backlighting_net_", ".bin", version[0]))
            : VenusModel.Files.getPath(modelPath.path,
            new VenusModel.Files(version[0]));
        final String exposureNet = (modelPath.isAssets)
            ? VenusModel.Assets.getPath(context, modelPath.path,
            new VenusModel.Assets("exposure_net_", ".bin", version[1]))
            : VenusModel.Files.getPath(modelPath.path,
            new VenusModel.Files(version[1]));
        final String unevenLightingNet = (modelPath.isAssets)
            ? VenusModel.Assets.getPath(context, modelPath.path,
            new VenusModel.Assets("uneven_lighting_net_", ".bin", version[2]))
            : VenusModel.Files.getPath(modelPath.path,
            new VenusModel.Files(version[2]));

        long t0 = System.nanoTime();
        Preconditions.checkState(skinCareAI.SetBadLightingModelPath(backlightingNet, exposureNet, unevenLightingNet));
        Log.d("SkinEmulation", "SetBadLightingModelPath in " +
            TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - t0) + " ms");
      }

    } catch (Throwable t) {
      Log.e("SkinEmulation", "Module load failed", t);
      // Wraps the cause so the caller sees one exception type for any failure to load a model.
      throw new ModuleLoadFailedException(t);
    }

    // These settings are outside the try, so a false return here throws IllegalStateException
    // instead of ModuleLoadFailedException. Max detected faces of 1 means analysis tracks one face
    // only.
    Preconditions.checkState(skinCareAI.EnableSkinCareFaceQualityCheck(true));
    Preconditions.checkState(skinCareAI.SetIsBadLightingDetectionEnabled(true));
    Preconditions.checkState(skinCareAI.SetMaxDetectedFaceNumber(1));
    // Loads the optional emulation models only after the engine setup above.
    supportedFeatures = loadEmulationModels(requestedFeatures);

    livePreviewHelper = new LivePreviewHelper();
    // Created last, once skinCareAI is fully configured, because the thread analyses live frames
    // with it.
    frameProcessingThread = new SkinCare.SkinCareFrameProcessingThread(skinCareAI, livePreviewHelper, null);
    skinSmoothRenderer = new SkinCare.SkinSmoothRenderer.Nop();
  }

  /**
   * Resolves six emulation model versions and passes the engine only those that requested needs.
   * The skin map model is always required, so a missing file fails through getPath. The other five
   * use getPathIfExist, and a feature that is not requested always gets null.
   */
  private Set<String> loadEmulationModels(Set<String> requested) {
    final Context context = PfCommons.getApplicationContext();
    final PerfectLib.ModelPath modelPath = PerfectLib.configuration.modelPath;
    try {
      // Index order: skin map, wrinkle, wrinkle removal, pore, texture stream, redness; the paths
      // below read the versions in that order.
      final String[] version = new String[6];
      Preconditions.checkState(skinCareAI.GetEmulationModelVersion(version));
      final String skinmapModel = (modelPath.isAssets)
          ? VenusModel.Assets.getPath(context, modelPath.path,
          new VenusModel.Assets("skin_map_model_", ".mnn", version[0]))
          : VenusModel.Files.getPath(modelPath.path,
          new VenusModel.Files(version[0]));

      final String skinWrinkleModel = (modelPath.isAssets)
          ? VenusModel.Assets.getPathIfExist(context, modelPath.path,
          new VenusModel.Assets("skin_wrinkle_model_", ".mnn", version[1]))
          : VenusModel.Files.getPathIfExist(modelPath.path,
          new VenusModel.Files(version[1]));

      final String skinRemovalModel = (modelPath.isAssets)
          ? VenusModel.Assets.getPathIfExist(context, modelPath.path,
          new VenusModel.Assets("skin_wrinkle_removal_model_", ".mnn", version[2]))
          : VenusModel.Files.getPathIfExist(modelPath.path,
          new VenusModel.Files(version[2]));

      final String skinPoreModel = (modelPath.isAssets)
          ? VenusModel.Assets.getPathIfExist(context, modelPath.path,
          new VenusModel.Assets("skin_pore_model_", ".mnn", version[3]))
          : VenusModel.Files.getPathIfExist(modelPath.path,
          new VenusModel.Files(version[3]));

      final String skinTextureModel = (modelPath.isAssets)
          ? VenusModel.Assets.getPathIfExist(context, modelPath.path,
          new VenusModel.Assets("skin_texture_stream_model_", ".mnn", version[4]))
          : VenusModel.Files.getPathIfExist(modelPath.path,
          new VenusModel.Files(version[4]));

      final String rednessModel = (modelPath.isAssets)
          ? VenusModel.Assets.getPathIfExist(context, modelPath.path,
          new VenusModel.Assets("skin_redness_model_", ".mnn", version[5]))
          : VenusModel.Files.getPathIfExist(modelPath.path,
          new VenusModel.Files(version[5]));


      final long startTs = System.nanoTime();

      final boolean isSupportDarkCircleRemoval = requested.contains("darkCircleRemoval");
      final boolean isSupportWrinkleRemoval = requested.contains("wrinkleRemoval");
      final boolean isSupportPoreRemoval = requested.contains("poreRemoval");
      final boolean isSupportSpotRemoval = requested.contains("spotRemoval");
      final boolean isSupportTextureRemoval = requested.contains("textureRemoval");
      final boolean isSupportEyebagRemoval = requested.contains("eyebagRemoval");
      final boolean isSupportRednessRemoval = requested.contains("rednessRemoval");

      Log.d("SkinEmulation", "isSupportDarkCircleRemoval=" + isSupportDarkCircleRemoval
          + ", isSupportWrinkleRemoval=" + isSupportWrinkleRemoval
          + ", isSupportPoreRemoval=" + isSupportPoreRemoval
          + ", isSupportSpotRemoval=" + isSupportSpotRemoval
          + ", isSupportTextureRemoval=" + isSupportTextureRemoval
          + ", isSupportEyebagRemoval=" + isSupportEyebagRemoval
          + ", isSupportRednessRemoval=" + isSupportRednessRemoval

      );

      // Wrinkle removal needs two models, the wrinkle model and the wrinkle removal model. Spot,
      // dark circle and eyebag get no model here; spot and dark circle load the 3D models below.
      Preconditions.checkState(skinCareAI.SetEmulationModelPaths(
          skinmapModel,
          isSupportWrinkleRemoval ? skinWrinkleModel : null,
          isSupportWrinkleRemoval ? skinRemovalModel : null,
          isSupportPoreRemoval ? skinPoreModel : null,
          isSupportTextureRemoval ? skinTextureModel : null,
          isSupportRednessRemoval ? rednessModel : null));

      Log.d("SkinEmulation", "SetEmulationModelPaths in " +
          TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTs) + " ms");

      // Spot or dark circle removal also needs the 3D face art model and the 3D face pose model.
      // Both are required files, so if either feature is requested and a file is missing, creation
      // fails.
      if (isSupportSpotRemoval || isSupportDarkCircleRemoval) {
        final String[] version3d = new String[1];
        Preconditions.checkState(skinCareAI.Get3DFaceartModelVersion(version3d));
        final String faceart3dModel = (modelPath.isAssets)
            ? VenusModel.Assets.getPath(context, modelPath.path,
            new VenusModel.Assets("faceart_", ".model", version3d[0]))
            : VenusModel.Files.getPath(modelPath.path,
            new VenusModel.Files(version3d[0]));
        long t0 = System.nanoTime();
        Preconditions.checkState(skinCareAI.Set3DFaceartModelPath(faceart3dModel));
        Log.d("SkinEmulation", "Set3DFaceartModelPath in " +
            TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - t0) + " ms");

        final String[] face3DPoseModelVersion = new String[1];
        Preconditions.checkState(skinCareAI.GetFace3DPoseModelVersion(face3DPoseModelVersion));
        final String face3DPoseModel = (modelPath.isAssets)
            ? VenusModel.Assets.getPath(context, modelPath.path,
            new VenusModel.Assets("pose_", ".model", face3DPoseModelVersion[0]))
            : VenusModel.Files.getPath(modelPath.path,
            new VenusModel.Files(face3DPoseModelVersion[0]));

        t0 = System.nanoTime();
        Preconditions.checkState(skinCareAI.SetFace3DPoseModelPath(face3DPoseModel));
        Log.d("SkinEmulation", "SetFace3DPoseModelPath in " +
            TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - t0) + " ms");
      }

      // The result comes only from requested, not from which optional files were found.
      return expandFeatures(requested);
    } catch (Throwable t) {
      // Any failure, including a checkState on a native call, ends creation with
      // ModuleLoadFailedException.
      Log.e("SkinEmulation", "Module load failed", t);
      throw new ModuleLoadFailedException(t);
    }
  }

  /**
   * True when every key is a supported sub-feature key; an empty map passes. Top-level names fail:
   * "poreRemoval" is rejected, "pore" is accepted.
   */
  private boolean isSupportedEmulation(Map<String, Integer> emulationValues) {
    for (String key : emulationValues.keySet()) {
      if (!supportedFeatures.contains(key)) return false;
    }
    return true;
  }

  /**
   * Only names present in featureSubFeatures add keys, and the ImmutableSet drops duplicates.
   * Example: {"wrinkleRemoval", "poreRemoval"} gives {wrinkleLowerFace, wrinkleForehead,
   * wrinkleAroundEyes, pore}.
   */
  private static Set<String> expandFeatures(Set<String> features) {
    final ImmutableSet.Builder<String> featuresSetBuilder = ImmutableSet.builder();
    for (String feature : features) {
      final List<String> subFeatures = featureSubFeatures.get(feature);
      if (!MoreCollections.isEmpty(subFeatures)) {
        for (String subFeature : subFeatures) {
          featuresSetBuilder.add(subFeature);
        }
      }
    }

    return featuresSetBuilder.build();
  }

  /**
   * Passes the camera parameters to the live preview helper and applies them on the preview.
   *
   * @param isFrontCamera true if the front camera is used, false if not.
   * @param width         the original width of the camera image buffer sent to {@link #sendCameraBuffer(CameraFrame)}
   * @param height        the original height of the camera image buffer sent to {@link #sendCameraBuffer(CameraFrame)}
   * @param degrees       the rotation of the image in {@link #sendCameraBuffer(CameraFrame)}
   */
  @Override
  public void onCameraOpened(boolean isFrontCamera, int width, int height, int degrees) {
    // Camera callbacks arrive on a worker thread, unlike the lifecycle methods below, which must
    // run on the main thread.
    Threads.assertWorkerThread();
    livePreviewHelper.onCameraOpened(isFrontCamera, width, height, degrees);
    livePreviewHelper.applyOnPreview();
  }

  public void onCreated() {
    Threads.assertMainThread();
  }

  public void onStarted() {
    Threads.assertMainThread();
  }

  public void onResumed() {
    Threads.assertMainThread();
    // Lifecycle hooks are forwarded to livePreviewHelper only on resume and pause; the other hooks
    // only check the thread.
    livePreviewHelper.onResume();
  }

  public void onPaused() {
    Threads.assertMainThread();
    livePreviewHelper.onPause();
  }

  public void onStopped() {
    Threads.assertMainThread();
  }

  /**
   * Stops live frame processing at once. The bitmap release is queued on executorScheduler, so it
   * follows any setImage or getEmulationImage task already queued there. A release failure is only
   * logged.
   */
  public void onDestroyed() {
    Threads.assertMainThread();

    frameProcessingThread.quit();
    Completable.fromAction(() -> {
      if (originalPicture != null) {
        originalPicture.recycle();
        originalPicture = null;
      }
    })
        .subscribeOn(executorScheduler)
        .subscribe(new CallbackCompletableObserver(
            throwable -> Log.e("SkinEmulation", "release originalPicture failed"),
            Functions.EMPTY_ACTION));
  }

  /**
   * Sends a camera frame to the frame processing thread and the skin smooth renderer.
   *
   * @param cameraFrame Camera frame data
   */
  @Override
  public void sendCameraBuffer(CameraFrame cameraFrame) {
    Threads.assertWorkerThread();

    final FrameProcessingThread.Frame frame = new FrameProcessingThread.Frame();
    frame.data = cameraFrame.data;
    frame.width = cameraFrame.width;
    frame.height = cameraFrame.height;
    // No camera timestamp is passed in; -1 marks the frame as having none.
    frame.timestamp = -1;
    frame.needToResetTracking = cameraFrame.needToResetTracking;
    // The same Frame goes to the analysis thread and then to the renderer.
    frameProcessingThread.sendNewFrame(frame);
    skinSmoothRenderer.render(frame, developerMode);
  }


  /**
   * Runs the analysis on executorScheduler and reports on the main thread. On success,
   * originalPicture and faceAlignData are ready for getEmulationImage. On failure, faceAlignData
   * is null and later emulation calls fail until a good image is set.
   */
  public void setImage(Bitmap bitmap, SkinCare.SetImageCallback callback) {
    Objects.requireNonNull(bitmap, "image can't be null");
    Objects.requireNonNull(callback, "callback can't be null");

    final SkinCare.SetImageCallback callback2 = Proxies.dispatchUncaughtException(SkinCare.SetImageCallback.class, callback);
    Log.d("SkinEmulation", "[setImage] start");
    Disposable disposable = Completable.fromAction(() -> {
      // The previous picture is recycled before it is replaced; callers must not keep using
      // bitmaps they got from it.
      if (originalPicture != null && !originalPicture.isRecycled()) {
        originalPicture.recycle();
      }

      // Drawing onto a new ARGB_8888 bitmap converts the input to that pixel format whatever the
      // caller's format was.
      final Bitmap newPicture = (bitmap == null)
          ? null
          : Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
      if (newPicture != null) {
        Canvas canvas = new Canvas(newPicture);
        canvas.drawBitmap(bitmap, 0, 0, null);
      }

      originalPicture = Bitmaps.copyBitmap(newPicture);

      // Cleared before analysis so that a failure can never leave align data from an earlier image
      // paired with this one.
      faceAlignData = null;

      Preconditions.checkState(skinCareAI.ResetSkinAnalysis(), "reset skin analysis failed");

      // The native buffer is bound to originalPicture for the analysis and must be unlocked in the
      // finally block, whether the analysis succeeds or throws.
      final CImageBuffer mImageBuffer = ImageBufferBridge.lockAndSwap(originalPicture);
      try {


        final SkinCareFaceAlignData faceAlignData = this.faceAlignData = new SkinCareFaceAlignData();

        // quality holds the face area, face frontal and lighting quality levels
        final int[] quality = new int[3];
        boolean analyzed = skinCareAI.AnalyzeSkinCareImage(mImageBuffer, faceAlignData, quality, false);
        // A quality level counts as acceptable only for face area 3, frontal 2, or lighting 2 or
        // 3. Each failing check adds a name with a leading space. Example: bad area and lighting
        // give "Analyze image failed. Bad face area, lighting quality".
        if (!analyzed) {
          Collection<String> collection = new ArrayList<>();
          int faceAreaQuality = quality[0];
          if (faceAreaQuality != 3) {
            Log.e("SkinEmulation", "bad face area quality=" + faceAreaQuality);
            collection.add(" face area");
          }

          int faceFrontalQuality = quality[1];
          if (faceFrontalQuality != 2) {
            Log.e("SkinEmulation", "bad face frontal quality=" + faceFrontalQuality);
            collection.add(" face frontal");
          }

          int lightingQuality = quality[2];
          if (!(lightingQuality == 2 || lightingQuality == 3)) {
            Log.e("SkinEmulation", "bad lighting quality=" + lightingQuality);
            collection.add(" lighting");
          }
          String message = "Bad" + Joiner.on(',').join(collection) + " quality";
          throw new IllegalStateException("Analyze image failed. " + message);
        }
      } catch (Throwable t) {
        // Clears the align data that the analysis partly filled in, so getEmulationImage's null
        // check rejects this image.
        faceAlignData = null;
        throw Unchecked.of(t);
      } finally {
        ImageBufferBridge.unlockAndSwap(mImageBuffer);
      }
    }).subscribeOn(executorScheduler)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(() -> {
          Log.d("SkinEmulation", "[setImage] succeeded");
          callback2.onSuccess();
        }, t -> {
          Log.e("SkinEmulation", "[setImage] failed", t);
          callback2.onFailure(t);
        });
    // Registered with the SDK's shared disposables so that SDK-level disposal can cancel a pending
    // analysis.
    PerfectLib.taskDisposables.add(disposable);
  }

  /**
   * Renders a retouched copy of the image from setImage using the given sub-feature intensities.
   * The result comes back on the main thread with the developer-mode watermark blending applied.
   */
  public void getEmulationImage(Map<String, Integer> emulationValues, SkinCare.GetAnalyzedImageCallback callback) {
    Objects.requireNonNull(emulationValues, "emulationValues can't be null");
    Objects.requireNonNull(callback, "callback can't be null");
    // Immutable snapshot taken on the calling thread; later changes to the caller's map do not
    // reach the background task, and null keys or values fail here.
    final Map<String, Integer> copiedEmulationValues = ImmutableMap.copyOf(emulationValues);
    Log.d("SkinEmulation", "[getSkinEmulationResult] succeeded. copiedEmulationValues=" + copiedEmulationValues);

    final SkinCare.GetAnalyzedImageCallback callback2 = Proxies.dispatchUncaughtException(SkinCare.GetAnalyzedImageCallback.class, callback);
    final Disposable disposable = Single.fromCallable(() -> {
      // Checks run in this order: emulation enabled, every key supported, cached picture valid
      // with align data from a successful analysis.
      if (!skinEmulationEnabled) {
        throw new UnsupportedOperationException("Skin emulation is NOT enabled!");
      } else if (!isSupportedEmulation(copiedEmulationValues)) {
        throw new UnsupportedOperationException("emulationValues contains unsupported type!");
      } else if (!Bitmaps.isValid(originalPicture) || faceAlignData == null) {
        throw new IllegalStateException("Cached bitmap is invalid. SkinCare is already released or never set a valid image.");
      }

      // Works on a copy so that originalPicture stays unretouched and can be used again with other
      // values.
      final Bitmap bitmap = Bitmaps.copyBitmap(originalPicture);
      final CImageBuffer mImageBuffer = ImageBufferBridge.lockAndSwap(bitmap);
      try {
        // The engine writes the emulation result into the copied bitmap's pixels through the
        // locked buffer; a false return fails with "get analyzed image failed".
        Preconditions.checkState(skinCareAI.
                GetSkinEmulationResult(
                    mImageBuffer,
                    faceAlignData,
                    new RemovalParameters(copiedEmulationValues)),
            "get analyzed image failed");

      } finally {
        ImageBufferBridge.unlockAndSwap(mImageBuffer);
      }

      WatermarkBlender.blendDeveloperMode(bitmap);
      return bitmap;
    }).subscribeOn(executorScheduler)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(result -> {
          Log.d("SkinEmulation", "[getSkinEmulationResult] succeeded");
          callback2.onSuccess(result);
        }, t -> {
          Log.e("SkinEmulation", "[getSkinEmulationResult] failed", t);
          callback2.onFailure(t);
        });
    // Registered with the SDK's shared disposables, so a pending render can be cancelled together
    // with other SDK tasks.
    PerfectLib.taskDisposables.add(disposable);
  }
}
