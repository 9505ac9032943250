/*
 * One row of the ColorInfo table: a color's set, type, value, intensity, source, extra data and
 * SKU item. Every value is kept as text and written unchanged by toContentValues.
 */
package com.renvivel.perfectlib.makeupcam.template;

import android.content.ContentValues;

/**
 * One color of a color set, as the ColorInfo table stores it.
 */
public final class ColorInfo {
    private final String setGUID;
    private final String type;
    private final String color;
    private final String intensity;
    private final String source;
    private final String extraData;
    private final String skuItemGUID;
    private final String ext1;

    /**
     * The values are stored as given. Each is text even where it holds a number, because they go
     * to the table without conversion.
     */
    public ColorInfo(String setGUID, String type, String color, String intensity, String source, String extraData, String skuItemGUID, String ext1) {
        this.setGUID = setGUID;
        this.type = type;
        this.color = color;
        this.intensity = intensity;
        this.source = source;
        this.extraData = extraData;
        this.skuItemGUID = skuItemGUID;
        this.ext1 = ext1;
    }

    public String getSetGUID() {
        return setGUID;
    }

    public String getIntensity() {
        return intensity;
    }

    /**
     * The SKU item (palette) the color belongs to, or "" when it belongs to none.
     */
    public String getSkuItemGUID() {
        return skuItemGUID;
    }

    /**
     * The keys are the table's column names. A null field is stored in its column as SQL NULL.
     */
    public ContentValues toContentValues() {
        final ContentValues values = new ContentValues();
        values.put("SetGUID", setGUID);
        values.put("Type", type);
        values.put("Color", color);
        values.put("Intensity", intensity);
        values.put("Source", source);
        values.put("ExtraData", extraData);
        values.put("SkuItemGUID", skuItemGUID);
        values.put("Ext1", ext1);
        return values;
    }
}
