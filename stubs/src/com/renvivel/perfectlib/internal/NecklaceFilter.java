/* Stand-in for the engine's GPU filters (com.cyberlink.clgpuimage): plain Java that lets the code run; see README. */
package com.renvivel.perfectlib.internal;

import com.cyberlink.clgpuimage.CLMakeupLivePluginFilter;

/**
 * Draws a necklace over the frame from the accessory engine's metadata; nothing is drawn here.
 */
public class NecklaceFilter extends CLMakeupLivePluginFilter {
    public NecklaceFilter(int maxOutputSize) {
    }

    public void SetNecklaceMetadata(Object metadata) {
    }
}
