/* Stand-in for the SDK's makeup engine (its native face tracking and makeup rendering); see README. */
package com.renvivel.perfectlib.makeupcam.camera;

import com.cyberlink.clgpuimage.cosmetic.CLMakeupLiveFilter;
import com.renvivel.perfectlib.AccessoryCamWrapper;
import com.renvivel.perfectlib.core.BaseVenus;
import com.renvivel.perfectlib.internal.NecklaceFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * A controller of the makeup the engine draws, live or on a photo.
 */
public interface LiveMakeupCtrlInterface {
    void setSkinSmoothIntensity(int intensity);

    int getSkinSmoothIntensity();

    void setSkinSmoothEnabled(boolean enabled, int faceIndex);

    void setBackground(BackgroundPayload payload);

    void setLipShape(LipShapeParameters parameters, int faceIndex);

    void setEarrings(List<FaceTransform> primaryTransforms, List<FaceTransform> secondaryTransforms, List<Integer> ids, List<Integer> flags,
            List<Integer> states, List<Float> scales, List<List<EarringObjectSettings>> objectSettings, List<List<EarringChainSettings>> chainSettings,
            List<List<EarringJointSettings>> jointSettings, List<Float> weights, List<Float> drags, List<List<EarringConvexColliders>> colliders,
            List<ArrayList<Float>> matrices, Runnable callback);

    int getFrameWidth();

    int getFrameHeight();

    void awaitEyeModel();

    boolean isPortraitSegmentationEnabled();

    BaseVenus getBaseVenus();

    CLMakeupLiveFilter getFilter();

    LiveSettingCtrl getLiveSettingCtrl();

    FunStickerTemplate getFunStickerTemplate();

    NecklaceFilter getNecklaceFilter();

    AccessoryCamWrapper getAccessoryCam();
}
