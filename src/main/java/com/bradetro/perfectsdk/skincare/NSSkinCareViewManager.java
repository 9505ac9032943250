/*
 * Backs a React Native native view for skin analysis: a ConstraintLayout holding a camera
 * PreviewView and an ImageView for still images. Setting the settings prop starts library
 * initialization through initPromise, whose success creates the SkinCare instance, and every
 * outcome is reported to JavaScript as the SkinCare_Initialized event. startCamera and reset get
 * the CameraX provider and bind a front-camera preview plus an analyzer that streams NV21 frames
 * into SkinCare, whose quality checks come back as SkinCare_CheckedResult events. capture freezes
 * the current preview into the ImageView and hands it to SkinCare, after which analyze returns
 * per-feature scores and showAnalysis shows an annotated image. The expected order is settings,
 * startCamera, capture, then analyze or showAnalysis, with close unbinding the camera and clearing
 * the shared initialized flag.
 */
package com.bradetro.perfectsdk.skincare;

import android.Manifest;
import android.content.Context;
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
import com.facebook.react.bridge.WritableMap;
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
import com.renvivel.perfectlib.SkinAnalysisData;
import com.renvivel.perfectlib.SkinCare;
import com.renvivel.perfectlib.SkinCareQualityCheck;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Implements CameraXConfig.Provider to supply the Camera2-backed configuration. One manager
 * instance holds the camera and SDK state for whichever view it created last.
 */
public class NSSkinCareViewManager extends SimpleViewManager<ConstraintLayout> implements CameraXConfig.Provider {
    public static final String TAG = "NSSkinCare";
    /**
     * Root of the most recently created view; every event is sent to its id, so with several views
     * mounted all events target the last one.
     */
    private ConstraintLayout mLayout;
    private final ReactApplicationContext mCallerContext;

    private PreviewView mPreviewView;
    /**
     * One background thread runs the frame analyzer, so frames reach SkinCare one at a time and in
     * arrival order.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();
    /**
     * True until the first analyzed frame has been passed to SkinCare. It is set to false there
     * and set back nowhere in this class, so only the first frame sent after construction is
     * flagged.
     */
    private boolean isFirstFrame = true;
    private CameraSelector mCameraSelector;
    private Camera mCamera;
    private ImageAnalysis mImageAnalysis;
    private ProcessCameraProvider mCameraProvider;
    private SkinCare mSkinCare ;

    private ImageView mPreviewImage;
    /**
     * Static, so shared by every instance, and setSettings starts initialization only while both
     * flags are false. Every init outcome clears isSdkInitializing and sets isSdkInitialized, even
     * on failure. createViewInstance and close reset isSdkInitialized to false so that a later
     * settings prop can initialize again.
     */
    private static boolean isSdkInitialized = false;
    private static boolean isSdkInitializing = false;
    /**
     * Kept so that rejection payloads can echo the settings the initialization was attempted with.
     */
    private ReadableMap lastSettings;


    /**
     * Native event names; getExportedCustomDirectEventTypeConstants maps each one to the
     * JavaScript prop that receives it.
     */
    private final String INITIALIZED_EVENT = "SkinCare_Initialized";
    private final String CHECKED_RESULTS_EVENT = "SkinCare_CheckedResult";
    private final String CAMERA_READY_EVENT = "SkinCare_CameraReady";
    private final String SET_IMAGE_EVENT = "SkinCare_SetImage";

    private final String[] PERMISSIONS = {
            Manifest.permission.CAMERA,
    };
    private final int REQUEST_CODE_PERMISSIONS = 42;

    public NSSkinCareViewManager(ReactApplicationContext context) {
        mCallerContext = context;
    }

    @NonNull
    @Override
    public CameraXConfig getCameraXConfig() {
        return Camera2Config.defaultConfig();
    }

    @NonNull
    @Override
    public String getName() {
        return TAG;
    }

    @NonNull
    @Override
    public ConstraintLayout createViewInstance(@NonNull ThemedReactContext reactContext) {
        Log.d(TAG, "[createViewInstance] called");
        // Inflated with a null parent, so the root element's layout attributes produce no layout
        // params here.
        View view = ((LayoutInflater) reactContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.skincare, null);
        mLayout = (ConstraintLayout) view;
        mPreviewView = view.findViewById(R.id.previewView);
        mPreviewImage = view.findViewById(R.id.previewImage);
        // A fresh view resets the shared flag so its settings prop triggers initialization.
        // isSdkInitializing is left unchanged, so an initialization still in flight blocks a new
        // one.
        isSdkInitialized = false;
        // Makes sure the rendering view that PreviewView adds later gets a size immediately.
        installHierarchyFitter(mPreviewView);
        return mLayout;
    }

    @Nullable
    @Override
    public Map getExportedCustomDirectEventTypeConstants() {
        // Direct events: each native name is delivered to the paired JavaScript handler prop, for
        // example SkinCare_CheckedResult arrives as onCheckedResult.
        return MapBuilder.<String, Map>builder()
                .put(CAMERA_READY_EVENT, MapBuilder.of("registrationName", "onCameraReady"))
                .put(CHECKED_RESULTS_EVENT, MapBuilder.of("registrationName", "onCheckedResult"))
                .put(INITIALIZED_EVENT, MapBuilder.of("registrationName", "onInitialized"))
                .put(SET_IMAGE_EVENT, MapBuilder.of("registrationName", "onSetImage"))
                .build();
    }

    @ReactProp(name = "settings")
    public void setSettings(ConstraintLayout view, ReadableMap settings) {
        // Only the first settings value, received while no initialization is running or finished,
        // is used. Later prop changes are ignored until the initialized flag is cleared.
        if (!isSdkInitialized && !isSdkInitializing) {
            Log.d(TAG, "[setSettings] Called " + settings);
            lastSettings = settings;
            isSdkInitializing = true;
            // The permission request is asynchronous, and the initialization below does not wait
            // for it. startCamera checks the permission again before opening the camera.
            if (ContextCompat.checkSelfPermission(mCallerContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(mCallerContext.getCurrentActivity(), PERMISSIONS, REQUEST_CODE_PERMISSIONS);
            }
            PerfectLibWrapper perfectLibWrapper = new PerfectLibWrapper(mCallerContext);
            // initWith reports back through initPromise, which creates SkinCare on success and
            // emits SkinCare_Initialized in every case.
            perfectLibWrapper.initWith(settings, initPromise);
        }

    }

    /**
     * Receives the outcome of PerfectLibWrapper.initWith. resolve continues to SkinCare creation.
     * Each reject overload builds a map from whatever it was given (message, error, code,
     * userInfo) plus the settings, marks initialization finished and emits the map as
     * SkinCare_Initialized. Only a successful SkinCare.create sends a null payload, so JavaScript
     * can tell success from failure by that.
     */
    private final Promise initPromise = new Promise() {
        @Override
        public void resolve(@Nullable Object value) {
            Log.d(TAG, "[PerfectLib.init] Resolve");

            //create SkinCare instance
            SkinCare.create(new SkinCare.CreateCallback() {
                @Override
                public void onSuccess(SkinCare skinCare) {
                    Log.d(TAG, "[SkinCare.create] Success");

                    isSdkInitialized = true;
                    isSdkInitializing = false;
                    mSkinCare = skinCare;
                    // Each quality check the SDK reports while frames stream in is forwarded to
                    // JavaScript through onCheckedResult.
                    mSkinCare.setSkinAnalysisCallback(skinCareQualityCheck -> onCheckedResult(skinCareQualityCheck));

                    mCallerContext.getJSModule(RCTEventEmitter.class).receiveEvent(
                            mLayout.getId(),
                            INITIALIZED_EVENT,
                            null
                    );
                }

                @Override
                public void onFailure(Throwable throwable) {
                    Log.d(TAG, "[SkinCare.create] Reject");

                    // A failed create still marks the SDK as initialized, so setSettings will not
                    // retry until close or a new view clears the flag. mSkinCare stays null, which
                    // makes capture reject and makes the camera setup and analyzer skip SkinCare.
                    isSdkInitializing = false;
                    isSdkInitialized = true;

                    final WritableMap response = new WritableNativeMap();

                    response.putString("message", "Perfect SDK failed to synchronize products it should recommend");
                    response.putString("error", throwable.getLocalizedMessage());
                    response.putString("stack", Arrays.toString(throwable.getStackTrace()));

                    mCallerContext.getJSModule(RCTEventEmitter.class).receiveEvent(
                            mLayout.getId(),
                            INITIALIZED_EVENT,
                            response
                    );
                }
            });
        }

        @Override
        public void reject(String s, String s1) {
            Log.d(TAG, "[PerfectLib.init] Reject" + "\nmessage: " + s1 + "\ncode: " + s);

            final WritableMap response = new WritableNativeMap();

            response.putString("message", s1);
            response.putString("error", "libInitWith settings failed");
            response.putString("code", s);
            // lastSettings was assigned just before initWith was called, so it holds the settings
            // this attempt used.
            response.putString("settings", lastSettings.toString());

            isSdkInitializing = false;
            isSdkInitialized = true;
            mCallerContext.getJSModule(RCTEventEmitter.class).receiveEvent(
                    mLayout.getId(),
                    INITIALIZED_EVENT,
                    response
            );
        }

        @Override
        public void reject(String s, Throwable throwable) {
            Log.d(TAG, "[PerfectLib.init] Reject" + "\ncode: " + s + "\nthrowable: " + throwable.getLocalizedMessage());

            final WritableMap response = new WritableNativeMap();

            response.putString("message", throwable.getMessage());
            response.putString("error", throwable.getLocalizedMessage());
            response.putString("code", s);
            response.putString("settings", lastSettings.toString());

            isSdkInitializing = false;
            isSdkInitialized = true;
            mCallerContext.getJSModule(RCTEventEmitter.class).receiveEvent(
                    mLayout.getId(),
                    INITIALIZED_EVENT,
                    response
            );
        }

        @Override
        public void reject(String s, String s1, Throwable throwable) {
            Log.d(TAG, "[PerfectLib.init] Reject" + "\nmessage: " + s1 + "\ncode: " + s + "\nthrowable: " + throwable.getLocalizedMessage());
            isSdkInitializing = false;
            isSdkInitialized = true;

            final WritableMap response = new WritableNativeMap();

            response.putString("message", s1);
            response.putString("error", throwable.getLocalizedMessage());
            response.putString("code", s);
            response.putString("settings", lastSettings.toString());

            mCallerContext.getJSModule(RCTEventEmitter.class).receiveEvent(
                    mLayout.getId(),
                    INITIALIZED_EVENT,
                    response
            );
        }

        @Override
        public void reject(Throwable throwable) {
            Log.d(TAG, "[PerfectLib.init] Reject" + "\nthrowable: " + throwable.getLocalizedMessage());
            isSdkInitializing = false;
            isSdkInitialized = true;

            final WritableMap response = new WritableNativeMap();

            response.putString("message", throwable.getMessage());
            response.putString("error", throwable.getLocalizedMessage());
            response.putString("settings", lastSettings.toString());

            mCallerContext.getJSModule(RCTEventEmitter.class).receiveEvent(
                    mLayout.getId(),
                    INITIALIZED_EVENT,
                    response
            );
        }

        @Override
        public void reject(Throwable throwable, WritableMap writableMap) {
            Log.d(TAG, "[PerfectLib.init] Reject" + "\nthrowable: " + throwable.getLocalizedMessage() + "\nuserInfo: " + writableMap.toString());
            isSdkInitializing = false;
            isSdkInitialized = true;

            final WritableMap response = new WritableNativeMap();

            response.putString("message", throwable.getMessage());
            response.putString("error", throwable.getLocalizedMessage());
            response.putMap("userInfo", writableMap);
            response.putString("settings", lastSettings.toString());

            mCallerContext.getJSModule(RCTEventEmitter.class).receiveEvent(
                    mLayout.getId(),
                    INITIALIZED_EVENT,
                    response
            );
        }

        @Override
        public void reject(String s, WritableMap writableMap) {
            Log.d(TAG, "[PerfectLib.init] Reject" + "\ncode: " + s + "\nuserInfo: " + writableMap);
            isSdkInitializing = false;
            isSdkInitialized = true;

            final WritableMap response = new WritableNativeMap();

            // This overload gets neither a message nor a throwable, so fixed text fills both the
            // message and error fields.
            response.putString("message", "libInitWith settings failed");
            response.putString("error", "libInitWith settings failed");
            response.putMap("userInfo", writableMap);
            response.putString("code", s);
            response.putString("settings", lastSettings.toString());

            mCallerContext.getJSModule(RCTEventEmitter.class).receiveEvent(
                    mLayout.getId(),
                    INITIALIZED_EVENT,
                    response
            );
        }

        @Override
        public void reject(String s, Throwable throwable, WritableMap writableMap) {
            Log.d(TAG, "[PerfectLib.init] Reject" + "\ncode: " + s + "\nthrowable: " + throwable.getLocalizedMessage() + "\nuserInfo: " + writableMap.toString());
            isSdkInitializing = false;
            isSdkInitialized = true;

            final WritableMap response = new WritableNativeMap();

            response.putString("message", throwable.getMessage());
            response.putString("error", throwable.getLocalizedMessage());
            response.putString("code", s);
            response.putString("settings", lastSettings.toString());

            mCallerContext.getJSModule(RCTEventEmitter.class).receiveEvent(
                    mLayout.getId(),
                    INITIALIZED_EVENT,
                    response
            );
        }

        @Override
        public void reject(String s, String s1, WritableMap writableMap) {
            Log.d(TAG, "[PerfectLib.init] Reject" + "\nmessage: " + s1 + "\ncode: " + s + "\nuserInfo: " + writableMap.toString());
            isSdkInitializing = false;
            isSdkInitialized = true;

            final WritableMap response = new WritableNativeMap();

            response.putString("message", s1);
            response.putString("error", "initLib failed with settings");
            response.putString("code", s);
            response.putMap("userInfo", writableMap);
            response.putString("settings", lastSettings.toString());

            mCallerContext.getJSModule(RCTEventEmitter.class).receiveEvent(
                    mLayout.getId(),
                    INITIALIZED_EVENT,
                    response
            );
        }

        @Override
        public void reject(String s, String s1, Throwable throwable, WritableMap writableMap) {
            Log.d(TAG, "[PerfectLib.init] Reject" + "\nmessage: " + s1 + "\ncode: " + s + "\nthrowable: " +throwable.getLocalizedMessage()+ "\nuserInfo: " + writableMap.toString());
            isSdkInitializing = false;
            isSdkInitialized = true;

            final WritableMap response = new WritableNativeMap();

            response.putString("message", s1);
            response.putString("error", throwable.getLocalizedMessage());
            response.putString("code", s);
            response.putMap("userInfo", writableMap);
            response.putString("settings", lastSettings.toString());

            mCallerContext.getJSModule(RCTEventEmitter.class).receiveEvent(
                    mLayout.getId(),
                    INITIALIZED_EVENT,
                    response
            );
        }

        @Override
        public void reject(String s) {
            Log.d(TAG, "[PerfectLib.init] Reject " + s);
            isSdkInitializing = false;
            isSdkInitialized = true;

            final WritableMap response = new WritableNativeMap();

            response.putString("message", s);
            response.putString("error", s);
            response.putString("settings", lastSettings.toString());

            mCallerContext.getJSModule(RCTEventEmitter.class).receiveEvent(
                    mLayout.getId(),
                    INITIALIZED_EVENT,
                    response
            );
        }
    };

    /**
     * Undoes capture's view swap and rebinds the camera. The promise is resolved by bindPreview
     * after binding, together with a SkinCare_CameraReady event. The work is posted to the main
     * looper because it touches views and starts camera setup.
     */
    public void reset(Promise promise) {
        Log.d(TAG, "[SkinCare.reset]");

        new Handler(Looper.getMainLooper()).post(() -> {
            mPreviewImage.setVisibility(View.GONE);
            mPreviewView.setVisibility(View.VISIBLE);
            setupCameraAndPreview(promise);
        });

    }

    public void close(Promise promise) {
        Log.d(TAG, "[SkinCare.close]");
        new Handler(Looper.getMainLooper()).post(() -> {
            // Clearing the flag lets the next settings prop run initialization again. mSkinCare is
            // not cleared, so the existing instance stays in use until a new one replaces it.
            isSdkInitialized = false;
            if (mCameraProvider != null)
                mCameraProvider.unbindAll();
            promise.resolve(null);
        });
    }

    /**
     * Runs on the main thread because PreviewView.getBitmap must be called from it. getBitmap
     * returns null while the preview has nothing to show, and that case is rejected as invalid
     * photo data.
     */
    public void capture(Promise promise) {
        Log.d(TAG, "[SkinCare.capture]");

        new Handler(Looper.getMainLooper()).post(() -> {
            final Bitmap bmp = mPreviewView.getBitmap();

            if (bmp == null) {
                promise.reject(PerfectSDKError.builder(RenviVelErrorType.INVALID_PHOTO_DATA_ERROR));
                return;
            }

            if (mSkinCare == null) {
                promise.reject(new IllegalStateException("SkinCare is not initialized"));
                return;
            }

            // Unbind all on capture
            mCameraProvider.unbindAll();

            // Set the capture image
            mPreviewImage.setImageBitmap(bmp);
            // Showing the still and hiding the live preview keeps the captured frame on screen
            // after the camera stops; reset swaps them back.
            mPreviewImage.setVisibility(View.VISIBLE);
            mPreviewView.setVisibility(View.GONE);

            // mSkinCare is set only after SkinCare.create succeeds; a capture before that is
            // rejected above.
            mSkinCare.setImage(bmp, new SkinCare.SetImageCallback() {
                @Override
                public void onSuccess() {
                    Log.d(TAG, "[SkinCare.setImage] capture succeeded.");
                    WritableMap event = Arguments.createMap();
                    // The event carries the captured frame as a Base64 string for JavaScript, and
                    // the promise then resolves with no value.
                    event.putString("img", BitmapUtil.toBase64String(bmp));
                    mCallerContext
                            .getJSModule(RCTEventEmitter.class)
                            .receiveEvent(mLayout.getId(), SET_IMAGE_EVENT, event);
                    promise.resolve(null);
                }

                @Override
                public void onFailure(Throwable throwable) {
                    Log.e(TAG, "[SkinCare.setImage] capture failed.", throwable);
                    promise.reject(throwable);
                }
            });
        });
    }

    /**
     * Requests reports for every feature the SDK lists and resolves with a map from feature name
     * to integer score. If two reports share a feature name, the later putInt wins. mSkinCare is
     * used without a check, so this must only run after SkinCare creation has succeeded.
     */
    public void analyze(Promise promise) {
        List<String> features = mSkinCare.getAvailableFeatures();
        Log.d(TAG, "[SkinCare.analyze] " + features.toString());
        mSkinCare.getReports(features, new SkinCare.GetReportsCallback() {
            @Override
            public void onSuccess(List<SkinAnalysisData> list) {
                Log.d(TAG, "[SkinCare.getReports] analyze succeeded.");
                WritableMap result = new WritableNativeMap();
                for (SkinAnalysisData data : list) {
                    String key = data.getFeature();
                    int score = data.getScore();
                    result.putInt(key, score);
                }
                promise.resolve(result);
            }

            @Override
            public void onFailure(Throwable throwable) {
                Log.e(TAG, "[SkinCare.getReports] analyze failed.", throwable);
                promise.reject(throwable);
            }
        });
    }

    /**
     * Replaces the still in the ImageView with the SDK's rendering of the given features. Failures
     * are only logged, and nothing is reported to JavaScript. Like analyze, it needs mSkinCare to
     * be set.
     */
    public void showAnalysis(List<String> features) {
        Log.d(TAG, "[SkinCare.showAnalysis] " + features.toString());
        mSkinCare.getAnalyzedImage(features, new SkinCare.GetAnalyzedImageCallback() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                Log.d(TAG,"[SkinCare.getAnalyzedImage] showAnalysis success");
                mPreviewImage.setImageBitmap(bitmap);
            }

            @Override
            public void onFailure(Throwable throwable) {
                Log.e(TAG, "[SkinCare.getAnalyzedImage] showAnalysis failed.", throwable);
            }
        });
    }

    public void startCamera(Promise promise) {
        Log.d(TAG, "[SkinCare.startCamera]");
        Log.d("NSSkinCare", "[ShadeFinder.startCamera]");

        // The camera is opened only if the permission is already granted; otherwise the call
        // rejects with the camera-permission error and nothing is bound.
        if (ContextCompat.checkSelfPermission(mCallerContext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            setupCameraAndPreview(promise);
        } else {
            promise.reject(PerfectSDKError.builder(RenviVelErrorType.CAMERA_PERMISSION_DENIED));
        }
    }

    /**
     * Converts the three quality measures into result maps and adds isValid, which is true only
     * when lighting, frontal pose and face area all pass. For example, good lighting and face area
     * with a turned face gives false.
     */
    public void onCheckedResult(SkinCareQualityCheck skinCareQualityCheck) {
        WritableMap event = Arguments.createMap();

        event.putMap("lighting", SdkUtility.toResultMap(skinCareQualityCheck.getLightingQuality()));
        event.putMap("faceFrontal", SdkUtility.toResultMap(skinCareQualityCheck.getFaceFrontalQuality()));
        event.putMap("faceArea", SdkUtility.toResultMap(skinCareQualityCheck.getFaceAreaQuality()));

        boolean isValid = SdkUtility.getQualityCheckIsOk(skinCareQualityCheck.getLightingQuality()) &&
                SdkUtility.getQualityCheckIsOk(skinCareQualityCheck.getFaceFrontalQuality()) &&
                SdkUtility.getQualityCheckIsOk(skinCareQualityCheck.getFaceAreaQuality());

        event.putBoolean("isValid", isValid);

        mCallerContext.getJSModule(RCTEventEmitter.class).receiveEvent(
                mLayout.getId(),
                CHECKED_RESULTS_EVENT,
                event
        );
    }

    private WindowManager getWindowManager() {
        // Throws NullPointerException when the React context has no current activity.
        return Objects.requireNonNull(mCallerContext.getCurrentActivity()).getWindowManager();
    }

    /**
     * When the PreviewView adds its rendering child, that child is measured exactly to the
     * PreviewView's current measured size and placed at the origin at once. This keeps it from
     * staying at zero size until a later layout pass reaches it.
     */
    private void installHierarchyFitter(ViewGroup viewGroup) {
        viewGroup.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                final int width = viewGroup.getMeasuredWidth();
                final int height = viewGroup.getMeasuredHeight();

                child.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
                child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
    }

    /**
     * Setup camera and preview.
     *
     * @param promise promise to resolve/reject
     */
    private void setupCameraAndPreview(Promise promise) {
        Log.d(TAG, "[setupCameraAndPreview]");

        final ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(mCallerContext);
        // The provider future completes asynchronously. The listener runs on the main executor,
        // which CameraX binding and the view size reads need.
        cameraProviderFuture.addListener(() -> {
            try {
                mCameraProvider = cameraProviderFuture.get();
                bindPreview(promise);

                // Read after bindPreview from the view's current layout size; this is the preview
                // size SkinCare is told about.
                Size previewSize = new Size(mPreviewView.getWidth(), mPreviewView.getHeight());

                if (mSkinCare != null) {
                    // onCameraOpened is called on a separate thread and reads mCamera, which
                    // bindPreview sets when it binds.
                    new Thread(() -> {
                        int lensFacing = CameraSelector.LENS_FACING_FRONT;
                        try {
                            // The selector built in bindPreview requires the front lens. If
                            // getLensFacing returned null, requireNonNull would throw, the catch
                            // would log it, and the front-facing default would stay.
                            lensFacing = Objects.requireNonNull(mCameraSelector.getLensFacing());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        mSkinCare.onCameraOpened(
                                lensFacing == CameraSelector.LENS_FACING_FRONT,
                                mCamera.getCameraInfo().getSensorRotationDegrees(),
                                previewSize.getWidth(), previewSize.getHeight()
                        );
                    }).start();
                }
            } catch (ExecutionException | InterruptedException e) {
                // A null promise is accepted here; a failure to get the provider is then not
                // reported to anyone.
                if (promise != null) {
                    promise.reject(e);
                }
            }
        }, ContextCompat.getMainExecutor(mCallerContext));
    }

    /**
     * Builds the preview and analysis use cases for the front camera and binds them to the current
     * activity's lifecycle. When a promise is given, it emits SkinCare_CameraReady and resolves
     * the promise with true.
     */
    private void bindPreview(Promise promise) {
        Preview preview;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = getWindowManager();

        windowManager.getDefaultDisplay().getMetrics(displayMetrics);

        preview = new Preview.Builder()
                .build();

        mCameraSelector = new CameraSelector.Builder()
                .requireLensFacing(CameraSelector.LENS_FACING_FRONT)
                .build();

        // KEEP_ONLY_LATEST drops frames that arrive while the analyzer is busy, so SkinCare gets
        // the newest frame rather than a backlog. The target resolution requests the preview
        // view's current size.
        mImageAnalysis = new ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .setTargetRotation(windowManager.getDefaultDisplay().getRotation())
                .setTargetResolution(new Size(mPreviewView.getWidth(), mPreviewView.getHeight()))

                .build();

        mImageAnalysis.setAnalyzer(executor, imageProxy -> {
            final byte[] nv21;
            // Frames arrive as YUV_420_888 and are repacked to NV21 for CameraFrame, which also
            // gets the image's own width and height.
            nv21 = ImageUtil.yuv_420_888toNv21(imageProxy);

            int previewWidth = imageProxy.getWidth();
            int previewHeight = imageProxy.getHeight();

            if (mSkinCare != null){
                mSkinCare.sendCameraBuffer(new CameraFrame(nv21, previewWidth, previewHeight, isFirstFrame));
                if(isFirstFrame){
                    isFirstFrame = false;
                }
            }
            // Closing the image lets CameraX deliver the next one, and it happens whether or not
            // SkinCare exists yet.
            imageProxy.close();
        });

        // COMPATIBLE mode makes PreviewView render through a TextureView child, which
        // installHierarchyFitter sizes when it is added.
        mPreviewView.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);
        preview.setSurfaceProvider(mPreviewView.getSurfaceProvider());
        // The current activity is cast to LifecycleOwner, so the bound camera follows that
        // activity's lifecycle.
        LifecycleOwner lifecycleOwner = (LifecycleOwner) mCallerContext.getCurrentActivity();

        // Binding is skipped when this analysis use case is already bound, so bindToLifecycle
        // never receives it twice.
        if (!mCameraProvider.isBound(mImageAnalysis)) {
            mCamera = mCameraProvider.bindToLifecycle(lifecycleOwner, mCameraSelector, preview, mImageAnalysis);
        }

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
}
