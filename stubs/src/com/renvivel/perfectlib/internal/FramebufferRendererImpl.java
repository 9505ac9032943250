/* Stand-in for the SDK's OpenGL helpers (there is no GL context here); see README. */
package com.renvivel.perfectlib.internal;

import com.cyberlink.clgpuimage.GPUImageRenderer;
import com.renvivel.perfectlib.FramebufferRenderer;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Renders the makeup into the app's framebuffer: keeps the GL work queued for the next draw, which
 * the app's GL thread does.
 */
public final class FramebufferRendererImpl implements FramebufferRenderer {
    public final GPUImageRenderer renderer = new GPUImageRenderer();
    private final Queue<Runnable> onDraw = new ConcurrentLinkedQueue<>();
    private volatile boolean dirty;

    public void runOnDraw(Runnable task) {
        onDraw.add(task);
        dirty = true;
    }

    public void notifyDirty() {
        dirty = true;
    }
}
