/*
 * Represents a game-shop item record with the same ten JSON-mapped fields as GameShopItem, without
 * code, and adds value equality so instances can be compared or used as HashSet and HashMap keys.
 * Gson fills the public fields through the no-argument constructor, and callers may also use the
 * full constructor or the setters. equals and hashCode read the same ten fields, and every field
 * stays mutable.
 */
package kh.com.sabay.wallet.models.gameshop;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

import java.io.Serializable;

public class Item implements Serializable {
    /**
     * Changing this value makes earlier serialized Item instances unreadable.
     */
    public static final long serialVersionUID = 3288934723388210204L;

    @Expose
    @SerializedName("id")
    public Integer id;
    @Expose
    @SerializedName("item")
    public String item;
    @Expose
    @SerializedName("item_name")
    public String itemName;
    @Expose
    @SerializedName("amount")
    public Integer amount;
    @Expose
    @SerializedName("item_type")
    public String itemType;
    @Expose
    @SerializedName("ticket_qrcode")
    public String ticketQrcode;
    @Expose
    @SerializedName("given_status")
    public Integer givenStatus;
    @Expose
    @SerializedName("date")
    public String date;
    /**
     * status and givenStatus are raw integers taken from the JSON; their meanings are not
     * interpreted here.
     */
    @Expose
    @SerializedName("status")
    public Integer status;
    @Expose
    @SerializedName("image")
    public String image;

    /**
     * No args constructor for use in serialization
     *
     */
    public Item() {
    }

    public Item(Integer id, String item, String itemName, Integer amount, String itemType, String ticketQrcode, Integer givenStatus, String date, Integer status, String image) {
        super();
        this.id = id;
        this.item = item;
        this.itemName = itemName;
        this.amount = amount;
        this.itemType = itemType;
        this.ticketQrcode = ticketQrcode;
        this.givenStatus = givenStatus;
        this.date = date;
        this.status = status;
        this.image = image;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        // A null argument fails instanceof and returns false.
        if ((other instanceof Item) == false) {
            return false;
        }
        Item rhs = ((Item) other);
        // Compares all ten fields null-safely and skips the remaining comparisons after the first
        // mismatch; two items that both hold null in a field count as equal on it. Because the
        // fields are mutable, changing one after an item is stored in a hash-based collection
        // leaves it filed under its old hash.
        return new EqualsBuilder().append(amount, rhs.amount).append(id, rhs.id).append(itemName, rhs.itemName).append(status, rhs.status).append(givenStatus, rhs.givenStatus).append(itemType, rhs.itemType).append(item, rhs.item).append(image, rhs.image).append(date, rhs.date).append(ticketQrcode, rhs.ticketQrcode).isEquals();
    }

    public Integer getAmount() {
        return amount;
    }

    public String getDate() {
        return date;
    }

    public Integer getGivenStatus() {
        return givenStatus;
    }

    public Integer getId() {
        return id;
    }

    public String getImage() {
        return image;
    }

    public String getItem() {
        return item;
    }

    public String getItemName() {
        return itemName;
    }

    public String getItemType() {
        return itemType;
    }

    public Integer getStatus() {
        return status;
    }

    public String getTicketQrcode() {
        return ticketQrcode;
    }

    @Override
    public int hashCode() {
        // Appends the fields in the same order as equals, so equal items get equal hashes; for
        // example, two items built with identical arguments return the same value.
        return new HashCodeBuilder().append(amount).append(id).append(itemName).append(status).append(givenStatus).append(itemType).append(item).append(image).append(date).append(ticketQrcode).toHashCode();
    }

    public void setAmount(Integer amount) {
        this.amount = amount;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setGivenStatus(Integer givenStatus) {
        this.givenStatus = givenStatus;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setItem(String item) {
        this.item = item;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setTicketQrcode(String ticketQrcode) {
        this.ticketQrcode = ticketQrcode;
    }

    @Override
    public String toString() {
        // Prints field name and value pairs, for logging.
        return new ToStringBuilder(this).append("id", id).append("item", item).append("itemName", itemName).append("amount", amount).append("itemType", itemType).append("ticketQrcode", ticketQrcode).append("givenStatus", givenStatus).append("date", date).append("status", status).append("image", image).toString();
    }

}
