package com.renvivel.perfectlib.ph.database.mcsdk;

/**
 * The product a SKU item is mapped to.
 */
public final class IdRow {
    /**
     * No mapping.
     */
    public static final IdRow EMPTY = new IdRow("", "", "");
    private final String productGuid;
    private final String skuGuid;
    private final String productId;

    public IdRow(String productId) {
        this("", "", productId);
    }

    /**
     * The SKU (product), its item, and the app's product id they are mapped to.
     */
    public IdRow(String productGuid, String skuGuid, String productId) {
        this.productGuid = productGuid;
        this.skuGuid = skuGuid;
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductGuid() {
        return productGuid;
    }

    public String getSkuGuid() {
        return skuGuid;
    }

    /**
     * The app's name for the product: its own product id.
     */
    public String getProductName() {
        return productId;
    }
}
