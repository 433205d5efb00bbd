/*
 * Holds a payment result whose raw int status getStatus turns into the nested STATUS enum. trx_id
 * is an int here, whereas it is a String in Payment.
 */
package kh.com.sabay.wallet.models;

public class PaymentStatus {

    public int status;
    public String invoice_number;
    public String merchant_reference;
    public float amount;
    public int trx_id;

    /**
     * The cases cover 1, 0, -1, -2, -3, -4, -6 and -7. -5 and every value outside that set return
     * WAITING, and an unset status of 0 returns PENDING.
     */
    public STATUS getStatus() {
        switch (status) {
            case -7:
                return STATUS.INSUFFICIENT_FUND;
            case -6:
                return STATUS.SESSION_EXPIRED;
            case -4:
                return STATUS.USER_CANCELLATION;
            case -3:
                return STATUS.MERCHANT_CANCELLATION;
            case -2:
                return STATUS.REFUND;
            case -1:
                return STATUS.FAILURE;
            case 0:
                return STATUS.PENDING;
            case 1:
                return STATUS.SUCCESS;
        }
        // any other code counts as waiting
        return STATUS.WAITING;
    }

    /**
     * The enum order does not follow the numeric codes, so ordinal() cannot be used in place of
     * the status value.
     */
    public enum STATUS {
        PENDING, SUCCESS, FAILURE, REFUND, MERCHANT_CANCELLATION, USER_CANCELLATION, WAITING, SESSION_EXPIRED, INSUFFICIENT_FUND
    }
}
