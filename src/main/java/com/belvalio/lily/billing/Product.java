package com.belvalio.lily.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the billing service gives them in JSON.
 */
final class Product {
    private final String productId_;

    private Product(String productId) {
        productId_ = productId;
    }

    /**
     * Only productId is kept. JSON without it throws JSONException, which BillingWrapper turns
     * into a Left.
     */
    public static Product fromString(String str) throws JSONException {
        return new Product(new JSONObject(str).getString("productId"));
    }

    public String getProductId() {
        return productId_;
    }
}
