/* Stand-in for the SDK's makeup engine (its native face tracking and makeup rendering); see README. */
package com.renvivel.perfectlib.core;

import android.graphics.Rect;

/**
 * The face tracking engine. There is no engine here: it has no models, and every call answers
 * false (failed).
 */
public class BaseVenus {
    public volatile boolean enableLightingCheck;
    public volatile int lightingDetectThreshold;
    public volatile boolean isSkinsmoothLVEnabled;
    public volatile boolean isLookComparisonLVEnabled;
    public volatile boolean enableComparison;

    public boolean GetInternalModelVersion(String[] versions) { return false; }
    public boolean GetInternalModelVersionLV(String[] versions) { return false; }
    public boolean SetInternalModelPaths(String davinci, String venus, String eye, String mouth) { return false; }
    public boolean SetInternalModelPathsLV(String teeth1, String teeth2, String eye, String skinMask) { return false; }
    public boolean IsModelLoaded() { return false; }
    public boolean SetFaceRegionOccludeLV(boolean enable) { return false; }
    public boolean GetHairColorModelVersion(String[] versions) { return false; }
    public boolean SetHairColorModelPath(String path) { return false; }
    public boolean GetBackgroundModelVersion(String[] versions) { return false; }
    public boolean SetBackgroundModelPath(String path) { return false; }
    public boolean GetFace3DPoseModelVersion(String[] versions) { return false; }
    public boolean SetFace3DPoseModelPath(String path) { return false; }
    public boolean Get3DEyebrowModelVersion(String[] versions) { return false; }
    public boolean Set3DEyebrowModelPath(String path) { return false; }
    public boolean Get3DFaceartModelVersion(String[] versions) { return false; }
    public boolean Set3DFaceartModelPath(String path) { return false; }
    public boolean SetTrackingMode(boolean tracking) { return false; }
    public boolean SetMaxDetectedFaceNumber(int number) { return false; }
    public boolean AnalyzeFrameYUV420Biplanar(byte[] nv21, int width, int height, int rotation, boolean mirror) { return false; }
    public boolean GetFaceRectangle(Rect[] rects, boolean[] valid) { return false; }
    public boolean InitialEyeModelCommonInfo(Object modelData, int width, int height) { return false; }
    public boolean InitialEyeContactModelCommonInfo(int width, int height) { return false; }
    public boolean GetEyeContactModelParameters(Object... parameters) { return false; }
    public boolean SetEnableEyebrowGoldenRatio(boolean enable) { return false; }
    public boolean SetEyebrowMatchOriginalThickness(boolean enable) { return false; }
    public boolean SetMakeupParameters(Object... parameters) { return false; }
    public boolean SetSkinSmoothFilterStatus(boolean enable, int intensity, int faceIndex) { return false; }
    public boolean SetSkinSmoothV2FilterStatus(boolean enable, int intensity, int faceIndex, int mode) { return false; }

    public void delete() {
    }
}
