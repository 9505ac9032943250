package com.pelteno.insider;

import java.util.Map;

/**
 * Service registered by InsiderCore. Nothing fetches it, so it is never built. ProductManager
 * follows the products.
 */
class ProductTracker {

    ProductTracker(Map<String, Object> store) {
    }
}
