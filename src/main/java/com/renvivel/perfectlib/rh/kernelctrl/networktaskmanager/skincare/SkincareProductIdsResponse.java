/*
 * Gson model for the skincare product-id reply: a list of entries, each keeping its payload as raw
 * JSON. The payload is parsed into ProductPayload only on the first call to getImageUrl or
 * getReferencedProductIds, and the result is cached in the entry. The list of referenced ids,
 * turned into strings, is cached the same way. Both getters call ensurePayloadParsed first, so
 * they can read parsedPayload without a null check.
 */
package com.renvivel.perfectlib.rh.kernelctrl.networktaskmanager.skincare;

import com.renvivel.common.gson.GsonHelper;
import com.renvivel.common.utility.MoreCollections;
import com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager.GsonBaseResponse;
import com.renvivel.thirdparty.com.google.common.collect.ImmutableList;
import com.renvivel.thirdparty.com.google.gson.JsonElement;
import com.renvivel.thirdparty.com.google.gson.JsonNull;

import java.util.Collections;
import java.util.List;

public final class SkincareProductIdsResponse extends GsonBaseResponse {
    public static final class ProductPayloadEntry {

        static final class ProductPayload {
            static final class ReferencedProduct {
                final long productId;

                ReferencedProduct() {
                    productId = -1L;
                }
            }

            final String imageUrl;
            final List<ReferencedProduct> referencedProducts = Collections.emptyList();

            // Defaults are set here so that values filled in by Gson are not replaced by inlined constants.
            ProductPayload() {
                imageUrl = "";
            }
        }

        public final String productId;
        /**
         * JsonNull stands for a missing payload; parsing it yields null, which ensurePayloadParsed
         * replaces with an empty ProductPayload.
         */
        public final JsonElement payload = JsonNull.INSTANCE;
        public final long lastModified;

        private ProductPayload parsedPayload;
        private List<String> referencedProductIds;

        public ProductPayloadEntry() {
            productId = "";
            lastModified = -1L;
        }

        /**
         * Parses payload on first use and keeps the result; a null result from Gson becomes a
         * default ProductPayload with an empty image URL and an empty list.
         */
        private void ensurePayloadParsed() {
            if (parsedPayload == null) {
                parsedPayload = GsonHelper.GSON.fromJson(payload, ProductPayload.class);
                if (parsedPayload == null) {
                    parsedPayload = new ProductPayload();
                }
            }
        }

        public final String getImageUrl() {
            ensurePayloadParsed();
            return parsedPayload.imageUrl;
        }

        public final List<String> getReferencedProductIds() {
            ensurePayloadParsed();
            if (referencedProductIds == null) {
                final ImmutableList.Builder<String> builder = ImmutableList.builder();
                // nullToEmpty covers JSON that sets referencedProducts to null explicitly.
                for (final ProductPayload.ReferencedProduct referencedProduct : MoreCollections.nullToEmpty(parsedPayload.referencedProducts)) {
                    // For example, productId 1024 becomes "1024", and a referenced product without
                    // an id gives "-1".
                    builder.add(Long.toString(referencedProduct.productId));
                }
                // Cached, so later calls return this same immutable list without rebuilding it.
                referencedProductIds = builder.build();
            }
            return referencedProductIds;
        }
    }

    public final List<ProductPayloadEntry> productIds = Collections.emptyList();
}
