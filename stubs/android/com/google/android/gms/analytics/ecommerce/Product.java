// Stands in for com.google.android.gms.analytics.ecommerce.Product (play-services-analytics-impl,
// which no registry serves). Only the setters the app calls.
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

public class Product {

    /**
     * Read by HitBuilders, which numbers each key with the product's place in the hit.
     */
    public final Map<String, String> params = new HashMap<>();

    public Product setId(String id) {
        params.put("id", id);
        return this;
    }

    public Product setName(String name) {
        params.put("nm", name);
        return this;
    }

    public Product setCategory(String category) {
        params.put("ca", category);
        return this;
    }

    public Product setPrice(double price) {
        params.put("pr", String.valueOf(price));
        return this;
    }

    public Product setQuantity(int quantity) {
        params.put("qt", String.valueOf(quantity));
        return this;
    }
}
