/*
 * Pairs a log id with an image string for a shop ticket QR code, mapped to the JSON keys log_id
 * and image for Gson, and Serializable for passing between components. Equality and hashing are
 * value-based over both fields.
 */
package kh.com.sabay.wallet.models.gameshop;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

import java.io.Serializable;

public class GenericOnlineShopTicketQrcode implements Serializable {
    public static final long serialVersionUID = 2602463797772030582L;

    @Expose
    @SerializedName("log_id")
    public Integer logId;

    @Expose
    @SerializedName("image")
    public String image;

    /**
     * No args constructor for use in serialization
     *
     */
    public GenericOnlineShopTicketQrcode() {
    }

    public GenericOnlineShopTicketQrcode(Integer logId, String image) {
        super();
        this.logId = logId;
        this.image = image;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        // instanceof is false for null, so equals(null) returns false without a separate check,
        // while subclass instances can still compare equal.
        if ((other instanceof GenericOnlineShopTicketQrcode) == false) {
            return false;
        }
        GenericOnlineShopTicketQrcode rhs = ((GenericOnlineShopTicketQrcode) other);
        // EqualsBuilder compares with equals and treats two nulls as equal, so two empty instances
        // are equal.
        return new EqualsBuilder().append(logId, rhs.logId).append(image, rhs.image).isEquals();
    }

    public String getImage() {
        return image;
    }

    public Integer getLogId() {
        return logId;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal objects hash alike.
        return new HashCodeBuilder().append(logId).append(image).toHashCode();
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setLogId(Integer logId) {
        this.logId = logId;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this).append("logId", logId).append("image", image).toString();
    }

}
