/* Stand-in for the engine's GPU filters (com.cyberlink.clgpuimage): plain Java that lets the code run; see README. */
package com.cyberlink.clgpuimage.cosmetic;

import com.cyberlink.clgpuimage.CLMakeupLivePluginFilter;
import com.cyberlink.clgpuimage.GPUImageFilter;
import com.cyberlink.clgpuimage.GPUImageRenderer;
import com.cyberlink.clgpuimage.IBeautyFilter2;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * The makeup filter: keeps what it is told to draw with, and draws nothing.
 */
public class CLMakeupLiveFilter extends GPUImageFilter implements IBeautyFilter2 {
    public enum MakeupLiveFeatures {
        SMOOTH,
        SMOOTH_V2
    }

    private final Set<MakeupLiveFeatures> features = EnumSet.noneOf(MakeupLiveFeatures.class);
    private final List<GPUImageFilter> frontPlugins = new ArrayList<>();
    private final List<GPUImageFilter> backPlugins = new ArrayList<>();
    private FilterType filterType = FilterType.ENABLE_SMOOTH;
    private float comparisonPosition;
    private boolean comparisonEnabled;

    /**
     * Shows the face alignment of each frame that becomes available.
     */
    public class ShowAlignFilterOnFrameAvailableListener implements GPUImageRenderer.OnFrameAvailableListener<GPUImageRenderer.YUVBuffer> {
        @Override
        public void onFrameAvailable(GPUImageRenderer.YUVBuffer buffer) {
        }
    }

    public void SetFeatureEnablement(MakeupLiveFeatures feature, boolean enabled) {
        if (enabled) {
            features.add(feature);
        } else {
            features.remove(feature);
        }
    }

    public boolean isSmoothActive() {
        return !features.isEmpty();
    }

    public void setFilterType(FilterType filterType) {
        this.filterType = filterType;
    }

    public void setForVideo(boolean forVideo) {
    }

    public void setFrameIndex(int index) {
    }

    public void enableComparison(boolean enabled) {
        comparisonEnabled = enabled;
    }

    public void setComparisonPosition(float position) {
        comparisonPosition = position;
    }

    public void setLookComparisonPosition(float position) {
        comparisonPosition = position;
    }

    public void setPupilDistance(float distance) {
    }

    public void setSecondaryPupilDistance(float distance) {
    }

    public void setEyewearPupilDistance(float distance) {
    }

    public void addPluginFilters(List<? extends CLMakeupLivePluginFilter> filters, boolean front) {
        (front ? frontPlugins : backPlugins).addAll(filters);
    }

    public void setFrontPlugins(List<? extends GPUImageFilter> filters) {
        frontPlugins.clear();
        frontPlugins.addAll(filters);
    }

    public void setBackPlugins(List<? extends GPUImageFilter> filters) {
        backPlugins.clear();
        backPlugins.addAll(filters);
    }

    public void clearFrontPlugins() {
        frontPlugins.clear();
    }

    public void clearBackPlugins() {
        backPlugins.clear();
    }

    public void setRecorderFilters(List<? extends GPUImageFilter> filters) {
    }

    public void setOverlayFilters(List<? extends GPUImageFilter> filters) {
    }

    public void setOverlayFilters(List<? extends GPUImageFilter> filters, boolean front) {
    }

    public void setUnderlayFilters(List<? extends GPUImageFilter> filters) {
    }
}
