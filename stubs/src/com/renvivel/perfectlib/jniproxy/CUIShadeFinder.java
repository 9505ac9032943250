/* Stand-in for the shade finder / skin care native engine (jniproxy): plain Java that lets the code run; see README. */
package com.renvivel.perfectlib.jniproxy;

import com.renvivel.perfectlib.makeupcam.camera.ColorLab32f;
import com.renvivel.perfectlib.makeupcam.camera.ShadeFinderReport;
import com.renvivel.perfectlib.makeupcam.camera.SkinCare3;
import com.renvivel.perfectlib.rh.kernelctrl.NeighborShadeResult;

/**
 * The shade finder engine. There is no engine here: it has no models, tracks nothing, and every
 * query answers false (failed).
 */
public class CUIShadeFinder {
    public CUIShadeFinder(String libraryPath) {
    }

    public boolean GetInternalModelVersion(String[] versions) {
        return false;
    }

    public boolean GetInternalModelVersionLV(String[] versions) {
        return false;
    }

    public boolean SetInternalModelPaths(String detectionModel, String landmarksModel) {
        return false;
    }

    public boolean SetInternalModelPathsLV(String detectionModel, String landmarksModel, String antiFaceModel) {
        return false;
    }

    public boolean IsModelLoaded() {
        return false;
    }

    public boolean GetShadeFinderModelVersion(String[] versions, ShadeFinderMode mode) {
        return false;
    }

    public boolean SetShadeFinderModelPath(String conventionalModel, String regressionModel, ShadeFinderMode mode) {
        return false;
    }

    public boolean SetMaxDetectedFaceNumber(int number) {
        return false;
    }

    public boolean SetShadeFinderMode(ShadeFinderMode mode) {
        return false;
    }

    public boolean ResetShadeFinder() {
        return false;
    }

    public void TrackYUV420Biplanar(byte[] nv21, int width, int height, int rotation, boolean mirror, boolean resetTracking) {
    }

    public boolean GetShadeFinderData(String detectionMode, ShadeFinderReport report) {
        return false;
    }

    public boolean GetShadeFinderData(ShadeFinderReport report, boolean live) {
        return false;
    }

    public boolean GetShadeFinderCheckResult(SkinCare3.SkinCareCheckResult result) {
        return false;
    }

    /**
     * Would write each candidate's order and distance into the candidates.
     */
    public boolean GetShadeFinderShadeMatching(ColorLab32f skinTone, ColorLab32f[] colors, Object[] candidates) {
        return false;
    }

    public boolean GetShadeFinderNeighborShade(ColorLab32f[] colors, int bestMatchIndex, NeighborShadeResult result) {
        return false;
    }

    public void delete() {
    }
}
