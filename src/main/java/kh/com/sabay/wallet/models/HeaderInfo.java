/*
 * Plain holder of six public numeric and boolean fields, with no methods or logic.
 */
package kh.com.sabay.wallet.models;

public class HeaderInfo {
    public int coin;
    public int gold;
    public int vip_point;
    public boolean secondary_password_set;
    public float reseller_coin;
    public int new_message;

}
