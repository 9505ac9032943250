package com.pelteno.insider;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * A product for tracking and purchases. Insider.createProduct returns one marked invalid when its
 * fields are not, and invalid products are not purchased.
 */
public class InsiderProduct {

    private final String productID;
    private final String name;
    private final String[] categories;
    private final String currency;
    private final double unitPrice;
    private final String imageURL;
    private final boolean valid;
    private String saleID;

    InsiderProduct(String productID, String name, String[] categories, String currency, double unitPrice, String imageURL, boolean valid) {
        this.productID = productID;
        this.name = name;
        this.categories = categories;
        this.currency = currency;
        this.unitPrice = unitPrice;
        this.imageURL = imageURL;
        this.valid = valid;
    }

    boolean isProductValid() {
        return valid;
    }

    void setSaleID(String saleID) {
        this.saleID = saleID;
    }

    String getProductID() {
        return productID;
    }

    double getUnitPrice() {
        return unitPrice;
    }

    /**
     * The product as event parameters. sale_id is present once the product has been purchased.
     */
    Map<String, Object> getProductSummary() {
        Map<String, Object> summary = new HashMap<>();
        summary.put("product_id", productID);
        summary.put("name", name);
        summary.put("taxonomy", Arrays.asList(categories));
        summary.put("currency", currency);
        summary.put("unit_price", unitPrice);
        summary.put("image_url", imageURL);
        if (saleID != null) {
            summary.put("sale_id", saleID);
        }
        return summary;
    }
}
