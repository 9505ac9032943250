/*
 * Turns product and session actions into tagged events through
 * Insider.Instance.tagEvent(...).build(), putting product IDs into one "product_ids" list
 * parameter. trackProduct works differently: it hands the product to a SessionTracker and reports
 * any exception.
 */
package com.pelteno.insider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Session-level actions, tagged as events, so they can trigger in-apps like any other event.
 */
class SessionActions {

    static void trackSessionAction() {
        Insider.Instance.tagEvent("session_action").build();
    }

    static void trackProduct(InsiderProduct product, SessionTracker sessionTracker) {
        try {
            // A failure in the tracker is reported through putException and never reaches the
            // caller.
            sessionTracker.trackProductView(product);
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }

    static void trackProductBatch(InsiderProduct[] products) {
        tagProductIds("product_batch", products);
    }

    static void trackProductList(InsiderProduct[] products) {
        tagProductIds("product_list", products);
    }

    static void trackProductIds(String[] productIDs) {
        List<Object> ids = new ArrayList<>();
        // Copies the array into a mutable List<Object>, the same shape tagProductIds builds. For
        // example, {"a","b"} becomes ["a","b"].
        Collections.addAll(ids, productIDs);
        Insider.Instance.tagEvent("product_ids").addParameters(Collections.singletonMap("product_ids", ids)).build();
    }

    private static void tagProductIds(String eventName, InsiderProduct[] products) {
        List<Object> ids = new ArrayList<>();
        // Keeps the array's order. An empty array still tags the event, with an empty list.
        for (InsiderProduct product : products) {
            ids.add(product.getProductID());
        }
        Insider.Instance.tagEvent(eventName).addParameters(Collections.singletonMap("product_ids", ids)).build();
    }
}
