// Stands in for org.piwik.sdk.ecommerce.EcommerceItems (the Piwik SDK, which no registry serves).
// Only what the app calls.
package org.piwik.sdk.ecommerce;

import java.util.ArrayList;
import java.util.List;

public class EcommerceItems {

    private final List<Item> items = new ArrayList<>();

    public void addItem(Item item) {
        items.add(item);
    }

    /**
     * Each item as [sku, name, category, price, quantity].
     */
    public String toJson() {
        // Unlike the Piwik SDK, a repeated SKU is listed twice instead of replacing the earlier
        // item, and prices stay bare integers instead of cents written as decimals.
        StringBuilder json = new StringBuilder("[");
        for (Item item : items) {
            if (json.length() > 1) {
                json.append(',');
            }
            json.append("[\"").append(item.sku).append("\",\"").append(item.name).append("\",\"")
                    .append(item.category).append("\",").append(item.price).append(',').append(item.quantity).append(']');
        }
        return json.append(']').toString();
    }

    public static class Item {

        private final String sku;
        private String name;
        private String category;
        private int price;
        private int quantity;

        public Item(String sku) {
            this.sku = sku;
        }

        public Item name(String name) {
            this.name = name;
            return this;
        }

        public Item category(String category) {
            this.category = category;
            return this;
        }

        public Item price(int price) {
            this.price = price;
            return this;
        }

        public Item quantity(int quantity) {
            this.quantity = quantity;
            return this;
        }
    }
}
