package com.renvivel.perfectlib.ph.unit.sku;

import com.renvivel.perfectlib.SkuInfo;
import com.renvivel.perfectlib.hc.YMKDatabase;
import com.renvivel.perfectlib.ph.database.ymk.sku.SkuItem;
import com.renvivel.perfectlib.ph.database.ymk.sku.SkuItemDao;

import java.util.List;

/**
 * What kind of SKU a setting names.
 */
public final class SkuChecker {
    private SkuChecker() {
    }

    /**
     * Whether the setting gives the SKU itself rather than naming it.
     */
    public static boolean isDirectSku(SkuInfo skuInfo) {
        return skuInfo != null;
    }

    /**
     * The first stored item of the product (SKU), or "" when it has none.
     */
    public static String findSkuGuid(String productGuid) {
        final List<SkuItem> items = SkuItemDao.getBySkuGuid(YMKDatabase.getReadableDatabase(), productGuid);
        return items.isEmpty() ? "" : items.get(0).getItemGuid();
    }
}
