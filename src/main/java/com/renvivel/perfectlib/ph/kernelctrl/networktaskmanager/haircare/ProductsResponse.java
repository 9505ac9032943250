/*
 * Gson target for a product list. Gson writes the final fields by reflection while parsing.
 */
package com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.haircare;

import com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager.GsonBaseResponse;

import java.util.Collections;
import java.util.List;

/**
 * Hair care products by guid.
 */
public final class ProductsResponse extends GsonBaseResponse {
    /**
     * Stays empty when the response has no products key.
     */
    private final List<ProductInfo> products = Collections.emptyList();

    public List<ProductInfo> getProducts() {
        return products;
    }

    public static final class ProductInfo {
        public final String guid = null;
        public final String name = null;
        public final String thumbnail = null;
        public long lastModified;
    }
}
