/*
 * Holds one item's details as public fields, with plain getters and setters and no other logic or
 * validation. There is no explicit constructor, so the default one leaves every String null and
 * every int zero. An unset max, total or ordering therefore reads as 0 rather than as missing.
 * Price title and value are kept as strings, while id, max, ordering and total are ints.
 */
package kh.com.sabay.wallet.models;

public class OnlineShopItem {

    public String card_type;
    public String currency;
    public int id;
    public String image;
    /**
     * Nothing here relates max to total or checks either one, so any limit on quantities must be
     * enforced by callers.
     */
    public int max;
    public String name;
    public int ordering;
    public String price_title;
    public String sku;
    public int total;
    /**
     * Held as a String, so callers must parse it before any numeric use.
     */
    public String value;

    public String getCard_type() {
        return card_type;
    }

    public void setCard_type(String card_type) {
        this.card_type = card_type;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getOrdering() {
        return ordering;
    }

    public void setOrdering(int ordering) {
        this.ordering = ordering;
    }

    public String getPrice_title() {
        return price_title;
    }

    public void setPrice_title(String price_title) {
        this.price_title = price_title;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }


}
