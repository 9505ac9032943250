/*
 * An immutable palette value. toContentValues maps each field to a PaletteInfo column, and getId
 * and getSource are its only getters.
 */
package com.renvivel.perfectlib.ph.template;

import android.content.ContentValues;

/**
 * A palette: a set of colors (its color set) with its source, SKU and extras, as the PaletteInfo
 * table stores it.
 */
public final class Palette {
    private final String id;
    private final String colorSetId;
    private final int colorCount;
    private final String name;
    private final String thumbnail;
    private final String source;
    private final float version;
    private final boolean isNew;
    private final String skuGuid;
    /**
     * type, colorList and ext3 have no columns of their own; they are written to Ext1, Ext2 and
     * Ext3.
     */
    private final String type;
    private final String colorList;
    private final String ext3;
    private final String extraData;

    public Palette(String id, String colorSetId, int colorCount, String name, String thumbnail, String source, float version,
            boolean isNew, String skuGuid, String type, String colorList, String ext3, String extraData) {
        this.id = id;
        this.colorSetId = colorSetId;
        this.colorCount = colorCount;
        this.name = name;
        this.thumbnail = thumbnail;
        this.source = source;
        this.version = version;
        this.isNew = isNew;
        this.skuGuid = skuGuid;
        this.type = type;
        this.colorList = colorList;
        this.ext3 = ext3;
        this.extraData = extraData;
    }

    public String getId() {
        return id;
    }

    public String getSource() {
        return source;
    }

    public ContentValues toContentValues() {
        final ContentValues values = new ContentValues();
        values.put("GUID", id);
        values.put("ColorSetGUID", colorSetId);
        values.put("ColorCount", colorCount);
        values.put("Name", name);
        values.put("Thumbnail", thumbnail);
        values.put("Source", source);
        // version is put as a float, so a value such as 1.5f is stored as a real number.
        values.put("Version", version);
        // The boolean is stored as an integer, 1 for true and 0 for false, since SQLite has no
        // boolean storage class.
        values.put("isNew", isNew ? 1 : 0);
        values.put("SkuGUID", skuGuid);
        // Ext1 holds the type and Ext2 the color list, so any code that reads these rows must use
        // the same mapping.
        values.put("Ext1", type);
        values.put("Ext2", colorList);
        values.put("Ext3", ext3);
        values.put("ExtraData", extraData);
        return values;
    }
}
