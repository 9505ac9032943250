/*
 * Holds one SkinCare3Product row: a product id, a JSON payload and a long lastModified value.
 * getProductInfo parses the payload with Gson into ProductInfo2 on first use and caches it in the
 * item. ProductInfo2's constructor supplies empty strings and a null customInfo, which remain for
 * keys the payload does not contain.
 */
package com.renvivel.perfectlib.rh.database.ymk.skincare;

import com.renvivel.common.gson.GsonHelper;
import com.renvivel.thirdparty.com.google.gson.JsonElement;

import java.util.Objects;

public class SkinCareProduct {
    public static SkinCareProductBuilder builder() {
        return new SkinCareProductBuilder();
    }

    private ProductInfo2 parsedInfo;

    public final String productId;
    public final String payload;
    public final long lastModified;

    /**
     * productId and payload must be set, or build throws NullPointerException; lastModified stays
     * -1 when its setter is never called.
     */
    private SkinCareProduct(SkinCareProductBuilder builder) {
        productId = Objects.requireNonNull(builder.productId);
        payload = Objects.requireNonNull(builder.payload);
        lastModified = builder.lastModified;
    }

    /**
     * Synchronized, so concurrent first calls parse once. A Gson failure throws and caches
     * nothing, so later calls try again.
     */
    public final synchronized ProductInfo2 getProductInfo() {
        return parsedInfo == null
                ? (parsedInfo = GsonHelper.GSON.fromJson(payload, ProductInfo2.class))
                : parsedInfo;
    }

    public static final class SkinCareProductBuilder {
        private String productId;
        private String payload;
        private long lastModified = -1L;

        private SkinCareProductBuilder() {
        }

        public final SkinCareProductBuilder setProductId(String productId) {
            this.productId = productId;
            return this;
        }

        public final SkinCareProductBuilder setPayload(String value) {
            this.payload = value;
            return this;
        }

        public final SkinCareProductBuilder setLastModified(long value) {
            this.lastModified = value;
            return this;
        }

        public final SkinCareProduct build() {
            return new SkinCareProduct(this);
        }
    }

    public static final class ProductInfo2 {
        public final String productId;
        public final String productType;
        public final String upc;
        public final String productName;
        public final String brandName;
        public final String imageUrl;
        public final String detailUrl;
        public final JsonElement customInfo;

        /**
         * Gson can run this no-arg constructor, so each field the JSON lacks keeps "" or, for
         * customInfo, null.
         */
        public ProductInfo2() {
            productId = "";
            productType = "";
            upc = "";
            productName = "";
            brandName = "";
            imageUrl = "";
            detailUrl = "";
            customInfo = null;
        }
    }
}
