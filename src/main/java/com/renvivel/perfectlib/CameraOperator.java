package com.renvivel.perfectlib;

/**
 * Receives the camera's state and frames.
 */
interface CameraOperator {
    void onCameraOpened(boolean isFrontCamera, int previewWidth, int previewHeight, int deviceRotation);

    void sendCameraBuffer(CameraFrame cameraFrame);
}
