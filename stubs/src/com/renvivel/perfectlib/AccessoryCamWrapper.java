/* Stand-in for the SDK's accessory AR engine wrapper (native models); see README. */
package com.renvivel.perfectlib;

import android.graphics.PointF;

import java.util.List;

/**
 * The accessory camera's AR engine, for necklaces; it tracks nothing here.
 */
public class AccessoryCamWrapper {
    public void initAr() {
    }

    public void sendCameraFrame(byte[] nv21, int width, int height, int rotation, boolean mirror, List<PointF> facePoints, boolean isTracked) {
    }

    /**
     * The necklace placement of the last frame; none here.
     */
    public Object getMetadata() {
        return null;
    }
}
