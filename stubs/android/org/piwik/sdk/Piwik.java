// Stands in for org.piwik.sdk.Piwik (the Piwik SDK, which no registry serves). Only what the app
// calls.
package org.piwik.sdk;

import android.content.Context;

import java.net.MalformedURLException;
import java.net.URL;

public class Piwik {

    private static Piwik instance;

    public static synchronized Piwik getInstance(Context context) {
        if (instance == null) {
            instance = new Piwik();
        }
        return instance;
    }

    public Tracker newTracker(String trackerUrl, int siteId) throws MalformedURLException {
        // Only checks the address: nothing is sent to it.
        new URL(trackerUrl);
        return new Tracker(siteId);
    }
}
