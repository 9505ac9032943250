package com.renvivel.perfectlib.core;

import com.cyberlink.clgpuimage.Rotation;

/**
 * The live camera's state, as the frame processing reads it.
 */
public final class LivePreviewHelper {
    private volatile boolean frontCamera;
    private volatile int deviceRotation;
    private volatile boolean paused;

    public void onCameraOpened(boolean isFrontCamera, int previewWidth, int previewHeight, int deviceRotation) {
        this.frontCamera = isFrontCamera;
        this.deviceRotation = deviceRotation;
    }

    /**
     * Starts showing the preview from the opened camera.
     */
    public void applyOnPreview() {
        paused = false;
    }

    public void onPause() {
        paused = true;
    }

    public void onResume() {
        paused = false;
    }

    public boolean isFrontCamera() {
        return frontCamera;
    }

    public int getDeviceRotation() {
        return deviceRotation;
    }

    /**
     * The degrees frames are turned to be shown upright.
     */
    public int getCameraRotation() {
        return deviceRotation;
    }

    public Rotation getGpuRotation() {
        return Rotation.fromInt(deviceRotation);
    }

    /**
     * The front camera's frames are shown mirrored.
     */
    public boolean flipHorizontal() {
        return frontCamera;
    }

    public boolean flipVertical() {
        return false;
    }
}
