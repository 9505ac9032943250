package com.renvivel.perfectlib;

import com.renvivel.perfectlib.hc.YMKDatabase;
import com.renvivel.perfectlib.ph.database.ymk.sku.SkuItem;
import com.renvivel.perfectlib.ph.database.ymk.sku.SkuItemDao;

import java.util.HashSet;
import java.util.Set;

final class ProductMaskHelper {
    private ProductMaskHelper() {
    }

    /**
     * The SKU items of the product that are offered: those stored and not deleted.
     */
    static Set<String> getSkuGuids(String productGuid) {
        final Set<String> guids = new HashSet<>();
        for (SkuItem item : SkuItemDao.getBySkuGuid(YMKDatabase.getReadableDatabase(), productGuid)) {
            guids.add(item.getItemGuid());
        }
        return guids;
    }
}
