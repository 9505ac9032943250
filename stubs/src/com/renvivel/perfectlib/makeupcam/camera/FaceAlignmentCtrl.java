/* Stand-in for the SDK's makeup engine (its native face tracking and makeup rendering); see README. */
package com.renvivel.perfectlib.makeupcam.camera;

import android.graphics.PointF;

import com.cyberlink.clgpuimage.cosmetic.CLMakeupLiveFilter;
import com.cyberlink.clgpuimage.cosmetic.CLShowAlignFilter;
import com.cyberlink.clgpuimage.cosmetic.GPUImageBackgroundFilter;
import com.renvivel.perfectlib.core.BaseVenus;

import java.util.ArrayList;
import java.util.List;

/**
 * Aligns the faces the engine found; it finds none here.
 */
public class FaceAlignmentCtrl {
    private final CLShowAlignFilter.ShowAlignData[] alignData = {new CLShowAlignFilter.ShowAlignData()};
    @SuppressWarnings("unchecked")
    private final List<PointF>[] points = new List[]{new ArrayList<PointF>()};

    public FaceAlignmentCtrl(BaseVenus venus, CLMakeupLiveFilter makeupFilter, GPUImageBackgroundFilter backgroundFilter) {
    }

    public boolean alignFaces(int width, int height) {
        return false;
    }

    public CLShowAlignFilter.ShowAlignData[] getAlignData() {
        return alignData;
    }

    public List<PointF>[] getAlignPoints() {
        return points;
    }

    public List<PointF>[] getFacePoints() {
        return points;
    }

    public boolean[] getTrackedFlags() {
        return new boolean[1];
    }

    public void updateFaceStates(boolean[] valid, boolean[] updated) {
    }
}
