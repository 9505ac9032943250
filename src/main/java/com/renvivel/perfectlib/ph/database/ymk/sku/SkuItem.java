/*
 * An immutable value for one SkuItem row; SkuItemDao builds it from a cursor and stores its colors
 * as a JSON array.
 */
package com.renvivel.perfectlib.ph.database.ymk.sku;

import java.util.List;

/**
 * One shade of a SKU, with its colours (ARGB).
 */
public final class SkuItem {
    private final String itemGuid;
    private final String skuGuid;
    private final String name;
    private final String longName;
    /**
     * The list is kept as given: the list the caller passes in is the same list getColors returns
     * and SkuItemDao serializes.
     */
    private final List<Integer> colors;

    public SkuItem(String itemGuid, String skuGuid, String name, String longName, List<Integer> colors) {
        this.itemGuid = itemGuid;
        this.skuGuid = skuGuid;
        this.name = name;
        this.longName = longName;
        this.colors = colors;
    }

    public String getItemGuid() {
        return itemGuid;
    }

    public String getSkuGuid() {
        return skuGuid;
    }

    public String getName() {
        return name;
    }

    public String getLongName() {
        return longName;
    }

    public List<Integer> getColors() {
        return colors;
    }
}
