/*
 * Holds one set of login credentials and related tokens in seven public String fields, which Gson
 * maps to snake_case JSON keys through @SerializedName and which Java serialization can write
 * because the class is Serializable. Equality and hashing use Apache Commons Lang builders over
 * the same five fields: username, fbToken, adminPassword, byWallet and password. iv and salt are
 * left out of both, so two objects that differ only there are equal and hash alike. The fields are
 * public and also have getters and setters, so either route changes the same state.
 */
package kh.com.sabay.wallet.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

import java.io.Serializable;

public class FingerPrintObject implements Serializable {
    /**
     * Fixed stream version for Java serialization; changing it makes instances written under the
     * old value fail to deserialize with an InvalidClassException.
     */
    public static final long serialVersionUID = 3072270701041297936L;
    @SerializedName("username")
    @Expose
    public String username;
    @SerializedName("password")
    @Expose
    public String password;
    @SerializedName("fb_token")
    @Expose
    public String fbToken;
    @SerializedName("admin_password")
    @Expose
    public String adminPassword;
    @SerializedName("by_wallet")
    @Expose
    public String byWallet;
    @SerializedName("iv")
    @Expose
    public String iv;
    @SerializedName("salt")
    @Expose
    public String salt;

    /**
     * Lets Gson and callers create an empty instance; all seven String fields start null.
     */
    public FingerPrintObject() {
    }


    /**
     * Assigns all seven arguments as given, with no null or format checks.
     */
    public FingerPrintObject(String username, String password, String fbToken,
                             String adminPassword, String byWallet, String iv, String salt) {
        super();
        this.username = username;
        this.password = password;
        this.fbToken = fbToken;
        this.adminPassword = adminPassword;
        this.byWallet = byWallet;
        this.iv = iv;
        this.salt = salt;
    }

    /**
     * True for the same reference, or for a FingerPrintObject whose five compared fields are each
     * equal, where two nulls count as equal; iv and salt are ignored, and a subclass instance can
     * also compare equal.
     */
    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof FingerPrintObject)) {
            return false;
        }
        FingerPrintObject rhs = ((FingerPrintObject) other);
        return new EqualsBuilder()
                .append(this.username, rhs.username)
                .append(this.fbToken, rhs.fbToken)
                .append(this.adminPassword, rhs.adminPassword)
                .append(this.byWallet, rhs.byWallet)
                .append(this.password, rhs.password)
                .isEquals();
    }

    /**
     * @return The adminPassword
     */
    public String getAdminPassword() {
        return adminPassword;
    }

    /**
     * @param adminPassword The adminPassword
     */
    public void setAdminPassword(String adminPassword) {
        this.adminPassword = adminPassword;
    }

    /**
     * @return The byWallet
     */
    public String getByWallet() {
        return byWallet;
    }

    /**
     * @param byWallet The byWallet
     */
    public void setByWallet(String byWallet) {
        this.byWallet = byWallet;
    }

    /**
     * @return The fbToken
     */
    public String getFbToken() {
        return fbToken;
    }

    /**
     * @param fbToken The fbToken
     */
    public void setFbToken(String fbToken) {
        this.fbToken = fbToken;
    }

    /**
     * @return The iv
     */
    public String getIv() {
        return iv;
    }

    /**
     * @param iv The iv
     */
    public void setIv(String iv) {
        this.iv = iv;
    }

    /**
     * @return The password
     */
    public String getPassword() {
        return password;
    }

    /**
     * @param password The password
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * @return The salt
     */
    public String getSalt() {
        return salt;
    }

    /**
     * @param salt The salt
     */
    public void setSalt(String salt) {
        this.salt = salt;
    }

    /**
     * @return The username
     */
    public String getUsername() {
        return username;
    }

    /**
     * @param username The username
     */
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Hashes exactly the fields equals compares, so equal objects get equal hashes; adding a field
     * to one of the two methods needs the same change in the other.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder()
                .append(this.username)
                .append(this.fbToken)
                .append(this.adminPassword)
                .append(this.byWallet)
                .append(this.password)
                .toHashCode();
    }

    /**
     * ToStringBuilder's default style prefixes the class name and identity hash, then lists the
     * same five fields; iv and salt are not printed.
     */
    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("username", username)
                .append("password", password)
                .append("fbToken", fbToken)
                .append("adminPassword", adminPassword)
                .append("byWallet", byWallet)
                .toString();
    }

}
