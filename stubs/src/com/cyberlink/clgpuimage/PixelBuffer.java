/* Stand-in for the engine's GPU filters (com.cyberlink.clgpuimage): plain Java that lets the code run; see README. */
package com.cyberlink.clgpuimage;

import android.graphics.Bitmap;

import javax.microedition.khronos.egl.EGLContext;

/**
 * An offscreen EGL surface a renderer draws into. There is no GL here: its picture stays blank.
 */
public class PixelBuffer {
    private final int width;
    private final int height;

    public PixelBuffer(int width, int height, EGLContext sharedContext, EGLConfigChooser configChooser, boolean keepAlpha) {
        this.width = width;
        this.height = height;
    }

    public void setRenderer(GPUImageRenderer renderer) {
    }

    public void update() {
    }

    public Bitmap getBitmap(boolean flip) {
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    public void destroy() {
    }

    /**
     * The color, depth and stencil sizes asked of the surface.
     */
    public static final class EGLConfigChooser {
        final int[] sizes;

        EGLConfigChooser(int[] sizes) {
            this.sizes = sizes;
        }
    }

    public static final class EGLConfigChooserBuilder {
        private final int[] sizes = new int[6];

        public EGLConfigChooserBuilder depthSize(int size) { sizes[0] = size; return this; }
        public EGLConfigChooserBuilder stencilSize(int size) { sizes[1] = size; return this; }
        public EGLConfigChooserBuilder redSize(int size) { sizes[2] = size; return this; }
        public EGLConfigChooserBuilder greenSize(int size) { sizes[3] = size; return this; }
        public EGLConfigChooserBuilder blueSize(int size) { sizes[4] = size; return this; }
        public EGLConfigChooserBuilder alphaSize(int size) { sizes[5] = size; return this; }

        public EGLConfigChooser build() {
            return new EGLConfigChooser(sizes.clone());
        }
    }
}
