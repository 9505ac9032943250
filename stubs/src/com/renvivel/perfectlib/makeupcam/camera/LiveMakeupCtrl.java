/* Stand-in for the SDK's makeup engine (its native face tracking and makeup rendering); see README. */
package com.renvivel.perfectlib.makeupcam.camera;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.ViewGroup;

import com.cyberlink.clgpuimage.CLMakeupLivePluginFilter;
import com.cyberlink.clgpuimage.GPUImageFilter;
import com.cyberlink.clgpuimage.cosmetic.CLMakeupLiveFilter;
import com.cyberlink.clgpuimage.cosmetic.CLShowAlignFilter;
import com.renvivel.perfectlib.core.BaseVenus;
import com.renvivel.perfectlib.core.FrameProcessingThread;
import com.renvivel.perfectlib.internal.NecklaceFilter;

import java.util.List;

/**
 * Controls the live makeup the engine draws on camera frames. The engine finds no face here:
 * frames are dropped and a picture taken fails.
 */
public class LiveMakeupCtrl {
    /**
     * Guards the face data below.
     */
    public final Object lock = new Object();
    public int faceCount;
    public final Rect[] faceRects = new Rect[0];
    public int frameOrientation;
    public int displayOrientation;
    public int frameWidth;
    public int frameHeight;
    public volatile boolean skinSmoothFaceOnly;
    private final BaseVenus venus;
    private final CLMakeupLiveFilter filter;
    private final LiveSettingCtrl settingCtrl = new LiveSettingCtrl();
    private final NecklaceFilter necklaceFilter;
    private int cameraRotation;

    /**
     * Told of the face alignment of each frame.
     */
    public interface LivePluginListener {
        void onAlignmentUpdated(CLShowAlignFilter.ShowAlignData[] alignData, List<PointF>[] points);
    }

    public interface QualityCheckCallback {
        void onAnalyze(QualityInfo qualityInfo);
    }

    public interface PupilAnalysisCallback {
        void onAnalyze(PupilInfo info, PupilCheck check);
    }

    /**
     * The lighting and pose of a frame, as 0 (bad) to 2 (good).
     */
    public static final class QualityInfo {
        public int lighting;
        public int faceFrontal;
    }

    /**
     * The pupils found: their distance in pixels.
     */
    public static final class PupilInfo {
        public float pupilDistance;
    }

    public static final class PupilCheck {
        public boolean faceFrontal;
        public boolean lighting;
    }

    public static final class TakePictureResult {
        public final Bitmap picture;
        public final Bitmap originalPicture;

        public TakePictureResult(Bitmap picture, Bitmap originalPicture) {
            this.picture = picture;
            this.originalPicture = originalPicture;
        }
    }

    public LiveMakeupCtrl(BaseVenus venus, CLMakeupLiveFilter filter, boolean necklaceEnabled) {
        this.venus = venus;
        this.filter = filter;
        this.necklaceFilter = necklaceEnabled ? new NecklaceFilter(0) : null;
    }

    public BaseVenus getBaseVenus() {
        return venus;
    }

    public CLMakeupLiveFilter getFilter() {
        return filter;
    }

    public LiveSettingCtrl getLiveSettingCtrl() {
        return settingCtrl;
    }

    public boolean isNecklaceEnabled() {
        return necklaceFilter != null;
    }

    public NecklaceFilter getNecklaceFilter() {
        return necklaceFilter;
    }

    public boolean isAccessoryEnabled() {
        return false;
    }

    public CLMakeupLivePluginFilter getAccessoryFilter() {
        return new CLMakeupLivePluginFilter();
    }

    public GPUImageFilter getAccessoryOverlayFilter() {
        return new GPUImageFilter();
    }

    public void setDefaultIntensity(int intensity) {
    }

    public void refreshSkinSmooth(boolean enabled, int faceIndex) {
    }

    public void enableFPSMode(boolean enabled, ViewGroup rootView) {
    }

    public void setPreviewSize(int width, int height) {
    }

    public void setCameraInfo(boolean isFront, int cameraRotation) {
        this.cameraRotation = cameraRotation;
    }

    public int getCameraRotation() {
        return cameraRotation;
    }

    public void refreshOnCameraOpened() {
    }

    public void onCreated() {
    }

    public void onResumed() {
    }

    public void onPaused() {
    }

    public void onDestroyed() {
    }

    public void release() {
    }

    /**
     * Drops the frame: no face is tracked here.
     */
    public void sendFrame(FrameProcessingThread.Frame frame) {
    }

    public void setPluginFilters(List<? extends LivePluginListener> filters) {
    }

    public void setHairDyeOnlyMode(boolean hairDyeOnly) {
    }

    public void setPupilAnalysisCallback(PupilAnalysisCallback callback, boolean enabled) {
    }

    public void setQualityCheckCallback(QualityCheckCallback callback) {
    }

    /**
     * There is no drawn frame to take.
     */
    public TakePictureResult takePicture(boolean flipVertical, boolean flipForFrontCamera, boolean isPhoto, boolean continueCapture,
            boolean needOriginal, FrameProcessingThread.Frame frame) {
        throw new IllegalStateException("The makeup engine has drawn no frame.");
    }
}
