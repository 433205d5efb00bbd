package kh.com.sabay.wallet.models;

/**
 * Read by Gson from the "info" of an online_shop_status reply.
 */
public class OnlineShopStatus {

    public String code;
    public String name;
    public String description;
    public String icon;

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getIcon() {
        return icon;
    }
}
