/*
 * Holds one payment: its item list, merchant, amount and transaction id. setStatus stores the raw
 * int status, and getStatus translates it on read into PaymentStatus.STATUS. The code table is the
 * same one PaymentStatus.getStatus uses, so a change to a code needs the same edit in both places.
 */
package kh.com.sabay.wallet.models;

import java.util.ArrayList;

public class Payment {
    public ArrayList<PaymentItem> items;
    public int merchant_id;
    public String merchant_name;
    public int status;
    public float amount;
    public String trx_id;

    public float getAmount() {
        return amount;
    }


    public void setAmount(float amount) {
        this.amount = amount;
    }


    /**
     * Returns the stored list reference itself, so changes made through it affect this payment; it
     * is null until set.
     */
    public ArrayList<PaymentItem> getItems() {
        return items;
    }


    public void setItems(ArrayList<PaymentItem> items) {
        this.items = items;
    }


    public int getMerchant_id() {
        return merchant_id;
    }


    public void setMerchant_id(int merchant_id) {
        this.merchant_id = merchant_id;
    }


    public String getMerchant_name() {
        return merchant_name;
    }


    public void setMerchant_name(String merchant_name) {
        this.merchant_name = merchant_name;
    }


    /**
     * Maps numeric codes to the enum: for example, 1 gives SUCCESS, 0 gives PENDING and -7 gives
     * INSUFFICIENT_FUND. Values with no case, such as -5, 2 or -8, fall through to WAITING. A
     * Payment whose status was never set holds 0 and so reads as PENDING.
     */
    public PaymentStatus.STATUS getStatus() {
        switch (status) {
            case -7:
                return PaymentStatus.STATUS.INSUFFICIENT_FUND;
            case -6:
                return PaymentStatus.STATUS.SESSION_EXPIRED;
            case -4:
                return PaymentStatus.STATUS.USER_CANCELLATION;
            case -3:
                return PaymentStatus.STATUS.MERCHANT_CANCELLATION;
            case -2:
                return PaymentStatus.STATUS.REFUND;
            case -1:
                return PaymentStatus.STATUS.FAILURE;
            case 0:
                return PaymentStatus.STATUS.PENDING;
            case 1:
                return PaymentStatus.STATUS.SUCCESS;
        }
        // any other code counts as waiting
        return PaymentStatus.STATUS.WAITING;
    }


    public void setStatus(int status) {
        this.status = status;
    }

    public String getTrx_id() {
        return trx_id;
    }

    public void setTrx_id(String trx_id) {
        this.trx_id = trx_id;
    }


}
