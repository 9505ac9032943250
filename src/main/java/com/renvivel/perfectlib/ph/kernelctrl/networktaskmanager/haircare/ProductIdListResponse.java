package com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.haircare;

import com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager.GsonBaseResponse;

import java.util.Collections;
import java.util.List;

/**
 * The hair care products the server has, with when each last changed.
 */
public final class ProductIdListResponse extends GsonBaseResponse {
    private final List<ProductId> productIds = Collections.emptyList();

    public List<ProductId> getProductIds() {
        return productIds;
    }

    public static final class ProductId {
        public final String guid = null;
        public long lastModified;
    }
}
