/*
 * Holds the makeup values the editors pass around: where an item came from, looks named by guid,
 * and colors with their intensity, texture and shimmer. Everything except the extra-data builder
 * is a plain immutable holder. ExtraData turns a color's extra settings into a JSON object of text
 * values. Both public toJSON overloads feed one private writer, which pairs each value with the
 * key at the same position in KEYS.
 */
package com.renvivel.perfectlib.makeupcam.camera;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The makeup data that the camera and photo editors apply.
 */
public final class YMKPrimitiveData {
    private YMKPrimitiveData() {
    }

    /**
     * Where a template, palette or color came from.
     */
    public enum SourceType {
        DEFAULT,
        DOWNLOAD,
        SKU,
        CUSTOM
    }

    /**
     * A downloaded look: a preset of makeup effects, by its guid.
     */
    public static final class Look {
        private final String guid;

        public Look(String guid) {
            this.guid = guid;
        }

        public String getGuid() {
            return guid;
        }
    }

    /**
     * A color of a makeup effect: its RGB value, strength, and the texture and shimmer it is drawn
     * with.
     */
    public static class MakeupColor {
        private final int color;
        private final int intensity;
        private final String textureName;
        private final float shimmerDensity;

        public MakeupColor(int color, int intensity, String textureName, float shimmerDensity) {
            this.color = color;
            this.intensity = intensity;
            this.textureName = textureName;
            this.shimmerDensity = shimmerDensity;
        }

        public int getColor() {
            return color;
        }

        public int getIntensity() {
            return intensity;
        }

        public String getTextureName() {
            return textureName;
        }

        public float getShimmerDensity() {
            return shimmerDensity;
        }

        /**
         * The extra values of a color, stored with it as JSON.
         */
        public static final class ExtraData {
            /**
             * The positions here must match the parameter order of both toJSON overloads, because
             * values are matched to keys only by index. The private writer reads values[i] for
             * each of these 18 keys, so a shorter values array would throw
             * ArrayIndexOutOfBoundsException.
             */
            private static final String[] KEYS = {"level1", "level2", "isShimmer", "shimmerIntensity", "name", "shineIntensity",
                    "texture", "glowIntensity", "coverageIntensity", "skinSmoothIntensity", "shimmerDensity", "shimmerGranularity",
                    "metallicIntensity", "shimmerColor", "colorIntensity", "gloss", "transparency", "textureGuid"};

            private ExtraData() {
            }

            /**
             * The values as text, in the order of KEYS; a null value is left out.
             */
            public static JSONObject toJSON(String level1, String level2, String isShimmer, String shimmerIntensity, String name,
                    String shineIntensity, String texture, String glowIntensity, String coverageIntensity, String skinSmoothIntensity,
                    String shimmerDensity, String shimmerGranularity, String metallicIntensity, String shimmerColor,
                    String colorIntensity, String gloss, String transparency, String textureGuid) {
                // Here any argument may be null, and a null argument leaves its key out of the
                // result.
                return toJSON(new Object[]{level1, level2, isShimmer, shimmerIntensity, name, shineIntensity, texture, glowIntensity,
                        coverageIntensity, skinSmoothIntensity, shimmerDensity, shimmerGranularity, metallicIntensity, shimmerColor,
                        colorIntensity, gloss, transparency, textureGuid});
            }

            /**
             * Primitives are autoboxed, so every number and flag is always written. Only name,
             * texture and textureGuid can be null and be left out.
             */
            public static JSONObject toJSON(int level1, int level2, boolean isShimmer, int shimmerIntensity, String name,
                    int shineIntensity, String texture, int glowIntensity, int coverageIntensity, int skinSmoothIntensity,
                    int shimmerDensity, int shimmerGranularity, int metallicIntensity, int shimmerColor,
                    int colorIntensity, int gloss, int transparency, String textureGuid) {
                // Autoboxing keeps the values in KEYS order, so an int 50 for glowIntensity ends
                // up as "glowIntensity": "50".
                return toJSON(new Object[]{level1, level2, isShimmer, shimmerIntensity, name, shineIntensity, texture, glowIntensity,
                        coverageIntensity, skinSmoothIntensity, shimmerDensity, shimmerGranularity, metallicIntensity, shimmerColor,
                        colorIntensity, gloss, transparency, textureGuid});
            }

            /**
             * Stores each value as a string, whatever its type, so readers must parse the numbers
             * and flags back from text.
             */
            private static JSONObject toJSON(Object[] values) {
                final JSONObject json = new JSONObject();
                try {
                    for (int i = 0; i < KEYS.length; ++i) {
                        // String.valueOf turns 3 into "3" and true into "true". With org.json,
                        // putting a null value removes the key, which is why null values are left
                        // out.
                        json.put(KEYS[i], values[i] == null ? null : String.valueOf(values[i]));
                    }
                } catch (JSONException e) {
                    // The checked JSONException is rethrown as an unchecked
                    // IllegalArgumentException, so the public overloads declare nothing.
                    throw new IllegalArgumentException(e);
                }
                return json;
            }
        }
    }
}
