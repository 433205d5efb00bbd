package kh.com.sabay.wallet.models;

/**
 * One line of a payment request: name, unit, quantity and price.
 */
public class PaymentItem {

    public String name;
    public String unit;
    public int quantity;
    public int price;

    public PaymentItem(String name, String unit, int quantity, int price) {
        this.name = name;
        this.unit = unit;
        this.quantity = quantity;
        this.price = price;
    }

    public String getName() {
        return name;
    }

    public int getQuantity() {
        return quantity;
    }

    public int getPrice() {
        return price;
    }
}
