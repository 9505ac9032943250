/* Stand-in for the engine's GPU filters (com.cyberlink.clgpuimage): plain Java that lets the code run; see README. */
package com.cyberlink.clgpuimage.cosmetic;

import com.cyberlink.clgpuimage.GPUImageFilter;

/**
 * Draws the background behind (or in front of) the face; nothing is drawn here.
 */
public class GPUImageBackgroundFilter extends GPUImageFilter {
    public GPUImageBackgroundFilter(boolean isPrimary, boolean forVideo) {
    }

    public void setBackgroundIndex(int index) {
    }

    public void setForegroundIndex(int index) {
    }
}
