/*
 * Holds one history record as public fields, with getters and setters that read and write them
 * unchanged. isDummy is a local flag kept apart from the record data, and is_next_page is carried
 * on each record rather than on a list. getRealDate and getDate both return the same raw date
 * string, unlike LogHistory, whose formatting getter differs from its raw one.
 */
package kh.com.sabay.wallet.models;

public class History {
    /**
     * Starts false for each new instance; only setDummy or direct assignment changes it.
     */
    public boolean isDummy = false;
    public int id;
    public int gold;
    public int commission_status;
    public int cashier_id;
    public int reseller_id;
    public int user_id;
    public int status;
    /**
     * The rates and amount are floats, so decimal values such as 0.1 are stored only
     * approximately.
     */
    public float commission_rate;
    public float payout_rate;
    public float amount;
    public String date;
    public String type;
    public String name;
    public int from_user_id;
    public String service_code;
    public boolean is_next_page;

    /**
     * Returns the stored string unchanged, exactly as getDate does.
     */
    public String getRealDate() {
        return date;
    }


    public float getAmount() {
        return amount;
    }


    public void setAmount(float amount) {
        this.amount = amount;
    }


    public int getCashier_id() {
        return cashier_id;
    }


    public void setCashier_id(int cashier_id) {
        this.cashier_id = cashier_id;
    }


    public float getCommission_rate() {
        return commission_rate;
    }


    public void setCommission_rate(float commission_rate) {
        this.commission_rate = commission_rate;
    }


    public int getCommission_status() {
        return commission_status;
    }


    public void setCommission_status(int commission_status) {
        this.commission_status = commission_status;
    }


    public String getDate() {
        return date;
    }


    public void setDate(String date) {
        this.date = date;
    }


    public int getFrom_user_id() {
        return from_user_id;
    }


    public void setFrom_user_id(int from_user_id) {
        this.from_user_id = from_user_id;
    }


    public int getGold() {
        return gold;
    }


    public void setGold(int gold) {
        this.gold = gold;
    }


    public int getId() {
        return id;
    }


    public void setId(int id) {
        this.id = id;
    }


    public String getName() {
        return name;
    }


    public void setName(String name) {
        this.name = name;
    }


    /**
     * Reports whatever is_next_page value the record was given; nothing in this class computes it.
     */
    public boolean is_next_page() {
        return is_next_page;
    }


    public void set_is_next_page(boolean is_next_page) {
        this.is_next_page = is_next_page;
    }


    public float getPayout_rate() {
        return payout_rate;
    }


    public void setPayout_rate(float payout_rate) {
        this.payout_rate = payout_rate;
    }


    public String getService_code() {
        return service_code;
    }


    public void setService_code(String service_code) {
        this.service_code = service_code;
    }


    public int getReseller_id() {
        return reseller_id;
    }


    public void setReseller_id(int reseller_id) {
        this.reseller_id = reseller_id;
    }


    public int getStatus() {
        return status;
    }


    public void setStatus(int status) {
        this.status = status;
    }


    public String getType() {
        return type;
    }


    public void setType(String type) {
        this.type = type;
    }


    public int getUser_id() {
        return user_id;
    }


    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    /**
     * The field and this method share the name isDummy, which Java allows because fields and
     * methods have separate namespaces.
     */
    public boolean isDummy() {
        return isDummy;
    }

    public void setDummy(boolean isDummy) {
        this.isDummy = isDummy;
    }

}
