package com.renvivel.perfectlib;

import java.nio.FloatBuffer;

/**
 * A filter an app draws before or after the makeup, called on the GL thread.
 */
public interface MakeupPlugin {
    boolean isEnabled();

    void onInit();

    void onOutputSizeChanged(int width, int height);

    void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer);

    void onDestroy();

    /**
     * The face alignment of the frame about to be drawn.
     */
    void setMetadata(FaceAlignmentData faceAlignmentData);

    /**
     * The frame of the timestamp is ready to be drawn.
     */
    void onFrameReady(long timestamp);
}
