/* Stand-in for the engine's GPU renderer (com.cyberlink.clgpuimage): plain Java that lets the code run; see README. */
package com.cyberlink.clgpuimage;

/**
 * Holds the filter and the last frame given; nothing is drawn.
 */
public class GPUImageRenderer {
    /**
     * Held while a frame is drawn, when enabled.
     */
    public final Object m_on_draw_process_lock = new Object();
    private GPUImageFilter filter;
    private YUVBuffer buffer;

    /**
     * A camera frame in NV21, with when it was taken.
     */
    public static class YUVBuffer {
        public final byte[] data;
        public final int width;
        public final int height;
        private final long timestamp;

        public YUVBuffer(byte[] data, int width, int height, long timestamp) {
            this.data = data;
            this.width = width;
            this.height = height;
            this.timestamp = timestamp;
        }

        public long getTimestamp() {
            return timestamp;
        }
    }

    /**
     * Told of each frame about to be drawn.
     */
    public interface OnFrameAvailableListener<T> {
        void onFrameAvailable(T buffer);
    }

    private Runnable glInvalidator;

    public static GPUImageRenderer newInstance(GPUImageFilter filter) {
        final GPUImageRenderer renderer = new GPUImageRenderer();
        renderer.setFilter(filter);
        return renderer;
    }

    public void setFilter(GPUImageFilter filter) {
        this.filter = filter;
    }

    public GPUImageFilter getFilter() {
        return filter;
    }

    public void enableOnDrawLock(boolean enable) {
    }

    public void disableDeveloperFilter() {
    }

    public void setRotation(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
    }

    /**
     * Keeps the frame as the one to draw next.
     */
    public void setYUVBuffer(YUVBuffer buffer, Runnable onDrawn) {
        this.buffer = buffer;
    }

    public YUVBuffer getYUVBuffer() {
        return buffer;
    }

    /**
     * Called when what is drawn changes, so the surface draws again.
     */
    public void setGlInvalidator(Runnable invalidator) {
        glInvalidator = invalidator;
    }

    public void deleteImage() {
        buffer = null;
    }

    public void releaseImage() {
    }

    public void release() {
        filter = null;
    }
}
