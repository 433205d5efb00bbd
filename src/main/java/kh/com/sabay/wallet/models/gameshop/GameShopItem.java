/*
 * Holds one game-shop entry as parsed from or written to JSON by Gson, with each field mapped to a
 * snake_case key through @SerializedName. It is Serializable, so instances can also be passed
 * whole between Android components. The fields are public and also reachable through plain getters
 * and setters, and nothing checks or converts their values.
 */
package kh.com.sabay.wallet.models.gameshop;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

import java.io.Serializable;

public class GameShopItem implements Serializable {
    /**
     * Fixed so that serialized forms stay readable across builds of this class; changing it makes
     * earlier serialized instances fail to deserialize with InvalidClassException.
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
    /**
     * Kept as the raw JSON string; no date parsing or format is applied here.
     */
    @Expose
    @SerializedName("date")
    public String date;
    @Expose
    @SerializedName("status")
    public Integer status;
    @Expose
    @SerializedName("image")
    public String image;
    @Expose
    @SerializedName("code")
    public String code;

    /**
     * No args constructor for use in serialization
     *
     */
    public GameShopItem() {
    }

    /**
     * The ten-argument form leaves code null; use the eleven-argument constructor or setCode when
     * a code is needed.
     */
    public GameShopItem(Integer id, String item, String itemName, Integer amount, String itemType, String ticketQrcode, Integer givenStatus, String date, Integer status, String image) {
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

    /**
     * Same as the ten-argument form, plus code.
     */
    public GameShopItem(Integer id, String item, String itemName, Integer amount, String itemType, String ticketQrcode, Integer givenStatus, String date, Integer status, String image, String code) {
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
        this.code = code;
    }

    public Integer getAmount() {
        return amount;
    }

    public String getCode() {
        return code;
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
        // Combines ten fields in a fixed order with HashCodeBuilder, which accepts null fields, so
        // equal field values always give the same result. code is not appended, so setting it does
        // not change the hash.
        return new HashCodeBuilder().append(amount).append(id).append(itemName).append(status).append(givenStatus).append(itemType).append(item).append(image).append(date).append(ticketQrcode).toHashCode();
    }

    /**
     * Setters only assign: no null or range check is made, so any Integer, including null, is
     * stored.
     */
    public void setAmount(Integer amount) {
        this.amount = amount;
    }

    public void setCode(String code) {
        this.code = code;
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
        // Lists the same ten fields as hashCode, id first; code does not appear in the output.
        return new ToStringBuilder(this).append("id", id).append("item", item).append("itemName", itemName).append("amount", amount).append("itemType", itemType).append("ticketQrcode", ticketQrcode).append("givenStatus", givenStatus).append("date", date).append("status", status).append("image", image).toString();
    }

}
