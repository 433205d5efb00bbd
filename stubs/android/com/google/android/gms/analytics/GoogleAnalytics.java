// Stands in for com.google.android.gms.analytics.GoogleAnalytics (play-services-analytics-impl,
// which no registry serves). Only what the app calls; nothing is sent anywhere.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * The tracker configuration resource is not read.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
