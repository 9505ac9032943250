/*
 * Gson target for the custom-feature endpoint that reads only result.customFeature.brand. Gson
 * fills the final fields by reflection; the constructor's default brand stays when the JSON has no
 * brand.
 */
package com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager.shadefinder;

import com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager.GsonBaseResponse;

/**
 * The brand-specific features this app has.
 */
public final class CustomFeatureResponse extends GsonBaseResponse {
    public final Result result = null;

    public static final class Result {
        public final CustomFeature customFeature = null;
    }

    public static final class CustomFeature {
        public final String brand;

        public CustomFeature() {
            brand = "";
        }
    }
}
