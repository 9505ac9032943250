/*
 * Hosts a React Native camera view that feeds live front-camera frames to a shade-finding SDK and
 * returns foundation recommendations to JavaScript. The "settings" prop starts a one-time SDK
 * initialization. initPromise receives its outcome, creates the ShadeFinder, registers
 * onCheckedResult, syncs recommendation data and reports the result through an initialized event.
 * startCamera and reset bind a CameraX preview and analysis pipeline; every analyzed frame goes to
 * the ShadeFinder, whose callback stores the latest data and emits a quality event. analyze turns
 * that stored data into product lists, capture freezes a still image and the data, and close
 * unbinds the camera. Static flags shared by all instances gate initialization.
 */
package com.bradetro.perfectsdk.shadefinder;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.camera2.Camera2Config;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.CameraXConfig;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.google.common.util.concurrent.ListenableFuture;
import com.bradetro.perfectsdk.R;
import com.bradetro.perfectsdk.perfectlib.PerfectLibWrapper;
import com.bradetro.perfectsdk.util.BitmapUtil;
import com.bradetro.perfectsdk.util.ImageUtil;
import com.bradetro.perfectsdk.util.RenviVelErrorType;
import com.bradetro.perfectsdk.util.PerfectSDKError;
import com.bradetro.perfectsdk.util.SdkUtility;
import com.renvivel.perfectlib.CameraFrame;
import com.renvivel.perfectlib.PerfectEffect;
import com.renvivel.perfectlib.ProductInfo;
import com.renvivel.perfectlib.RecommendationHandler;
import com.renvivel.perfectlib.RecommendationResult;
import com.renvivel.perfectlib.RecommendationType;
import com.renvivel.perfectlib.ShadeFinder;
import com.renvivel.perfectlib.ShadeFinderData;
import com.renvivel.perfectlib.ShadeFinderDeltaE;
import com.renvivel.perfectlib.ShadeFinderProduct;
import com.renvivel.perfectlib.ShadeFinderProductSet;
import com.renvivel.perfectlib.ShadeFinderQualityCheck;
import com.renvivel.perfectlib.ShadeFinderRecommendationData;
import com.renvivel.perfectlib.ShadeFinderRecommendationResult;
import com.renvivel.perfectlib.SkuHandler;
import com.renvivel.perfectlib.SkuInfo;
import com.renvivel.perfectlib.VtoObject;
import com.renvivel.perfectlib.VtoPalette;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Acts as both the React view manager and a CameraX configuration provider, supplying the default
 * Camera2 configuration to CameraX.
 */
public class NSShadeFinderViewManager extends SimpleViewManager<ConstraintLayout> implements CameraXConfig.Provider {
  /**
   * Serves as the log tag and, through getName, as the component name JavaScript uses, so renaming
   * it changes the JS-side view name.
   */
  public static final String TAG = "NSShadeFinder";
  /**
   * Static, so the flag is shared by every instance; it becomes true only after the recommendation
   * sync succeeds, and createViewInstance and close set it back to false.
   */
  private static boolean isSdkInitialized = false;
  /**
   * True from the start of setSettings until any success or failure callback; while either flag is
   * true, setSettings returns early.
   */
  private static boolean isSdkInitializing = false;
  /**
   * Counts completed palette callbacks in getProductInfo; the list resolves when this count equals
   * the number of product entries.
   */
  private static int doneFlag = 0;

  @Override
  public CameraXConfig getCameraXConfig() {
    return Camera2Config.defaultConfig();
  }

  @Override
  public String getName() {
    return TAG;
  }

  /**
   * One worker thread runs the frame analyzer, so frames are converted and sent one at a time, in
   * arrival order.
   */
  private final Executor executor = Executors.newSingleThreadExecutor();
  /**
   * Used for permission checks, the current activity, the camera provider and sending events to
   * JavaScript.
   */
  private final ReactApplicationContext mCallerContext;
  private CameraSelector mCameraSelector;
  private ImageAnalysis mImageAnalysis;
  private ProcessCameraProvider mCameraProvider;
  private PreviewView mPreviewView;
  private ImageView mPreviewImage;

  private ConstraintLayout mLayout;

  /**
   * Null until ShadeFinder creation succeeds; the analyzer and setupCameraAndPreview skip SDK
   * calls while it is null.
   */
  private ShadeFinder mShadeFinder;
  /**
   * Kept so every reject handler can include the settings that were passed to initialization in
   * the error event.
   */
  private ReadableMap lastSettings;
  /**
   * Marks the first frame sent to the SDK; the analyzer sets it to false after that send and
   * nothing in this class sets it back to true.
   */
  private boolean isFirstFrame = true;
  /**
   * While true, onCheckedResult keeps emitting events but stops replacing mShadeFinderData, so
   * analyze works on the data from the moment of capture.
   */
  private boolean isCaptured = false;
  /**
   * Latest measurement from the SDK callback; analyze rejects while it is still null.
   */
  private ShadeFinderData mShadeFinderData;
  /**
   * Set by bindToLifecycle and read in setupCameraAndPreview for the sensor rotation.
   */
  private Camera mCamera;
  private Calendar mOnCheckedResultsThrottle;

  /**
   * These event names must match the keys registered in getExportedCustomDirectEventTypeConstants
   * or JavaScript never receives them.
   */
  private final String INITIALIZED_EVENT = "ShadeFinder_Initialized";
  private final String CHECKED_RESULTS_EVENT = "ShadeFinder_CheckedResult";
  private final String CAMERA_READY_EVENT = "ShadeFinder_CameraReady";
  private final String SET_IMAGE_EVENT = "ShadeFinder_SetImage";

  private final String[] PERMISSIONS = new String[]{Manifest.permission.CAMERA};
  /**
   * Identifies this camera permission request in the activity's permission result callback.
   */
  private final int REQUEST_CODE_PERMISSIONS = 42;

  public NSShadeFinderViewManager(ReactApplicationContext context) {
    mCallerContext = context;
  }

  @NonNull
  @Override
  public ConstraintLayout createViewInstance(@NonNull ThemedReactContext reactContext) {
    Log.d(TAG, "[createViewInstance] called");

    // Inflation happens without a parent, so React Native, not the XML root's layout params,
    // decides the size of the returned layout.
    LayoutInflater inflater = (LayoutInflater) reactContext.getSystemService(reactContext.getBaseContext().LAYOUT_INFLATER_SERVICE);
    mLayout = (ConstraintLayout)inflater.inflate(R.layout.shadefinder, null);
    mPreviewView = mLayout.findViewById(R.id.previewView);
    mPreviewImage = mLayout.findViewById(R.id.previewImage);

    // Clearing the shared flag lets a new view instance run initialization again when its settings
    // prop arrives.
    NSShadeFinderViewManager.isSdkInitialized = false;
    // PreviewView adds its own child views natively; the fitter measures and lays them out because
    // React Native's layout pass does not cover them.
    installHierarchyFitter(mPreviewView);
    return mLayout;
  }

  @Nullable
  @Override
  public Map getExportedCustomDirectEventTypeConstants() {
    // Maps each native event name to the JS prop that receives it; for example,
    // ShadeFinder_CheckedResult reaches the onCheckedResult prop.
    return MapBuilder.builder()
      .put(CHECKED_RESULTS_EVENT, MapBuilder.of("registrationName", "onCheckedResult"))
      .put(CAMERA_READY_EVENT, MapBuilder.of("registrationName", "onCameraReady"))
      .put(INITIALIZED_EVENT, MapBuilder.of("registrationName", "onInitialized"))
      .put(SET_IMAGE_EVENT, MapBuilder.of("registrationName", "onSetImage"))
      .build();
  }

  @ReactProp(name = "settings")
  public void setSettings(ConstraintLayout view, @Nullable ReadableMap settings) {
    // React may call this setter again whenever props change; only the first call after the flags
    // are cleared starts initialization, and later settings are ignored.
    if (NSShadeFinderViewManager.isSdkInitialized || NSShadeFinderViewManager.isSdkInitializing) {
      return;
    }
    Log.d(TAG, "[setSettings] Called " + settings);
    NSShadeFinderViewManager.isSdkInitializing = true;
    lastSettings = settings;

    // The permission request runs asynchronously and initialization goes on without waiting;
    // startCamera checks the permission again before binding.
    if (ContextCompat.checkSelfPermission(mCallerContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(mCallerContext.getCurrentActivity(), PERMISSIONS, REQUEST_CODE_PERMISSIONS);
    }
    // The outcome goes to initPromise rather than to JavaScript: resolve continues with
    // ShadeFinder creation, and every reject reports through the initialized event.
    new PerfectLibWrapper(mCallerContext).initWith(settings, initPromise);
  }

  /**
   * Runs for every quality check the SDK reports. isValid is true only when lighting, frontal-face
   * and face-area checks are all OK; for example, good lighting and a frontal face with too small
   * a face area gives false.
   */
  public void onCheckedResult(ShadeFinderData data, ShadeFinderQualityCheck check) {
    if (!isCaptured) {
      mShadeFinderData = data;
    }
    WritableMap event = Arguments.createMap();
    event.putMap("lighting", SdkUtility.toResultMap(check.getLightingQuality()));
    event.putMap("faceFrontal", SdkUtility.toResultMap(check.getFrontalFaceQuality()));
    event.putMap("faceArea", SdkUtility.toResultMap(check.getFaceAreaQuality()));
    event.putBoolean("isValid", (SdkUtility.getQualityCheckIsOk(check.getLightingQuality())) &&
      (SdkUtility.getQualityCheckIsOk(check.getFrontalFaceQuality())) &&
      (SdkUtility.getQualityCheckIsOk(check.getFaceAreaQuality())));
    // Targeting the layout's id sends the event to this view's props on the JS side.
    mCallerContext.getJSModule(RCTEventEmitter.class).receiveEvent(
      mLayout.getId(),
      CHECKED_RESULTS_EVENT,
      event
    );
  }

  /**
   * Used as an internal callback. Success emits an event with only a message, while every failure
   * path clears both flags, so a later settings prop can retry, and emits the same event with an
   * "error" key plus whatever code, settings or userInfo the overload receives.
   */
  private final Promise initPromise = new Promise() {
    @Override
    public void resolve(@Nullable Object value) {
      Log.d(TAG, "[PerfectLib.init] Resolve");
      // Creation is asynchronous; the ShadeFinder is stored only in onSuccess, and no frames reach
      // the SDK before then.
      com.renvivel.perfectlib.ShadeFinder.create(new com.renvivel.perfectlib.ShadeFinder.CreateCallback() {
        @Override
        public void onSuccess(@NonNull ShadeFinder shadeFinder) {

          // Success
          Log.d(TAG, "[ShadeFinder.create] Success");

          mShadeFinder = shadeFinder;
          // Registering the callback before the sync lets quality results flow as soon as the
          // camera sends frames, even while recommendations are still syncing.
          mShadeFinder.setShadeFinderCallback((shadeFinderData, qualityCheck) -> onCheckedResult(shadeFinderData, qualityCheck));

          Log.d(TAG, "[ShadeFinder Recommended Products] Sync");

          // Initialization counts as complete only after the recommendation data is synced,
          // because analyze depends on it.
          RecommendationHandler.getInstance().syncServer(RecommendationType.SHADE_FINDER, new RecommendationHandler.SyncServerCallback() {
            @Override
            public void progress(double value) {

              // Progress Update
              Log.d(TAG, "[ShadeFinder Recommended Products] Progress=" + (value*100));
            }

            @Override
            public void onSuccess() {

              // Initialization succeed
              Log.i(TAG, "[ShadeFinder Recommended Products] Success");
              
              // Once both flags are set this way, later settings props are ignored until close or
              // a new view instance clears isSdkInitialized.
              NSShadeFinderViewManager.isSdkInitialized = true;
              NSShadeFinderViewManager.isSdkInitializing = false;
              WritableMap map = new WritableNativeMap();
              map.putString("message", "Successfully initialized Shade Finder");
              mCallerContext.getJSModule(RCTEventEmitter.class).receiveEvent(
                mLayout.getId(),
                INITIALIZED_EVENT,
                map
              );
            }

            @Override
            public void onFailure(@NonNull Throwable throwable) {
              // Initialization fail
              Log.d(TAG, "[ShadeFinder Recommended Products] Failure", throwable);
              // Clearing both flags lets the next settings prop start initialization again.
              NSShadeFinderViewManager.isSdkInitializing = false;
              NSShadeFinderViewManager.isSdkInitialized = false;
              WritableMap map = new WritableNativeMap();
              map.putString("message", "Perfect SDK failed to synchronize products it should recommend");
              map.putString("error", throwable.getLocalizedMessage());
              map.putString("stack", Arrays.toString(throwable.getStackTrace()));
              mCallerContext.getJSModule(RCTEventEmitter.class).receiveEvent(
                mLayout.getId(),
                "ShadeFinder_Initialized",
                map
              );
            }
          });
        }

        @Override
        public void onFailure(@NonNull Throwable throwable) {
          Log.d(TAG, "[ShadeFinder.create] Reject", throwable);
          NSShadeFinderViewManager.isSdkInitializing = false;
          NSShadeFinderViewManager.isSdkInitialized = false;
          WritableMap map = new WritableNativeMap();
          map.putString("message", throwable.getMessage());
          map.putString("error", throwable.getLocalizedMessage());
          map.putString("stack", Arrays.toString(throwable.getStackTrace()));
          mCallerContext.getJSModule(RCTEventEmitter.class).receiveEvent(
            mLayout.getId(),
            INITIALIZED_EVENT,
            map
          );
        }
      });
    }

    @Override
    public void reject(@NonNull String code, @NonNull String message) {
      Log.d(TAG, "[PerfectLib.init] Reject\nmessage: " + message + "\ncode: " + code);
      WritableMap map = new WritableNativeMap();
      map.putString("message", message);
      map.putString("error", "libInitWith settings failed");
      map.putString("code", code);
      map.putString("settings", lastSettings.toString());
      NSShadeFinderViewManager.isSdkInitializing = false;
      NSShadeFinderViewManager.isSdkInitialized = false;
      mCallerContext.getJSModule(RCTEventEmitter.class).receiveEvent(
        mLayout.getId(),
        INITIALIZED_EVENT,
        map
      );
    }

    @Override
    public void reject(@NonNull String code, @NonNull Throwable throwable) {
      Log.d(TAG, "[PerfectLib.init] Reject\ncode: " + code + "\nthrowable: " + throwable.getLocalizedMessage());
      WritableMap map = new WritableNativeMap();
      map.putString("message", throwable.getMessage());
      map.putString("error", throwable.getLocalizedMessage());
      map.putString("code", code);
      map.putString("settings", lastSettings.toString());
      NSShadeFinderViewManager.isSdkInitializing = false;
      NSShadeFinderViewManager.isSdkInitialized = false;
      mCallerContext.getJSModule(RCTEventEmitter.class).receiveEvent(
        mLayout.getId(),
        INITIALIZED_EVENT,
        map
      );
    }

    @Override
    public void reject(@NonNull String code, @NonNull String message, @NonNull Throwable throwable) {
      Log.d(TAG, "[PerfectLib.init] Reject\nmessage: " + message + "\ncode: " + code + "\nthrowable: " + throwable.getLocalizedMessage());
      WritableMap map = new WritableNativeMap();
      map.putString("message", message);
      map.putString("error", throwable.getLocalizedMessage());
      map.putString("code", code);
      map.putString("settings", lastSettings.toString());
      NSShadeFinderViewManager.isSdkInitializing = false;
      NSShadeFinderViewManager.isSdkInitialized = false;
      mCallerContext.getJSModule(RCTEventEmitter.class).receiveEvent(
        mLayout.getId(),
        INITIALIZED_EVENT,
        map
      );
    }

    @Override
    public void reject(@Nullable Throwable throwable) {
      Log.d(TAG, "[PerfectLib.init] Reject\nthrowable: " + throwable.getLocalizedMessage());
      WritableMap map = new WritableNativeMap();
      map.putString("message", throwable.getMessage());
      map.putString("error", throwable.getLocalizedMessage());
      map.putString("settings", lastSettings.toString());
      NSShadeFinderViewManager.isSdkInitializing = false;
      NSShadeFinderViewManager.isSdkInitialized = false;
      mCallerContext.getJSModule(RCTEventEmitter.class).receiveEvent(
        mLayout.getId(),
        INITIALIZED_EVENT,
        map
      );
    }

    @Override
    public void reject(@Nullable Throwable throwable, @NonNull WritableMap userInfo) {
      Log.d(TAG, "[PerfectLib.init] Reject\nthrowable: " + throwable.getLocalizedMessage() + "\nuserInfo: " + userInfo.toString());
      WritableMap map = new WritableNativeMap();
      map.putString("message", throwable.getMessage());
      map.putString("error", throwable.getLocalizedMessage());
      map.putMap("userInfo", userInfo);
      map.putString("settings", lastSettings.toString());
      NSShadeFinderViewManager.isSdkInitializing = false;
      NSShadeFinderViewManager.isSdkInitialized = false;
      mCallerContext.getJSModule(RCTEventEmitter.class).receiveEvent(
        mLayout.getId(),
        INITIALIZED_EVENT,
        map
      );
    }

    @Override
    public void reject(@NonNull String code, @NonNull WritableMap userInfo) {
      Log.d(TAG, "[PerfectLib.init] Reject\ncode: " + code + "\nuserInfo: " + userInfo);
      WritableMap map = new WritableNativeMap();
      // This overload receives no message, so fixed text fills both the message and error fields.
      map.putString("message", "libInitWith settings failed");
      map.putString("error", "libInitWith settings failed");
      map.putMap("userInfo", userInfo);
      map.putString("code", code);
      map.putString("settings", lastSettings.toString());
      NSShadeFinderViewManager.isSdkInitializing = false;
      NSShadeFinderViewManager.isSdkInitialized = false;
      mCallerContext.getJSModule(RCTEventEmitter.class).receiveEvent(
        mLayout.getId(),
        INITIALIZED_EVENT,
        map
      );
    }

    @Override
    public void reject(@NonNull String code, @NonNull Throwable throwable, @NonNull WritableMap userInfo) {
      Log.d(TAG, "[PerfectLib.init] Reject\ncode: " + code + "\nthrowable: " + throwable.getLocalizedMessage() + "\nuserInfo: " + userInfo.toString());
      WritableMap map = new WritableNativeMap();
      map.putString("message", throwable.getMessage());
      map.putString("error", throwable.getLocalizedMessage());
      map.putString("code", code);
      map.putString("settings", lastSettings.toString());
      NSShadeFinderViewManager.isSdkInitializing = false;
      NSShadeFinderViewManager.isSdkInitialized = false;
      mCallerContext.getJSModule(RCTEventEmitter.class).receiveEvent(
        mLayout.getId(),
        INITIALIZED_EVENT,
        map
      );
    }

    @Override
    public void reject(@NonNull String code, @NonNull String message, @NonNull WritableMap userInfo) {
      Log.d(TAG, "[PerfectLib.init] Reject\nmessage: " + message + "\ncode: " + code + "\nuserInfo: " + userInfo.toString());
      WritableMap map = new WritableNativeMap();
      map.putString("message", message);
      map.putString("error", "initLib failed with settings");
      map.putString("code", code);
      map.putMap("userInfo", userInfo);
      map.putString("settings", lastSettings.toString());
      NSShadeFinderViewManager.isSdkInitializing = false;
      NSShadeFinderViewManager.isSdkInitialized = false;
      mCallerContext.getJSModule(RCTEventEmitter.class).receiveEvent(
        mLayout.getId(),
        INITIALIZED_EVENT,
        map
      );
    }

    @Override
    public void reject(@NonNull String code, @NonNull String message, @Nullable Throwable throwable, @NonNull WritableMap userInfo) {
      Log.d(TAG, "[PerfectLib.init] Reject\nmessage: " + message + "\ncode: " + code + "\nthrowable: " + throwable.getLocalizedMessage() + "\nuserInfo: " + userInfo.toString());
      WritableMap map = new WritableNativeMap();
      map.putString("message", message);
      map.putString("error", throwable.getLocalizedMessage());
      map.putString("code", code);
      map.putMap("userInfo", userInfo);
      map.putString("settings", lastSettings.toString());
      NSShadeFinderViewManager.isSdkInitializing = false;
      NSShadeFinderViewManager.isSdkInitialized = false;
      mCallerContext.getJSModule(RCTEventEmitter.class).receiveEvent(
        mLayout.getId(),
        INITIALIZED_EVENT,
        map
      );
    }

    @Override
    public void reject(@NonNull String code) {
      Log.d(TAG, "[PerfectLib.init] Reject " + code);
      WritableMap map = new WritableNativeMap();
      // Only a code is available, so it fills both the message and error fields.
      map.putString("message", code);
      map.putString("error", code);
      map.putString("settings", lastSettings.toString());
      NSShadeFinderViewManager.isSdkInitializing = false;
      NSShadeFinderViewManager.isSdkInitialized = false;
      mCallerContext.getJSModule(RCTEventEmitter.class).receiveEvent(
        mLayout.getId(),
        INITIALIZED_EVENT,
        map
      );
    }
  };

  /**
   * Resolves with recommended products for the stored measurement, or rejects when no checked
   * result has arrived yet.
   */
  public void analyze(@NonNull final Promise promise) {
    Log.d(TAG, "[ShadeFinder.analyze]");

    if(mShadeFinderData != null) {
      // The best-match and neighbor tolerances passed to the SDK are fixed at 5 each.
      final ShadeFinderDeltaE deltaE = ShadeFinderDeltaE.builder()
        .bestMatch(5)
        .neighbor(5)
        .build();
      final ShadeFinderRecommendationData data =
        new ShadeFinderRecommendationData(mShadeFinderData, deltaE);

      RecommendationHandler.getInstance().getRecommendedResult(
        RecommendationType.SHADE_FINDER, data, null,
        new RecommendationHandler.GetRecommendedResultCallback() {
          @Override
          public void onSuccess(@NonNull final RecommendationResult recommendationResult) {
            // The cast relies on a SHADE_FINDER request producing a
            // ShadeFinderRecommendationResult.
            List<ShadeFinderProductSet> productSets = ((ShadeFinderRecommendationResult) recommendationResult).getProductSets();
            Log.d(TAG, "[getRecommendedResult Success] " + productSets.toString());

            List<ShadeFinderProduct> bestMatch = new ArrayList<>();
            List<ShadeFinderProduct> warmer = new ArrayList<>();
            List<ShadeFinderProduct> cooler = new ArrayList<>();
            List<ShadeFinderProduct> lighter = new ArrayList<>();
            List<ShadeFinderProduct> darker = new ArrayList<>();

            // Each set adds its non-null entries to five separate lists, so the arrays can differ
            // in length; three sets where one has no warmer shade give three bestMatch items and
            // two warmer items.
            for(ShadeFinderProductSet productSet: productSets) {
              if(productSet.getBestMatch() != null)
                bestMatch.add(productSet.getBestMatch());
              if(productSet.getWarmer() != null)
                warmer.add(productSet.getWarmer());
              if(productSet.getCooler() != null)
                cooler.add(productSet.getCooler());
              if(productSet.getLighter() != null)
                lighter.add(productSet.getLighter());
              if(productSet.getDarker() != null)
                darker.add(productSet.getDarker());
            }

            WritableMap map = Arguments.createMap();
            map.putArray("bestMatch", SdkUtility.toResultMap(bestMatch));
            map.putArray("warmer", SdkUtility.toResultMap(warmer));
            map.putArray("cooler", SdkUtility.toResultMap(cooler));
            map.putArray("lighter", SdkUtility.toResultMap(lighter));
            map.putArray("darker", SdkUtility.toResultMap(darker));
            // The measurement is returned as well; after capture it is the frozen data from the
            // moment of capture.
            map.putMap("data", SdkUtility.toResultMap(mShadeFinderData));
            promise.resolve(map);
          }

          @Override
          public void onFailure(@NonNull final Throwable throwable) {
            Log.e(TAG, "[getRecommendedResult Failure] " + throwable.toString());
            promise.reject(throwable);
          }
        });
    } else {
      // Rejects without calling the SDK when no measurement is stored.
      promise.reject(PerfectSDKError.builder(RenviVelErrorType.INVALID_REPORT_DATA_ERROR));
    }
  }

  /**
   * Unbinding runs on the main thread, which CameraX requires. The ShadeFinder and stored data are
   * kept, and only isSdkInitialized is cleared.
   */
  public void close(@NonNull final Promise promise) {
    Log.d(TAG, "[ShadeFinder.close]");

    Handler mainHandler = new Handler(Looper.getMainLooper());

    mainHandler.post(() -> {
      NSShadeFinderViewManager.isSdkInitialized = false;
      if (mCameraProvider != null) {
        mCameraProvider.unbindAll();
      }
      promise.resolve(null);
    });
  }

  /**
   * Sets isCaptured on the calling thread before the bitmap is taken, so stored data stops
   * updating at once; it is cleared again only if no bitmap is available.
   */
  public void capture(@NonNull final Promise promise) {
    Log.d(TAG, "[ShadeFinder.capture]");
    isCaptured = true;

    Handler mainHandler = new Handler(Looper.getMainLooper());

    mainHandler.post(() -> {
      // Grabs the currently displayed preview frame, which must be read on the main thread.
      Bitmap bitmap = mPreviewView.getBitmap();
      if (bitmap == null) {
        isCaptured = false;
        promise.reject(PerfectSDKError.builder(RenviVelErrorType.INVALID_PHOTO_DATA_ERROR));
        return;
      }

      // Unbinding stops both preview and analysis, so no further frames reach the SDK until reset
      // rebinds the camera.
      mCameraProvider.unbindAll();
      mPreviewImage.setImageBitmap(bitmap);
      mPreviewImage.setVisibility(View.VISIBLE);
      mPreviewView.setVisibility(View.GONE);
      WritableMap event = Arguments.createMap();
      // The still image is sent to JavaScript as a Base64 string in the onSetImage event.
      event.putString("img", BitmapUtil.toBase64String(bitmap));
      mCallerContext.getJSModule(RCTEventEmitter.class).receiveEvent(
        mLayout.getId(),
        SET_IMAGE_EVENT,
        event
      );
      promise.resolve(null);
    });
  }

  /**
   * Undoes capture: shows the live preview, lets measurements update again and rebinds the camera,
   * with the promise resolved by bindPreview.
   */
  public void reset(@NonNull final Promise promise) {
    Log.d(TAG, "[ShadeFinder.reset]");

    Handler mainHandler = new Handler(Looper.getMainLooper());

    mainHandler.post(() -> {
      mPreviewImage.setVisibility(View.GONE);
      mPreviewView.setVisibility(View.VISIBLE);
      isCaptured = false;
      setupCameraAndPreview(promise);
    });
  }

  /**
   * Asks the SDK whether product data is outdated and syncs only then; both the no-update and the
   * synced paths resolve with null.
   */
  public void syncProductInfo(@NonNull final Promise promise) {
    final SkuHandler skuHandler = SkuHandler.getInstance();
    skuHandler.checkNeedToUpdate(new SkuHandler.CheckNeedToUpdateCallback() {
      @Override
      public void onSuccess(final boolean value) {

        Log.d(TAG, "[ShadeFinder.syncProductInfo] onSuccess: value:: "+ value);

        if (value) {

          skuHandler.syncServer(new SkuHandler.SyncServerCallback() {
            @Override
            public void progress(double value) {

              Log.d(TAG, "[ShadeFinder.syncProductInfo] Progress Update:: "+ value);
            }

            @Override
            public void onSuccess() {

              promise.resolve(null);
              Log.d(TAG, "[ShadeFinder.syncProductInfo] Synchronized products successfully");
            }

            @Override
            public void onFailure(@NonNull final Throwable throwable) {

              Log.d(TAG, "[ShadeFinder.syncProductInfo] Failed to sync product data with RenviVel server" + throwable.getMessage());
              promise.reject(throwable);
            }
          });
        } else {

          Log.d(TAG, "[ShadeFinder.syncProductInfo] sync not needed");
          promise.resolve(null);
        }
      }

      @Override
      public void onFailure(@NonNull final Throwable throwable) {

        Log.d(TAG, "[ShadeFinder.syncProductInfo] onFailure: value:: "+ throwable.getMessage());
        promise.reject(throwable);
      }
    });
  }


  /**
   * Builds one JS map per product entry with fixed keys; an empty input gives an empty array, and
   * color is null for entries whose palette was never fetched.
   */
  public static WritableArray convertProductListToArray(ArrayList<NSShadeFinderProductInfoPojo> productList) {

    WritableArray productListArray = new WritableNativeArray();

    for (NSShadeFinderProductInfoPojo value : productList) {

      WritableMap productPojo = new WritableNativeMap();
      productPojo.putString("id", value.getId());
      productPojo.putString("category", value.getCategory());
      productPojo.putString("name", value.getName());
      productPojo.putString("shortName", value.getShortName());
      productPojo.putString("skuGuid", value.getSkuGuid());
      productPojo.putString("skuDescription", value.getSkuDescription());
      productPojo.putString("skuName", value.getSkuName());
      productPojo.putString("color", value.getColor());

      productListArray.pushMap(productPojo);
    }

    return productListArray;
  }


  /**
   * Works in two phases: it flattens every foundation product's SKUs into entries, then fetches
   * each entry's palette asynchronously to fill its color. For example, products with three and
   * two SKUs give five entries, and the promise resolves on the fifth palette callback.
   */
  public void getProductInfo(@NonNull final Promise promise) {

    ArrayList<NSShadeFinderProductInfoPojo> productList = new ArrayList<>();

    final SkuHandler skuHandler = SkuHandler.getInstance();
    skuHandler.getListByEffect(PerfectEffect.FOUNDATION, new SkuHandler.GetListCallback() {
      @Override
      public void onSuccess(@NonNull List<ProductInfo> products) {

        for (int i = 0; i < products.size(); i++) {

          ProductInfo productInfo = products.get(i);

          // The palette callback count is cleared before any palette callback is registered and
          // is compared with the total entry count.
          doneFlag = 0;

          for (SkuInfo skuInfo : productInfo.getSkus()) {

            NSShadeFinderProductInfoPojo productPojo = new NSShadeFinderProductInfoPojo();

            productPojo.setId(productInfo.getGuid());
            productPojo.setCategory("Foundation");
            productPojo.setName(productInfo.getLongName());
            productPojo.setShortName(productInfo.getName());
            // The sku field is always empty, and skuName receives the SKU's product GUID.
            productPojo.setSku("");
            productPojo.setSkuGuid(skuInfo.getGuid());
            productPojo.setSkuDescription(skuInfo.getLongName());
            productPojo.setSkuName(skuInfo.getProductGuid());
            productPojo.setSkuInfo(skuInfo);

            productList.add(productPojo);
          }
        }

        // With no entries, no palette callback would ever run to reach the count, so the promise
        // resolves right away with an empty array.
        if (productList.isEmpty()) {
          promise.resolve(convertProductListToArray(productList));
          return;
        }

        for (NSShadeFinderProductInfoPojo product : productList) {

          product.getSkuInfo().getVtoDetail().getPalettes(new VtoObject.Callback<VtoPalette>() {
            @Override
            public void onSuccess(@NonNull List<VtoPalette> palettes) {

              // Takes the first color of the first palette as the swatch for the entry.
              int color = palettes.get(0).getColors().get(0);
              // Masking keeps the low 24 bits, which drops alpha, and %06X zero-pads; 0xFFAABBCC
              // becomes "#AABBCC" and 0x000000FF becomes "#0000FF".
              String hexColor = String.format("#%06X", color & 0xFFFFFF);
              product.setColor(hexColor);

              doneFlag++;

              // Palette callbacks can finish in any order; only the one that brings the count up
              // to the list size resolves the promise.
              if (doneFlag == productList.size()) {

                WritableArray finalProductList = convertProductListToArray(productList);

                Log.d(TAG,"[ShadeFinder.getProductInfo] Final Product In Parent Promise List size:: "+productList.size());

                promise.resolve(finalProductList);

              }
            }

            @Override
            public void onFailure(@NonNull Throwable throwable) {
              // A failure on any entry rejects the whole request.
              promise.reject(throwable);
            }
          });
        }
      }

      @Override
      public void onFailure(@NonNull Throwable throwable) {

        Log.d(TAG, "[ShadeFinder.getProductInfo] onFailure: value:: " + throwable.getMessage());
        promise.reject(throwable);

      }
    });
  }


  /**
   * Binds the camera only if the permission is already granted; it does not request the permission
   * itself.
   */
  public void startCamera(@NonNull final Promise promise) {
    Log.d(TAG, "[ShadeFinder.startCamera]");
    if (ContextCompat.checkSelfPermission(mCallerContext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
      setupCameraAndPreview(promise);
    } else {
      promise.reject(PerfectSDKError.builder(RenviVelErrorType.CAMERA_PERMISSION_DENIED));
    }
  }

  private WindowManager getWindowManager() {
    // Throws a NullPointerException when no activity is current, for example while the app is in
    // the background.
    return Objects.requireNonNull(mCallerContext.getCurrentActivity()).getWindowManager();
  }

  /**
   * On every child addition, the parent is measured to exactly the group's measured width and
   * height and laid out at the origin, so the new preview surface gets a real size.
   */
  private void installHierarchyFitter(final ViewGroup viewGroup) {
    viewGroup.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
      @Override
      public void onChildViewAdded(final View parent, final View child) {
        parent.measure(View.MeasureSpec.makeMeasureSpec(viewGroup.getMeasuredWidth(), View.MeasureSpec.EXACTLY),
          View.MeasureSpec.makeMeasureSpec(viewGroup.getMeasuredHeight(), View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, parent.getMeasuredWidth(), parent.getMeasuredHeight());
      }

      @Override
      public void onChildViewRemoved(final View parent, final View child) {
        Log.d(TAG, "onChildViewRemoved");
      }
    });
  }

  /**
   * The provider arrives through a future whose listener runs on the main executor, as CameraX
   * binding requires. bindPreview runs first so mImageAnalysis and mCamera exist before the
   * resolution and sensor rotation are read, and the SDK is then told the camera is open on a
   * separate thread.
   */
  private void setupCameraAndPreview(Promise promise) {
    Log.d(TAG, "[setupCameraAndPreview]");
    final ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(mCallerContext);
    cameraProviderFuture.addListener(() -> {
      try {
        ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
        mCameraProvider = cameraProvider;
        bindPreview(promise);

        // The view size is only a fallback, used when the analysis use case reports no resolution.
        Size resolution = new Size(mPreviewView.getWidth(), mPreviewView.getHeight());

        try {
          resolution = Objects.requireNonNull(mImageAnalysis.getResolutionInfo()).getResolution();
        } catch(Exception e) {
          e.printStackTrace();
          promise.reject(e);
        }

        if (mShadeFinder != null) {
          Size finalResolution = resolution;
          new Thread(() -> {
            int lensFacing = 0;
            try {
              // The selector from bindPreview requires the front lens, so the SDK is told the
              // camera is front-facing unless the lookup fails.
              lensFacing = Objects.requireNonNull(mCameraSelector.getLensFacing());
            } catch (Exception e) {
              e.printStackTrace();
              promise.reject(e);
           }
            Log.d(TAG, "[mShadeFinder.onCameraOpened]");
            mShadeFinder.onCameraOpened(lensFacing == CameraSelector.LENS_FACING_FRONT, mCamera.getCameraInfo().getSensorRotationDegrees(),
              finalResolution.getWidth(), finalResolution.getHeight());
          }).start();
        }
      } catch (ExecutionException | InterruptedException e) {
        if (promise != null) {
          promise.reject(e);
        }
      }
    }, ContextCompat.getMainExecutor(mCallerContext));
  }

  /**
   * Builds the preview and analysis use cases for the front camera and binds them to the current
   * activity. The analysis target is the screen width by the usable height plus the navigation
   * bar; for example, 1080×2200 plus a 140-pixel bar asks for 1080×2340.
   */
  private void bindPreview(Promise promise) {
    DisplayMetrics metrics = new DisplayMetrics();
    WindowManager windowMng = getWindowManager();
    windowMng.getDefaultDisplay().getMetrics(metrics);
    Preview preview = new Preview.Builder().build();
    mCameraSelector = new CameraSelector.Builder().requireLensFacing(CameraSelector.LENS_FACING_FRONT).build();
    mImageAnalysis = new ImageAnalysis.Builder()
      .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
      .setTargetRotation(windowMng.getDefaultDisplay().getRotation())
      .setTargetResolution(new Size(metrics.widthPixels, metrics.heightPixels + getNavigationBarHeight()))
      .build();
    // Each YUV_420_888 frame is converted to NV21 before being sent. The image must be closed on
    // every path, because CameraX delivers no further frames until it is.
    mImageAnalysis.setAnalyzer(executor, (ImageAnalysis.Analyzer) image -> {
      byte[] nv21;
      nv21 = ImageUtil.yuv_420_888toNv21(image);
      int width = image.getWidth();
      int height = image.getHeight();

      if (mShadeFinder != null) {
        mShadeFinder.sendCameraBuffer(new CameraFrame(nv21, width, height, isFirstFrame));
        isFirstFrame = false;
      }
      image.close();
    });

    // COMPATIBLE mode makes PreviewView draw through a TextureView.
    mPreviewView.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);
    preview.setSurfaceProvider(mPreviewView.getSurfaceProvider());
    // The current activity must implement LifecycleOwner, because the camera's lifetime is tied to
    // it.
    LifecycleOwner lifecycleOwner = (LifecycleOwner) mCallerContext.getCurrentActivity();
    // Binding is skipped when this analysis use case is already bound to the provider.
    if (!mCameraProvider.isBound(mImageAnalysis)) {
      mCamera = mCameraProvider.bindToLifecycle(lifecycleOwner, mCameraSelector, preview, mImageAnalysis);
    }

    // startCamera and reset always pass a promise, so both emit the camera-ready event and resolve
    // with true.
    if (promise != null) {
      Log.d(TAG, "[startCamera] Success");
      mCallerContext.getJSModule(RCTEventEmitter.class).receiveEvent(
        mLayout.getId(),
        CAMERA_READY_EVENT,
        null
      );
      promise.resolve(true);
    }
  }

  /**
   * Derives the navigation bar height as real screen height minus usable height; 2340 real and
   * 2200 usable gives 140, and 0 is returned when there is no difference.
   */
  private int getNavigationBarHeight() {
    DisplayMetrics metrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(metrics);
    int usableHeight = metrics.heightPixels;
    getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
    int realHeight = metrics.heightPixels;
    if (realHeight > usableHeight) {
      return realHeight - usableHeight;
    } else {
      return 0;
    }
  }
}
