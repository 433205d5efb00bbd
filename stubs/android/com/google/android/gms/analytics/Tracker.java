// Stands in for com.google.android.gms.analytics.Tracker (play-services-analytics-impl, which no
// registry serves). Only what the app calls; hits are built but sent nowhere.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private final Map<String, String> fields = new HashMap<>();

    public void setScreenName(String screenName) {
        fields.put("&cd", screenName);
    }

    public void setClientId(String clientId) {
        fields.put("&cid", clientId);
    }

    /**
     * Joins the fields set so far with the hit's own parameters. The hit is then dropped.
     */
    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(fields);
        hit.putAll(params);
    }
}
