/* Stand-in for the engine's GPU filters (com.cyberlink.clgpuimage): plain Java that lets the code run; see README. */
package com.cyberlink.clgpuimage.skincare;

import com.cyberlink.clgpuimage.GPUImageFilter;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * The live skin analysis filter: keeps what it is told to show.
 */
public class CLSkinCareLiveFilter extends GPUImageFilter {
    public static final class Option {
        public static final int DEFAULT = 0;

        private Option() {
        }
    }

    public enum Target {
        SKINCARE3D
    }

    public enum Phase {
        DEFAULT
    }

    /**
     * A tracked face in a live frame; face_size is 0 while there is none.
     */
    public static class LiveFrameInformation {
        public int face_size;
        public final List<float[]> feature_points = new ArrayList<>();
    }

    public static class LiveDynamicRangeMetadata {
    }

    private final Set<Target> targets = EnumSet.noneOf(Target.class);
    protected boolean skinCareBlendEnabled;
    protected boolean skinCareLiveEnabled;
    protected boolean skinCareFaceEnabled;

    public CLSkinCareLiveFilter() {
    }

    public CLSkinCareLiveFilter(boolean destroyEgl, int drawSkinAnalysisFlag, int option, int maxFaceNumber) {
    }

    public void setTargetEnabled(Target target, boolean enabled) {
        if (enabled) {
            targets.add(target);
        } else {
            targets.remove(target);
        }
    }

    public void setCameraRotation(int rotation) {
    }

    public void setPhase(Phase phase) {
    }

    public void setSkinCareBlendEnabled(boolean enabled) {
        skinCareBlendEnabled = enabled;
    }

    public void setSkinCareLiveEnabled(boolean enabled) {
        skinCareLiveEnabled = enabled;
    }

    public void setSkinCareFaceEnabled(boolean enabled) {
        skinCareFaceEnabled = enabled;
    }

    public void updateLiveData(LiveFrameInformation[] frames, CLSkinCareLive3DFilter.LiveSkinCareMetadata metadata,
            LiveDynamicRangeMetadata[] dynamicRange, boolean[] dataReady, int faceCount) {
    }
}
