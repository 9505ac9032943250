package com.renvivel.perfectlib.ph.template;

import com.renvivel.perfectlib.ymk.model.BeautyMode;

public final class SkuTemplateUtils {
    private SkuTemplateUtils() {
    }

    /**
     * The makeup a SKU of the type applies.
     */
    public static BeautyMode getBeautyMode(String skuType) {
        return BeautyMode.valueOfSkuFeatureType(skuType);
    }
}
