/*
 * Carries the server's view of the app version: the current version string and whether an update
 * is required, keyed app_current_version and required_app_update in JSON.
 */
package kh.com.sabay.wallet.models.requireUpdate;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Response implements Serializable {
    public static final long serialVersionUID = -4889416290494713550L;

    @Expose
    @SerializedName("app_current_version")
    public String appCurrentVersion;
    /**
     * This is a Boolean, so it is null when the key is absent, and unboxing it to boolean would
     * then throw NullPointerException.
     */
    @Expose
    @SerializedName("required_app_update")
    public Boolean requiredAppUpdate;

    /**
     * No args constructor for use in serialization
     *
     */
    public Response() {
    }

    public Response(String appCurrentVersion, Boolean requiredAppUpdate) {
        super();
        this.appCurrentVersion = appCurrentVersion;
        this.requiredAppUpdate = requiredAppUpdate;
    }

    public Response withAppCurrentVersion(String appCurrentVersion) {
        this.appCurrentVersion = appCurrentVersion;
        return this;
    }

    public Response withRequiredAppUpdate(Boolean requiredAppUpdate) {
        this.requiredAppUpdate = requiredAppUpdate;
        return this;
    }

}
