package com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager.skincare3;

import com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager.GsonBaseResponse;

import java.util.Map;

/**
 * The skin care setting of this app: feature colours and whether to check inventory.
 */
public final class SkinCareInfoResponse extends GsonBaseResponse {
    public final SkinCareResult result = null;

    public static final class SkinCareResult {
        public final Map<String, String> featureColor = null;
        public final String CheckInventory = null;
    }
}
