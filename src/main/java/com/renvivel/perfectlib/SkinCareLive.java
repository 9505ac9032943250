/*
 * Runs live skin analysis on a camera preview and draws feature overlays through a GPU filter.
 * `create` checks the license and face-tracking module, gets the feature list and colors from
 * cache or the network, then builds an instance. Building one loads native libraries and model
 * files into `CUISkinCareAI` and installs a filter on the camera view's renderer. Camera frames
 * from `sendCameraBuffer` go to `SkinCareEngineCtrl`, whose thread tracks the face, reads metadata
 * and quality results, and updates the filter under the renderer's draw lock. Main-thread calls
 * pick the displayed feature under the same lock. `release` stops that thread and then notifies
 * the caller.
 */
package com.renvivel.perfectlib;

import static android.opengl.GLES20.GL_CLAMP_TO_EDGE;
import static android.opengl.GLES20.GL_COLOR_ATTACHMENT0;
import static android.opengl.GLES20.GL_FRAMEBUFFER;
import static android.opengl.GLES20.GL_FRAMEBUFFER_BINDING;
import static android.opengl.GLES20.GL_LINEAR;
import static android.opengl.GLES20.GL_RGBA;
import static android.opengl.GLES20.GL_TEXTURE_2D;
import static android.opengl.GLES20.GL_TEXTURE_MAG_FILTER;
import static android.opengl.GLES20.GL_TEXTURE_MIN_FILTER;
import static android.opengl.GLES20.GL_TEXTURE_WRAP_S;
import static android.opengl.GLES20.GL_TEXTURE_WRAP_T;
import static android.opengl.GLES20.GL_UNSIGNED_BYTE;
import static android.opengl.GLES20.GL_VIEWPORT;
import static android.opengl.GLES20.glBindFramebuffer;
import static android.opengl.GLES20.glDeleteFramebuffers;
import static android.opengl.GLES20.glDeleteTextures;
import static android.opengl.GLES20.glGenFramebuffers;
import static android.opengl.GLES20.glGenTextures;
import static android.opengl.GLES20.glGetIntegerv;
import static android.opengl.GLES20.glViewport;

import android.content.Context;
import android.opengl.GLES10;
import android.opengl.GLES20;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.cyberlink.clgpuimage.CLYuvToRgbFilter;
import com.cyberlink.clgpuimage.GPUImageRenderer;
import com.cyberlink.clgpuimage.GetFrameInfoFilter;
import com.cyberlink.clgpuimage.skincare.CLSkinCareLive3DFilter;
import com.cyberlink.clgpuimage.skincare.CLSkinCareLiveFilter;
import com.renvivel.common.PfCommons;
import com.renvivel.common.PfCommonsJni;
import com.renvivel.common.concurrent.Threads;
import com.renvivel.common.gson.GsonHelper;
import com.renvivel.common.io.IO;
import com.renvivel.common.reflect.Proxies;
import com.renvivel.common.utility.Log;
import com.renvivel.common.utility.MoreCollections;
import com.renvivel.perfectlib.core.FrameProcessingThread;
import com.renvivel.perfectlib.core.LivePreviewHelper;
import com.renvivel.perfectlib.core.VenusModel;
import com.renvivel.perfectlib.exceptions.ModuleLoadFailedException;
import com.renvivel.perfectlib.internal.InternalErrorRetriever;
import com.renvivel.perfectlib.internal.ModuleConfig;
import com.renvivel.perfectlib.jniproxy.CUISkinCareAI;
import com.renvivel.perfectlib.makeupcam.camera.SkinCare3;
import com.renvivel.perfectlib.ymk.clflurry.MCSDKCreateFunctionalityEvent;
import com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager.skincare3.SkinCareInfoTask;
import com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager.skincare3.SkinCareInfoResponse;
import com.renvivel.thirdparty.com.getkeepsafe.relinker.ReLinker;
import com.renvivel.thirdparty.com.google.common.base.Preconditions;
import com.renvivel.thirdparty.com.google.common.collect.ImmutableList;
import com.renvivel.thirdparty.com.google.common.util.concurrent.Uninterruptibles;
import com.renvivel.thirdparty.com.google.gson.reflect.TypeToken;
import com.renvivel.thirdparty.io.reactivex.Completable;
import com.renvivel.thirdparty.io.reactivex.Single;
import com.renvivel.thirdparty.io.reactivex.android.schedulers.AndroidSchedulers;
import com.renvivel.thirdparty.io.reactivex.functions.Consumer;
import com.renvivel.thirdparty.io.reactivex.internal.observers.ConsumerSingleObserver;
import com.renvivel.thirdparty.io.reactivex.schedulers.Schedulers;

import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Lifecycle, feature and release methods assert the main thread; `onCameraOpened` and
 * `sendCameraBuffer` assert a worker thread instead.
 */
public final class SkinCareLive implements CameraOperator {
  /**
   * Feature keys exactly as given by `FeatureInfo`; they can include features whose model file was
   * not found. `getAvailableFeatures` returns this list.
   */
  private final List<String> availableFeatures;
  /**
   * Listed features whose model path resolved, in the order `loadModelsForFeatures` checks them.
   * `analyzeLiveSkinFeature` requires a name to be in both this list and `availableFeatures`.
   */
  private final List<String> supportedFeatures;
  /**
   * Taken from `featureInfo.isAvailable`. When true, the moisture and oiliness models are loaded
   * even if not listed, and the skin-type family of features is accepted without list checks.
   */
  private final boolean fitzpatrickDetection;
  /**
   * Taken from `featureInfo.isEditable`; when true, the redness model is loaded even if redness is
   * not listed.
   */
  private final boolean skinTypeSensitive;
  private final CUISkinCareAI skinCareAI;
  /**
   * Null until the first `release`. Once set, `sendCameraBuffer` throws. It holds one cached
   * `Single`, so repeated `release` calls share a single teardown run.
   */
  private final AtomicReference<Single<String>> releaseTask = new AtomicReference<>();
  private final Set<String> featureNames = new HashSet<>();
  private final SkinCareEngineCtrl engine;

  /**
   * Called once for each processed frame, through `PfCommons.post`, while a callback is set; it
   * receives copies of that frame's check and lighting results.
   */
  @FunctionalInterface
  public interface SkinAnalysisCallback {
    void onAnalyze(SkinCareQualityCheck data);
  }

  /**
   * Both methods are reached on the Android main thread, through a proxy built by
   * `Proxies.dispatchUncaughtException`.
   */
  public interface CreateCallback {
    void onSuccess(SkinCareLive instance);
    void onFailure(Throwable e);
  }

  /**
   * Fires once for each `release` call, including calls made while a release is already running.
   */
  public interface ReleaseCallback {
    /**
     * This method will be called in UI thread.
     */
    void onReleased();
  }

  /**
   * Holds the engine's `currentFeature`. `NONE` means no feature is shown. `SKIN_TYPE`,
   * `T_ZONE_ONLY` and `U_ZONE_ONLY` all drive the native "skin_type" detector with different
   * display modes.
   */
  enum SkinFeature {
    DARK_CIRCLE,
    DARK_CIRCLE_V2,
    MOISTURE,
    OILINESS,
    REDNESS,
    TEXTURE,
    WRINKLE,
    AGE_SPOT,
    EYE_BAG,
    ACNE,
    PORE,
    TEXTURE_STREAM,
    RADIANCE,
    FIRMNESS,
    DROOPY_UPPER_EYELID,
    DROOPY_LOWER_EYELID,
    TEARTROUGH,
    SKIN_TYPE,
    T_ZONE_ONLY,
    U_ZONE_ONLY,
    NONE,
  }

  /**
   * Gives the native feature string for an enum value, the reverse of the switch in
   * `analyzeLiveSkinFeature`. `NONE` yields the empty string, the same value
   * `clearLiveSkinFeature` passes to the native detector.
   */
  static String featureName(SkinFeature feature) {
    String name = "";
    switch (feature) {
      case DARK_CIRCLE: name = "dark_circle"; break;
      case DARK_CIRCLE_V2: name = "dark_circle_v2"; break;
      case MOISTURE: name = "moisture"; break;
      case OILINESS: name = "oiliness"; break;
      case REDNESS: name = "redness"; break;
      case TEXTURE: name = "texture"; break;
      case WRINKLE: name = "wrinkle"; break;
      case AGE_SPOT: name = "age_spot"; break;
      case EYE_BAG: name = "eye_bag"; break;
      case ACNE: name = "acne"; break;
      case PORE: name = "pore"; break;
      case TEXTURE_STREAM: name = "texture_stream"; break;
      case RADIANCE: name = "radiance"; break;
      case FIRMNESS: name = "firmness"; break;
      case DROOPY_UPPER_EYELID: name = "droopy_upper_eyelid"; break;
      case DROOPY_LOWER_EYELID: name = "droopy_lower_eyelid"; break;
      case TEARTROUGH: name = "teartrough"; break;
      case SKIN_TYPE: name = "skin_type"; break;
      case T_ZONE_ONLY: name = "t_zone_only"; break;
      case U_ZONE_ONLY: name = "u_zone_only"; break;
      case NONE:
      default:
        break;
    }

    return name;
  }

  /**
   * Joins the first four paths with '|' (for example "a","b","c","d" gives "a|b|c|d"); the only
   * caller passes exactly four. It returns "" for an empty array or when any of the four is empty,
   * so the combined feature is later treated as having no model.
   */
  private static String joinModelPaths(String featureName,
                                       String... modelPaths) {
    if (MoreCollections.isEmpty(modelPaths)) {
      Log.i("SkinCareLive", featureName + " modelPaths is empty");
      return "";
    }

    final StringBuilder stringBuilder = new StringBuilder();
    for (int idx = 0; idx < 4; ++idx) {
      String modelFilePath = modelPaths[idx];
      if (TextUtils.isEmpty(modelFilePath)) {
        Log.w("SkinCareLive", "one of the " + featureName + " model file doesn't exist");
        return "";
      }

      stringBuilder.append(modelFilePath).append('|');
    }

    // Drops the '|' appended after the last path.
    stringBuilder.setLength(stringBuilder.length() - 1);
    return stringBuilder.toString();
  }

  /**
   * For each native model group it asks for a version, resolves that version to a path from assets
   * or the file system, hands the path over, and for the first two groups confirms the model
   * loaded. Failures inside the try are rethrown as `ModuleLoadFailedException`. Returns the
   * requested features that have a model file.
   */
  private List<String> loadModelsForFeatures(Collection<String> features) {
    final Context context = PfCommons.getApplicationContext();
    final PerfectLib.ModelPath modelPath = PerfectLib.configuration.modelPath;
    final ImmutableList.Builder<String> builder = ImmutableList.builder();

    try {
      // Two slots: index 0 names the Davinci model and index 1 the Venus model, for the live
      // pipeline.
      final String[] internalModelVersions = new String[2];
      Preconditions.checkState(skinCareAI.GetInternalModelVersionLive(internalModelVersions));
      Log.d("SkinCareLive", "internal model versions (live)=" + Arrays.toString(internalModelVersions));

      // Each path is chosen by `modelPath.isAssets`: an asset lookup passes a name prefix,
      // extension and version, while a file lookup passes the version only.
      final String davinciModelPath = modelPath.isAssets
          ? VenusModel.Assets.getPath(context, modelPath.path, new VenusModel.Assets("YMK_Davinci_", ".mnn", internalModelVersions[0]))
          : VenusModel.Files.getPath(modelPath.path, new VenusModel.Files(internalModelVersions[0]));

      final String venusModelPath = modelPath.isAssets
          ? VenusModel.Assets.getPath(context, modelPath.path, new VenusModel.Assets("YMK_Venus_", ".mnn", internalModelVersions[1]))
          : VenusModel.Files.getPath(modelPath.path, new VenusModel.Files(internalModelVersions[1]));

      // set internal model paths
      long nanoStart = System.nanoTime();
      // The two load calls are timed and logged. The `IsModelLoadedLive` check that follows stops
      // loading early if the models did not take.
      Preconditions.checkState(skinCareAI.SetInternalModelPathsLive(davinciModelPath, venusModelPath));
      long elapsedMillis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - nanoStart);
      Log.d("SkinCareLive", "SetInternalModelPathsLive in " + elapsedMillis + " ms");
      Preconditions.checkState(skinCareAI.IsModelLoadedLive());

      // A second Davinci/Venus pair is resolved the same way for the non-live calls
      // (`GetInternalModelVersion` / `SetInternalModelPaths`).
      final String[] exportModelVersions = new String[2];
      Preconditions.checkState(skinCareAI.GetInternalModelVersion(exportModelVersions));
      Log.d("SkinCareLive", "internal model versions=" + Arrays.toString(exportModelVersions));

      final String davinciExportModelPath = modelPath.isAssets
              ? VenusModel.Assets.getPath(context, modelPath.path, new VenusModel.Assets("YMK_Davinci_", ".mnn", exportModelVersions[0]))
              : VenusModel.Files.getPath(modelPath.path, new VenusModel.Files(exportModelVersions[0]));

      final String venusExportModelPath = modelPath.isAssets
              ? VenusModel.Assets.getPath(context, modelPath.path, new VenusModel.Assets("YMK_Venus_", ".mnn", exportModelVersions[1]))
              : VenusModel.Files.getPath(modelPath.path, new VenusModel.Files(exportModelVersions[1]));

      // set internal model paths
      nanoStart = System.nanoTime();
      Preconditions.checkState(skinCareAI.SetInternalModelPaths(davinciExportModelPath, venusExportModelPath));
      elapsedMillis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - nanoStart);
      Log.d("SkinCareLive", "SetInternalModelPaths in " + elapsedMillis + " ms");
      Preconditions.checkState(skinCareAI.IsModelLoaded());

      // The pose model has a single version slot; its path variable is reused below for the
      // faceart model.
      String[] version = new String[1];
      Preconditions.checkState(skinCareAI.GetFace3DPoseModelLiveVersion(version));
      String modelPathForFilePose = modelPath.isAssets
              ? VenusModel.Assets.getPath(context, modelPath.path, new VenusModel.Assets("pose_", ".model", version[0]))
              : VenusModel.Files.getPath(modelPath.path, new VenusModel.Files(version[0]));
      nanoStart = System.nanoTime();
      Preconditions.checkState(skinCareAI.SetFace3DPoseModelLivePath(modelPathForFilePose));
      elapsedMillis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - nanoStart);
      Log.d("SkinCareLive", "SetFace3DPoseModelLivePath in " + elapsedMillis + " ms");

      String[] faceartVersion = new String[1];
      Preconditions.checkState(skinCareAI.Get3DFaceartModelLiveVersion(faceartVersion));
      modelPathForFilePose = modelPath.isAssets
              ? VenusModel.Assets.getPath(context, modelPath.path, new VenusModel.Assets("faceart_", ".model", faceartVersion[0]))
              : VenusModel.Files.getPath(modelPath.path, new VenusModel.Files(faceartVersion[0]));
      nanoStart = System.nanoTime();
      Preconditions.checkState(skinCareAI.Set3DFaceartModelLivePath(modelPathForFilePose));
      elapsedMillis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - nanoStart);
      Log.d("SkinCareLive", "Set3DFaceartModelLivePath in " + elapsedMillis + " ms");

      // Three slots, in order: backlighting, exposure and uneven-lighting models. They are passed
      // to `SetBadLightingModelPath` in that same order.
      final String[] badLightingModelVersions = new String[3];
      Preconditions.checkState(skinCareAI.GetBadLightingModelVersion(badLightingModelVersions));
      Log.d("SkinCareLive", "bad lighting model versions=" + Arrays.toString(badLightingModelVersions));

      final String backlightingModelPath = modelPath.isAssets
          ? VenusModel.Assets.getPath(context, modelPath.path, new VenusModel.Assets("backlighting_net_", ".bin", badLightingModelVersions[0]))
          : VenusModel.Files.getPath(modelPath.path, new VenusModel.Files(badLightingModelVersions[0]));

      final String exposureModelPath = modelPath.isAssets
          ? VenusModel.Assets.getPath(context, modelPath.path,  new VenusModel.Assets("exposure_net_", ".bin", badLightingModelVersions[1]))
          : VenusModel.Files.getPath(modelPath.path, new VenusModel.Files(badLightingModelVersions[1]));

      final String unevenLightingModelPath = modelPath.isAssets
          ? VenusModel.Assets.getPath(context, modelPath.path,  new VenusModel.Assets("uneven_lighting_net_", ".bin", badLightingModelVersions[2]))
          : VenusModel.Files.getPath(modelPath.path, new VenusModel.Files(badLightingModelVersions[2]));

      nanoStart = System.nanoTime();
      Preconditions.checkState(skinCareAI.SetBadLightingModelPath(backlightingModelPath, exposureModelPath, unevenLightingModelPath));
      elapsedMillis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - nanoStart);
      Log.d("SkinCareLive", "SetBadLightingModelPath in " + elapsedMillis + " ms");

      // Eighteen slots, in this order: 0 skin map, 1 skin age, 2 dark circle, 3 moisture, 4
      // oiliness, 5 redness, 6 texture, 7 wrinkle, 8 age spot, 9 acne (four '|'-separated
      // versions), 10 eye bag, 11 dark circle v2, 12 pore, 13 radiance, 14 firmness, 15 upper
      // eyelid, 16 lower eyelid, 17 teartrough.
      final String nSkinCareModelVersions[] = new String[18];
      Preconditions.checkState(skinCareAI.GetSkinCareLiveModelVersions(nSkinCareModelVersions));
      Log.d("SkinCareLive", "skin care model versions=" + Arrays.toString(nSkinCareModelVersions));

      // Skin map and skin age use `getPath` and are required, as checked further down. The feature
      // models below use `getPathIfExist`, and `addFeatureIfEnabled` tests their result for
      // emptiness.
      final String skinMapModelPath = modelPath.isAssets
          ? VenusModel.Assets.getPath(context, modelPath.path, new VenusModel.Assets("skin_map_model_", ".mnn", nSkinCareModelVersions[0]))
          : VenusModel.Files.getPath(modelPath.path, new VenusModel.Files(nSkinCareModelVersions[0]));

      final String skinAgeModelPath = modelPath.isAssets
          ? VenusModel.Assets.getPath(context, modelPath.path, new VenusModel.Assets("skin_age_model_", ".mnn", nSkinCareModelVersions[1]))
          : VenusModel.Files.getPath(modelPath.path, new VenusModel.Files(nSkinCareModelVersions[1]));

      final String darkCircleModelPath = modelPath.isAssets
          ? VenusModel.Assets.getPathIfExist(context, modelPath.path, new VenusModel.Assets("skin_dark_circle_model_", ".mnn", nSkinCareModelVersions[2]))
          : VenusModel.Files.getPathIfExist(modelPath.path, new VenusModel.Files(nSkinCareModelVersions[2]));

      final String moistureModelPath = modelPath.isAssets
          ? VenusModel.Assets.getPathIfExist(context, modelPath.path, new VenusModel.Assets("skin_moisture_model_", ".mnn", nSkinCareModelVersions[3]))
          : VenusModel.Files.getPathIfExist(modelPath.path, new VenusModel.Files(nSkinCareModelVersions[3]));

      final String oilinessModelPath = modelPath.isAssets
          ? VenusModel.Assets.getPathIfExist(context, modelPath.path, new VenusModel.Assets("skin_oiliness_model_", ".mnn", nSkinCareModelVersions[4]))
          : VenusModel.Files.getPathIfExist(modelPath.path, new VenusModel.Files(nSkinCareModelVersions[4]));

      final String rednessModelPath = modelPath.isAssets
          ? VenusModel.Assets.getPathIfExist(context, modelPath.path, new VenusModel.Assets("skin_redness_model_", ".mnn", nSkinCareModelVersions[5]))
          : VenusModel.Files.getPathIfExist(modelPath.path, new VenusModel.Files(nSkinCareModelVersions[5]));

      final String textureModelPath = modelPath.isAssets
          ? VenusModel.Assets.getPathIfExist(context, modelPath.path, new VenusModel.Assets("skin_texture_model_", ".mnn", nSkinCareModelVersions[6]))
          : VenusModel.Files.getPathIfExist(modelPath.path, new VenusModel.Files(nSkinCareModelVersions[6]));

      final String wrinkleModelPath = modelPath.isAssets
          ? VenusModel.Assets.getPathIfExist(context, modelPath.path, new VenusModel.Assets("skin_wrinkle_model_", ".mnn", nSkinCareModelVersions[7]))
          : VenusModel.Files.getPathIfExist(modelPath.path, new VenusModel.Files(nSkinCareModelVersions[7]));

      final String ageSpotModelPath = modelPath.isAssets
          ? VenusModel.Assets.getPathIfExist(context, modelPath.path, new VenusModel.Assets("skin_age_spot_model_", ".mnn", nSkinCareModelVersions[8]))
          : VenusModel.Files.getPathIfExist(modelPath.path, new VenusModel.Files(nSkinCareModelVersions[8]));

      // The regex "\\|" splits on a literal pipe. Indexes 0–3 give the blackhead, whitehead,
      // inflammatory and hair-exclusion versions.
      final String[] acneModelPaths = nSkinCareModelVersions[9].split("\\|");
      final String blackModelPath = modelPath.isAssets
          ? VenusModel.Assets.getPathIfExist(context, modelPath.path, new VenusModel.Assets("skin_acne_blackhead_model_", ".mnn", acneModelPaths[0]))
          : VenusModel.Files.getPathIfExist(modelPath.path, new VenusModel.Files(acneModelPaths[0]));

      final String whiteModelPath = modelPath.isAssets
          ? VenusModel.Assets.getPathIfExist(context, modelPath.path, new VenusModel.Assets("skin_acne_whitehead_model_", ".mnn", acneModelPaths[1]))
          : VenusModel.Files.getPathIfExist(modelPath.path, new VenusModel.Files(acneModelPaths[1]));

      final String inflammatoryModelPath = modelPath.isAssets
          ? VenusModel.Assets.getPathIfExist(context, modelPath.path, new VenusModel.Assets("skin_acne_inflammatory_model_", ".mnn", acneModelPaths[2]))
          : VenusModel.Files.getPathIfExist(modelPath.path, new VenusModel.Files(acneModelPaths[2]));

      final String excludeHairModelPath = modelPath.isAssets
          ? VenusModel.Assets.getPathIfExist(context, modelPath.path, new VenusModel.Assets("acne_exclude_hair_", ".mnn", acneModelPaths[3]))
          : VenusModel.Files.getPathIfExist(modelPath.path, new VenusModel.Files(acneModelPaths[3]));

      // The four acne paths become one '|'-joined string; if any of them is empty, the whole acne
      // feature gets "".
      final String acneModelPath = SkinCareLive.joinModelPaths("acne", blackModelPath, whiteModelPath, inflammatoryModelPath, excludeHairModelPath);

      final String eyeBagModelPath = modelPath.isAssets
          ? VenusModel.Assets.getPathIfExist(context, modelPath.path, new VenusModel.Assets("skin_eye_bag_model_", ".mnn", nSkinCareModelVersions[10]))
          : VenusModel.Files.getPathIfExist(modelPath.path, new VenusModel.Files(nSkinCareModelVersions[10]));

      final String darkCircleV2ModelPath = modelPath.isAssets
          ? VenusModel.Assets.getPathIfExist(context, modelPath.path, new VenusModel.Assets("skin_dark_circle_v2_model_", ".mnn", nSkinCareModelVersions[11]))
          : VenusModel.Files.getPathIfExist(modelPath.path, new VenusModel.Files(nSkinCareModelVersions[11]));

      final String poreModelPath = modelPath.isAssets
          ? VenusModel.Assets.getPathIfExist(context, modelPath.path, new VenusModel.Assets("skin_pore_model_", ".mnn", nSkinCareModelVersions[12]))
          : VenusModel.Files.getPathIfExist(modelPath.path, new VenusModel.Files(nSkinCareModelVersions[12]));

      final String radianceModelPath = modelPath.isAssets
          ? VenusModel.Assets.getPathIfExist(context, modelPath.path, new VenusModel.Assets("skin_radiance_model_", ".mnn", nSkinCareModelVersions[13]))
          : VenusModel.Files.getPathIfExist(modelPath.path, new VenusModel.Files(nSkinCareModelVersions[13]));

      final String firmnessModelPath = modelPath.isAssets
          ? VenusModel.Assets.getPathIfExist(context, modelPath.path, new VenusModel.Assets("skin_sag_contour_model_", ".mnn", nSkinCareModelVersions[14]))
          : VenusModel.Files.getPathIfExist(modelPath.path, new VenusModel.Files(nSkinCareModelVersions[14]));

      // Both eyelid features use the "skin_sag_eye_model_" prefix but read different version slots
      // (15 and 16).
      final String droopyUpperEyelidModelPath = modelPath.isAssets
          ? VenusModel.Assets.getPathIfExist(context, modelPath.path, new VenusModel.Assets("skin_sag_eye_model_", ".mnn", nSkinCareModelVersions[15]))
          : VenusModel.Files.getPathIfExist(modelPath.path, new VenusModel.Files(nSkinCareModelVersions[15]));

      final String droopyLowerEyelidModelPath = modelPath.isAssets
          ? VenusModel.Assets.getPathIfExist(context, modelPath.path, new VenusModel.Assets("skin_sag_eye_model_", ".mnn", nSkinCareModelVersions[16]))
          : VenusModel.Files.getPathIfExist(modelPath.path, new VenusModel.Files(nSkinCareModelVersions[16]));

      // Unlike the other features, the asset branch names a single fixed file, while the file
      // branch uses version slot 17.
      final String teartroughModelPath = modelPath.isAssets
              ? VenusModel.Assets.getPathIfExist(context, modelPath.path, new VenusModel.Assets("20240617_teartrough_fp16.mnn"))
              : VenusModel.Files.getPathIfExist(modelPath.path, new VenusModel.Files(nSkinCareModelVersions[17]));

      // `checkArgument` throws `IllegalArgumentException`, which the catch below rethrows as
      // `ModuleLoadFailedException`.
      Preconditions.checkArgument(TextUtils.isEmpty(skinMapModelPath) == false, "skin map model doesn't exist");

      Preconditions.checkArgument(TextUtils.isEmpty(skinAgeModelPath) == false, "skin age model doesn't exist");

      // Each call adds the feature to the returned list only when it is requested and has a model.
      // Moisture and oiliness fall back on `fitzpatrickDetection` and redness on
      // `skinTypeSensitive`. Example: features=[wrinkle], `fitzpatrickDetection` true, moisture
      // model present: moisture returns true and is loaded, but the list stays [wrinkle].
      boolean darkCircle = addFeatureIfEnabled(builder, features, "dark_circle", darkCircleModelPath);
      boolean moisture = addFeatureIfEnabled(builder, features, "moisture", moistureModelPath, fitzpatrickDetection);
      boolean oiliness = addFeatureIfEnabled(builder, features, "oiliness", oilinessModelPath, fitzpatrickDetection);
      boolean redness = addFeatureIfEnabled(builder, features, "redness", rednessModelPath, skinTypeSensitive);
      boolean texture = addFeatureIfEnabled(builder, features, "texture", textureModelPath);
      boolean wrinkle = addFeatureIfEnabled(builder, features, "wrinkle", wrinkleModelPath);
      boolean ageSpot = addFeatureIfEnabled(builder, features, "age_spot", ageSpotModelPath);
      boolean acne = addFeatureIfEnabled(builder, features, "acne", acneModelPath);
      boolean eyeBag = addFeatureIfEnabled(builder, features, "eye_bag", eyeBagModelPath);
      boolean darkCircleV2 = addFeatureIfEnabled(builder, features, "dark_circle_v2", darkCircleV2ModelPath);
      boolean pore = addFeatureIfEnabled(builder, features, "pore", poreModelPath);
      boolean radiance = addFeatureIfEnabled(builder, features, "radiance", radianceModelPath);
      boolean firmness = addFeatureIfEnabled(builder, features, "firmness", firmnessModelPath);
      boolean droopyUpperEyelid = addFeatureIfEnabled(builder, features, "droopy_upper_eyelid", droopyUpperEyelidModelPath);
      boolean droopyLowerEyelid = addFeatureIfEnabled(builder, features, "droopy_lower_eyelid", droopyLowerEyelidModelPath);
      boolean teartrough = addFeatureIfEnabled(builder, features, "teartrough", teartroughModelPath);

      nanoStart = System.nanoTime();
      // Argument order must follow the version-slot order above. A disabled or missing feature
      // passes null in place of its path, while skin map and skin age are always passed.
      Preconditions.checkState(skinCareAI.SetSkinCareLiveModelPaths(
              skinMapModelPath,
              skinAgeModelPath,
              darkCircle ? darkCircleModelPath : null,
              moisture ? moistureModelPath : null,
              oiliness ? oilinessModelPath : null,
              redness ? rednessModelPath : null,
              texture ? textureModelPath : null,
              wrinkle ? wrinkleModelPath : null,
              ageSpot ? ageSpotModelPath : null,
              acne ? acneModelPath : null,
              eyeBag ? eyeBagModelPath : null,
              darkCircleV2 ? darkCircleV2ModelPath : null,
              pore ? poreModelPath : null,
              radiance ? radianceModelPath : null,
              firmness ? firmnessModelPath : null,
              droopyUpperEyelid ? droopyUpperEyelidModelPath : null,
              droopyLowerEyelid ? droopyLowerEyelidModelPath : null,
              teartrough ? teartroughModelPath : null
      ), "skin care model set failed");
      elapsedMillis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - nanoStart);
      Log.d("SkinCareLive", "SetSkinCareModelPaths in " + elapsedMillis + " ms");
    } catch (Throwable e) {
      Log.e("SkinCareLive", "Module load failed", e);
      throw new ModuleLoadFailedException(e);
    }

    // These calls sit outside the try, so a failure here throws `IllegalStateException` unwrapped.
    // Frame processing reads the quality and lighting results enabled here, and its metadata
    // arrays hold one face to match the limit of 1.
    Preconditions.checkState(skinCareAI.EnableSkinCareFaceQualityCheck(true));
    Preconditions.checkState(skinCareAI.SetIsBadLightingDetectionEnabled(true));
    Preconditions.checkState(skinCareAI.SetMaxDetectedFaceNumber(1));

    // Order follows the `addFeatureIfEnabled` calls above, not the order of the input collection.
    return builder.build();
  }

  /**
   * Adds a subscriber to the cached release task. The teardown runs once, and later subscribers
   * get the cached name. The callback fires on the main thread when the task terminates. Upstream
   * `onErrorReturn` turns errors into a value, so the error consumer is not expected to run.
   */
  private void observeRelease(ReleaseCallback releaseCallback) {
    releaseTask.get()
            .observeOn(AndroidSchedulers.mainThread())
            .doOnTerminate(releaseCallback::onReleased)
            .subscribe(
                    new ConsumerSingleObserver<>(
                            name -> Log.d("SkinCareLive", "Instance released."),
                            e -> {
                              throw new AssertionError("Shouldn't get here.");
                            }
                    )
            );
  }

  /**
   * Sends each feature/color pair to the native side and stops with `IllegalStateException` at the
   * first pair it rejects; an empty map changes nothing.
   */
  private static void setFeatureColors(CUISkinCareAI skinCareAI,
                                       Map<String, String> colorMap) {
    for (Map.Entry<String, String> entry : colorMap.entrySet()) {
      Preconditions.checkState(skinCareAI.SetIndividualSkinCareAIFeatureColor(entry.getKey(), entry.getValue()),
          "Set feature color failed. key=" + entry.getKey() + ", value=" + entry.getValue());
    }
  }

  /**
   * Decision order: a requested feature is added and returns true only if its path is non-empty.
   * An unrequested feature returns true without being added only when at least one flag is passed,
   * every flag is true, and the path is non-empty. With no flags, or any flag false, it returns
   * false. A requested feature ignores the flags.
   */
  private static boolean addFeatureIfEnabled(ImmutableList.Builder<String> builder,
                                             Collection<String> availableFeatures,
                                             String feature,
                                             CharSequence modelPath,
                                             boolean... defaultIfEmpty) {
    final boolean result;

    if (availableFeatures.contains(feature)) {
      if (TextUtils.isEmpty(modelPath) == false) {
        builder.add(feature);
        result = true;
      } else {
        Log.w("SkinCareLive", feature + " is enabled but the model file doesn't exist");
        result = false;
      }
    } else if (defaultIfEmpty.length > 0) {
      boolean allTrue = true;
      for (boolean b : defaultIfEmpty) {
        if (!b) {
          allTrue = false;
          break;
        }
      }

      if (allTrue) {
        if (TextUtils.isEmpty(modelPath) == false) {
          result = true;
        } else {
          Log.w("SkinCareLive", "flags are true but the model file doesn't exist");
          result = false;
        }
      } else {
        result = false;
      }
    } else {
      result = false;
    }

    return result;
  }

  /**
   * Built inside the `create` pipeline, not on the main thread directly. The three native
   * libraries are loaded before `CUISkinCareAI` is constructed. Models are loaded before the
   * engine is built, because the engine's constructor already calls into `skinCareAI`.
   */
  private SkinCareLive(CameraView cameraView,
                       FeatureInfo featureInfo) {
    final Context context = PfCommons.getApplicationContext();
    ReLinker.loadLibrary(context, "PFMNN");
    ReLinker.loadLibrary(context, "venus_tracking");
    ReLinker.loadLibrary(context, "venus_skincare");
    // The directory prefix plus the file name gives the full path of the skin-care library handed
    // to `CUISkinCareAI`.
    final String nativeLibraryPath = IO.makeDirPrefix(PfCommonsJni.getNativeLibraryPath());
    final String venusSkinCareNativeLibraryPath = nativeLibraryPath + "libvenus_skincare.so";
    skinCareAI = new CUISkinCareAI(venusSkinCareNativeLibraryPath);

    availableFeatures = featureInfo.keys;
    fitzpatrickDetection = featureInfo.isAvailable;
    skinTypeSensitive = featureInfo.isEditable;

    supportedFeatures = loadModelsForFeatures(featureInfo.keys);

    // The two sizes differ when a requested feature had no model file, or when keys repeat;
    // fallback-loaded features are never counted in either list.
    if (supportedFeatures.size() != featureInfo.keys.size()) {
      Log.w("SkinCareLive", "Some unsupported features are removed. before=" + featureInfo.keys + "; after=" + supportedFeatures);
    }

    final GPUImageRenderer gpuImageRenderer = cameraView.getGPUImage().getRender();
    // Lets the engine queue work on the camera view's event queue.
    final Consumer<Runnable> requestFrameRenderer = cameraView::queueEvent;

    // The engine constructor installs its filter on the renderer; `requestRender` then asks for a
    // redraw with it.
    engine = new SkinCareEngineCtrl(skinCareAI, gpuImageRenderer, requestFrameRenderer);
    cameraView.requestRender();

    // Colors are applied last; a rejected color makes construction fail even though models and the
    // engine are already set up.
    setFeatureColors(skinCareAI, featureInfo.values);
  }

  /**
   * Must be called on the main thread after SDK init, with non-null arguments. The license and
   * face-tracking checks run when the chain is subscribed. The feature query is subscribed on the
   * io scheduler, and `map` builds the instance from its result. Errors pass through
   * `InternalErrorRetriever` before `onFailure`. The analytics event is sent only on success, and
   * both callbacks run on the main thread.
   */
  public static void create(CameraView cameraView,
                            CreateCallback createCallback) {
    Threads.assertMainThread();

    if (!PerfectLib.isSdkInitialized()) {
      throw new IllegalStateException("PerfectLib.init() must be called first.");
    }

    Objects.requireNonNull(cameraView, "cameraView can't be null");
    Objects.requireNonNull(createCallback, "createCallback can't be null");

    // Deferred, so Preferences are read at subscription time on the io scheduler rather than when
    // `create` is called.
    final Single<FeatureInfo> single = Single.defer(() ->
    {
      Log.d("SkinCareLive", "[queryFeatureInfo] start");
      // An empty cached feature list means nothing usable is stored, so the network result must be
      // awaited.
      final boolean backendApiNeedQuery = Preferences.getFeatureList().isEmpty();
      final String featureListJson = PerfectLib.getSkinCareFeatureList();
      final List<ServiceList.Service> services = GsonHelper.GSON.fromJson(featureListJson,  new TypeToken<List<ServiceList.Service>>() {
      }.getType());
      // Only logs the live features of the first service whose name contains "skincare", then
      // stops.
      for (ServiceList.Service service : services) {
        if (service.serviceName.contains("skincare")) {
          final SkincareService.SkincareServiceConfig s3CareConfig = SkincareService.getInstance().getConfig(service);
          Log.d("SkinCareLive", "[queryFeatureInfo] SkincareLive enabled");
          Log.d("SkinCareLive", "[queryFeatureInfo] Available live features= " + s3CareConfig.liveConfig.features);
          break;
        }
      }

      // Saves the queried color map and check-inventory value to Preferences, then builds
      // `FeatureInfo` from Preferences. A missing response or result throws `NullPointerException`
      // with the given message and fails this `Single`.
      final Single<FeatureInfo> updateFeature = SkinCareInfoTask.query()
              .map(response ->
              {
                SkinCareInfoResponse jsonResponse = Objects.requireNonNull(
                        response.getResult(), "No response from server.");
                SkinCareInfoResponse.SkinCareResult result = Objects.requireNonNull(
                        jsonResponse.result, "No result in response.");
                Map<String, String> colorMap = result.featureColor;
                Log.d("SkinCareLive", "[queryFeatureInfo] queried color map=" + colorMap);
                Preferences.saveColorMap(colorMap);

                String checkInventory = result.CheckInventory;
                Log.d("SkinCareLive", "[queryFeatureInfo] queried check inventory =" + checkInventory);
                Preferences.saveCheckInventory(checkInventory);

                FeatureInfo featureInfo = new FeatureInfo(
                        Preferences.getFeatureLiveList(),
                        Preferences.getColorMap(),
                        Preferences.getCheckInventory(),
                        Preferences.getFitzpatrickDetection(),
                        Preferences.getSkinTypeDetection(),
                        Preferences.getSkinTypeSensitive(),
                        Preferences.getFeatureHD()
                );
                return featureInfo;
              });

      if (backendApiNeedQuery) {
        Log.d("SkinCareLive", "[queryFeatureInfo] wait for request");

        return updateFeature;
      } else {
        // With a cache present, the refresh runs without being awaited and its outcome is only
        // logged. The value returned below is read from Preferences right after the refresh
        // starts.
        updateFeature.subscribe(
                new ConsumerSingleObserver<>(
                        featureInfo -> Log.d("SkinCareLive", "[queryFeatureInfo] New skin care live features updated."),
                        e -> Log.e("SkinCareLive", "[queryFeatureInfo] Update skin care live features failed.", e)
                )
        );

        Log.d("SkinCareLive", "[queryFeatureInfo] use the cache");

        {
          return Single.just(
          new FeatureInfo(
                  Preferences.getFeatureLiveList(),
                  Preferences.getColorMap(),
                  Preferences.getCheckInventory(),
                  Preferences.getFitzpatrickDetection(),
                  Preferences.getSkinTypeDetection(),
                  Preferences.getSkinTypeSensitive(),
                  Preferences.getFeatureHD()
          ));
        }
      }
    })
                                 .subscribeOn(Schedulers.io())
                                 .doOnSuccess(featureInfo -> Log.d("SkinCareLive", "[queryFeatureInfo] succeeded. featureMode=" + featureInfo))
                                 .doOnError(e -> Log.e("SkinCareLive", "[queryFeatureInfo] failed", e));

    final boolean isDeveloperMode = PerfectLib.configuration.isDeveloperMode;
    // Wraps the caller's callback with `Proxies.dispatchUncaughtException` before any result is
    // delivered.
    final CreateCallback proxyCreateCallback = Proxies.dispatchUncaughtException(CreateCallback.class, createCallback);

    Completable.fromAction(
            () -> {
              // Fails with `UnsupportedOperationException` when the SDK's enabled functionalities
              // lack `SKIN_CARE`.
              if (!PerfectLib.enabledFunctionalities.contains(Functionality.SKIN_CARE)) {
                throw new UnsupportedOperationException("Doesn't have a valid license.");
              }

              // Fails when the module configuration reports no face-tracking support.
              if (ModuleConfig.SUPPORT_FACE_TRACKING == false) {
                throw new ModuleLoadFailedException("Module 'PerfectLibFaceTracking' is missing.");
              }
            })
               .andThen(single)
               .map(featureInfo -> new SkinCareLive(cameraView, featureInfo))
               .doOnSuccess(skinCareLive -> Log.d("SkinCareLive", "[createInstance] succeeded"))
               .doOnError(e -> Log.e("SkinCareLive", "[createInstance] failed", e))
               .onErrorResumeNext(InternalErrorRetriever::onErrorResumeSingle)
               .doOnSuccess(instance -> new MCSDKCreateFunctionalityEvent(MCSDKCreateFunctionalityEvent.Functionality.SKINCARE).send())
               .observeOn(AndroidSchedulers.mainThread())
               .subscribe(new ConsumerSingleObserver<>(proxyCreateCallback::onSuccess,
                                                       proxyCreateCallback::onFailure));
  }

  /**
   * `onCreated`, `onStarted` and `onStopped` only assert the main thread and log.
   */
  public final void onCreated() {
    Threads.assertMainThread();
    Log.d("SkinCareLive", "onCreated");
  }

  public final void onStarted() {
    Threads.assertMainThread();
    Log.d("SkinCareLive", "onStarted");
  }

  /**
   * Worker-thread entry; hands camera geometry to the engine, which also arms a one-time rotation
   * update for the next frame.
   */
  @Override
  public final void onCameraOpened(boolean isFrontCamera,
                                   int cameraOrientation,
                                   int previewWidth,
                                   int previewHeight) {
    Threads.assertWorkerThread();
    Log.d("SkinCareLive",
          "onCameraOpened" +
          "::isFront=" + isFrontCamera +
          ", cameraOrientation=" + cameraOrientation +
          ", previewWidth=" + previewWidth +
          ", previewHeight=" + previewHeight);

    engine.openCamera(isFrontCamera, cameraOrientation, previewWidth, previewHeight);
  }

  /**
   * Worker-thread entry: turns a `CameraFrame` into an engine frame and queues it. Throws once
   * `release` has set its task.
   */
  @Override
  public final void sendCameraBuffer(CameraFrame frame) {
    Threads.assertWorkerThread();

    if (releaseTask.get() != null) {
      throw new IllegalStateException("Instance is already released.");
    }

    final FrameProcessingThread.Frame newFrame = new FrameProcessingThread.Frame();
    // Assigns the same data reference; the buffer is not copied at this step.
    newFrame.data = frame.data;
    newFrame.width = frame.width;
    newFrame.height = frame.height;
    newFrame.needToResetTracking = frame.needToResetTracking;
    // The engine compares this stamp against the camera-open time to decide when to apply a new
    // rotation.
    newFrame.timestamp = System.nanoTime();
    // Sets the frame orientation; a negative value makes `processing` fall back to the device
    // rotation.
    frame.setFrameOrientation(newFrame);
    engine.sendNewFrame(newFrame);
  }

  /**
   * `onResumed` and `onPaused` only forward to the preview helper.
   */
  public final void onResumed() {
    Threads.assertMainThread();
    Log.d("SkinCareLive", "onResumed");
    engine.resumePreview();
  }

  public final void onPaused() {
    Threads.assertMainThread();
    Log.d("SkinCareLive", "onPaused");
    engine.pausePreview();
  }

  public final void onStopped() {
    Threads.assertMainThread();
    Log.d("SkinCareLive", "onStopped");
  }

  /**
   * `quit` runs on the `AsyncTask` pool so the main thread does not block; `release` calls this
   * too and then joins the engine thread.
   */
  public final void onDestroyed() {
    Threads.assertMainThread();
    Log.d("SkinCareLive", "onDestroyed");

    engine.quitInBackground();
  }

  /**
   * Can be called several times. The first call creates the teardown task, and later calls only
   * listen to it; every call's callback fires once it ends.
   */
  public final void release(ReleaseCallback releaseCallback) {
    Threads.assertMainThread();
    Objects.requireNonNull(releaseCallback, "releaseCallback can't be null");
    Log.d("SkinCareLive", "release");

    final ReleaseCallback proxyReleaseCallback =
        Proxies.dispatchUncaughtException(ReleaseCallback.class, releaseCallback);

    Threads.assertMainThread();

    final Single<String> releaseTask = this.releaseTask.get();
    final String msg;

    if (releaseTask != null) {
      msg = "Listen to existed release task.";
    } else {
      // First step runs on the main thread, because the cached `Single` is first subscribed from
      // `observeRelease` on the calling thread. It pauses the preview and asks the engine thread
      // to quit.
      final Single<String> freeResourceTask = Single.fromCallable(
              () ->
              {
                Threads.assertMainThread();
                engine.pausePreview();
                onDestroyed();
                return "SkinCareLive";
              })
                      .observeOn(Schedulers.io())
                      .map(
                              name ->
                              {
                                // Waits on the io scheduler, ignoring interrupts, until the engine
                                // thread ends.
                                Uninterruptibles.joinUninterruptibly(engine);

                                return name;
                              })
                      .onErrorReturn(
                              e ->
                              {
                                // Errors are logged and turned into the normal name, so the
                                // release callback still fires after a failure.
                                Log.e("SkinCareLive", "release failed", e);
                                return "SkinCareLive";
                              })
                      .cache();

      // If another task was stored in between, this one is dropped and `observeRelease` subscribes
      // to the stored one instead.
      final boolean set = this.releaseTask.compareAndSet(null, freeResourceTask);

      if (set) {
        msg = "Ready to release instance.";
      } else {
        msg = "Already has release task";
      }
    }

    Log.d("SkinCareLive", msg);
    observeRelease(proxyReleaseCallback);
  }

  /**
   * Updates run under the renderer's draw lock, so `processing` and drawing never see a
   * half-changed state. With `currentFeature` at `NONE`, later frames keep only the face overlay
   * on.
   */
  public final void clearLiveSkinFeature() {
    Threads.assertMainThread();

    synchronized (engine.drawLock) {
      engine.skinCareAI.SetSkinAnalysisAILiveDetectFeature("");
      engine.currentFeature = SkinFeature.NONE;
      engine.filter.setSkinCareFaceEnabled(true);
      engine.filter.setSkinCareLiveEnabled(false);
      engine.filter.setSkinCareBlendEnabled(false);
    }
  }

  /**
   * Empty names are ignored. The skin-type family needs only `fitzpatrickDetection`; every other
   * name must appear in both feature lists, otherwise an error is logged and nothing changes.
   */
  public final void analyzeLiveSkinFeature(String featureName) {
    Threads.assertMainThread();

    if (TextUtils.isEmpty(featureName)) return;

    SkinFeature skinFeature = SkinFeature.NONE;
    switch (featureName) {
      case "dark_circle": skinFeature = SkinFeature.DARK_CIRCLE; break;
      case "dark_circle_v2": skinFeature = SkinFeature.DARK_CIRCLE_V2; break;
      case "moisture": skinFeature = SkinFeature.MOISTURE; break;
      case "oiliness": skinFeature = SkinFeature.OILINESS; break;
      case "redness": skinFeature = SkinFeature.REDNESS; break;
      case "texture": skinFeature = SkinFeature.TEXTURE; break;
      case "wrinkle": skinFeature = SkinFeature.WRINKLE; break;
      case "age_spot": skinFeature = SkinFeature.AGE_SPOT; break;
      case "eye_bag": skinFeature = SkinFeature.EYE_BAG; break;
      case "acne": skinFeature = SkinFeature.ACNE; break;
      case "pore": skinFeature = SkinFeature.PORE; break;
      case "texture_stream": skinFeature = SkinFeature.TEXTURE_STREAM; break;
      case "radiance": skinFeature = SkinFeature.RADIANCE; break;
      case "firmness": skinFeature = SkinFeature.FIRMNESS; break;
      case "droopy_upper_eyelid": skinFeature = SkinFeature.DROOPY_UPPER_EYELID; break;
      case "droopy_lower_eyelid": skinFeature = SkinFeature.DROOPY_LOWER_EYELID; break;
      case "teartrough": skinFeature = SkinFeature.TEARTROUGH; break;
      case "skin_type": skinFeature = SkinFeature.SKIN_TYPE; break;
      case "t_zone_only": skinFeature = SkinFeature.T_ZONE_ONLY; break;
      case "u_zone_only": skinFeature = SkinFeature.U_ZONE_ONLY; break;
      default: skinFeature = SkinFeature.NONE; break;
    }

    // The native detector is cleared first and the overlays switched off. The display mode and
    // `currentFeature` are set before "skin_type" is selected again, and `processing` turns the
    // blend overlay back on once quality checks pass.
    if (fitzpatrickDetection &&
            (skinFeature == SkinFeature.SKIN_TYPE || skinFeature == SkinFeature.T_ZONE_ONLY || skinFeature == SkinFeature.U_ZONE_ONLY)) {
      synchronized (engine.drawLock) {
        engine.skinCareAI.SetSkinAnalysisAILiveDetectFeature("");
        engine.filter.setSkinCareFaceEnabled(false);
        engine.filter.setSkinCareLiveEnabled(false);
        engine.filter.setSkinCareBlendEnabled(false);
        // `T_ZONE_ONLY` → "t_zone_only", `U_ZONE_ONLY` → "u_zone_only", `SKIN_TYPE` → "default".
        engine.skinCareAI.SetSkinTypeDisplayMode(skinFeature == SkinFeature.T_ZONE_ONLY ?
                "t_zone_only" : (skinFeature == SkinFeature.U_ZONE_ONLY ? "u_zone_only" : "default"));
        engine.currentFeature = skinFeature;
        engine.skinCareAI.SetSkinAnalysisAILiveDetectFeature("skin_type");
      }
    } else if (availableFeatures.contains(featureName) && supportedFeatures.contains(featureName)) {
      // Same reset order as above, then the detector is set to the native name of the chosen
      // feature.
      synchronized (engine.drawLock) {
        engine.skinCareAI.SetSkinAnalysisAILiveDetectFeature("");
        engine.filter.setSkinCareFaceEnabled(false);
        engine.filter.setSkinCareLiveEnabled(false);
        engine.filter.setSkinCareBlendEnabled(false);
        engine.currentFeature = skinFeature;
        engine.skinCareAI.SetSkinAnalysisAILiveDetectFeature(SkinCareLive.featureName(skinFeature));
      }
    } else {
      Log.e("SkinCareLive", "[analyzeLiveSkinFeature] Contains unsupported feature : " + featureName);
    }
  }

  /**
   * Passing null stops per-frame reports, because `processing` skips a null callback.
   */
  public final void setSkinAnalysisCallback(SkinAnalysisCallback skinAnalysisCallback) {
    Threads.assertMainThread();
    engine.setAnalysisCallback(skinAnalysisCallback);
  }

  /**
   * The list as `FeatureInfo` supplied it, which may include features without a model.
   */
  public final List<String> getAvailableFeatures() {
    return availableFeatures;
  }

  /**
   * Runs `processing` on its own thread for each queued frame. `currentFeature` and the filter's
   * flags are shared with main-thread calls and guarded by `drawLock`, which is the renderer's own
   * draw lock, so updates and draws never interleave.
   */
  final static class SkinCareEngineCtrl extends FrameProcessingThread {
    final CUISkinCareAI skinCareAI;
    final GPUImageRenderer renderer;
    final Consumer<Runnable> eventQueue;
    /**
     * The renderer's `m_on_draw_process_lock`, taken after `enableOnDrawLock(true)`.
     */
    final Object drawLock;
    final LivePreviewHelper previewHelper;
    CLSkinCareLiveFilterWithCapture filter;
    /**
     * Volatile because it is set on the main thread and read on the engine thread.
     */
    volatile SkinAnalysisCallback analysisCallback;
    /**
     * Nonzero while a rotation update is pending; guarded by `frameInfoLock`. 0 means nothing is
     * pending.
     */
    long cameraOpenTime;
    SkinFeature currentFeature;
    /**
     * Single-slot arrays filled by the native side for one face, matching
     * `SetMaxDetectedFaceNumber(1)` and the count of 1 passed to `updateLiveData`.
     */
    private final CLSkinCareLiveFilter.LiveFrameInformation[] frameInfos = new CLSkinCareLiveFilter.LiveFrameInformation[1];
    private CLSkinCareLiveFilter.LiveDynamicRangeMetadata[] dynamicRangeMetadata = new CLSkinCareLiveFilter.LiveDynamicRangeMetadata[1];
    private final Object captureLock = new Object();
    /**
     * Guarded by `captureLock`; reset to `NONE` on each camera open and passed to the filter on
     * every frame.
     */
    private GetFrameInfoFilter.CaptureFrameType captureFrameType = GetFrameInfoFilter.CaptureFrameType.NONE;
    private final Object frameInfoLock = new Object();
    /**
     * Reused on every frame; `processing` copies both before posting them to the callback.
     */
    private final SkinCare3.SkinCareCheckResult checkResult = new SkinCare3.SkinCareCheckResult();
    private final SkinCare3.BadLightingReport lightingReport = new SkinCare3.BadLightingReport();

    public SkinCareEngineCtrl(CUISkinCareAI skinCareAI,
                              GPUImageRenderer renderer,
                              Consumer<Runnable> eventQueue) {
      super("SkinCareFrameProcessingThread");
      filter = new CLSkinCareLiveFilterWithCapture(false,
                                                   3,
                                                   CLSkinCareLiveFilter.Option.DEFAULT,
                                                   4
      );

      this.skinCareAI = skinCareAI;
      this.renderer = renderer;

      this.eventQueue = eventQueue;

      // The filter is installed before the draw lock is enabled and read, so the first draw
      // already uses this filter.
      this.renderer.setFilter(filter);
      this.renderer.enableOnDrawLock(true);
      this.drawLock = this.renderer.m_on_draw_process_lock;
      this.renderer.disableDeveloperFilter();

      skinCareAI.SetEnableSkinCareLiveMask(true);

      // Runs once, creating the objects in each single slot for the native side to fill.
      for (int idx = 0; idx <= 0; ++idx) {
        frameInfos[0] = new CLSkinCareLiveFilter.LiveFrameInformation();
        dynamicRangeMetadata[0] = new CLSkinCareLiveFilter.LiveDynamicRangeMetadata();
      }

      this.previewHelper = new LivePreviewHelper();

      filter.setTargetEnabled(CLSkinCareLiveFilter.Target.SKINCARE3D, true);

      // Starts with no feature selected, so frames show only the face overlay until one is chosen.
      skinCareAI.SetSkinAnalysisAILiveDetectFeature("");
      this.currentFeature = SkinFeature.NONE;
    }

    final void resumePreview() {
      previewHelper.onResume();
    }

    final void pausePreview() {
      previewHelper.onPause();
    }

    final void setAnalysisCallback(SkinAnalysisCallback skinAnalysisCallback) {
      this.analysisCallback = skinAnalysisCallback;
    }

    /**
     * Called from `onCameraOpened`. It records the open time so that the first frame stamped at or
     * after it applies the new rotation.
     */
    final void openCamera(boolean isFrontCamera,
                          int cameraOrientation,
                          int previewWidth,
                          int previewHeight) {
      previewHelper.onCameraOpened(isFrontCamera, cameraOrientation, previewWidth, previewHeight);
      previewHelper.applyOnPreview();

      synchronized (captureLock) {
        captureFrameType = GetFrameInfoFilter.CaptureFrameType.NONE;
      }

      synchronized (frameInfoLock) {
        cameraOpenTime = System.nanoTime();
      }
    }

    /**
     * Quits from a pool thread; `release` joins this thread afterwards.
     */
    final void quitInBackground() {
      AsyncTask.THREAD_POOL_EXECUTOR.execute(this::quit);
    }

    /**
     * Per frame: track the face natively (a failed track throws `IllegalStateException`), read
     * metadata and check results, update the filter under `drawLock`, then post a quality report.
     */
    @Override
    protected final void processing(FrameProcessingThread.Frame frame) {
      final boolean isFrontCamera = previewHelper.isFrontCamera();
      final int cameraRotation = previewHelper.getCameraRotation();
      // A negative frame orientation means none was given, so the device rotation is used instead.
      final int frameRotation =
              frame.frameOrientation < 0 ?
                      previewHelper.getDeviceRotation()
                      :
                      frame.frameOrientation;
      Preconditions.checkState(
              skinCareAI.TrackYUV420Biplanar(
                      frame.data,
                      frame.width,
                      frame.height,
                      frameRotation,
                      isFrontCamera,
                      frame.needToResetTracking));
      final boolean multiFaceDataReadySuccess = skinCareAI.GetSkinCareLiveMetadataForMultiFace(frameInfos, dynamicRangeMetadata);
      final boolean dataReadySuccess[] = new boolean[] {multiFaceDataReadySuccess};
      final CLSkinCareLive3DFilter.LiveSkinCareMetadata lsm = new CLSkinCareLive3DFilter.LiveSkinCareMetadata();
      skinCareAI.GetSkinCareLive3DMetadata(lsm);
      skinCareAI.GetSkinCareCheckResult(checkResult);
      skinCareAI.GetBadLightingReport(lightingReport);

      // All three results must match. For example lighting 3, area 3, frontal 2 passes; lighting
      // 3, area 3, frontal 1 fails.
      final boolean qualityCheckPassed =
              (checkResult.m_lighting_quality == 2 || checkResult.m_lighting_quality == 3) &&
                      checkResult.m_face_area_quality == 3 &&
                      checkResult.m_face_frontal_quality == 2;

      synchronized (drawLock) {
        final boolean rotate;
        synchronized (frameInfoLock) {
          // Example: camera opened at t=100. A frame stamped 90 skips the update; the frame
          // stamped 120 applies it and clears the time, so later frames skip it.
          if (cameraOpenTime > 0 && frame.timestamp >= cameraOpenTime) {
            cameraOpenTime = 0;
            rotate = true;
          } else {
            rotate = false;
          }
        }

        if (rotate) {
          renderer.setRotation(previewHelper.getGpuRotation(), previewHelper.flipHorizontal(), previewHelper.flipVertical());
          filter.setCameraRotation(previewHelper.getCameraRotation());
        }

        renderer.setYUVBuffer(frame.createBuffer(), null);
        filter.setOrientation(cameraRotation, frameRotation);
        filter.setCaptureFrameType(captureFrameType);
        filter.setPhase(CLSkinCareLiveFilter.Phase.DEFAULT);

        // Passing with a feature selected turns the blend overlay on for the skin-type family and
        // the live overlay for radiance, firmness and eyelids. The face overlay goes off and the
        // native report is requested. These two flags are only turned on here; a later failing
        // frame turns the face overlay back on without switching them off.
        if (qualityCheckPassed && currentFeature != SkinFeature.NONE) {
          if (currentFeature == SkinFeature.SKIN_TYPE || currentFeature == SkinFeature.T_ZONE_ONLY || currentFeature == SkinFeature.U_ZONE_ONLY) {
            filter.setSkinCareBlendEnabled(true);
          } else if (currentFeature == SkinFeature.RADIANCE ||
                  currentFeature == SkinFeature.FIRMNESS||
                  currentFeature == SkinFeature.DROOPY_LOWER_EYELID ||
                  currentFeature == SkinFeature.DROOPY_UPPER_EYELID) {
            filter.setSkinCareLiveEnabled(true);
          }
          filter.setSkinCareFaceEnabled(false);
          skinCareAI.SkinAnalysisAILiveReport();
        } else {
          filter.setSkinCareFaceEnabled(true);
        }

        // The single tracking result is wrapped in a one-element array to pair with the single
        // frame slot.
        filter.updateLiveData(
                frameInfos,
                (CLSkinCareLive3DFilter.LiveSkinCareMetadata) lsm,
                dynamicRangeMetadata,
                dataReadySuccess,
                1);
      }

      // The volatile field is read once, so the null check and the posted call use the same
      // callback.
      final SkinAnalysisCallback analysisCallback = this.analysisCallback;
      if (analysisCallback != null) {
        // Copies are taken because the shared result objects are overwritten by the next frame.
        final SkinCareQualityCheck data = new SkinCareQualityCheck(
                new SkinCare3.SkinCareCheckResult(checkResult),
                new SkinCare3.BadLightingReport(lightingReport),
                previewHelper.isFrontCamera(),
                0F);

        PfCommons.post(() -> analysisCallback.onAnalyze(data));
      }
    }

    /**
     * Optionally captures the frame before and/or after the skin-care filters into
     * `GetFrameInfoFilter`s, using offscreen framebuffers. Each capture is published under its own
     * lock with `notifyAll`, so a thread waiting on that lock wakes when the ready flag is set.
     */
    static final class CLSkinCareLiveFilterWithCapture extends CLSkinCareLiveFilter {
      private final GetFrameInfoFilter sourceFrameFilter = new GetFrameInfoFilter();
      private final Object sourceFrameLock = new Object();
      private GetFrameInfoFilter.CapturedFrameInformation sourceFrame;
      private boolean sourceFrameReady;

      private final GetFrameInfoFilter afterMakeupFrameFilter = new GetFrameInfoFilter();
      private final Object afterMakeupFrameLock = new Object();
      private GetFrameInfoFilter.CapturedFrameInformation afterMakeupFrame;
      private boolean afterMakeupFrameReady;

      private int cameraRotation;
      private int rotation;
      private GetFrameInfoFilter.CaptureFrameType captureFrameType = GetFrameInfoFilter.CaptureFrameType.NONE;

      private final CLYuvToRgbFilter.DeveloperModeLabelFilter developerLabel =
          PerfectLib.configuration.isDeveloperMode ?
              new CLYuvToRgbFilter.DeveloperModeLabelFilter()
              :
              CLYuvToRgbFilter.DeveloperModeLabelFilter.NOP;

      /**
       * `framebuffers[0]` gets `textures[0]` attached at creation; `framebuffers[1]` is attached
       * in `onDraw`.
       */
      private int[] framebuffers;
      private int[] textures;

      /**
       * Hold the framebuffer binding and viewport found at `onDraw` entry, so they can be restored
       * before drawing to the caller's target.
       */
      private final int[] previousFramebuffer = new int[1];
      private final int[] previousViewport = new int[4];

      public CLSkinCareLiveFilterWithCapture(boolean destroyEGL,
                                             int drawSkinAnalysisFlag,
                                             int opt,
                                             int MAX_FACE_NUM) {
        super(false, 3, opt, 4);
      }

      /**
       * Needs a current GL context. Sizes `textures[0]` to the current output size with no initial
       * data, attaches it to `framebuffers[0]`, and unbinds both before returning.
       */
      private void createCaptureFramebuffers() {
        final int outputWidth = getOutputWidth();
        final int outputHeight = getOutputHeight();

        int[] framebuffers = new int[2];
        this.framebuffers = framebuffers;
        int[] textures = new int[2];
        this.textures = textures;
        glGenFramebuffers(2, framebuffers, 0);
        glGenTextures(2, textures, 0);
        GLES20.glBindTexture(GL_TEXTURE_2D, textures[0]);
        GLES20.glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, outputWidth, outputHeight, 0, GL_RGBA, GL_UNSIGNED_BYTE, null);
        GLES20.glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        GLES20.glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
        GLES20.glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
        glBindFramebuffer(GL_FRAMEBUFFER, framebuffers[0]);
        GLES20.glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, textures[0], 0);
        GLES20.glBindTexture(GL_TEXTURE_2D, 0);
        glBindFramebuffer(GL_FRAMEBUFFER, 0);
      }

      /**
       * Can be repeated safely: each array is nulled after deletion, so a second call deletes
       * nothing.
       */
      private void deleteCaptureFramebuffers() {
        if (textures != null) {
          glDeleteTextures(textures.length, textures, 0);
          textures = null;
        }

        if (framebuffers != null) {
          glDeleteFramebuffers(framebuffers.length, framebuffers, 0);
          framebuffers = null;
        }
      }

      /**
       * Set from `processing` under `drawLock` and used on the next draw to orient captured
       * frames.
       */
      final void setOrientation(int cameraRotation, int rotation) {
        this.cameraRotation = cameraRotation;
        this.rotation = rotation;
      }

      final void setCaptureFrameType(GetFrameInfoFilter.CaptureFrameType captureFrameType) {
        this.captureFrameType = captureFrameType;
      }

      /**
       * Capture type `NONE` restores the saved target and draws `textureId` directly.
       * `CAPTURE_SOURCE` copies the input to `textures[0]` first. The after-filters modes render
       * offscreen, read the result back, and restore the target.
       */
      @Override
      public final void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        // save states
        glGetIntegerv(GL_FRAMEBUFFER_BINDING, previousFramebuffer, 0);
        glGetIntegerv(GL_VIEWPORT, previousViewport, 0);

        // Read once into a local so both flags agree even if the field changes mid-draw.
        GetFrameInfoFilter.CaptureFrameType captureFrameType = this.captureFrameType;
        final boolean captureSource =
            captureFrameType == GetFrameInfoFilter.CaptureFrameType.CAPTURE_SOURCE ||
                captureFrameType == GetFrameInfoFilter.CaptureFrameType.CAPTURE_BOTH;
        final boolean captureAfterMakeupFilters =
            captureFrameType == GetFrameInfoFilter.CaptureFrameType.CAPTURE_AFTER_MAKEUP_FILTERS ||
                captureFrameType == GetFrameInfoFilter.CaptureFrameType.CAPTURE_BOTH;

        // The input is drawn into `textures[0]` through `framebuffers[0]`, and the capture filter
        // reads that frame.
        if (captureSource) {
          // bind our framebuffer
          glBindFramebuffer(GL_FRAMEBUFFER, framebuffers[0]);
          // set viewport for our framebuffer
          glViewport(0, 0, mOutputWidth, mOutputHeight);

          sourceFrameFilter.SetCameraRotation(cameraRotation);
          sourceFrameFilter.SetRotation(rotation);
          sourceFrameFilter.onDraw(textureId, cubeBuffer, textureBuffer);

          // The frame and its ready flag are set together under the lock before waiters are woken.
          synchronized (sourceFrameLock) {
            sourceFrame = sourceFrameFilter.GetFrame();
            sourceFrameReady = true;
            sourceFrameLock.notifyAll();
          }

          // blocks this thread until all GL execution of this frame is complete.
          GLES10.glFinish();
        }

        // Without an after-filters capture, `super.onDraw` must render to the caller's original
        // target, so that target is restored first.
        if (captureAfterMakeupFilters == false) {
          // restore states
          glBindFramebuffer(GL_FRAMEBUFFER, previousFramebuffer[0]);
          glViewport(previousViewport[0], previousViewport[1], previousViewport[2], previousViewport[3]);
        } else {
          final int[] framebuffers = this.framebuffers;

          // framebuffers[1] has no texture at creation. The input texture is attached to it here,
          // for each frame, so the filter chain overwrites textureId. textures[0] then holds the
          // source copy read by super.onDraw.
          if (captureSource) {
            glBindFramebuffer(GL_FRAMEBUFFER, framebuffers[1]);
            GLES20.glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, textureId, 0);
          } else {
            glBindFramebuffer(GL_FRAMEBUFFER, framebuffers[0]);
          }

          // Offscreen targets use the full output size.
          glViewport(0, 0, mOutputWidth, mOutputHeight);
        }

        // The texture read here depends on the capture mode. For a source capture, the input was
        // first drawn into textures[0], so that copy is used. If both captures are on, the result
        // is written back into textureId through framebuffers[1]. For an after-filters capture
        // alone, textureId is read and the result goes into textures[0] through framebuffers[0].
        super.onDraw(captureSource ? textures[0] : textureId, cubeBuffer, textureBuffer);
        // The developer label draws over the filtered result in the same target.
        developerLabel.onDraw();

        if (captureAfterMakeupFilters) {
          // blocks this thread until all GL execution of this frame is complete.
          GLES10.glFinish();

          // restore states
          glBindFramebuffer(GL_FRAMEBUFFER, previousFramebuffer[0]);
          glViewport(previousViewport[0], previousViewport[1], previousViewport[2], previousViewport[3]);

          afterMakeupFrameFilter.SetCameraRotation(cameraRotation);
          afterMakeupFrameFilter.SetRotation(rotation);
          // The source of this read must match where super.onDraw wrote. With a source capture as
          // well, that is textureId, which was attached to framebuffers[1]. Otherwise it is
          // textures[0].
          afterMakeupFrameFilter.onDraw(captureSource ? textureId : textures[0], cubeBuffer, textureBuffer);

          // The after-filters frame is published the same way as the source frame.
          synchronized (afterMakeupFrameLock) {
            afterMakeupFrame = afterMakeupFrameFilter.GetFrame();
            afterMakeupFrameReady = true;
            afterMakeupFrameLock.notifyAll();
          }
        }
      }

      /**
       * Capture framebuffers are deleted and rebuilt on every resize, so the offscreen texture
       * always matches the output size.
       */
      @Override
      public final void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        sourceFrameFilter.onOutputSizeChanged(width, height);
        afterMakeupFrameFilter.onOutputSizeChanged(width, height);
        deleteCaptureFramebuffers();
        createCaptureFramebuffers();
        developerLabel.onOutputSizeChanged(width, height);
      }

      /**
       * Capture filters and GL objects are freed before the base filter is destroyed.
       */
      @Override
      public final void onDestroy() {
        sourceFrameFilter.destroy();
        afterMakeupFrameFilter.destroy();
        deleteCaptureFramebuffers();
        developerLabel.onDestroy();
        super.onDestroy();
      }

      /**
       * The base filter is set up first, then the capture filters, buffers and label.
       */
      @Override
      public final void onInit() {
        super.onInit();
        sourceFrameFilter.init();
        afterMakeupFrameFilter.init();
        createCaptureFramebuffers();
        developerLabel.onInit();
      }
    }
  }
}
