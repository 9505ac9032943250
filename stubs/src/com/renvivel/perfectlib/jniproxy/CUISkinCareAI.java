/* Stand-in for the shade finder / skin care native engine (jniproxy): plain Java that lets the code run; see README. */
package com.renvivel.perfectlib.jniproxy;

import com.cyberlink.clgpuimage.skincare.CLSkinCareLive3DFilter;
import com.cyberlink.clgpuimage.skincare.CLSkinCareLiveFilter;
import com.renvivel.perfectlib.makeupcam.camera.SkinCare3;

import java.util.Map;

/**
 * The skin care engine. There is no engine here: it has no models, and every call answers false
 * (failed).
 */
public class CUISkinCareAI {
    public CUISkinCareAI(String libraryPath) {
    }

    public boolean AnalyzeSkinCareImage(CImageBuffer image, SkinCareFaceAlignData faceAlignData, int[] result, boolean hd) {
        return false;
    }

    public boolean EnableSkinCareFaceQualityCheck(boolean enable) {
        return false;
    }

    public boolean Get3DFaceartModelVersion(String[] versions) {
        return false;
    }

    public boolean GetBadLightingModelVersion(String[] versions) {
        return false;
    }

    public boolean GetBadLightingReport(SkinCare3.BadLightingReport report) {
        return false;
    }

    public boolean GetContourSecondStepModelVersion(String[] versions) {
        return false;
    }

    public boolean GetFace3DPoseModelVersion(String[] versions) {
        return false;
    }

    public boolean GetFeaturePoints(SkinCareFaceAlignData faceAlignData, Object[] result) {
        return false;
    }

    public boolean GetInternalModelVersion(String[] versions) {
        return false;
    }

    public boolean GetInternalModelVersionLive(String[] versions) {
        return false;
    }

    public boolean GetOverallScore(String[] features, SkinCare3.OverallReport report) {
        return false;
    }

    public boolean GetOverallScoreForHD(String[] features, SkinCare3.OverallReport report) {
        return false;
    }

    public boolean GetSkinAnalysisAIReport(CImageBuffer image, SkinCareFaceAlignData faceAlignData, SkinCare3.SkinFeatureReport[] reports) {
        return false;
    }

    public boolean GetSkinCareAIMaskResult(CImageBuffer mask, String feature) {
        return false;
    }

    public boolean GetSkinCareCheckResult(SkinCare3.SkinCareCheckResult result) {
        return false;
    }

    public boolean GetSkinCareHDAIMaskResult(CImageBuffer mask, String feature) {
        return false;
    }

    public boolean GetSkinCareHDModelVersions(String[] versions) {
        return false;
    }

    public boolean GetSkinCareLiveMetadataForMultiFace(CLSkinCareLiveFilter.LiveFrameInformation[] frames, CLSkinCareLiveFilter.LiveDynamicRangeMetadata[] metadata) {
        return false;
    }

    public boolean GetSkinCareModelVersions(String[] versions) {
        return false;
    }

    public boolean GetSkinHDFeatureReport(CImageBuffer image, SkinCareFaceAlignData faceAlignData, SkinCare3.SkinFeatureReport[] reports) {
        return false;
    }

    public boolean GetSkinHDFeatureServerFeatureAmount(int[] amount) {
        return false;
    }

    public boolean GetSkinHDFeatureServerFeatureNameList(String[] names) {
        return false;
    }

    public boolean GetSkinHDFeatureServerKeyAmount(int[] amount) {
        return false;
    }

    public boolean GetSkinHDFeatureServerKeyList(String[] keys) {
        return false;
    }

    public boolean GetSkinTypeReport(CImageBuffer image, SkinCareFaceAlignData faceAlignData, boolean sensitive, int[] reports) {
        return false;
    }

    public boolean IsModelLoaded() {
        return false;
    }

    public boolean IsModelLoadedLive() {
        return false;
    }

    public boolean ResetSkinAnalysis() {
        return false;
    }

    public boolean Set3DFaceartModelPath(String path) {
        return false;
    }

    public boolean SetBadLightingModelPath(String backlighting, String exposure, String unevenLighting) {
        return false;
    }

    public boolean SetContourSecondStepModelPath(String path) {
        return false;
    }

    public boolean SetFace3DPoseModelPath(String path) {
        return false;
    }

    public boolean SetHDAcneImageToEngineFromServerResult(CImageBuffer acne, CImageBuffer acneInfected, SkinCareFaceAlignData faceAlignData, int width, int height) {
        return false;
    }

    public boolean SetHDPoreImageToEngineFromServerResult(CImageBuffer pore, SkinCareFaceAlignData faceAlignData, int width, int height) {
        return false;
    }

    public boolean SetHDTextureImageToEngineFromServerResult(CImageBuffer texture, SkinCareFaceAlignData faceAlignData, int width, int height, float score) {
        return false;
    }

    public boolean SetHDWrinkleImageToEngineFromServerResult(CImageBuffer image, CImageBuffer map0, CImageBuffer map1, CImageBuffer map2, CImageBuffer map3, CImageBuffer map4, CImageBuffer map5, CImageBuffer map6, Map<String, Object> info, SkinCareFaceAlignData faceAlignData, int width, int height) {
        return false;
    }

    public boolean SetIndividualSkinCareAIFeatureColor(String feature, String color) {
        return false;
    }

    public boolean SetInternalModelPaths(String davinci, String venus) {
        return false;
    }

    public boolean SetInternalModelPathsLive(String davinci, String venus) {
        return false;
    }

    public boolean SetIsBadLightingDetectionEnabled(boolean enable) {
        return false;
    }

    public boolean SetMaxDetectedFaceNumber(int number) {
        return false;
    }

    public boolean SetPoseModeAndThreshold(int mode) {
        return false;
    }

    public boolean SetSkinCareHDModelPaths(String... paths) {
        return false;
    }

    public boolean SetSkinCareModelPaths(String... paths) {
        return false;
    }

    public boolean SetSkinHDFeatureTaskNameLists(String[] names) {
        return false;
    }

    public boolean ShowHDSkinAnalysisAIResult(CImageBuffer image, String feature) {
        return false;
    }

    public boolean ShowSkinAnalysisAIResult(CImageBuffer image, String[] features) {
        return false;
    }

    public boolean TrackYUV420Biplanar(byte[] nv21, int width, int height, int rotation, boolean mirror, boolean resetTracking) {
        return false;
    }

    public boolean GetEmulationModelVersion(String[] versions) {
        return false;
    }

    public boolean SetEmulationModelPaths(String skinMap, String wrinkle, String wrinkleRemoval, String pore, String texture, String redness) {
        return false;
    }

    public boolean GetSkinEmulationResult(CImageBuffer image, SkinCareFaceAlignData faceAlignData, Object removalParameters) {
        return false;
    }

    public boolean GetSkinCareLiveModelVersions(String[] versions) {
        return false;
    }

    public boolean SetSkinCareLiveModelPaths(String... paths) {
        return false;
    }

    public boolean GetFace3DPoseModelLiveVersion(String[] versions) {
        return false;
    }

    public boolean SetFace3DPoseModelLivePath(String path) {
        return false;
    }

    public boolean Get3DFaceartModelLiveVersion(String[] versions) {
        return false;
    }

    public boolean Set3DFaceartModelLivePath(String path) {
        return false;
    }

    public boolean SetEnableSkinCareLiveMask(boolean enable) {
        return false;
    }

    public boolean SetSkinAnalysisAILiveDetectFeature(String feature) {
        return false;
    }

    public boolean SetSkinTypeDisplayMode(String mode) {
        return false;
    }

    public boolean SkinAnalysisAILiveReport() {
        return false;
    }

    public boolean GetSkinCareLive3DMetadata(CLSkinCareLive3DFilter.LiveSkinCareMetadata metadata) {
        return false;
    }
}
