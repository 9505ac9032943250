/*
 * Copies a SkuItem's guid and names into an immutable shade when it is built, pairs them with the
 * product guid the caller gives, and turns the item's colours into a VtoObject.
 */
package com.renvivel.perfectlib;

import com.renvivel.perfectlib.ph.database.ymk.sku.SkuItem;

/**
 * A shade of a product.
 */
public final class SkuInfo {
    /**
     * Package-private, so code in this package can read it without the getter.
     */
    final String guid;
    private final String name;
    private final String longName;
    private final String productGuid;
    private final VtoObject vtoDetail;

    SkuInfo(SkuItem item, String productGuid) {
        this.guid = item.getItemGuid();
        this.name = item.getName();
        this.longName = item.getLongName();
        this.productGuid = productGuid;
        this.vtoDetail = new VtoObject(item.getColors());
    }

    public String getGuid() {
        return guid;
    }

    public String getLongName() {
        return longName;
    }

    public String getProductGuid() {
        return productGuid;
    }

    public VtoObject getVtoDetail() {
        return vtoDetail;
    }
}
