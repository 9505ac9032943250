package com.renvivel.perfectlib;

/**
 * One NV21 camera frame.
 */
public final class CameraFrame {
    final byte[] data;
    final int width;
    final int height;
    /**
     * True for the first frame of a new camera session, so face tracking starts over.
     */
    final boolean needToResetTracking;

    public CameraFrame(byte[] data, int width, int height, boolean needToResetTracking) {
        this.data = data;
        this.width = width;
        this.height = height;
        this.needToResetTracking = needToResetTracking;
    }
}
