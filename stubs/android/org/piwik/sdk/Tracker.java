// Stands in for org.piwik.sdk.Tracker (the Piwik SDK, which no registry serves). Only what the app
// calls; requests are built but sent nowhere.
package org.piwik.sdk;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private final int siteId;
    private final Map<Integer, String[]> customVariables = new HashMap<>();

    Tracker(int siteId) {
        this.siteId = siteId;
    }

    public Tracker setUserCustomVariable(int index, String name, String value) {
        customVariables.put(index, new String[]{name, value});
        return this;
    }

    /**
     * Adds the site and the custom variables to the request parameters. The request is then dropped.
     */
    public void track(Map<String, String> params) {
        Map<String, String> request = new HashMap<>(params);
        request.put("idsite", String.valueOf(siteId));
        StringBuilder cvar = new StringBuilder();
        for (Map.Entry<Integer, String[]> e : customVariables.entrySet()) {
            cvar.append(cvar.length() == 0 ? "{" : ",").append('"').append(e.getKey()).append("\":[\"")
                    .append(e.getValue()[0]).append("\",\"").append(e.getValue()[1]).append("\"]");
        }
        if (cvar.length() > 0) {
            request.put("_cvar", cvar.append('}').toString());
        }
    }
}
