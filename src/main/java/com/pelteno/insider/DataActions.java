package com.pelteno.insider;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Data actions, applied straight to the session payload.
 */
class DataActions {

    /**
     * Drops everything the session has collected so far.
     */
    static void trackDataAction(PayloadBuilder payloadBuilder) {
        payloadBuilder.clearSessionEvents();
    }

    static void trackDataAction(PayloadBuilder payloadBuilder, String value) throws Exception {
        payloadBuilder.addEvent(new InsiderEvent("partner_data").addParameters(Collections.singletonMap("value", value)));
    }

    /**
     * The event says whether the product came from a recommendation.
     */
    static void trackProductData(PayloadBuilder payloadBuilder, InsiderProduct product, ProductManager productManager) throws Exception {
        Map<String, Object> parameters = new HashMap<>(product.getProductSummary());
        parameters.put("recommended", productManager.isRecommended(product.getProductID()));
        payloadBuilder.addEvent(new InsiderEvent("product_data").addParameters(parameters));
    }
}
