package com.renvivel.perfectlib;

import com.renvivel.perfectlib.makeupcam.camera.LiveMakeupCtrl;

/**
 * Whether the frame is good enough to measure the pupils: the face looks ahead and is well lit.
 */
public final class PupilQualityCheck {
    private final boolean faceFrontal;
    private final boolean lighting;

    PupilQualityCheck(LiveMakeupCtrl.PupilCheck check) {
        faceFrontal = check.faceFrontal;
        lighting = check.lighting;
    }

    public boolean isFaceFrontal() {
        return faceFrontal;
    }

    public boolean isLightingGood() {
        return lighting;
    }
}
