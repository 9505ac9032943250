package com.renvivel.perfectlib;

/**
 * Renders the makeup camera into a framebuffer the app draws, on the app's GL thread.
 */
public interface FramebufferRenderer {
}
