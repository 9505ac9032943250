/*
 * A product read from the database, with the shades it offers. Instances are built only inside
 * this package, mostly by SkuHandler, which rebuilds a ProductInfo from another one's fields to
 * narrow its SKU list.
 */
package com.renvivel.perfectlib;

import com.renvivel.perfectlib.ymk.model.BeautyMode;
import com.renvivel.perfectlib.ymk.model.ItemSubType;

import java.util.List;

/**
 * A product and its shades.
 */
public final class ProductInfo {
    /**
     * Package-private so SkuHandler.toProducts can copy the guid and beauty mode into a new
     * ProductInfo with a filtered SKU list.
     */
    final String guid;
    final BeautyMode beautyMode;
    private final String name;
    private final String longName;
    private final List<SkuInfo> skus;

    ProductInfo(String guid, BeautyMode beautyMode, String name, String longName, List<SkuInfo> skus) {
        this.guid = guid;
        this.beautyMode = beautyMode;
        this.name = name;
        this.longName = longName;
        this.skus = skus;
    }

    public String getGuid() {
        return guid;
    }

    public String getName() {
        return name;
    }

    public String getLongName() {
        return longName;
    }

    public List<SkuInfo> getSkus() {
        return skus;
    }

    /**
     * The effect the product applies.
     */
    public PerfectEffect getPerfectEffect() {
        // PerfectEffect.of throws IllegalArgumentException when no effect has this beauty mode,
        // which includes UNDEFINED.
        return PerfectEffect.of(beautyMode, ItemSubType.NONE);
    }
}
