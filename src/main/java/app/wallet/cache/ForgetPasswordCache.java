/*
 * Keeps the last ForgetPassword that Gson read from a JSON string in a static field; each parse
 * replaces it, and it is null before the first one.
 */
package app.wallet.cache;

import com.google.gson.Gson;

import kh.com.sabay.wallet.models.ForgetPassword;

public class ForgetPasswordCache
{
    public static ForgetPassword forgetPassword;

    public static ForgetPassword getForgetPassword() {
        return forgetPassword;
    }

    public static  void parseForgetPassword(String json)
    {
        forgetPassword= new Gson().fromJson(json, ForgetPassword.class);
    }
}
