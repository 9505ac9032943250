package com.renvivel.perfectlib.rh.kernelctrl.networktaskmanager.skincare;

import com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager.GsonBaseResponse;

import java.util.Collections;
import java.util.List;

public final class SkuInventoryResponse extends GsonBaseResponse {
    public final static class SkuInventoryItem {
        public final String skuId;
        public final int qty;

        // Defaults are set here so that values filled in by Gson are not replaced by inlined constants.
        SkuInventoryItem() {
            skuId = "";
            // -1 stays when the payload omits qty, which tells a missing count apart from a real
            // zero.
            qty = -1;
        }
    }

    /**
     * Stays empty when "results" is absent.
     */
    public final List<SkuInventoryItem> results = Collections.emptyList();

    SkuInventoryResponse() {}
}
