/*
 * Wraps the reply to the app-update check: a status flag and a nested Response, mapped by Gson
 * from the JSON keys status and response.
 */
package kh.com.sabay.wallet.models.requireUpdate;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class RequireUpdateItem implements Serializable
{

    @Expose
    @SerializedName("status")
    public Boolean status;
    @Expose
    @SerializedName("response")
    public Response response;
    public final static long serialVersionUID = 4823054588483382871L;

    /**
     * No args constructor for use in serialization
     * 
     */
    public RequireUpdateItem() {
    }

    public RequireUpdateItem(Boolean status, Response response) {
        super();
        this.status = status;
        this.response = response;
    }

    /**
     * Sets the field on this same object and returns it so calls can chain; the argument reference
     * is stored as given.
     */
    public RequireUpdateItem withResponse(Response response) {
        this.response = response;
        return this;
    }

    public RequireUpdateItem withStatus(Boolean status) {
        this.status = status;
        return this;
    }

}
