/*
 * Describes one effect of a look as a row of the EffectInfo table. Its id, look, pattern and type
 * are fixed when the builder is made; the rest are optional and null until set. Two JSON builders,
 * Intensities and Extras, share the JsonValues base, which leaves out any null value. Their output
 * is turned into the text that goes into setIntensitiesJSON and setExtrasJSON. toContentValues
 * then maps every field to its column, and the database layer writes that.
 */
package com.renvivel.perfectlib.makeupcam.template;

import android.content.ContentValues;

import com.renvivel.common.gson.GsonHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

/**
 * One effect of a look: its pattern, colors, intensities and extras, as the EffectInfo table
 * stores them.
 */
public final class EffectInfo {
    private final String id;
    private final String lookId;
    private final String patternId;
    private final String effectType;
    private final String colorSetId;
    private final String colorCount;
    private final String intensitiesJSON;
    private final String order;
    private final String extrasJSON;
    private final String styleId;

    /**
     * Copies the builder's fields, so later setter calls on the same builder do not change this
     * EffectInfo.
     */
    private EffectInfo(Builder builder) {
        id = builder.id;
        lookId = builder.lookId;
        patternId = builder.patternId;
        effectType = builder.effectType;
        colorSetId = builder.colorSetId;
        colorCount = builder.colorCount;
        intensitiesJSON = builder.intensitiesJSON;
        order = builder.order;
        extrasJSON = builder.extrasJSON;
        styleId = builder.styleId;
    }

    public String getColorSetID() {
        return colorSetId;
    }

    public String getEffectType() {
        return effectType;
    }

    /**
     * An optional field that was never set on the builder goes into its column as null.
     */
    public ContentValues toContentValues() {
        final ContentValues values = new ContentValues();
        values.put("GUID", id);
        values.put("LookGUID", lookId);
        values.put("PatternGUID", patternId);
        values.put("Type", effectType);
        values.put("ColorSetGUID", colorSetId);
        values.put("ColorCount", colorCount);
        values.put("Intensities", intensitiesJSON);
        values.put("EffectOrder", order);
        values.put("ExtraData", extrasJSON);
        values.put("StyleGUID", styleId);
        return values;
    }

    /**
     * The four constructor arguments are always given. The other six stay null unless their setter
     * is called, and a later call to the same setter replaces the earlier value.
     */
    public static final class Builder {
        private final String id;
        private final String lookId;
        private final String patternId;
        private final String effectType;
        private String colorSetId;
        private String colorCount;
        private String intensitiesJSON;
        private String order;
        private String extrasJSON;
        private String styleId;

        /**
         * The values are stored without checks, so null is accepted here too.
         */
        public Builder(String id, String lookId, String patternId, String effectType) {
            this.id = id;
            this.lookId = lookId;
            this.patternId = patternId;
            this.effectType = effectType;
        }

        /**
         * The color set and its count are set together, because one call covers both columns.
         */
        public Builder setColors(String colorSetId, String colorCount) {
            this.colorSetId = colorSetId;
            this.colorCount = colorCount;
            return this;
        }

        public Builder setIntensitiesJSON(String intensitiesJSON) {
            this.intensitiesJSON = intensitiesJSON;
            return this;
        }

        public Builder setOrder(String order) {
            this.order = order;
            return this;
        }

        public Builder setExtrasJSON(String extrasJSON) {
            this.extrasJSON = extrasJSON;
            return this;
        }

        public Builder setStyleID(String styleId) {
            this.styleId = styleId;
            return this;
        }

        /**
         * Can be called more than once. Each call copies the values the builder has at that
         * moment.
         */
        public EffectInfo build() {
            return new EffectInfo(this);
        }
    }

    /**
     * Values kept as a JSON object; a null value is left out of it.
     */
    private abstract static class JsonValues<B extends JsonValues<B>> {
        /**
         * The builder keeps adding to this one object, and build() hands this same object over
         * rather than a copy.
         */
        final JSONObject json = new JSONObject();

        /**
         * B is the concrete builder type, so put returns that type and setters can be chained. The
         * cast holds because each subclass names itself as B, as both builders here do.
         */
        @SuppressWarnings("unchecked")
        final B put(String key, Object value) {
            try {
                // With org.json, a null value removes the key, so passing null to a setter clears
                // a value that was set before.
                json.put(key, value);
            } catch (JSONException e) {
                // The key is kept as the message. For example, setVersion(Float.NaN) puts a NaN
                // double, org.json rejects non-finite numbers, and this throws
                // IllegalArgumentException("version").
                throw new IllegalArgumentException(key, e);
            }
            return (B) this;
        }
    }

    /**
     * The effect's strength, and for eyebrows the shape values.
     */
    public static final class Intensities {
        private final JSONObject json;

        /**
         * Wraps the builder's own object, so setter calls made on that builder after build() also
         * show up in this one.
         */
        private Intensities(JSONObject json) {
            this.json = json;
        }

        public JSONObject toJSON() {
            return json;
        }

        public static final class Builder extends JsonValues<Builder> {
            /**
             * A later call replaces the earlier value under the same key.
             */
            public Builder setIntensity(int intensity) {
                return put("intensity", intensity);
            }

            public Builder setHiddenIntensity(int hiddenIntensity) {
                return put("hiddenIntensity", hiddenIntensity);
            }

            public Builder setRadius(int radius) {
                return put("radius", radius);
            }

            /**
             * Writes seven brow keys in a single chain, so all of them are set in one call.
             */
            public Builder setEyebrowValue(int definition, int curvature, int thickness, int positionX, int positionY, int headLocation, int tailLocation) {
                return put("browDefinition", definition).put("browCurvature", curvature).put("browThickness", thickness)
                        .put("browPositionX", positionX).put("browPositionY", positionY).put("browHeadLocation", headLocation)
                        .put("browTailLocation", tailLocation);
            }

            public Intensities build() {
                return new Intensities(json);
            }
        }
    }

    /**
     * The effect's other settings: palette, SKU, style, material and accessory values.
     */
    public static final class Extras {
        private final JSONObject json;

        private Extras(JSONObject json) {
            this.json = json;
        }

        /**
         * Returns null when the key is missing. The string fallback of optString is given as null,
         * so a missing palette can be told apart from an empty one.
         */
        public String getPaletteID() {
            return json.optString("paletteID", null);
        }

        /**
         * Returns 0 when the key is missing or not a number. setVersion writes a float widened to
         * double, so 0.1F is stored as about 0.10000000149 and the cast back gives 0.1F again.
         */
        public float getVersion() {
            return (float) json.optDouble("version", 0);
        }

        public JSONObject toJSON() {
            return json;
        }

        /**
         * The colors' references to patterns, as a template lists them.
         */
        public static final class ColorReferences {
            /**
             * Both fields are final and start as an empty list and an empty string; this class
             * only declares that shape.
             */
            public final List<ColorReference> color_reference = Collections.emptyList();

            public static final class ColorReference {
                public final String patternGuid = "";
            }
        }

        public static final class Builder extends JsonValues<Builder> {
            public Builder setPaletteID(String v) { return put("paletteID", v); }
            public Builder setItemGuid(String v) { return put("itemGuid", v); }
            public Builder setStyleGuid(String v) { return put("styleGuid", v); }
            public Builder setInnerRatio(int v) { return put("innerRatio", v); }
            public Builder setFeatherStrength(int v) { return put("featherStrength", v); }
            /**
             * Widened to double because JSONObject keeps numbers as doubles; this is the value
             * that getVersion narrows back.
             */
            public Builder setVersion(float v) { return put("version", (double) v); }
            public Builder setGlobalIntensity(int v) { return put("globalIntensity", v); }
            public Builder setColoredMaskIndex(int v) { return put("coloredMaskIndex", v); }
            public Builder setPosition(String v) { return put("position", v); }
            public Builder setFoundationIntensityMode(String v) { return put("foundationIntensityMode", v); }
            public Builder setColoringSection(String v) { return put("coloringSection", v); }
            public Builder setShapeGuid(String v) { return put("shapeGuid", v); }
            public Builder setPatternMaskIndex(int v) { return put("patternMaskIndex", v); }
            public Builder setPaletteColorIndex(int v) { return put("paletteColorIndex", v); }
            public Builder setSkuGuid(String v) { return put("skuGuid", v); }
            public Builder setSkuSetId(String v) { return put("skuSetId", v); }
            public Builder setOmbreRange(String v) { return put("ombreRange", v); }
            public Builder setOmbreLineOffset(String v) { return put("ombreLineOffset", v); }
            /**
             * Stored as a nested JSON array, one string per texture id.
             */
            public Builder setTextureIDs(List<String> v) { return put("textureIDs", new JSONArray(v)); }
            public Builder setThickness(int v) { return put("thickness", v); }
            public Builder setSmoothness(int v) { return put("smoothness", v); }
            public Builder setNailPosition(String v) { return put("nailPosition", v); }
            public Builder setTransparency(String v) { return put("transparency", v); }
            public Builder setLight(String v) { return put("light", v); }
            public Builder setDiffuse(String v) { return put("diffuse", v); }
            public Builder setReflection(String v) { return put("reflection", v); }
            public Builder setContrast(String v) { return put("contrast", v); }
            public Builder setRoughness(String v) { return put("roughness", v); }
            public Builder setFinishType(String v) { return put("finishType", v); }
            public Builder setShimmerOpacity(String v) { return put("shimmerOpacity", v); }
            public Builder setTexturedGranularity(String v) { return put("texturedGranularity", v); }
            public Builder setShimmerGranularity(String v) { return put("shimmerGranularity", v); }
            /**
             * Gson turns the list into JSON text, and that text is stored as a string value, not
             * as a nested array. Readers must parse it a second time.
             */
            public Builder setColorReferences(List<ColorReferences> v) { return put("colorReferences", GsonHelper.GSON.toJson(v)); }
            public Builder setObjectDistanceRatio(String v) { return put("objectDistanceRatio", v); }
            public Builder setObjectDistanceRatioBackStr(String v) { return put("objectDistanceRatioBack", v); }
            public Builder setObjectDistanceRatioPalmStr(String v) { return put("objectDistanceRatioPalm", v); }
            public Builder setIsRigidBodyStr(String v) { return put("isRigidBody", v); }
            public Builder setAdaptiveRotateStr(String v) { return put("adaptiveRotate", v); }
            public Builder setFullness(String v) { return put("fullness", v); }
            public Builder setWrinkless(String v) { return put("wrinkless", v); }
            public Builder setTextureType(String v) { return put("textureType", v); }
            public Builder setGlow(int v) { return put("glow", v); }
            public Builder setShimmerDensity(int v) { return put("shimmerDensity", v); }
            public Builder setShimmerColor(int v) { return put("shimmerColor", v); }

            /**
             * Like Intensities, it shares the builder's object instead of copying it.
             */
            public Extras build() {
                return new Extras(json);
            }
        }
    }
}
