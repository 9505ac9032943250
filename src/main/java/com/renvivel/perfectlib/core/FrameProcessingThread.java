package com.renvivel.perfectlib.core;

import android.os.Handler;
import android.os.HandlerThread;

import com.cyberlink.clgpuimage.GPUImageRenderer;

/**
 * Processes camera frames on its own thread, the latest one only: a frame that arrives while one
 * is being processed replaces any frame still waiting.
 */
public abstract class FrameProcessingThread extends HandlerThread {
    public static final class Frame {
        public byte[] data;
        public int width;
        public int height;
        public long timestamp;
        public boolean needToResetTracking;
        /**
         * Degrees, or negative to use the device's rotation.
         */
        public int frameOrientation = -1;
        /**
         * Told when the frame is about to be drawn; none by default.
         */
        public GPUImageRenderer.OnFrameAvailableListener<? super GPUImageRenderer.YUVBuffer> listener;

        /**
         * The frame as the GPU renderer takes it.
         */
        public GPUImageRenderer.YUVBuffer createBuffer() {
            return new GPUImageRenderer.YUVBuffer(data, width, height, timestamp);
        }
    }

    private final Handler handler;
    private final Object lock = new Object();
    private Frame pending;

    protected FrameProcessingThread(String name) {
        super(name);
        start();
        handler = new Handler(getLooper());
    }

    protected abstract void processing(Frame frame);

    public final void sendNewFrame(Frame frame) {
        synchronized (lock) {
            final boolean posted = pending != null;
            pending = frame;
            if (posted) {
                return;
            }
        }
        handler.post(() -> {
            final Frame next;
            synchronized (lock) {
                next = pending;
                pending = null;
            }
            processing(next);
        });
    }

    /**
     * Stops after the frame being processed.
     */
    @Override
    public final boolean quit() {
        return quitSafely();
    }
}
