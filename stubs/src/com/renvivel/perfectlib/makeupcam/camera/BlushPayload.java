/* Stand-in for the SDK's makeup engine (its native face tracking and makeup rendering); see README. */
package com.renvivel.perfectlib.makeupcam.camera;

import java.util.ArrayList;
import java.util.List;

/**
 * What a blush effect draws: one setting per blush color.
 */
public class BlushPayload {
    private final List<Setting> settings = new ArrayList<>();

    public List<Setting> getSettings() {
        return settings;
    }

    /**
     * The blush type the engine draws a texture with.
     */
    public static BlushType textureIdToType(String textureId) {
        return BlushType.DEFAULT;
    }

    public enum BlushType {
        DEFAULT;

        public int swigValue() {
            return ordinal();
        }
    }

    public static final class Setting {
        private final List<YMKPrimitiveData.MakeupColor> colors = new ArrayList<>();
        private int paletteColorIndex;

        public List<YMKPrimitiveData.MakeupColor> getColors() {
            return colors;
        }

        public int getPaletteColorIndex() {
            return paletteColorIndex;
        }
    }
}
