/*
 * Turns one still bitmap into an off-screen makeup renderer. The static create runs the
 * constructor on an IO thread. The constructor checks the enabled functionalities, loads the
 * native libraries and models, builds the nested controller and its GL thread, and converts the
 * image into an NV21 frame. Callers then detect faces once, pick one with setFace, and request
 * renders through the on4SplitScreenIndexSwitchListener hook, with results delivered on the main
 * thread. The controller pushes per-face effect state to the native engine under
 * ApplyEffectCtrl.VENUS_WRITE_LOCK each frame, while the thread owns the EGL pixel buffer, runs
 * posted tasks on its looper and reads back the result.
 */
package com.renvivel.perfectlib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.cyberlink.clgpuimage.GPUImageRenderer;
import com.cyberlink.clgpuimage.IBeautyFilter2;
import com.cyberlink.clgpuimage.PixelBuffer;
import com.cyberlink.clgpuimage.Rotation;
import com.cyberlink.clgpuimage.cosmetic.CLMakeupLiveConcealerFilter;
import com.cyberlink.clgpuimage.cosmetic.CLMakeupLiveFilter;
import com.cyberlink.clgpuimage.cosmetic.CLShowAlignFilter;
import com.cyberlink.clgpuimage.cosmetic.GPUImageBackgroundFilter;
import com.renvivel.common.PfCommons;
import com.renvivel.common.concurrent.Threads;
import com.renvivel.common.opengl.GLInfo;
import com.renvivel.common.opengl.GLMoreUtils;
import com.renvivel.common.reflect.Proxies;
import com.renvivel.common.utility.Log;
import com.renvivel.common.utility.Unchecked;
import com.renvivel.perfectlib.core.ApplyEffectParams;
import com.renvivel.perfectlib.core.BaseVenus;
import com.renvivel.perfectlib.core.FrameProcessingThread.Frame;
import com.renvivel.perfectlib.exceptions.DetectFailedException;
import com.renvivel.perfectlib.exceptions.ModuleLoadFailedException;
import com.renvivel.perfectlib.internal.AppliedResult;
import com.renvivel.perfectlib.internal.ModuleConfig;
import com.renvivel.perfectlib.internal.NecklaceFilter;
import com.renvivel.perfectlib.internal.SkipCallbackException;
import com.renvivel.perfectlib.jniproxy.CUIMakeupLive;
import com.renvivel.perfectlib.makeupcam.camera.ApplyEffectCtrl;
import com.renvivel.perfectlib.makeupcam.camera.BackgroundPayload;
import com.renvivel.perfectlib.makeupcam.camera.BlushPayload;
import com.renvivel.perfectlib.makeupcam.camera.ConcealerPayload;
import com.renvivel.perfectlib.makeupcam.camera.EarringChainSettings;
import com.renvivel.perfectlib.makeupcam.camera.EarringConvexColliders;
import com.renvivel.perfectlib.makeupcam.camera.EarringJointSettings;
import com.renvivel.perfectlib.makeupcam.camera.EarringObjectSettings;
import com.renvivel.perfectlib.makeupcam.camera.EyeModel;
import com.renvivel.perfectlib.makeupcam.camera.FoundationPayload;
import com.renvivel.perfectlib.makeupcam.camera.FunStickerTemplate;
import com.renvivel.perfectlib.makeupcam.camera.GPUImageFilterBuilder;
import com.renvivel.perfectlib.makeupcam.camera.LipShapeParameters;
import com.renvivel.perfectlib.makeupcam.camera.LiveMakeupCtrlInterface;
import com.renvivel.perfectlib.makeupcam.camera.LiveParameters;
import com.renvivel.perfectlib.makeupcam.camera.LiveSettingCtrl;
import com.renvivel.perfectlib.makeupcam.camera.YMKPrimitiveData;
import com.renvivel.perfectlib.makeupcam.camera.BackgroundCtrl;
import com.renvivel.perfectlib.makeupcam.camera.FaceArtCtrl;
import com.renvivel.perfectlib.makeupcam.camera.FaceAlignmentCtrl;
import com.renvivel.perfectlib.makeupcam.camera.FaceTransform;
import com.renvivel.perfectlib.makeupcam.utility.CameraUtils;
import com.renvivel.perfectlib.ymk.clflurry.MCSDKCreateFunctionalityEvent;
import com.renvivel.perfectlib.ymk.model.BeautyMode;
import com.renvivel.thirdparty.com.getkeepsafe.relinker.ReLinker;
import com.renvivel.thirdparty.com.google.common.base.Preconditions;
import com.renvivel.thirdparty.com.google.common.collect.ImmutableList;
import com.renvivel.thirdparty.com.google.common.collect.ImmutableSet;
import com.renvivel.thirdparty.com.google.common.util.concurrent.Futures;
import com.renvivel.thirdparty.com.google.common.util.concurrent.ListenableFuture;
import com.renvivel.thirdparty.com.google.common.util.concurrent.ListenableFutureTask;
import com.renvivel.thirdparty.com.google.common.util.concurrent.Uninterruptibles;
import com.renvivel.thirdparty.io.reactivex.Single;
import com.renvivel.thirdparty.io.reactivex.SingleSource;
import com.renvivel.thirdparty.io.reactivex.android.schedulers.AndroidSchedulers;
import com.renvivel.thirdparty.io.reactivex.disposables.CompositeDisposable;
import com.renvivel.thirdparty.io.reactivex.disposables.Disposable;
import com.renvivel.thirdparty.io.reactivex.functions.Action;
import com.renvivel.thirdparty.io.reactivex.functions.Consumer;
import com.renvivel.thirdparty.io.reactivex.functions.Function;
import com.renvivel.thirdparty.io.reactivex.internal.observers.ConsumerSingleObserver;
import com.renvivel.thirdparty.io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.microedition.khronos.egl.EGL10;

/**
 * <p>
 * Utility object to apply effects on {@link android.graphics.Bitmap}.
 * <p>
 * Initialize {@link PerfectLib} before create a new instance.
 *
 * <pre class="prettyprint">
 * PhotoMakeup.create(image, true, null, new PhotoMakeup.CreateCallback() {
 *     public void onSuccess(PhotoMakeup photoMakeup) {
 *         ...
 *     }
 *
 *     public void onFailure(Throwable throwable) {
 *         ...
 *     }
 * });
 * </pre>
 * <p>
 * Call {@link #release(ReleaseCallback)} to release resources at the end.
 *
 * <pre class="prettyprint">
 * photoMakeup.release(new ReleaseCallback() {
 *     public void onReleased() {
 *         ...
 *     }
 * });
 * </pre>
 * <p>
 * The callbacks are called on UI thread.
 *
 * @see #setFace(FaceData)
 * @see #detectFace(DetectFaceCallback)
 * @see #currentFaceIndex(int, SwitchFaceIndexCallback)
 *
 */
public final class PhotoMakeup implements ApplierTarget {

    /**
     * Used as the log tag, as the prefix of the render thread's name, and as the value the release
     * task emits.
     */
    private static final String TAG = "PhotoMakeup";

    /**
     * The callback to receive a new {@link PhotoMakeup} instance.
     */
    public interface CreateCallback {

        /**
         * @param photoMakeup the newly created {@link PhotoMakeup} object
         */
        void onSuccess(final PhotoMakeup photoMakeup);

        /**
         * @param throwable the reason for failing to create new
         *                  {@link PhotoMakeup} instance
         */
        void onFailure(final Throwable throwable);
    }

    /**
     * The callback to receive detected {@link FaceData}s.
     */
    public interface DetectFaceCallback {
        /**
         * Receives an unmodifiable view of this instance's own face list, so it reflects later
         * changes such as the clearing done by release.
         */
        void onSuccess(final List<FaceData> faceDataList);

        /**
         * Receives, for example, a DetectFailedException when no face rectangle or alignment is
         * found, or an IllegalStateException when faces were already detected or detection is
         * still running.
         */
        void onFailure(final Throwable throwable);
    }

    /**
     * Shared by currentFaceIndex and enable4SplitScreen; both deliver the bitmap produced by the
     * installed on4SplitScreenIndexSwitchListener.
     */
    public interface SwitchFaceIndexCallback {
        /**
         * Called on the main thread with the bitmap emitted by the listener's Single.
         */
        void onFaceIndexSwitched(final Bitmap bitmap);

        /**
         * Called on the main thread with whatever error the listener's Single emitted.
         */
        void onFailure(final Throwable throwable);
    }

    /**
     * Used only by enableSkinSmoothFaceOnly, which re-renders after switching the smoothing
     * filter.
     */
    public interface SkinSmoothChangedCallback {
        /**
         * Called on the main thread with the re-rendered bitmap.
         */
        void onSkinSmoothChanged(final Bitmap bitmap);

        /**
         * Called on the main thread with the error from the re-render.
         */
        void onFailure(final Throwable throwable);
    }

    /**
     * The callback to be notified when the instance is released.
     */
    public interface ReleaseCallback {

        /**
         * The callback when complete the releasing of {@link PhotoMakeup}
         * instance.
         */
        void onReleased();
    }

    /**
     * The effect params object, copied from the photo makeup params of {@link PerfectLib}.
     */
    final ApplyEffectParams effectParams = new ApplyEffectParams();

    /**
     * The native engine instance; the same object is handed to LiveMakeupCtrl, and release deletes
     * it through liveMakeupCtrl.venus.
     */
    private BaseVenus venus;
    /**
     * The venus track face model is loaded.
     */
    final boolean hasFaceTrackingModels;
    /**
     * The set returned by MakeupCam.loadModels during construction; getAvailableFunctionalities
     * hands this same object out.
     */
    private final Set<Functionality> functionalities;

    /**
     * The live makeup controller
     */
    final LiveMakeupCtrl liveMakeupCtrl;
    /**
     * The {@link ApplyEffectCtrl} serves as an entrance for applying
     * configurations on {@link LiveMakeupCtrl}.
     */
    final ApplyEffectCtrl applyEffectCtrl;

    /**
     * A dedicated thread to apply effects requested by UI thread. Won't block UI.
     */
    final PhotoMakeupFrameProcessingThread frameProcessingThread;

    /**
     * The source image, copied or scaled to a width divisible by 4 and an even height.
     */
    final Bitmap scaledBitmap;
    /**
     * NV21 frame built from scaledBitmap; detectFace analyses it and the render thread keeps it as
     * its pending frame, and release nulls its data.
     */
    private final Frame frame;
    /**
     * Null until release is first called; once set, assertNotReleased throws, and later release
     * calls subscribe to this same cached Single instead of building a new one.
     */
    private final AtomicReference<Single<String>> releaseTask = new AtomicReference<>();
    /**
     * Synchronized because detectFace fills it on the main thread while release clears it on an IO
     * thread.
     */
    private final List<FaceData> faceDataList = Collections.synchronizedList(new ArrayList<FaceData>());
    /**
     * Set when detectFace starts and cleared when it ends, on the main thread both times, so a
     * second detectFace call during analysis fails through its callback.
     */
    private boolean detecting;
    /**
     * Holds the subscriptions of detect and render requests; release disposes it, so requests
     * still pending then deliver no callback.
     */
    final CompositeDisposable taskDisposables = new CompositeDisposable();
    /**
     * Set only after a successful detection; detectFace refuses to run again once it is true,
     * while a failed detection leaves it false so the call can be retried.
     */
    volatile boolean isFaceDetected;
    /**
     * The face chosen through setFace; once set it cannot be replaced.
     */
    volatile FaceData selectedFace;
    /**
     * Face index passed to skin-smoothing updates and, in split-screen mode, to the re-render in
     * enableSkinSmoothFaceOnly; it starts at 0.
     */
    volatile int currentFaceIndex;
    /**
     * Read by isEnable4SplitScreen and by enableSkinSmoothFaceOnly to choose which face index to
     * re-render.
     */
    volatile boolean enable4SplitScreen;
    /**
     * Every render request calls onIndexSwitched on whichever listener is installed here; until
     * one is installed it is NOP.
     */
    volatile On4SplitScreenIndexSwitchListener on4SplitScreenIndexSwitchListener = On4SplitScreenIndexSwitchListener.NOP;

    /**
     * Runs on an IO thread from create. The order matters: models must load before the controller
     * is built, and the render thread needs the controller's filters and the NV21 frame before it
     * starts.
     */
    private PhotoMakeup(final Bitmap bitmap, final boolean forVideo,
                        final AccessoryCamWrapper accessoryCam) {
        // Requires at least one of the seven listed functionalities to be enabled; otherwise
        // construction stops before any native library is loaded.
        final Set<Functionality> enabledFunctionalities = PerfectLib.enabledFunctionalities;
        if (
                !enabledFunctionalities.contains(Functionality.MAKEUP)
                        && !enabledFunctionalities.contains(Functionality.HAIR_COLOR)
                        && !enabledFunctionalities.contains(Functionality.RESHAPE)
                        && !enabledFunctionalities.contains(Functionality.EYEWEAR)
                        && !enabledFunctionalities.contains(Functionality.EYEWEAR_3D)
                        && !enabledFunctionalities.contains(Functionality.EARRINGS)
                        && !enabledFunctionalities.contains(Functionality.BACKGROUND)) {
            throw new UnsupportedOperationException("Doesn't have a valid license.");
        }

        // Face tracking support is mandatory; without it the constructor throws, and create
        // reports that through onFailure.
        if (!ModuleConfig.SUPPORT_FACE_TRACKING) {
            throw new ModuleLoadFailedException("Module 'PerfectLibFaceTracking' is missing.");
        }
        // Copied into this instance's own parameters before loading, since loadModels and
        // ApplyEffectCtrl both read effectParams.
        effectParams.copyFrom(PerfectLib.photoMakeupParams);

        final Context context = PfCommons.getApplicationContext();
        // load native libraries
        ReLinker.loadLibrary(context, "PFMNN");
        // These native libraries are loaded before the first BaseVenus is created below.
        ReLinker.loadLibrary(context, "venus_tracking");
        ReLinker.loadLibrary(context, "venus");

        venus = new BaseVenus();
        // Out-parameter: loadModels stores in it whether the face tracking models were loaded.
        final AtomicBoolean hft = new AtomicBoolean();
        final java.util.Set<Functionality> loadedFunctionalities;
        loadedFunctionalities = MakeupCam.loadModels(enabledFunctionalities, venus, effectParams, false, accessoryCam, hft);
        // Throws IllegalStateException when tracking mode cannot be switched on, which surfaces
        // through create's onFailure.
        Preconditions.checkState(venus.SetTrackingMode(true));

        final boolean hasFaceTrackingModels;
        final java.util.Set<Functionality> functionalities;
        {
            // Packs the two model-loading results so both final fields are assigned from one
            // place.
            final Pair<Boolean, java.util.Set<Functionality>> p = Pair.create(hft.get(), loadedFunctionalities);
            hasFaceTrackingModels = p.first;
            functionalities = p.second;
        }
        this.hasFaceTrackingModels = hasFaceTrackingModels;
        this.functionalities = functionalities;

        // The longer side of the source image, e.g. 1920 for a 1920x1080 bitmap; it sizes the
        // makeup and necklace filters.
        final int maxOutputSize = Math.max(bitmap.getWidth(), bitmap.getHeight());
        liveMakeupCtrl = new LiveMakeupCtrl(venus, hasFaceTrackingModels, forVideo, maxOutputSize, accessoryCam);
        // Skin smoothing starts enabled at intensity 0, applied for face index 0, the initial
        // value of currentFaceIndex.
        liveMakeupCtrl.setSkinSmoothIntensity(0);
        liveMakeupCtrl.setSkinSmoothEnabled(true, currentFaceIndex);

        // The ApplyEffectCtrl gets every photo effect, the tracker's maximum face count, and this
        // instance's copy of the parameters.
        applyEffectCtrl = new ApplyEffectCtrl(liveMakeupCtrl, liveMakeupCtrl.maxFaceCount, ApplyEffectCtrl.ALL_PHOTO_EFFECTS, effectParams);

        frameProcessingThread = new PhotoMakeupFrameProcessingThread(liveMakeupCtrl);

        Log.d(TAG, "[<init>]" +
                " maxTextureSize=" + GLInfo.MAX_TEXTURE_SIZE +
                ", bitmap=" + bitmap.getWidth() + "x" + bitmap.getHeight());

        // The masks clear the low two bits of the width and the low bit of the height. A 1023x767
        // image is scaled to 1020x766, while a 1024x768 image is only copied as a mutable
        // ARGB_8888 bitmap.
        final int mask4 = 0xFFFFFFFC, mask2 = 0xFFFFFFFE;
        scaledBitmap = (bitmap.getWidth() & mask4) == bitmap.getWidth()
                && (bitmap.getHeight() & mask2) == bitmap.getHeight()
                ? bitmap.copy(Bitmap.Config.ARGB_8888, true)
                : Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() & mask4, bitmap.getHeight() & mask2, true);
        // The frame carries the scaled size, but the original size is passed to startProcessing,
        // so renders of a 1023x767 source are drawn at 1020x766 and scaled back to 1023x767.
        final byte[] data = CameraUtils.PictureTaken.getNV21(scaledBitmap, false);
        frame = CameraUtils.PictureTaken.newFrame(data, scaledBitmap.getWidth(), scaledBitmap.getHeight());
        // Blocks until the render thread has created its pixel buffer and looper, and rethrows the
        // thread's failure, so a pixel buffer that cannot be created fails the whole create call.
        frameProcessingThread.startProcessing(frame, bitmap.getWidth(), bitmap.getHeight());
        // Recorded for getFrameWidth and getFrameHeight, and for the eye-contact model set-up in
        // initEyeModel.
        liveMakeupCtrl.frameWidth = frame.width;
        liveMakeupCtrl.frameHeight = frame.height;
    }

    /**
     * The work is deferred until subscription and asserts a worker thread, so callers must
     * subscribe off the main thread, as detectFace does via observeOn(Schedulers.io()).
     */
    private Single<List<FaceData>> analyzeFrame(final Frame pictureTaken) {
        return Single.fromCallable(new Callable<List<FaceData>>() {
            @Override
            public List<FaceData> call() throws Exception {
                Threads.assertWorkerThread();
                // Without face tracking models the result is an empty list, so detectFace then
                // succeeds with no faces.
                return hasFaceTrackingModels ? liveMakeupCtrl.detectFaces(pictureTaken) : Collections.<FaceData>emptyList();
            }
        });
    }

    /**
     * Subscribes the callback to the cached release task; it must only be called after releaseTask
     * has been set.
     */
    private void observeRelease(final ReleaseCallback releaseCallback) {
        final Single<String> cachedTask = releaseTask.get();
        // doOnTerminate fires the callback on the main thread after the task ends. Because release
        // maps every failure to a normal value with onErrorReturn, the success consumer is the
        // path that normally runs.
        cachedTask.observeOn(AndroidSchedulers.mainThread()).doOnTerminate(new Action() {
            @Override
            public void run() throws Exception {
                releaseCallback.onReleased();
            }
        }).subscribe(new ConsumerSingleObserver<>(new Consumer<String>() {
            @Override
            public void accept(String string) throws Exception {
                Log.d(TAG, "Instance released.");
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                throw new AssertionError("Shouldn't get here.");
            }
        }));
    }

    /**
     * Create an instance for applying effects on {@link android.graphics.Bitmap}.
     *
     * @param bitmap         the source image to apply effects on
     * @param createCallback the newly created {@link PhotoMakeup} instance will come down
     *                       in {@link CreateCallback#onSuccess(PhotoMakeup)}, or a
     *                       exception will be thrown in
     *                       {@link CreateCallback#onFailure(Throwable)}.
     */
    public static void create(final Bitmap bitmap, final CreateCallback createCallback) {
        // Same as the three-argument overload with forVideo false.
        create(bitmap, false, null, createCallback);
    }

    /**
     * Create an instance for applying effects on {@link android.graphics.Bitmap}.
     *
     * @param bitmap         the source image to apply effects on, should have valid width
     *                       and height ({@link Bitmap#getWidth()} and
     *                       {@link Bitmap#getHeight()})
     * @param forVideo       indicate the target bitmap would be used on video, which is square
     *                       ratio, or for still image, which could be any ratio.
     * @param createCallback the newly created {@link PhotoMakeup} instance will come down
     *                       in {@link CreateCallback#onSuccess(PhotoMakeup)}, or a
     *                       exception will be thrown in
     *                       {@link CreateCallback#onFailure(Throwable)}.
     */
    public static void create(final Bitmap bitmap, final boolean forVideo,
                              final CreateCallback createCallback) {
        // Passes no accessory camera, so processFrame skips the accessory step.
        create(bitmap, forVideo, null, createCallback);
    }

    /**
     * Create an instance for applying effects on {@link android.graphics.Bitmap}.
     *
     * @param image          the source image to apply effects on, should have valid width
     *                       and height ({@link Bitmap#getWidth()} and
     *                       {@link Bitmap#getHeight()})
     * @param forVideo       indicate the target bitmap would be used on video, which is square
     *                       ratio, or for still image, which could be any ratio.
     * @param accessoryCam   used to show accessories in this module
     * @param createCallback the newly created {@link PhotoMakeup} instance will come down
     *                       in {@link CreateCallback#onSuccess(PhotoMakeup)}, or a
     *                       exception will be thrown in
     *                       {@link CreateCallback#onFailure(Throwable)}.
     */
    public static void create(final Bitmap image, final boolean forVideo,
                              final AccessoryCamWrapper accessoryCam,
                              final CreateCallback createCallback) {
        // These checks throw synchronously on the caller's thread rather than going through the
        // callback.
        Threads.assertMainThread();
        if (!PerfectLib.isSdkInitialized()) {
            throw new IllegalStateException("PerfectLib.init() must be called first.");
        }
        Objects.requireNonNull(image, "image can't be null");
        Objects.requireNonNull(createCallback, "createCallback can't be null");
        final CreateCallback proxyCreateCallback = Proxies.dispatchUncaughtException(CreateCallback.class,
                createCallback);
        // Construction runs on Schedulers.io() because it loads libraries and models and blocks on
        // the render thread. Any exception from the constructor reaches onFailure on the main
        // thread, and the analytics event is sent only after construction succeeds.
        Single.fromCallable(new Callable<PhotoMakeup>() {
            @Override
            public PhotoMakeup call() throws Exception {
                final PhotoMakeup photoMakeup = new PhotoMakeup(image, forVideo, accessoryCam);
                new MCSDKCreateFunctionalityEvent(MCSDKCreateFunctionalityEvent.Functionality.MAKEUP).send();
                return photoMakeup;
            }
        }).subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).subscribe(new ConsumerSingleObserver<>(proxyCreateCallback::onSuccess, proxyCreateCallback::onFailure));
    }

    /**
     * Fail early.
     */
    final void assertNotReleased() {
        // Trips as soon as release has been called, even while the release task is still running.
        if (releaseTask.get() != null) {
            throw new IllegalStateException("Instance is already released.");
        }
    }

    /**
     * Detect faces, should be called only once.
     *
     * @param detectFaceCallback success callback will receive a list of
     *                           {@link FaceData} where you can chose any one in it.
     */
    public final void detectFace(DetectFaceCallback detectFaceCallback) {
        // Detection runs once per instance: argument checks throw immediately, while state
        // conflicts fail through the callback.
        Threads.assertMainThread();
        assertNotReleased();
        Objects.requireNonNull(detectFaceCallback, "callback can't be null");
        Log.d(TAG, "[detectFace] start");
        final DetectFaceCallback proxyDetectFaceCallback = Proxies.dispatchUncaughtException(DetectFaceCallback.class,
                detectFaceCallback);
        // There is no subscribeOn, so this callable runs on the main thread at subscription; the
        // flag checks and the detecting flag are therefore read and set only on the main thread.
        Disposable d = Single.fromCallable(new Callable<Frame>() {
            @Override
            public Frame call() throws Exception {
                Preconditions.checkState(!isFaceDetected, "Face already detected.");
                Preconditions.checkState(!detecting, "Face is detecting.");
                detecting = true;
                return frame;
            }
        }).observeOn(Schedulers.io()).flatMap(new Function<Frame, SingleSource<List<FaceData>>>() {
            @Override
            public SingleSource<List<FaceData>> apply(Frame frame) throws Exception {
                return analyzeFrame(frame);
            }
        }).observeOn(AndroidSchedulers.mainThread()).
                subscribe(new Consumer<List<FaceData>>() {
                    @Override
                    public void accept(List<FaceData> faceDataList) throws Exception {
                        Log.d(TAG, "[detectFace] success");
                        // Detected faces are appended to the instance list, which setFace later
                        // checks for membership.
                        PhotoMakeup.this.faceDataList.addAll(faceDataList);
                        detecting = false;
                        isFaceDetected = true;
                        proxyDetectFaceCallback.onSuccess(Collections.unmodifiableList(PhotoMakeup.this.faceDataList));
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Log.e(TAG, "[detectFace] failed", throwable);
                        // Only detecting is cleared here; isFaceDetected stays false, so a new
                        // detectFace call is allowed after a failure.
                        detecting = false;
                        proxyDetectFaceCallback.onFailure(throwable);
                    }
                });
        taskDisposables.add(d);
    }

    /**
     * Do makeup on the {@link FaceData} which was returned by
     * {@link #detectFace(DetectFaceCallback)}.
     *
     * @param faceData one of the detected faces
     * @return true if the selection is OK, false if a face is already set or
     *         the face data is unknown, check logcat for details.
     */
    public final boolean setFace(FaceData faceData) {
        // Succeeds only once per instance and only for a FaceData contained in the detected list,
        // as judged by List.contains.
        Threads.assertMainThread();
        assertNotReleased();
        Objects.requireNonNull(faceData, "faceData can't be null");
        Log.d(TAG, "setFace");
        String msg = "";
        if (selectedFace != null) {
            msg = "Face already set.";
        } else if (faceDataList.contains(faceData)) {
            selectedFace = faceData;
            // processFrame keeps only this face slot valid in each frame, so from here on makeup
            // renders on this face alone.
            liveMakeupCtrl.activeFaceIndex = faceData.faceIndex;
            Log.d(TAG, "Face set.");
            return true;
        } else {
            msg = "Unknown face data.";
        }
        Log.e(TAG, msg);
        return false;
    }

    /**
     * Render the image for the specified face index.
     *
     * @param index    the zero-based index
     * @param callback callback for getting image with makeup applied on the
     *                 specified face
     * @see #isEnable4SplitScreen()
     * @see #enable4SplitScreen(boolean, SwitchFaceIndexCallback)
     */
    public final void currentFaceIndex(final int index, SwitchFaceIndexCallback callback) {
        // The index is passed straight to the listener; this method does not store it in
        // currentFaceIndex.
        Threads.assertMainThread();
        assertNotReleased();
        Objects.requireNonNull(callback, "callback can't be null");
        Log.d(TAG, "[switchFaceIndex] start");
        final SwitchFaceIndexCallback proxySwitchFaceIndexCallback = Proxies.dispatchUncaughtException(SwitchFaceIndexCallback.class,
                callback);
        // The listener's Single does the rendering; its result or error is delivered on the main
        // thread, and the subscription is tracked for disposal on release.
        Disposable d = on4SplitScreenIndexSwitchListener.onIndexSwitched(index).
                observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Bitmap>() {
                    @Override
                    public void accept(Bitmap bitmap) throws Exception {
                        Log.d(TAG, "[switchFaceIndex] complete");
                        proxySwitchFaceIndexCallback.onFaceIndexSwitched(bitmap);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Log.e(TAG, "[switchFaceIndex] failed", throwable);
                        proxySwitchFaceIndexCallback.onFailure(throwable);
                    }
                });
        taskDisposables.add(d);
    }

    /**
     * Turn the four-area split screen on or off and render the image for
     * face index 0.
     *
     * @param show                    true to enable, false to back to normal
     * @param showFaceIndexedCallback callback for getting image with makeup applied on the
     *                                associate face
     * @see #isEnable4SplitScreen()
     * @see #currentFaceIndex(int, SwitchFaceIndexCallback)
     */
    public final void enable4SplitScreen(final boolean show, SwitchFaceIndexCallback showFaceIndexedCallback) {
        // The flag is stored before rendering, so the listener and later calls already see the new
        // split-screen state when index 0 is rendered.
        Threads.assertMainThread();
        assertNotReleased();
        Objects.requireNonNull(showFaceIndexedCallback, "callback can't be null");
        Log.d(TAG, "[enable4SplitScreen] start");
        final SwitchFaceIndexCallback proxyShowFaceIndexedCallback = Proxies.dispatchUncaughtException(SwitchFaceIndexCallback.class, showFaceIndexedCallback);
        this.enable4SplitScreen = show;
        // Rendering always restarts from face index 0, whatever index was shown before.
        Disposable d = on4SplitScreenIndexSwitchListener.
                onIndexSwitched(0).observeOn(AndroidSchedulers.mainThread()).
                subscribe(new Consumer<Bitmap>() {
                    @Override
                    public void accept(Bitmap bitmap) throws Exception {
                        Log.d(TAG, "[enable4SplitScreen] complete");
                        proxyShowFaceIndexedCallback.onFaceIndexSwitched(bitmap);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Log.e(TAG, "[enable4SplitScreen] failed", throwable);
                        proxyShowFaceIndexedCallback.onFailure(throwable);
                    }
                });
        taskDisposables.add(d);
    }

    /**
     * @return true means on, false means off.
     * @see #enable4SplitScreen(boolean, SwitchFaceIndexCallback)
     */
    public final boolean isEnable4SplitScreen() {
        return enable4SplitScreen;
    }

    /**
     * Make skin smooth effect only apply to face, not background.
     *
     * @param only                      true switches to the face-only smoothing filter,
     *                                  false back to the original one. Skin smooth level
     *                                  will not changed.
     * @param skinSmoothChangedCallback skinSmoothChangedCallback
     */
    public final void enableSkinSmoothFaceOnly(final boolean only, SkinSmoothChangedCallback skinSmoothChangedCallback) {
        // The mode is stored first because setSkinSmoothEnabled reads skinSmoothFaceOnly to pick
        // the filter type and native calls.
        Threads.assertMainThread();
        assertNotReleased();
        Objects.requireNonNull(skinSmoothChangedCallback, "callback can't be null");
        Log.d(TAG, "[enableSkinSmoothFaceOnly] start");
        final SkinSmoothChangedCallback proxySkinSmoothChangedCallback = Proxies.dispatchUncaughtException(SkinSmoothChangedCallback.class, skinSmoothChangedCallback);
        liveMakeupCtrl.skinSmoothFaceOnly = only;
        // Re-applies smoothing at the current intensity under the new mode for currentFaceIndex.
        liveMakeupCtrl.setSkinSmoothEnabled(true, currentFaceIndex);
        // In split-screen mode the current face is re-rendered; otherwise face 0.
        Disposable d = on4SplitScreenIndexSwitchListener.
                onIndexSwitched(isEnable4SplitScreen() ? currentFaceIndex : 0).observeOn(AndroidSchedulers.mainThread()).
                subscribe(new Consumer<Bitmap>() {
                    @Override
                    public void accept(Bitmap bitmap) throws Exception {
                        Log.d(TAG, "[enableSkinSmoothFaceOnly] complete");
                        proxySkinSmoothChangedCallback.onSkinSmoothChanged(bitmap);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Log.e(TAG, "[enableSkinSmoothFaceOnly] failed", throwable);
                        proxySkinSmoothChangedCallback.onFailure(throwable);
                    }
                });
        taskDisposables.add(d);
    }

    /**
     * Set the distance in pixel between user's pupils, used for calculating the
     * real depth of 3D glasses in image.
     *
     * @param distance the distance in pixel between user's pupils
     */
    public final void setPupilDistance(final float distance) {
        // NaN is rejected first because Float.compare treats NaN as larger than every number and
        // would let it through the next check.
        Preconditions.checkArgument(!Float.isNaN(distance), "pupilDistance shouldn't be NaN");
        // Float.compare ranks -0.0 below 0.0, so -0.0 is rejected along with negative values.
        Preconditions.checkArgument(Float.compare(distance, 0F) >= 0, "pupilDistance shouldn't be less than 0");
        Log.d(TAG, "setPupilDistance");
        // The value is applied on the render thread; if its handler is not yet set, the request is
        // only logged.
        frameProcessingThread.setPupilDistance2(distance);
    }

    /**
     * Available functionalities after loading the models.
     *
     * @return available functionality set
     */
    public final Set<Functionality> getAvailableFunctionalities() {
        // Returns the set held since construction, unchanged by later calls.
        return functionalities;
    }

    /**
     * Can be called several times, and even after a previous release; only the first call builds
     * the task, and each caller gets its callback once that task ends.
     */
    public final void release(ReleaseCallback releaseCallback) {
        Threads.assertMainThread();
        Objects.requireNonNull(releaseCallback, "releaseCallback can't be null");
        Log.d(TAG, "release");
        final ReleaseCallback proxyReleaseCallback = Proxies.dispatchUncaughtException(ReleaseCallback.class, releaseCallback);
        Threads.assertMainThread();
        final java.lang.String what;
        // A task already exists, so this call only adds another observer to it.
        if (releaseTask.get() != null) {
            what = "Listen to existed release task.";
        } else {
            // The order matters: the render thread is quit and joined first, so it frees the
            // renderer and pixel buffer on its own GL thread before the bitmap is recycled and the
            // native engine deleted.
            final Single<String> cachedTask = Single.fromCallable(new Callable<String>() {
                @Override
                public String call() throws Exception {
                    frameProcessingThread.quitLooper();
                    Uninterruptibles.joinUninterruptibly(frameProcessingThread);
                    scaledBitmap.recycle();
                    if (frame != null) {
                        frame.data = null;
                    }
                    faceDataList.clear();
                    taskDisposables.dispose();
                    liveMakeupCtrl.venus.delete();
                    return TAG;
                }
            }).subscribeOn(Schedulers.io()).onErrorReturn(new Function<Throwable, String>() {
                @Override
                public String apply(Throwable throwable) throws Exception {
                    Log.e(TAG, "release failed", throwable);
                    return TAG;
                }
            }).cache();
            // If another task was stored first, the one built here is dropped without being
            // subscribed, and observeRelease listens to the stored one.
            what = releaseTask.compareAndSet(null, cachedTask) ? "Ready to release instance." : "Already has release task";
        }
        Log.d(TAG, what);
        observeRelease(proxyReleaseCallback);
    }

    /**
     * Renders the image for the given face index.
     */
    @FunctionalInterface
    interface On4SplitScreenIndexSwitchListener {
        /**
         * The default listener used until another is installed.
         */
        On4SplitScreenIndexSwitchListener NOP = new On4SplitScreenIndexSwitchListener() {
            @Override
            public Single<Bitmap> onIndexSwitched(int faceIndex) {
                return null;
            }
        };

        /**
         * Callers move the returned Single's result to the main thread and subscribe to it, so the
         * Single decides where the rendering runs.
         */
        Single<Bitmap> onIndexSwitched(final int faceIndex);
    }

    /**
     * Holds per-face effect state and pushes it to the native engine before each frame is analysed
     * and rendered. detectFaces, processFrame and the setters that touch native state take
     * ApplyEffectCtrl.VENUS_WRITE_LOCK.
     */
    static final class LiveMakeupCtrl implements LiveMakeupCtrlInterface {

        /**
         * Maximum number of faces the tracker detects.
         */
        final int maxFaceCount = CUIMakeupLive.GetMaxDetectedFaceCount();
        /**
         * Shared by the eyebrow and reshape parameter objects, which read their settings from it
         * on every update.
         */
        private final LiveSettingCtrl settingCtrl = new LiveSettingCtrl();

        final BaseVenus venus;
        /**
         * Whether face tracking models are loaded; a frame without faces
         * fails then.
         */
        private boolean faceTrackingEnabled;
        /**
         * Installed by the render thread as the makeup filter's underlay; the secondary one is
         * installed as an overlay.
         */
        private final GPUImageBackgroundFilter backgroundFilter;
        private final GPUImageBackgroundFilter secondaryBackgroundFilter;
        final CLMakeupLiveFilter makeupFilter;
        private final NecklaceFilter necklaceFilter;
        private final AccessoryCamWrapper accessoryCam;
        private final FaceAlignmentCtrl faceAlignment;
        /**
         * Preallocated once and filled in place by GetFaceRectangle; detectFaces copies each valid
         * entry because the next analysis overwrites these.
         */
        private final Rect[] faceRects;
        private final LiveParameters.Reshape[] reshapeParams;
        /**
         * The parameters which require update
         * at every frames.
         */
        private final Collection<LiveParameters> parameterSet;
        /**
         * These three per-face arrays are refilled with one shared value for every face at each
         * processFrame.
         */
        private final boolean[] glowEnabled;
        private final int[] glowIntensities;
        private final boolean[] concealerEnabled;
        private final FaceArtCtrl faceArtCtrl;
        private final BackgroundCtrl cosmeticCtrl;
        /**
         * Becomes true only after initEyeModel finishes; awaitEyeModel blocks until then.
         */
        private final AtomicBoolean eyeModelReady = new AtomicBoolean(false);

        LiveMakeupCtrl(
                final BaseVenus venus,
                final boolean faceTrackingEnabled,
                final boolean forVideo,
                final int maxOutputSize,
                final AccessoryCamWrapper accessoryCam) {
            this.venus = venus;
            // The engine is limited to the same face count that sizes every per-face array here.
            venus.SetMaxDetectedFaceNumber(maxFaceCount);

            this.faceTrackingEnabled = faceTrackingEnabled;
            backgroundFilter = new GPUImageBackgroundFilter(true, false);
            secondaryBackgroundFilter = new GPUImageBackgroundFilter(false, false);
            makeupFilter = GPUImageFilterBuilder.build(3, maxOutputSize);
            makeupFilter.setForVideo(forVideo);
            necklaceFilter = new NecklaceFilter(maxOutputSize);
            this.accessoryCam = accessoryCam;
            faceAlignment = new FaceAlignmentCtrl(venus, makeupFilter, backgroundFilter);
            faceRects = new Rect[maxFaceCount];
            for (int i = 0; i < faceRects.length; ++i) {
                faceRects[i] = new Rect();
            }
            // Field initializers run before this constructor body, so eyebrow and lipShapes
            // already exist here; the set holds the eyebrow plus one Reshape per face, all updated
            // every frame.
            final ImmutableSet.Builder<LiveParameters> param = ImmutableSet.<LiveParameters>builder()
                    .add(eyebrow);
            reshapeParams = new LiveParameters.Reshape[maxFaceCount];
            for (int i = 0; i < maxFaceCount; ++i) {
                reshapeParams[i] = new LiveParameters.Reshape(settingCtrl);
                // Each face starts with default lip shape parameters until setLipShape replaces
                // them.
                lipShapes[i] = new LipShapeParameters();
                param.add(reshapeParams[i]);
            }
            parameterSet = param.build();
            this.glowEnabled = new boolean[maxFaceCount];
            this.glowIntensities = new int[maxFaceCount];
            this.concealerEnabled = new boolean[maxFaceCount];
            // Face art and background control share the engine and filters created above.
            faceArtCtrl = FaceArtCtrl.create(PfCommons.getApplicationContext(), venus, makeupFilter, new Object());
            cosmeticCtrl = BackgroundCtrl.create(PfCommons.getApplicationContext(), venus, backgroundFilter, secondaryBackgroundFilter, true, new Object());
        }

        /**
         * Call in looper thread.
         */
        final List<FaceData> detectFaces(Frame frame) {
            // Runs the same analysis as processFrame but fails on a missing face or alignment
            // instead of continuing.
            ApplyEffectCtrl.VENUS_WRITE_LOCK.lock();
            try {
                // The analysis result is required here; a false return becomes an
                // IllegalStateException.
                final boolean analyzed = venus.AnalyzeFrameYUV420Biplanar(frame.data, frame.width, frame.height, 0, false);
                Preconditions.checkState(analyzed, "Analyze face failed");

                // GetFaceRectangle fills faceRects and faceValid in place; a false result is
                // reported as no face.
                if (!venus.GetFaceRectangle(faceRects, faceValid)) {
                    throw new DetectFailedException("No face detected.");
                }

                // native align the detected face
                if (!faceAlignment.alignFaces(frame.width, frame.height)) {
                    throw new DetectFailedException("No face detected.");
                }
                final ImmutableList.Builder<FaceData> faceDataListBuilder = ImmutableList.builder();

                final CLShowAlignFilter.ShowAlignData[] alignDataList = faceAlignment.getAlignData();
                final List<PointF>[] manualPoints = faceAlignment.getAlignPoints();
                // Only valid slots produce FaceData, and the slot number is kept as faceIndex, so
                // with slots 0 and 2 valid the list holds two faces indexed 0 and 2.
                for (int i = 0; i < faceValid.length; ++i) {
                    if (faceValid[i]) {
                        faceDataListBuilder.add(new FaceData(
                                new Rect(faceRects[i]),
                                FaceAlignmentData.fromAlignData(alignDataList[i], manualPoints[i]),
                                i
                        ));
                    }
                }
                return faceDataListBuilder.build();
            } finally {
                ApplyEffectCtrl.VENUS_WRITE_LOCK.unlock();
            }
        }

        /**
         * The valid state of the position of the faces in an image.
         *
         * @see #faceUpdated
         */
        private final boolean[] faceValid = new boolean[maxFaceCount];
        /**
         * Per-face flags passed to the face alignment together with {@link #faceValid}.
         */
        private final boolean[] faceUpdated = new boolean[maxFaceCount];
        /**
         * Updated every frame through parameterSet, and its current setting feeds the eyebrow
         * arguments of SetMakeupParameters.
         */
        private final LiveParameters.Eyebrow eyebrow = new LiveParameters.Eyebrow(settingCtrl);
        /**
         * Earring buffers have 20 slots; the per-slot settings arrays hold 50 entries each, and
         * setEarrings overwrites them all on every call.
         */
        private final FaceTransform[] primaryParams = new FaceTransform[20];
        private final FaceTransform[] secondaryParams = new FaceTransform[20];
        private final int[] earringIds = new int[20];
        private final int[] earringFlags = new int[20];
        private final int[] earringStates = new int[20];
        private final float[] earringScales = new float[20];
        private final EarringObjectSettings[][] earringObjectSettings = new EarringObjectSettings[20][50];
        private final EarringChainSettings[][] earringChainSettings = new EarringChainSettings[20][50];
        private final EarringJointSettings[][] earringJointSettings = new EarringJointSettings[20][50];
        private final float[] earringWeights = new float[20];
        private final float[] earringDrags = new float[20];
        private final EarringConvexColliders[][] earringColliders = new EarringConvexColliders[20][50];
        /**
         * 20 slots times 16 floats: slot i uses indices i*16 through i*16+15, so slot 2 occupies
         * 32 to 47.
         */
        private final float[] earringMatrices = new float[320];
        /**
         * Number of slots filled by the latest setEarrings call, capped at 20; earrings are
         * enabled natively only when it is above 0.
         */
        private int earringCount;
        /**
         * The callback expect to fire in next frame rendering.
         */
        private Runnable pendingCallback;
        /**
         * Initialized with maxFaceCount because that field is declared earlier, and field
         * initializers run in order.
         */
        private final LipShapeParameters[] lipShapes = new LipShapeParameters[maxFaceCount];

        /**
         * Runs on the render thread as the first posted task; later calls return at once once the
         * flag is set.
         */
        final void initEyeModel() {
            try {
                if (eyeModelReady.get()) {
                    return;
                }
                ApplyEffectCtrl.VENUS_WRITE_LOCK.lock();
                try {
                    // The common eye model and the eye-contact model are set up under the write
                    // lock, using the recorded frame size and the pyramid settings from
                    // settingCtrl.
                    venus.InitialEyeModelCommonInfo(EyeModel.MODEL_DATA, 450, 300);
                    venus.InitialEyeContactModelCommonInfo(200, 200);
                    venus.GetEyeContactModelParameters(
                            this.frameWidth, this.frameHeight,
                            settingCtrl.getEyeContactPyramidStartLevel(),
                            settingCtrl.getEyeContactPyramidLevelCount(),
                            settingCtrl.getEyeContactModelArraySize());
                } finally {
                    ApplyEffectCtrl.VENUS_WRITE_LOCK.unlock();
                }
                // The flag is set and notifyAll called under the flag's monitor, so threads
                // waiting in awaitEyeModel wake up.
                synchronized (eyeModelReady) {
                    eyeModelReady.set(true);
                    eyeModelReady.notifyAll();
                }
            } catch (final OutOfMemoryError e) {
                // After an OutOfMemoryError the flag stays false, and a later call tries the
                // initialisation again.
                Log.e(TAG, "Out of memory when init eye model", e);
            }
        }

        /**
         * Call in looper thread.
         */
        final void processFrame(final Frame pictureTaken) {
            // Per frame: refresh parameters, build every argument for one SetMakeupParameters
            // call, analyse the frame, align faces, keep only the active face, run any pending
            // callback, then update face states.
            ApplyEffectCtrl.VENUS_WRITE_LOCK.lock();
            try {
                final LiveSettingCtrl settingCtrl = this.settingCtrl;
                // update live beauty parameters
                for (LiveParameters p : parameterSet) {
                    p.update();
                }
                {
                    // copy simple parameters
                    Arrays.fill(glowEnabled, settingCtrl.isEnabled(BeautyMode.SKIN_TONER));
                    final FoundationPayload skinToner = (FoundationPayload) settingCtrl.getPayload(BeautyMode.SKIN_TONER);
                    Arrays.fill(glowIntensities, skinToner != null && skinToner.glowIntensity != -1000 ? skinToner.glowIntensity : 0);
                }

                int smoothIntensityForVR = -1;
                {
                    final FoundationPayload skinToner = (FoundationPayload) settingCtrl.getPayload(BeautyMode.SKIN_TONER);
                    // Passes -1 when there is no skin-toner payload or its smoothIntensity is
                    // -1000; otherwise it passes the value itself.
                    smoothIntensityForVR = skinToner != null && skinToner.smoothIntensity != -1000 ? skinToner.smoothIntensity : -1;
                }

                LiveParameters.Eyebrow.Setting eyebrowSetting = eyebrow.getSetting();
                final boolean isEyeContactEnabled = settingCtrl.isEnabled(BeautyMode.EYE_CONTACT);
                // Eye enlargement is forced to 0 whenever eye contact is disabled.
                final int eyeEnlargementIntensity = isEyeContactEnabled ? settingCtrl.getSizeIntensity() : 0;

                boolean[] enableBlush = new boolean[3];
                int[] blushTexture = new int[3];
                float[] blushShimmerDensity = new float[3];
                boolean enableSingleBlush = false;
                // simple blush
                int blushType = 0;
                float blushShimmerDensity0 = 0;
                final BlushPayload blushPayload = (BlushPayload) settingCtrl.getPayload(BeautyMode.BLUSH);
                // One blush setting takes the single-blush path with its own type and shimmer; two
                // or more fill the three-slot arrays in order, so with two settings slots 0 and 1
                // are enabled and slot 2 stays off.
                if (null != blushPayload) {

                    if (blushPayload.getSettings().size() == 1) {
                        final BlushPayload.Setting blushSetting
                                = (BlushPayload.Setting) blushPayload.getSettings().get(0);
                        // Each blush uses the colour at its palette index; its texture name is
                        // mapped to the native blush type.
                        final YMKPrimitiveData.MakeupColor makeupColor = (YMKPrimitiveData.MakeupColor) blushSetting.getColors().get(blushSetting.getPaletteColorIndex());
                        blushType = BlushPayload.textureIdToType(makeupColor.getTextureName()).swigValue();
                        blushShimmerDensity0 = makeupColor.getShimmerDensity();
                        enableSingleBlush = true;
                    } else if (blushPayload.getSettings().size() > 1) {
                        // multiple blush
                        for (int count = 0; count < blushPayload.getSettings().size(); count++) {
                            final BlushPayload.Setting blushSetting
                                    = (BlushPayload.Setting) blushPayload.getSettings().get(count);
                            final YMKPrimitiveData.MakeupColor makeupColor = (YMKPrimitiveData.MakeupColor) blushSetting.getColors().get(blushSetting.getPaletteColorIndex());
                            blushTexture[count] = BlushPayload.textureIdToType(makeupColor.getTextureName()).swigValue();
                            blushShimmerDensity[count] = makeupColor.getShimmerDensity();
                            enableBlush[count] = true;
                        }
                    }
                }

                final ConcealerPayload payload;
                final int colorUnderEyeIntensity;
                final int concealerColor;
                final CLMakeupLiveConcealerFilter.ConcealerMode mode;
                final int coverageLevel;
                final int concealerColorIntensity;
                // The payload is read only when concealer is enabled, and the colour must then
                // exist, since requireNonNull throws otherwise; when disabled, every value is 0
                // and the spot-dark-circle mode is sent.
                if (settingCtrl.isEnabled(BeautyMode.CONCEALER) && (payload = (ConcealerPayload) settingCtrl.getPayload(BeautyMode.CONCEALER)) != null) {
                    Arrays.fill(concealerEnabled, true);
                    final YMKPrimitiveData.MakeupColor makeupColor = Objects.requireNonNull(settingCtrl.getMakeupColor(BeautyMode.CONCEALER));
                    concealerColor = makeupColor.getColor();
                    concealerColorIntensity = makeupColor.getIntensity();

                    colorUnderEyeIntensity = payload.colorUnderEyeIntensity;
                    coverageLevel = payload.coverageLevel;
                    mode = payload.mode;
                } else {
                    mode = CLMakeupLiveConcealerFilter.ConcealerMode.CONCEALER_MODE_SPOT_DARK_CIRCLE;
                    Arrays.fill(concealerEnabled, false);
                    colorUnderEyeIntensity = 0;
                    concealerColor = 0;
                    concealerColorIntensity = 0;
                    coverageLevel = 0;
                }

                ApplyEffectCtrl.VENUS_WRITE_LOCK.lock();
                try {
                    // The golden-ratio and thickness switches are sent only while the eyebrow
                    // effect is enabled; otherwise the engine keeps the values it had.
                    if (settingCtrl.isEnabled(BeautyMode.EYE_BROW)) {
                        venus.SetEnableEyebrowGoldenRatio(eyebrowSetting.isGoldenRatio);
                        venus.SetEyebrowMatchOriginalThickness(eyebrowSetting.isMatchOriginalThickness);
                    }
                    // Every effect switch and per-face buffer goes to the engine in one call;
                    // earrings count as enabled only when their mode is on and at least one slot
                    // is filled.
                    venus.SetMakeupParameters(
                            settingCtrl.isEnabled(BeautyMode.EYE_BROW),
                            eyebrowSetting.intensity,
                            eyebrowSetting.mode,
                            eyebrowSetting.positionX,
                            eyebrowSetting.positionY,
                            eyebrowSetting.thickness,
                            eyebrowSetting.curvature,
                            eyebrowSetting.definition,
                            eyebrowSetting.oversizedRatio,
                            eyebrowSetting.headLocation,
                            eyebrowSetting.tailLocation,
                            isEyeContactEnabled,
                            eyeEnlargementIntensity,
                            faceArtCtrl.isActive(),
                            concealerEnabled,
                            coverageLevel,
                            concealerColorIntensity,
                            colorUnderEyeIntensity,
                            concealerColor,
                            mode,
                            glowEnabled,
                            glowIntensities,
                            smoothIntensityForVR,
                            faceArtCtrl.getActiveFaces(),
                            reshapeParams,
                            settingCtrl.isObject3dEnabled(),
                            settingCtrl.isEnabled(BeautyMode.FACE_ART),
                            settingCtrl.isEnabled(BeautyMode.FACE_ART_LAYER_2),
                            settingCtrl.isEnabled(BeautyMode.HAIR_DYE),
                            settingCtrl.isEnabled(BeautyMode.FACE_CONTOUR),
                            settingCtrl.isEnabled(BeautyMode.TEETH_WHITENER),
                            settingCtrl.isEnabled(BeautyMode.LIP_LINER),
                            settingCtrl.isEnabled(BeautyMode.BRONZER),
                            settingCtrl.isEnabled(BeautyMode.CUBE_EYEWEAR),
                            settingCtrl.isEnabled(BeautyMode.EARRINGS) && earringCount > 0,
                            primaryParams,
                            secondaryParams,
                            earringIds,
                            earringFlags,
                            earringStates,
                            earringScales,
                            earringObjectSettings,
                            earringChainSettings,
                            earringJointSettings,
                            earringWeights,
                            earringDrags,
                            earringColliders,
                            earringMatrices,
                            earringCount,
                            enableSingleBlush,
                            blushType,
                            blushShimmerDensity0,
                            settingCtrl.isEnabled(BeautyMode.BACKGROUND),
                            settingCtrl.isEnabled(BeautyMode.LIP_STICK),
                            enableBlush[0],
                            blushTexture[0],
                            blushShimmerDensity[0],
                            enableBlush[1],
                            blushTexture[1],
                            blushShimmerDensity[1],
                            enableBlush[2],
                            blushTexture[2],
                            blushShimmerDensity[2],
                            settingCtrl.isEnabled(BeautyMode.EYE_SHADOW),
                            settingCtrl.isEnabled(BeautyMode.EYE_LINES),
                            lipShapes);
                } finally {
                    ApplyEffectCtrl.VENUS_WRITE_LOCK.unlock();
                }

                // Analysis runs after the parameters are set; its return value is ignored, and
                // only GetFaceRectangle decides the face check.
                venus.AnalyzeFrameYUV420Biplanar(pictureTaken.data, pictureTaken.width, pictureTaken.height, 0, false);
                final boolean afterAnalyze = venus.GetFaceRectangle(faceRects, faceValid);

                // detect face
                final boolean haveFaces = faceTrackingEnabled && !afterAnalyze;
                if (haveFaces) {
                    throw new DetectFailedException("No face detected.");
                }
                // native align the detected face
                faceAlignment.alignFaces(pictureTaken.width, pictureTaken.height);

                // The accessory camera receives the raw frame with the points and tracked flag of
                // face slot 0.
                if (accessoryCam != null) { // for show accessories module
                    final List<PointF> manualPoints = faceAlignment.getFacePoints()[0];
                    final boolean isTracked = faceAlignment.getTrackedFlags()[0];
                    accessoryCam.sendCameraFrame(
                            pictureTaken.data, pictureTaken.width, pictureTaken.height, 0, false,
                            manualPoints, isTracked);
                    necklaceFilter.SetNecklaceMetadata(accessoryCam.getMetadata());
                }


                // Every slot but the active face is cleared; with maxFaceCount 3 and
                // activeFaceIndex 1, slots 0 and 2 become false, and while no face is set (index
                // -1) all slots are cleared.
                for (int i = 0; i < faceValid.length; ++i) {
                    if (i != activeFaceIndex) {
                        faceValid[i] = false;
                        faceUpdated[i] = false;
                    }
                }
                // The callback stored by setEarrings runs once, after the earring buffers were
                // sent in this frame's SetMakeupParameters, and is then dropped.
                if (null != pendingCallback) {
                    pendingCallback.run();
                    pendingCallback = null;
                }

                // The filtered flags go to the alignment, so only the active face receives
                // effects.
                faceAlignment.updateFaceStates(faceValid, faceUpdated);

                cosmeticCtrl.onFrameProcessed();
            } finally {
                ApplyEffectCtrl.VENUS_WRITE_LOCK.unlock();
            }
        }

        /**
         * Set the skin smooth intensity.
         *
         * @param intensity the skin smooth intensity
         */
        @Override
        public final void setSkinSmoothIntensity(final int intensity) {
            // Only stores the value; it reaches the engine and filter at the next
            // setSkinSmoothEnabled call.
            this.skinSmoothIntensity = intensity;
        }

        @Override
        public final void setBackground(final BackgroundPayload payload) {
            // A null payload is stored but not applied.
            cosmeticCtrl.setPayload(payload);
            if (null != payload) {
                cosmeticCtrl.apply();
            }
        }

        @Override
        public final void setLipShape(LipShapeParameters p, int faceIndex) {
            // An index at or beyond the per-face count is ignored.
            if (lipShapes.length > faceIndex) {
                lipShapes[faceIndex] = p;
            }
        }

        @Override
        public final void setEarrings(List<FaceTransform> primaryTransforms, List<FaceTransform> secondaryTransforms,
                                      List<Integer> ids, List<Integer> flags, List<Integer> states, List<Float> scales,
                                      List<List<EarringObjectSettings>> objectSettings,
                                      List<List<EarringChainSettings>> chainSettings,
                                      List<List<EarringJointSettings>> jointSettings,
                                      List<Float> weights, List<Float> drags,
                                      List<List<EarringConvexColliders>> colliders,
                                      List<ArrayList<Float>> matrices, Runnable callback) {
            // Held under the write lock so processFrame never sends a half-written slot. Every
            // list is read in parallel by slot index with objectSettings, and each matrix must
            // hold at least 16 floats.
            ApplyEffectCtrl.VENUS_WRITE_LOCK.lock();
            try {
                earringCount = Math.min(objectSettings.size(), 20);
                int index = 0;
                for (List<EarringObjectSettings> objects : objectSettings) {
                    // Each slot's 50 entries are reset to defaults before the given ones are
                    // copied in, so entries from an earlier, longer list do not survive.
                    for (int j = 0; j < 50; ++j) {
                        earringObjectSettings[index][j] = new EarringObjectSettings();
                    }
                    for (int j = 0; j < objects.size(); ++j) {
                        earringObjectSettings[index][j] = objects.get(j);
                    }
                    primaryParams[index] = primaryTransforms.get(index);
                    secondaryParams[index] = secondaryTransforms.get(index);
                    earringIds[index] = ids.get(index);
                    earringFlags[index] = flags.get(index);
                    earringStates[index] = states.get(index);
                    earringScales[index] = scales.get(index);
                    for (int j = 0; j < 50; ++j) {
                        earringChainSettings[index][j] = new EarringChainSettings();
                    }
                    final List<EarringChainSettings> chains = chainSettings.get(index);
                    for (int j = 0; j < chains.size(); ++j) {
                        earringChainSettings[index][j] = chains.get(j);
                    }
                    for (int j = 0; j < 50; ++j) {
                        earringJointSettings[index][j] = new EarringJointSettings();
                    }
                    final List<EarringJointSettings> joints = jointSettings.get(index);
                    for (int j = 0; j < joints.size(); ++j) {
                        earringJointSettings[index][j] = joints.get(j);
                    }
                    earringWeights[index] = weights.get(index);
                    earringDrags[index] = drags.get(index);
                    for (int j = 0; j < 50; ++j) {
                        earringColliders[index][j] = new EarringConvexColliders();
                    }
                    final List<EarringConvexColliders> convexColliders = colliders.get(index);
                    for (int j = 0; j < convexColliders.size(); ++j) {
                        earringColliders[index][j] = convexColliders.get(j);
                    }
                    final ArrayList<Float> matrix = matrices.get(index);
                    for (int j = 0; j < 16; ++j) {
                        earringMatrices[index * 16 + j] = matrix.get(j);
                    }
                    ++index;
                }
                // reset the unused slots
                for (; index < 20; ++index) {
                    for (int j = 0; j < 50; ++j) {
                        earringObjectSettings[index][j] = new EarringObjectSettings();
                    }
                    primaryParams[index] = new FaceTransform();
                    secondaryParams[index] = new FaceTransform();
                    earringIds[index] = -1;
                    earringFlags[index] = -1;
                    earringStates[index] = -2;
                    earringScales[index] = 0F;
                    for (int j = 0; j < 50; ++j) {
                        earringChainSettings[index][j] = new EarringChainSettings();
                    }
                    for (int j = 0; j < 50; ++j) {
                        earringJointSettings[index][j] = new EarringJointSettings();
                    }
                    earringWeights[index] = 0F;
                    earringDrags[index] = 0F;
                    for (int j = 0; j < 16; ++j) {
                        earringMatrices[index * 16 + j] = 0F;
                    }
                }
                // Runs on the render thread after the next frame sends these buffers, not now.
                pendingCallback = callback;
            } finally {
                ApplyEffectCtrl.VENUS_WRITE_LOCK.unlock();
            }
        }

        /** The index of the active face, set the makeup for this very face. */
        volatile int activeFaceIndex = -1;

        /**
         * Update the skin smoothing state.
         *
         * @param enabled the enable state
         * @param index   the index of the face
         */
        @Override
        public final void setSkinSmoothEnabled(boolean enabled, int index) {
            // Index 0 drives the all-face smoothing call, and the active face drives the per-face
            // V2 call. With face-only off, enabled true, intensity 50 and index 0, V1 gets enabled
            // with 50 while V2, if called, gets disabled with 0.
            ApplyEffectCtrl.VENUS_WRITE_LOCK.lock();
            // The filter type follows the face-only mode: LIVE_SMOOTH when it is on, ENABLE_SMOOTH
            // otherwise.
            makeupFilter.setFilterType(skinSmoothFaceOnly ? IBeautyFilter2.FilterType.LIVE_SMOOTH : IBeautyFilter2.FilterType.ENABLE_SMOOTH);
            try {
                if (0 == index) {
                    venus.SetSkinSmoothFilterStatus(!skinSmoothFaceOnly && enabled,
                            skinSmoothFaceOnly ? 0 : skinSmoothIntensity,
                            (!skinSmoothFaceOnly && makeupFilter.isSmoothActive()) ? skinSmoothIntensity : 0
                    );
                }

                // The V2 call receives the face index; it is skipped for any index other than the
                // active face.
                if (activeFaceIndex == index) {
                    venus.SetSkinSmoothV2FilterStatus(skinSmoothFaceOnly && enabled,
                            skinSmoothFaceOnly ? skinSmoothIntensity : 0,
                            makeupFilter.isSmoothActive() ? skinSmoothIntensity : 0,
                            index);
                }
            } finally {
                ApplyEffectCtrl.VENUS_WRITE_LOCK.unlock();
            }
            // Exactly one of the two smoothing features is on while enabled, chosen by
            // skinSmoothFaceOnly; both are off when disabled.
            makeupFilter.SetFeatureEnablement(
                    CLMakeupLiveFilter.MakeupLiveFeatures.SMOOTH,
                    (!skinSmoothFaceOnly && enabled)
            );

            makeupFilter.SetFeatureEnablement(
                    CLMakeupLiveFilter.MakeupLiveFeatures.SMOOTH_V2,
                    (skinSmoothFaceOnly && enabled)
            );
        }

        @Override
        public final int getFrameWidth() {
            return frameWidth;
        }

        @Override
        public final int getFrameHeight() {
            return frameHeight;
        }

        @Override
        public final void awaitEyeModel() {
            // Returns at once when the eye model is ready; otherwise it waits in a loop,
            // swallowing interrupts, until initEyeModel sets the flag.
            if (!eyeModelReady.get()) {
                synchronized (eyeModelReady) {
                    while (!eyeModelReady.get()) {
                        try {
                            eyeModelReady.wait();
                        } catch (Throwable e) {
                        }
                    }
                }
            }
        }

        @Override
        public final boolean isPortraitSegmentationEnabled() {
            // Portrait segmentation is always reported off for still images.
            return false;
        }

        /**
         * Latest value from setSkinSmoothIntensity; it is read only when smoothing is applied.
         */
        private int skinSmoothIntensity;
        /**
         * Use V2 skin smooth filter on current specific face only, instead of
         * that on all faces.
         */
        volatile boolean skinSmoothFaceOnly;


        @Override
        public final BaseVenus getBaseVenus() {
            return venus;
        }

        @Override
        public final CLMakeupLiveFilter getFilter() {
            return makeupFilter;
        }

        @Override
        public final int getSkinSmoothIntensity() {
            return skinSmoothIntensity;
        }

        @Override
        public final LiveSettingCtrl getLiveSettingCtrl() {
            return settingCtrl;
        }


        @Override
        public final FunStickerTemplate getFunStickerTemplate() {
            // Still images always use the empty template.
            return FunStickerTemplate.NULL;
        }

        @Override
        public final NecklaceFilter getNecklaceFilter() {
            return necklaceFilter;
        }

        @Override
        public final AccessoryCamWrapper getAccessoryCam() {
            return accessoryCam;
        }

        // ---- image size ---- //

        /**
         * The dimension of the frame being processed.
         */
        volatile int frameWidth, frameHeight;

        /**
         * Read by the render thread's constructor to install the underlay.
         */
        public final GPUImageBackgroundFilter getBackgroundFilter() {
            return backgroundFilter;
        }

        /**
         * Read by the render thread's constructor to install the overlay.
         */
        public final GPUImageBackgroundFilter getSecondaryBackgroundFilter() {
            return secondaryBackgroundFilter;
        }
    }

    /**
     * Owns the EGL pixel buffer and GL objects for one frame. startProcessing starts it and waits
     * for its looper; tasks are then posted to its handler, and quitting the looper makes run()
     * free the GL resources on this same thread.
     */
    static final class PhotoMakeupFrameProcessingThread extends Thread {

        /**
         * The looper and failure are published under this thread's monitor, and waiters are woken
         * with notifyAll.
         */
        private Looper looper;
        private volatile Handler handler;
        private Throwable failure;

        /**
         * Set exactly once by startProcessing and read by run and by every applyConfiguration
         * task.
         */
        private final AtomicReference<Frame> pendingFrame = new AtomicReference<>();
        private final LiveMakeupCtrl liveMakeupCtrl;
        private final GPUImageRenderer renderer;

        private volatile PixelBuffer pixelBuffer;
        /**
         * Size of the original bitmap, which every rendered result is scaled back to.
         */
        private volatile int frameWidth;
        private volatile int frameHeight;

        /**
         * Returns the looper once run() publishes it, rethrows a failure stored by run(), and
         * returns null if the thread is not alive and stored no failure.
         */
        private Looper awaitLooperOrThrow() {
            if (!isAlive()) {
                final Throwable f = failure;
                if (f != null) {
                    throw Unchecked.of(f);
                }
                return null;
            }

            synchronized (this) {
                while (isAlive() && looper == null && failure == null) {
                    try {
                        wait();
                    } catch (Exception ignore) {
                    }
                }

                if (looper != null) {
                    return looper;
                }

                final Throwable f = failure;
                if (f != null) {
                    throw Unchecked.of(f);
                }
            }
            return null;
        }

        /**
         * Like awaitLooperOrThrow but ignores failures; returns null once the thread is dead.
         */
        private Looper awaitLooper() {
            if (!isAlive()) {
                return null;
            }
            synchronized (this) {
                while (isAlive() && looper == null) {
                    try {
                        wait();
                    } catch (Exception ignore) {
                    }
                }
                return looper;
            }
        }

        /**
         * After quit, Looper.loop() returns and run()'s finally block frees the renderer and pixel
         * buffer.
         */
        final void quitLooper() {
            final Looper looper = awaitLooper();
            if (looper != null) {
                looper.quit();
            }
        }

        /**
         * Drains every queued GL error: GL_OUT_OF_MEMORY becomes an OutOfMemoryError, and the
         * others are only logged.
         */
        private static void checkGlError(final String op) {
            for (int error; (error = GLES20.glGetError()) != GLES20.GL_NO_ERROR; ) {
                if (error != GLES20.GL_OUT_OF_MEMORY) {
                    Log.e(TAG, "[GL error] " + op + " error=0x" + Integer.toHexString(error) + " " + GLMoreUtils.getErrorString(error));
                } else {
                    throw new OutOfMemoryError("[GL error][OOM] " + op);
                }
            }
        }

        /**
         * The secondary background (and the necklace filter when it is present) is drawn over the
         * makeup filter, and the primary background under it; the renderer wraps the makeup
         * filter.
         */
        PhotoMakeupFrameProcessingThread(LiveMakeupCtrl liveMakeupCtrl) {
            super(TAG + "FrameProcessingThread");
            this.liveMakeupCtrl = liveMakeupCtrl;
            final GPUImageBackgroundFilter backgroundFilter = liveMakeupCtrl.getBackgroundFilter();
            final GPUImageBackgroundFilter secondaryBackgroundFilter = liveMakeupCtrl.getSecondaryBackgroundFilter();
            NecklaceFilter necklaceFilter = liveMakeupCtrl.getNecklaceFilter();
            liveMakeupCtrl.makeupFilter.setOverlayFilters(
                    (null == necklaceFilter) ? ImmutableList.of(secondaryBackgroundFilter) : ImmutableList.of(secondaryBackgroundFilter, necklaceFilter),
                    false
            );
            liveMakeupCtrl.makeupFilter.setUnderlayFilters(Collections.singletonList(backgroundFilter));
            renderer = GPUImageRenderer.newInstance(liveMakeupCtrl.makeupFilter);
        }

        /**
         * Posted to the render thread so both filter setters run there.
         */
        final void setPupilDistance2(final float distance) {
            runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    liveMakeupCtrl.makeupFilter.setPupilDistance(distance);
                    liveMakeupCtrl.makeupFilter.setEyewearPupilDistance(distance);
                }
            });
        }

        /**
         * @param f the input frame of the image, to be processed
         * Launch the thread and wait for its looper.
         */
        final void startProcessing(final Frame f, int width, int height) {
            // A failure already stored by run() is rethrown before anything else.
            synchronized (this) {
                final Throwable t = failure;
                if (t != null) {
                    throw Unchecked.of(t);
                }
            }

            // The frame can be set only once per thread.
            if (!pendingFrame.compareAndSet(null, f)) {
                throw new IllegalStateException("Can not set image frame twice.");
            }
            frameWidth = width;
            frameHeight = height;

            // The renderer gets its rotation and YUV input before start(), since run() attaches it
            // to the pixel buffer.
            renderer.setRotation(Rotation.NORMAL, false, false);
            renderer.setYUVBuffer(f.createBuffer(), null);
            start();

            // wait for thread to initialize pixel buffer and its looper
            this.handler = new Handler(awaitLooperOrThrow());
            // Posted before any configuration task, so in the handler's order the eye model and
            // frame and layer indices are set up first.
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    liveMakeupCtrl.initEyeModel();
                    liveMakeupCtrl.makeupFilter.setFrameIndex(0);
                    liveMakeupCtrl.backgroundFilter.setBackgroundIndex(0);
                    liveMakeupCtrl.backgroundFilter.setForegroundIndex(0);
                }
            });
        }

        /**
         * Drops the runnable with only a log line when the handler is not yet set.
         */
        protected final void runOnGLThread(final Runnable r) {
            final Handler h = handler;
            if (h != null) {
                h.post(r);
            } else {
                Log.e(TAG, "[runOnGLThread] handler is null");
            }
        }

        /**
         * Rendering the image to a PixelBuffer aka a screen-less drawing.
         */
        @Override
        public final void run() {
            try {
                final Frame f = pendingFrame.get();

                // RGB with 8 bits per channel, no alpha or stencil, and a 16-bit depth buffer.
                final PixelBuffer.EGLConfigChooser configChooser = new PixelBuffer.EGLConfigChooserBuilder()
                        .depthSize(16)
                        .stencilSize(0)
                        .redSize(8)
                        .greenSize(8)
                        .blueSize(8)
                        .alphaSize(0)
                        .build();
                try {
                    // The pixel buffer takes the frame's scaled size, e.g. 1020x766 for a 1023x767
                    // source.
                    pixelBuffer = new PixelBuffer(f.width, f.height, EGL10.EGL_NO_CONTEXT, configChooser, true);
                } catch (Throwable t) {
                    Log.e(TAG, "Create pixel buffer failed. Maybe the image size is too large?");
                    throw t;
                }
                pixelBuffer.setRenderer(renderer);

                checkGlError("[run] setRenderer");

                // The looper is published only after the pixel buffer and renderer are ready, so
                // every posted task finds them in place.
                Looper.prepare();
                synchronized (PhotoMakeupFrameProcessingThread.this) {
                    looper = Looper.myLooper();
                    PhotoMakeupFrameProcessingThread.this.notifyAll();
                }

                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
                Looper.loop();
            } catch (Throwable t) {
                // The failure is stored and waiters are woken, so startProcessing rethrows it to
                // the caller.
                Log.e(TAG, "[run] failed", t);
                synchronized (PhotoMakeupFrameProcessingThread.this) {
                    failure = t;
                    PhotoMakeupFrameProcessingThread.this.notifyAll();
                }
            } finally {
                // Cleanup runs on this thread, where the GL context is current, and only if the
                // pixel buffer was created.
                final PixelBuffer pixelBuffer = this.pixelBuffer;
                if (pixelBuffer != null) {
                    // Must be the same thread
                    renderer.deleteImage();
                    renderer.releaseImage();
                    renderer.release();

                    pixelBuffer.destroy();
                    this.pixelBuffer = null;
                }
            }
        }

        /**
         * Returns a future completed on the render thread with the configured, processed and
         * rendered bitmap; if the handler is missing or the post fails, it returns an already
         * failed future with SkipCallbackException.
         */
        protected final ListenableFuture<AppliedResult> applyConfiguration(final ApplyEffectCtrl.Configuration configuration) {
            final ListenableFutureTask<AppliedResult> task = ListenableFutureTask.create(new Callable<AppliedResult>() {
                @Override
                public AppliedResult call() {
                    GLMoreUtils.reportErrors("[applyConfiguration] before apply");
                    // Configuration runs first so processFrame sends the new settings; an
                    // exception thrown by processFrame, such as DetectFailedException, fails the
                    // future.
                    configuration.configure();
                    checkGlError("[applyConfiguration] configure");
                    liveMakeupCtrl.processFrame(pendingFrame.get());
                    pixelBuffer.update();
                    checkGlError("[applyConfiguration] update");
                    final Bitmap renderedBitmap = pixelBuffer.getBitmap(false);
                    // The render has the frame's scaled size, so a 1020x766 bitmap becomes a
                    // 1023x767 result, while an aligned 1024x768 source is returned unscaled.
                    if (renderedBitmap.getWidth() != frameWidth || renderedBitmap.getHeight() != frameHeight) {
                        return new AppliedResult(configuration, Bitmap.createScaledBitmap(renderedBitmap, frameWidth, frameHeight, true));
                    }
                    return new AppliedResult(configuration, renderedBitmap);
                }
            });
            final Handler h = handler;
            if (h != null && h.post(task)) {
                return task;
            }
            return Futures.immediateFailedFuture(new SkipCallbackException("Frame processing handler thread already quit."));
        }
    }
}
