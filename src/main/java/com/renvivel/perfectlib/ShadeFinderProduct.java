/*
 * Immutable value that pairs a product and one of its SKUs with the kind of recommendation it
 * represents. The package-private constructor rejects null for all three parts, the GUID getters
 * delegate to the stored info objects, and toString lists the product GUID, the SKU GUID and the
 * type.
 */
package com.renvivel.perfectlib;

import com.renvivel.thirdparty.com.google.common.base.MoreObjects;

import java.util.Objects;

/**
 * Describes a ShadeFinderProduct.
 */
public final class ShadeFinderProduct {

    private final ProductInfo productInfo;
    private final SkuInfo skuInfo;
    private final Type type;

    ShadeFinderProduct(
            ProductInfo productInfo,
            SkuInfo skuInfo,
            Type type) {
        // Null input fails here with NullPointerException at construction, so the getters below
        // can call through without null checks.
        this.productInfo = Objects.requireNonNull(productInfo);
        this.skuInfo = Objects.requireNonNull(skuInfo);
        this.type = Objects.requireNonNull(type);
    }

    /**
     * Returns the Product GUID.
     */
    public final String getProductGuid() {
        return productInfo.getGuid();
    }

    /**
     * Returns the SKU GUID.
     */
    public final String getSkuGuid() {
        return skuInfo.getGuid();
    }

    public final Type getType() {
        return type;
    }

    @Override
    public final String toString() {
        return MoreObjects.toStringHelper("ShadeFinderProduct").
                add("ProductGuid", getProductGuid())
                .add("SkuGuid", getSkuGuid())
                .add("Type", getType())
                .toString();
    }

    /**
     * Recommended type from a shade finder analysis.
     */
    public enum Type {
        BEST_MATCH,
        WARMER,
        COOLER,
        LIGHTER,
        DARKER
    }
}
