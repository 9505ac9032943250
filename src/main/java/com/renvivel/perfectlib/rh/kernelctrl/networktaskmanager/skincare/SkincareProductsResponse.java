/*
 * Gson model whose result holds the skincare products as an unparsed JsonElement, leaving its
 * shape to callers; result and products are both null when the reply omits them.
 */
package com.renvivel.perfectlib.rh.kernelctrl.networktaskmanager.skincare;

import com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager.GsonBaseResponse;
import com.renvivel.thirdparty.com.google.gson.JsonElement;

public final class SkincareProductsResponse extends GsonBaseResponse {

    public static final class SkincareProductsResult {
        public final JsonElement products = null;

        SkincareProductsResult() {}
    }

    public final SkincareProductsResult result = null;

    SkincareProductsResponse() {}
}
