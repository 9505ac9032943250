package com.renvivel.perfectlib.ph.template;

import com.renvivel.perfectlib.ymk.model.BeautyMode;
import com.renvivel.perfectlib.ymk.model.SkuBeautyMode;

public final class SkuTemplateUtils {
    private SkuTemplateUtils() {
    }

    /**
     * The makeup a SKU of the type applies.
     */
    public static BeautyMode getBeautyMode(String skuType) {
        return SkuBeautyMode.FeatureType.SKIN_TONE.toString().equals(skuType) ? BeautyMode.FOUNDATION : BeautyMode.UNDEFINED;
    }
}
