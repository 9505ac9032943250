/* Stand-in for the engine's GPU filters (com.cyberlink.clgpuimage): plain Java that lets the code run; see README. */
package com.cyberlink.clgpuimage;

import java.nio.FloatBuffer;

/**
 * A filter a renderer draws with; it only keeps its output size, and drawing does nothing.
 */
public class GPUImageFilter {
    protected int mOutputWidth;
    protected int mOutputHeight;

    public final void init() {
        onInit();
    }

    public final void destroy() {
        onDestroy();
    }

    public void onInit() {
    }

    public void onDestroy() {
    }

    public void onOutputSizeChanged(int width, int height) {
        mOutputWidth = width;
        mOutputHeight = height;
    }

    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
    }

    public int getOutputWidth() {
        return mOutputWidth;
    }

    public int getOutputHeight() {
        return mOutputHeight;
    }
}
