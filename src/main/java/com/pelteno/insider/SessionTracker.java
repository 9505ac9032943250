package com.pelteno.insider;

import android.content.Context;

/**
 * Follows the products viewed in the session: each view goes into the payload, and the product
 * becomes the user's "last_viewed_product" attribute.
 */
class SessionTracker {

    private final PayloadBuilder payloadBuilder;
    private final InsiderUser insiderUser;

    SessionTracker(PayloadBuilder payloadBuilder, InsiderUser insiderUser, Context context) {
        this.payloadBuilder = payloadBuilder;
        this.insiderUser = insiderUser;
    }

    void trackProductView(InsiderProduct product) throws Exception {
        payloadBuilder.addEvent(new InsiderEvent("product_view").addParameters(product.getProductSummary()));
        insiderUser.setUserAttribute("last_viewed_product", product.getProductID(), IntegrationWizard.ATTRIBUTE_SOURCE);
    }
}
