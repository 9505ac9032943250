/* Stand-in for the engine's GPU filters (com.cyberlink.clgpuimage): plain Java that lets the code run; see README. */
package com.cyberlink.clgpuimage.skincare;

import java.util.ArrayList;
import java.util.List;

public class CLSkinCareLiveFilter {
    /**
     * A tracked face in a live frame; face_size is 0 while there is none.
     */
    public static class LiveFrameInformation {
        public int face_size;
        public final List<float[]> feature_points = new ArrayList<>();
    }

    public static class LiveDynamicRangeMetadata {
    }
}
