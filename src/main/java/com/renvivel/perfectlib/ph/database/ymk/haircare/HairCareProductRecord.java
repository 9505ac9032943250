/*
 * Wraps a server product description (ProductsResponse.ProductInfo) and moves it to and from a
 * JSON payload string. The getters read straight from the wrapped object. HairCareProductDao
 * stores getPayload() and rebuilds a record from the stored string.
 */
package com.renvivel.perfectlib.ph.database.ymk.haircare;

import com.renvivel.common.gson.GsonHelper;
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.haircare.ProductsResponse;

/**
 * A hair care product as the server described it, as the HairCareProduct table keeps it.
 */
public final class HairCareProductRecord {
    private final ProductsResponse.ProductInfo info;

    public HairCareProductRecord(ProductsResponse.ProductInfo info) {
        this.info = info;
    }

    /**
     * Parses the JSON payload into a ProductInfo with the shared GSON instance, then hands it to
     * the other constructor.
     */
    public HairCareProductRecord(String payload) {
        this(GsonHelper.GSON.fromJson(payload, ProductsResponse.ProductInfo.class));
    }

    public String getGuid() {
        return info.guid;
    }

    public long getLastModified() {
        return info.lastModified;
    }

    public String getName() {
        return info.name;
    }

    public String getThumbnail() {
        return info.thumbnail;
    }

    /**
     * Serializes the wrapped object again on every call, so the payload is rebuilt from info
     * rather than kept from the string passed in.
     */
    public String getPayload() {
        return GsonHelper.GSON.toJson(info);
    }
}
