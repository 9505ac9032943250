package com.renvivel.perfectlib;

/**
 * The product and SKU of an applied effect.
 */
public final class ProductId {
    public final String productGuid;
    public final String skuGuid;

    ProductId(String productGuid, String skuGuid) {
        this.productGuid = productGuid;
        this.skuGuid = skuGuid;
    }
}
