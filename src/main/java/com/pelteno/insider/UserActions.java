/*
 * Writes user and product actions straight into the session payload through
 * PayloadBuilder.addEvent. No event is tagged, so nothing goes through Insider.Instance.
 */
package com.pelteno.insider;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * User actions, written straight into the session payload.
 */
class UserActions {

    static void trackUserAction(PayloadBuilder payloadBuilder) throws Exception {
        payloadBuilder.addEvent(new InsiderEvent("user_action"));
    }

    static void trackUserAction(PayloadBuilder payloadBuilder, String value) throws Exception {
        payloadBuilder.addEvent(new InsiderEvent("user_data").addParameters(Collections.singletonMap("value", value)));
    }

    /**
     * The event says whether the product came from a recommendation.
     */
    static void trackProductAction(PayloadBuilder payloadBuilder, InsiderProduct product, ProductManager productManager) throws Exception {
        // Copies the summary so that the put below never writes into the map that
        // getProductSummary returned.
        Map<String, Object> parameters = new HashMap<>(product.getProductSummary());
        // Overwrites any "recommended" entry the summary already had.
        parameters.put("recommended", productManager.isRecommended(product.getProductID()));
        payloadBuilder.addEvent(new InsiderEvent("product_add").addParameters(parameters));
    }
}
