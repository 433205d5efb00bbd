/*
 * Holds one transfer record built through one of three constructors that fill different field
 * groups. The first builds a full record with points, item, service, key and paging flag. The
 * second builds a shorter reseller record with coin, gold and date. The third builds a bare
 * placeholder that sets only isDummy. Fields a constructor skips keep Java defaults, null or zero.
 * Getters return fields unchanged, and the only setter is for is_next_page.
 */
package kh.com.sabay.wallet.models;

public class TransferHistory {

    public boolean isDummy = false;

    public int trans_id;
    public int vip_point;
    public int promo_vip_point;
    public int game_vip_point;
    public int coin;
    public String date;
    public String item;
    public String service;
    public String key;

    public String reseller;
    public int gold;

    public boolean is_next_page;

    /**
     * Leaves reseller null and gold 0, because those two belong to the reseller form.
     */
    public TransferHistory(int trans_id, int vip_point, int promo_vip_point, int game_vip_point, int coin, String date, String item, String service, String key, boolean is_next_page) {
        super();
        this.trans_id = trans_id;
        this.vip_point = vip_point;
        this.promo_vip_point = promo_vip_point;
        this.game_vip_point = game_vip_point;
        this.coin = coin;
        this.date = date;
        this.item = item;
        this.service = service;
        this.key = key;
        this.is_next_page = is_next_page;
    }

    /**
     * Leaves trans_id and all point counts at 0, item, service and key null, and both booleans
     * false.
     */
    public TransferHistory(String reseller, int coin, int gold, String date) {
        this.reseller = reseller;
        this.coin = coin;
        this.gold = gold;
        this.date = date;
    }

    /**
     * Creates an instance with no record data; true marks it as dummy, while false gives a record
     * holding only defaults.
     */
    public TransferHistory(boolean isDummy) {
        this.isDummy = isDummy;
    }

    public int getCoin() {
        return coin;
    }

    public String getDate() {

        return date;
    }

    public int getGame_vip_point() {

        return game_vip_point;
    }

    public int getGold() {
        return gold;
    }

    public String getItem() {
        return item;
    }

    public String getKey() {
        return key;
    }

    public int getPromo_vip_point() {

        return promo_vip_point;
    }

    public String getReseller() {
        return reseller;
    }

    public String getService() {
        return service;
    }

    public int getTrans_id() {
        return trans_id;
    }

    public int getVip_point() {
        return vip_point;
    }

    public boolean isDummy() {
        return isDummy;
    }

    public boolean is_next_page() {
        return is_next_page;
    }

    public void set_is_next_page(boolean is_next_page) {
        this.is_next_page = is_next_page;
    }

}
