/* Stand-in for the engine's GPU filters (com.cyberlink.clgpuimage): plain Java that lets the code run; see README. */
package com.cyberlink.clgpuimage.skincare;

public class CLSkinCareLive3DFilter {
    /**
     * The 3D face data of a live skin analysis.
     */
    public static class LiveSkinCareMetadata {
    }
}
