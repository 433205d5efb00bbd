package kh.com.sabay.wallet.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import f.a.a.a.g.c_2;
import f.a.a.a.g.e_2;
import f.a.a.a.g.g_2;

import java.io.Serializable;

/**
 * Serializable, so changing a field's type or removing a field affects reading instances that were
 * serialized by an earlier build.
 */
public class FingerPrintObject implements Serializable {
    /**
     * Keep this value fixed; a different value makes Java deserialization reject previously
     * serialized instances with InvalidClassException.
     */
    public static final long serialVersionUID = 3072270701041297936L;
    /**
     * The JSON key comes from SerializedName, so the Java field can be renamed without changing
     * the wire format.
     */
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
    /**
     * iv and salt are not passed to equals, hashCode or toString below.
     */
    @SerializedName("iv")
    @Expose
    public String iv;
    @SerializedName("salt")
    @Expose
    public String salt;

    public FingerPrintObject() {
    }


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
     * Compares username, fbToken, adminPassword, byWallet and password. Two objects that differ
     * only in iv or salt are equal.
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
        return new c_2()
                .a(this.username, rhs.username)
                .a(this.fbToken, rhs.fbToken)
                .a(this.adminPassword, rhs.adminPassword)
                .a(this.byWallet, rhs.byWallet)
                .a(this.password, rhs.password)
                .a();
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
     * Uses the same five fields as equals. Keep both lists in step so that equal objects give the
     * same hash.
     */
    @Override
    public int hashCode() {
        return new e_2()
                .a(this.username)
                .a(this.fbToken)
                .a(this.adminPassword)
                .a(this.byWallet)
                .a(this.password)
                .a();
    }

    /**
     * Lists username, password, fbToken, adminPassword and byWallet, and omits iv and salt.
     */
    @Override
    public String toString() {
        return new g_2(this)
                .a("username", username)
                .a("password", password)
                .a("fbToken", fbToken)
                .a("adminPassword", adminPassword)
                .a("byWallet", byWallet)
                .toString();
    }

}
