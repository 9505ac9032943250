/* Stand-in for the engine's GPU filters (com.cyberlink.clgpuimage): plain Java that lets the code run; see README. */
package com.cyberlink.clgpuimage.cosmetic;

import com.cyberlink.clgpuimage.GPUImageFilter;

/**
 * The concealer part of the makeup filter.
 */
public class CLMakeupLiveConcealerFilter extends GPUImageFilter {
    public enum ConcealerMode {
        CONCEALER_MODE_SPOT_DARK_CIRCLE
    }
}
