package com.renvivel.perfectlib.core;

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
}
