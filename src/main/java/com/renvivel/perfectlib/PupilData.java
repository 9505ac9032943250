package com.renvivel.perfectlib;

import com.renvivel.perfectlib.makeupcam.camera.LiveMakeupCtrl;

/**
 * The pupils the engine found: their distance in pixels.
 */
public final class PupilData {
    private final float pupilDistance;

    PupilData(LiveMakeupCtrl.PupilInfo info) {
        pupilDistance = info.pupilDistance;
    }

    public float getPupilDistance() {
        return pupilDistance;
    }
}
