/*
 * Holds FeatureType, the SKU types under the names the server uses; BeautyMode maps its modes onto
 * these.
 */
package com.renvivel.perfectlib.ymk.model;

public final class SkuBeautyMode {
    private SkuBeautyMode() {
    }

    /**
     * A SKU's type as the server names it.
     */
    public enum FeatureType {
        NONE(""),
        SKIN_TONE("skin_tone"),
        SKIN_SMOOTH("skin_smooth"),
        BLUSH("blush"),
        LIPSTICK("lipstick"),
        LIP_LINER("lip_liner"),
        EYE_SHADOW("eye_shadow"),
        EYE_LINE("eye_line"),
        EYE_LASH("eye_lash"),
        EYE_BROW("eye_brow"),
        EYE_CONTACT("eye_contact"),
        FACE_CONTOUR_PATTERN("face_contour_pattern"),
        HAIR_DYE("hair_dye"),
        HAIR_BAND("hair_band"),
        EYE_WEAR("eye_wear"),
        EARRINGS("earrings"),
        FUN_STICKER("fun_sticker"),
        RING("ring"),
        BRACELET("bracelet"),
        WATCH("watch");

        private final String type;

        FeatureType(String type) {
            this.type = type;
        }

        @Override
        public String toString() {
            return type;
        }
    }
}
