/*
 * Turns server response messages into localized toasts. showToast handles success messages and
 * showErrorToast handles errors: each compares the message with fixed English phrases in order,
 * maps a match to a string resource, and otherwise shows the text capitalized. A few success
 * messages carry comma-separated values that fill format placeholders. isLoginResponse separately
 * tells whether a JSON response contains a login payload.
 */
package app.util;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import kh.com.sabay.wallet.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ToastHelper {

    /**
     * Display appropriate message (success only)
     * @param message response message
     */
    public static void showToast(Context context, String message) {
        if (context != null) {
            Toast toast;
            // The first three checks ignore case; the later ones, including the prefix checks, are
            // case-sensitive.
            if ("all saved".equalsIgnoreCase(message)) {
                toast = Toast.makeText(context, R.string.profile_saved, Toast.LENGTH_SHORT);
            } else if ("successful uploading user profile photo".equalsIgnoreCase(message)) {
                toast = Toast.makeText(context, R.string.profile_picture_uploaded, Toast.LENGTH_SHORT);
            } else if (message.equalsIgnoreCase("no username")) {
                toast = Toast.makeText(context, R.string.no_username, Toast.LENGTH_SHORT);
            } else if (message.equals("new secondary password was saved")) {
                toast = Toast.makeText(context, R.string.new_security_password_saved, Toast.LENGTH_SHORT);
            } else if (message.startsWith("smart")) {
                String[] messageParts = message.split(",");
                // Splitting on commas puts the prefix in part 0: "smart,5,012" gives three parts
                // for the success text, "smart,no balance" gives two for the error text, and any
                // other count shows no toast. split drops trailing empty strings, so "smart,5,"
                // counts as two parts.
                if (messageParts.length > 0 && messageParts.length == 3) {
                    message = String.format(context.getString(R.string.purchase_smart_success),
                            messageParts[1], messageParts[2]);
                    toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
                } else if (messageParts.length > 0 && messageParts.length == 2) { //smart error two parts
                    message = String.format(context.getString(R.string.purchase_smart_error),
                            messageParts[1]);
                    toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
                } else {
                    return;
                }
            } else if (message.startsWith("email")) {
                String[] messageParts = message.split(",");
                // "email,x" fills the placeholder with "x"; a message with no comma shows nothing.
                if (messageParts.length > 1) {
                    message = String.format(context.getString(R.string.sent_email), messageParts[1]);
                    toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
                } else {
                    return;
                }
            } else if (message.equals("forgot password.new account password was saved") ||
                    message.equals("new account password was saved")) {
                toast = Toast.makeText(context, R.string.new_password_saved, Toast.LENGTH_SHORT);
            } else if (message.equals("successful update username")) {
                toast = Toast.makeText(context, R.string.new_username_saved, Toast.LENGTH_SHORT);
            } else if (message.startsWith("transfer")) {
                String[] messageParts = message.split(",");
                // The message must have at least four parts, e.g. "transfer,100,abc,5" fills gold,
                // account and gnyan in that order.
                String gold = messageParts[1];
                String accountID = messageParts[2];
                String gnyan = messageParts[3];
                message = String.format(context.getString(R.string.transfer_game_success), gold, accountID, gnyan);
                toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
            } else if (message.startsWith("gold")) {
                String[] messageParts = message.split(",");
                // Needs at least three parts, e.g. "gold,100,5" fills the game gold and then
                // gnyan.
                String goldGame = messageParts[1];
                String gnyan = messageParts[2];
                message = String.format(context.getString(R.string.transfer_game_gold_success), goldGame, gnyan);
                toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
            } else if (message.equals("phone operator not supported")) {
                toast = Toast.makeText(context, R.string.incorrect_phone, Toast.LENGTH_SHORT);
            } else if (message.equals("successful logged other devices out")) {
                toast = Toast.makeText(context, R.string.logout_other_device_successfully, Toast.LENGTH_SHORT);
            } else if (message.equals("successful link with facebook account")) {
                toast = Toast.makeText(context, R.string.successful_link_fb_msg, Toast.LENGTH_SHORT);
            } else if (message.equals("successfully unlink account from facebook")) {
                toast = Toast.makeText(context, R.string.successful_unlink_fb_msg, Toast.LENGTH_SHORT);
            } else if (message.equals("succesfully send sms 4-digit code")) {
                toast = Toast.makeText(context, R.string.successfully_send_4_digit_code, Toast.LENGTH_SHORT);
            } else if (!"you are logged out".equalsIgnoreCase(message) && !TextUtils.isEmpty(message)) {
                toast = Toast.makeText(context, LocalizedText.capitalize(message), Toast.LENGTH_SHORT);
            } else {
                return;
            }
            toast.show();
        }
    }

    /**
     * Returns true when the response parses as a JSON object and any of login, login_sabay_wallet,
     * login_v2, login_by_phone or the caller's message key holds a nested object; optJSONObject
     * gives null for a missing key or a non-object value, so {"login":"x"} returns false.
     */
    public static boolean isLoginResponse(String response, String message) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.optJSONObject("login") != null
                    || jsonObject.optJSONObject("login_sabay_wallet") != null
                    || jsonObject.optJSONObject(message) != null
                    || jsonObject.optJSONObject("login_v2") != null
                    || jsonObject.optJSONObject("login_by_phone") != null) {
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Text that is not a JSON object returns true only when it is exactly "google".
            return response.equals("google");
        }
        return false;
    }

    /**
     * Display appropriate message (exception only)
     * @param message error message
     */
    public static void showErrorToast(Context context, String message) {
        if (context != null) {
            Toast errorToast;
            // As in showToast, only the first two checks ignore case; "phone operator not
            // supported" maps to the same resource in both methods.
            if ("error purchase online shop item not enough coin".equalsIgnoreCase(message)) {
                errorToast = Toast.makeText(context, R.string.purchase_not_enough_coin, Toast.LENGTH_SHORT);
            } else if ("cannot the same with a security password and account password".equalsIgnoreCase(message)) {
                errorToast = Toast.makeText(context, R.string.security_password_reject, Toast.LENGTH_SHORT);
            } else if ("invalid reset password code or code expired".equals(message)) {
                errorToast = Toast.makeText(context, R.string.invalid_code, Toast.LENGTH_SHORT);
            } else if ("wallet code is expired or not exist".equals(message)) {
                errorToast = Toast.makeText(context, R.string.login_with_wallet_error, Toast.LENGTH_SHORT);
            } else if (message.equals("cannot transfer coin")) {
                errorToast = Toast.makeText(context, R.string.transfer_game_failed, Toast.LENGTH_SHORT);
            } else if (message.equals("incorrect password")) {
                errorToast = Toast.makeText(context, R.string.incorrect_password, Toast.LENGTH_SHORT);
            } else if (message.equals("exceed allowed number of logins per hour or per day")) {
                errorToast = Toast.makeText(context, R.string.phone_number_allowed_error, Toast.LENGTH_SHORT);
            } else if (message.equals("incorrect username or password")) {
                // Unlike the other matches, this one wraps its localized text in the generic error
                // format, as the fallback does.
                message = String.format(context.getString(R.string.error),
                        context.getString(R.string.incorrect_user_pass));
                errorToast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
            } else if ("username already exists".equals(message)) {
                errorToast = Toast.makeText(context, R.string.profile_user_exist, Toast.LENGTH_SHORT);
            } else if ("phone already in use by other".equals(message)) {
                errorToast = Toast.makeText(context, R.string.err_phone_use_by_other, Toast.LENGTH_SHORT);
            } else if ("invalid phone number".equals(message)) {
                errorToast = Toast.makeText(context, R.string.invalid_phone_number, Toast.LENGTH_SHORT);
            } else if ("invalid phone number format".equals(message)) {
                errorToast = Toast.makeText(context, R.string.invalid_phone_number_format, Toast.LENGTH_SHORT);
            } else if ("phone operator not supported".equals(message)) {
                errorToast = Toast.makeText(context, R.string.incorrect_phone, Toast.LENGTH_SHORT);
            } else if ("unable to transfer coin".equals(message)) {
                errorToast = Toast.makeText(context, R.string.unable_transfer_coin, Toast.LENGTH_SHORT);
            } else {
                // Unmatched messages are capitalized and placed into the R.string.error format,
                // e.g. "server busy" fills it with "Server busy".
                message = String.format(context.getString(R.string.error), LocalizedText.capitalize(message));
                errorToast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
            }
            errorToast.show();
        }
    }
}
