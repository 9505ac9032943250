/* Stand-in for the SDK's makeup engine (its native face tracking and makeup rendering); see README. */
package com.renvivel.perfectlib.makeupcam.camera;

import com.cyberlink.clgpuimage.cosmetic.CLMakeupLiveFilter;

/**
 * Builds the engine's makeup filter.
 */
public final class GPUImageFilterBuilder {
    private GPUImageFilterBuilder() {
    }

    public static CLMakeupLiveFilter build(int mode, int maxOutputSize) {
        return new CLMakeupLiveFilter();
    }
}
