/*
 * An immutable holder for one Sku row. name, longName and lastModified are package-private, so
 * SkuDao can write them straight to their columns.
 */
package com.renvivel.perfectlib.ph.database.ymk.sku;

/**
 * A SKU: a product line whose items are its shades.
 */
public final class Sku {
    private final String skuGuid;
    private final String type;
    final String name;
    final String longName;
    /**
     * lastModified has no getter; only same-package code such as SkuDao.insertOrReplace reads it.
     */
    final long lastModified;

    public Sku(String skuGuid, String type, String name, String longName, long lastModified) {
        this.skuGuid = skuGuid;
        this.type = type;
        this.name = name;
        this.longName = longName;
        this.lastModified = lastModified;
    }

    public String getSkuGuid() {
        return skuGuid;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getLongName() {
        return longName;
    }
}
