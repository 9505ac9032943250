package com.renvivel.perfectlib;

import com.renvivel.perfectlib.core.FrameProcessingThread;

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

    /**
     * A camera frame carries no orientation of its own, so the frame is processed at the device's
     * rotation.
     */
    void setFrameOrientation(FrameProcessingThread.Frame frame) {
        frame.frameOrientation = -1;
    }

    public CameraFrame(byte[] data, int width, int height, boolean needToResetTracking) {
        this.data = data;
        this.width = width;
        this.height = height;
        this.needToResetTracking = needToResetTracking;
    }
}
