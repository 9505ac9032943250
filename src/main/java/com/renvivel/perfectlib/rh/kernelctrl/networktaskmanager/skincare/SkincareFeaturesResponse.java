package com.renvivel.perfectlib.rh.kernelctrl.networktaskmanager.skincare;

import com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager.GsonBaseResponse;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class SkincareFeaturesResponse extends GsonBaseResponse {
    public static final class SkincareFeatures {
        public final List<String> features = Collections.emptyList();
        public final Map<String, String> featureColor = Collections.emptyMap();
        /**
         * Text, not a boolean, so compare it as a string.
         */
        public final String CheckInventory;
        public final long lastModified;

        // Defaults are set here so that values filled in by Gson are not replaced by inlined constants.
        public SkincareFeatures() {
            // "false" applies when the key is missing.
            CheckInventory = "false";
            // -1 means no lastModified was sent.
            lastModified = -1L;
        }
    }

    /**
     * Null when the payload has no result, so readers must check before use.
     */
    public final SkincareFeatures result = null;

}
