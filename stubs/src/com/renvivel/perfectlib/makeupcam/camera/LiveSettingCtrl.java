/* Stand-in for the SDK's makeup engine (its native face tracking and makeup rendering); see README. */
package com.renvivel.perfectlib.makeupcam.camera;

import com.renvivel.perfectlib.ymk.model.BeautyMode;

import java.util.EnumSet;
import java.util.Set;

/**
 * The settings of the effects applied. The engine applies none here, so every effect is off.
 */
public class LiveSettingCtrl {
    private final Set<BeautyMode> enabled = EnumSet.noneOf(BeautyMode.class);

    public boolean isEnabled(BeautyMode mode) {
        return enabled.contains(mode);
    }

    /**
     * A copy of the effects on.
     */
    public Set<BeautyMode> getEnabledEffects() {
        return EnumSet.copyOf(enabled);
    }

    public Object getPayload(BeautyMode mode) {
        return null;
    }

    public YMKPrimitiveData.MakeupColor getMakeupColor(BeautyMode mode) {
        return null;
    }

    public int getReshapeIntensity(BeautyMode mode) {
        return 0;
    }

    public int getSizeIntensity() {
        return 0;
    }

    public boolean isObject3dEnabled() {
        return false;
    }

    public int getEyeContactPyramidStartLevel() {
        return 0;
    }

    public int getEyeContactPyramidLevelCount() {
        return 1;
    }

    public int getEyeContactModelArraySize() {
        return 0;
    }
}
