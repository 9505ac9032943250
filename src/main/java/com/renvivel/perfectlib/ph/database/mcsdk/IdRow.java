package com.renvivel.perfectlib.ph.database.mcsdk;

/**
 * The product a SKU item is mapped to.
 */
public final class IdRow {
    private final String productId;

    public IdRow(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }
}
