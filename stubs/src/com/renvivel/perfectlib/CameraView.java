/* Stand-in for the SDK's camera view, a GL surface that draws camera frames with the GPU renderer (the engine); see README. */
package com.renvivel.perfectlib;

import android.content.Context;
import android.widget.FrameLayout;

import com.cyberlink.clgpuimage.GPUImageRenderer;

/**
 * Holds a renderer; events queued for the GL thread run on the main thread, and nothing is drawn.
 */
public class CameraView extends FrameLayout {
    private final GPUImage gpuImage = new GPUImage();

    public CameraView(Context context) {
        super(context);
    }

    public GPUImage getGPUImage() {
        return gpuImage;
    }

    public void queueEvent(Runnable event) {
        post(event);
    }

    public void requestRender() {
    }

    /**
     * The view's GPU image: its renderer.
     */
    public static final class GPUImage {
        private final GPUImageRenderer renderer = new GPUImageRenderer();

        public GPUImageRenderer getRender() {
            return renderer;
        }
    }
}
