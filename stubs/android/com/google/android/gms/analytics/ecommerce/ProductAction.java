// Stands in for com.google.android.gms.analytics.ecommerce.ProductAction
// (play-services-analytics-impl, which no registry serves). Only what the app calls.
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

public class ProductAction {

    /**
     * Read by HitBuilders, which adds these keys to the hit as they are.
     */
    public final Map<String, String> params = new HashMap<>();

    public ProductAction(String action) {
        params.put("&pa", action);
    }

    public ProductAction setTransactionId(String transactionId) {
        params.put("&ti", transactionId);
        return this;
    }
}
