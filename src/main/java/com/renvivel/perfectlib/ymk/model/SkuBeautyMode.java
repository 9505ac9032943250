package com.renvivel.perfectlib.ymk.model;

public final class SkuBeautyMode {
    private SkuBeautyMode() {
    }

    /**
     * A SKU's type as the server names it.
     */
    public enum FeatureType {
        SKIN_TONE("skin_tone"),
        LIPSTICK("lipstick"),
        EYE_WEAR("eye_wear"),
        EARRINGS("earrings");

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
