/*
 * Holds a record of six String fields, set by the only constructor and read through getters. There
 * are no setters, though the public fields can still be assigned directly.
 */
package kh.com.sabay.wallet.models;

public class OnlineShopHistory {

    public String item_id;
    public String name;
    public String code;
    public String date;
    public String expiry_date;
    public String image_file;

    /**
     * Stores all arguments unchanged; both dates stay strings, so any parsing or comparison of
     * them happens in callers.
     */
    public OnlineShopHistory(String item_id, String name, String code, String date, String expiry_date, String image_file) {
        super();
        this.item_id = item_id;
        this.name = name;
        this.code = code;
        this.date = date;
        this.expiry_date = expiry_date;
        this.image_file = image_file;
    }


    public String getCode() {
        return code;
    }

    public String getDate() {
        return date;
    }

    public String getExpiry_date() {
        return expiry_date;
    }

    public String getImage_file() {
        return image_file;
    }

    public String getItem_id() {
        return item_id;
    }

    public String getName() {
        return name;
    }


}
