// Stands in for org.piwik.sdk.extra.TrackHelper (the Piwik SDK, which no registry serves). Only the
// screen, exception and order calls the app makes.
package org.piwik.sdk.extra;

import org.piwik.sdk.Tracker;
import org.piwik.sdk.ecommerce.EcommerceItems;

import java.util.HashMap;
import java.util.Map;

public class TrackHelper {

    public static TrackHelper track() {
        return new TrackHelper();
    }

    public Screen screen(String path) {
        return new Screen(path);
    }

    public Exception exception(Throwable throwable) {
        return new Exception(throwable);
    }

    public Order order(String orderId, int grandTotal) {
        return new Order(orderId, grandTotal);
    }

    public static class Screen {

        private final Map<String, String> params = new HashMap<>();

        Screen(String path) {
            params.put("url", path);
        }

        public Screen title(String title) {
            params.put("action_name", title);
            return this;
        }

        public void with(Tracker tracker) {
            tracker.track(params);
        }
    }

    /**
     * Sent as an event in the "Exception" category, named by the throwable's class.
     */
    public static class Exception {

        private final Map<String, String> params = new HashMap<>();

        Exception(Throwable throwable) {
            params.put("e_c", "Exception");
            params.put("e_a", throwable.getClass().getName());
        }

        public Exception description(String description) {
            params.put("e_n", description);
            return this;
        }

        public void with(Tracker tracker) {
            tracker.track(params);
        }
    }

    public static class Order {

        private final Map<String, String> params = new HashMap<>();

        Order(String orderId, int grandTotal) {
            params.put("idgoal", "0");
            params.put("ec_id", orderId);
            // The Piwik SDK formats grandTotal as cents, sending 1999 as "19.99"; this stub sends
            // the integer unchanged.
            params.put("revenue", String.valueOf(grandTotal));
        }

        public Order items(EcommerceItems items) {
            params.put("ec_items", items.toJson());
            return this;
        }

        public void with(Tracker tracker) {
            tracker.track(params);
        }
    }
}
