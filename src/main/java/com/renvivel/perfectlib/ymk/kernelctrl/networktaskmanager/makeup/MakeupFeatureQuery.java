package com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager.makeup;

import com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager.GsonBaseResponse;

/**
 * The makeup features the server sets for the app.
 */
public final class MakeupFeatureQuery extends GsonBaseResponse {
    public final QueryResult result = null;

    public static final class QueryResult {
        public final CustomFeature customFeature = null;
    }

    /**
     * The brand the app is set up for, and the brand's own variants of lighting checks, skin
     * smoothing and look comparison.
     */
    public static final class CustomFeature {
        public String brand = "";
        public boolean badLightingLV;
        public boolean skinsmoothLV;
        public boolean lookComparisonLV;
    }
}
