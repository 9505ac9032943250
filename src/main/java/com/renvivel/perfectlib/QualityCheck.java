package com.renvivel.perfectlib;

import com.renvivel.perfectlib.makeupcam.camera.LiveMakeupCtrl;

/**
 * Whether the frame is good enough for makeup: its lighting and the face's pose, from 0 (bad) to 2
 * (good).
 */
public final class QualityCheck {
    private final int lighting;
    private final int faceFrontal;

    QualityCheck(LiveMakeupCtrl.QualityInfo info) {
        lighting = info.lighting;
        faceFrontal = info.faceFrontal;
    }

    public int getLighting() {
        return lighting;
    }

    public int getFaceFrontal() {
        return faceFrontal;
    }
}
