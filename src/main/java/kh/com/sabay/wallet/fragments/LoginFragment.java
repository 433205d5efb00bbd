/*
 * Drives a login screen with two paths: a phone number and a Facebook token, both sent through a
 * SessionManager held in webSocket. Clicks are handled in onClick, and server replies come back
 * through onResultAvailable, onError, onLogin and onGeneralNotifyAvailable. A temporary-key reply
 * opens VerifyCodeActivity. Otherwise onLogin requests header info, and the photo or status reply
 * opens MainActivity. webSocket is set to null on pause and stop and fetched again on resume or
 * before use, so every send path checks it first. A TextWatcher on the phone field inserts a dash
 * after each three-digit group, and a language popup or dialog saves the locale and restarts the
 * activity.
 */
package kh.com.sabay.wallet.fragments;

import android.support.v4.view.ViewCompat;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.Profile;

import com.facebook.login.widget.LoginButton;

import app.pagination.CurrentItemCallback;
import app.wallet.session.SessionManager;
import app.util.FingerprintSession;
import app.util.KeyboardUtil;
import app.util.LocaleHelper;
import app.util.LogUtil;
import app.util.ToastHelper;
import app.util.ViewAnimations;

import org.apache.commons.lang3.StringUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import kh.com.sabay.wallet.BaseApp;
import kh.com.sabay.wallet.R;
import kh.com.sabay.wallet.activities.MainActivity;
import kh.com.sabay.wallet.activities.VerifyCodeActivity;

/**
 * Builds on BaseLoginFragment, whose activity, preferences, dialog, snackbar, fake_toolbar,
 * login_from, perm_list and webSocket are read and written here, and serves as the SessionManager
 * listener for login replies.
 */
public class LoginFragment extends BaseLoginFragment {

    public static final String TAG = "LoginFragment";

    // phone number formatting
    public static final char DIVIDER = '-';
    /**
     * The two divider constants describe the same layout from two sides: buildCorrectString adds a
     * dash after every third digit, and isInputCorrect expects a dash at each index i with (i + 1)
     * % 4 == 0, which is 3, 7, 11 in the formatted text.
     */
    public static final int DIVIDER_POSITION = 3;//divider after every 3 digits
    public static final int DIVIDER_MODULO = 4;//means divider position is at %4 == 0
    public static final int TOTAL_DIGITS = 10;//how many digits allowed
    public static final int TOTAL_SYMBOLS = 12;//max chars allowed

    /**
     * Request codes passed to checkNeedPermission; onRequestPermissionsResult uses them to tell
     * which button to click again.
     */
    public static final int PHONE_BTN_REQUEST_CODE = 1;
    public static final int FB_BTN_REQUEST_CODE = 2;

    /**
     * Holds the field text exactly as typed, dashes included, from the last phone login attempt;
     * onResultAvailable passes it to VerifyCodeActivity as the "phone" extra.
     */
    public String tmp_phone = "";

    public Button btn_continue;
    public ImageView btn_language;
    public TextView txt_language;

    public LinearLayout fake_fb_rl;
    public LoginButton fb;
    public EditText phone_field;


    public View rl_login, rl_with_finger;
    /**
     * Created in onCreate, registered with LoginManager in onViewCreated, and fed activity results
     * in onActivityResult; facebook_callback is reached only through that chain.
     */
    public CallbackManager callbackManager;

    /**
     * The host activity cast in onViewCreated; a host that does not implement CurrentItemCallback
     * makes that cast throw ClassCastException.
     */
    public CurrentItemCallback callback;


    public LoginFragment() {
        // Required empty public constructor
    }

    /**
     * Puts the caller's origin under the "from_login" argument key before the fragment is
     * attached.
     */
    public static LoginFragment newInstance(String from) {
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        args.putString("from_login", from);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK is initialized before the CallbackManager is created, and both happen before
        // onViewCreated registers the login callback.
        com.facebook.FacebookSdk.sdkInitialize(getActivity());
        callbackManager = CallbackManager.Factory.create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_login, container, false);

        fake_fb_rl = view.findViewById(R.id.rl_login_fb);
        fb = view.findViewById(R.id.btn_login_fb);
        txt_language = view.findViewById(R.id.txt_language);
        phone_field = view.findViewById(R.id.phone_field);
        btn_language = view.findViewById(R.id.btn_language);
        btn_continue = view.findViewById(R.id.con);
        rl_login = view.findViewById(R.id.rl_login);
        rl_with_finger = view.findViewById(R.id.rl_with_finger);

        return view;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Needs to run after attachment, since activity comes from the base class; every click on
        // rl_login relies on this reference.
        callback = (CurrentItemCallback) activity;
        // The Facebook button asks only for public profile and email read permissions; it is
        // clicked from code by loginWithFacebook, not by the user directly.
        fb.setReadPermissions(Arrays.asList("public_profile", "email"));
        LoginManager.getInstance().registerCallback(callbackManager, facebook_callback);

        // Chooses the flag icon from the stored language before any listeners are attached.
        setMenuIcon();

        // The fingerprint option appears only on API 23 (M) and above, and only when the stored
        // encrypted fingerprint object fails the StringUtils.isEmpty check. onClick repeats the same test.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !StringUtils.isEmpty(preferences.getString(getString(R.string.key_encrypt_finger_object), ""))) {
            rl_with_finger.setVisibility(View.VISIBLE);
        } else {
            rl_with_finger.setVisibility(View.GONE);
        }

        txt_language.setOnClickListener(this);
        fake_fb_rl.setOnClickListener(this);
        btn_language.setOnClickListener(this);
        btn_continue.setOnClickListener(this);
        rl_login.setOnClickListener(this);
        rl_with_finger.setOnClickListener(this);

        //set text change listener on phone_field
        phone_field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable editableText) {
                // Formatting runs only while the text is shorter than TOTAL_DIGITS characters; an
                // empty field is left as is.
                if (editableText.length() < TOTAL_DIGITS) {
                    if (editableText.length() > 0) {
                        // Example: typing "0123" fails the check because index 3 must be a dash,
                        // so the text is rebuilt as "012-3". The replace call fires this watcher
                        // again, but "012-3" passes the check, so the recursion stops after one
                        // pass.
                        if (!isInputCorrect(editableText, TOTAL_SYMBOLS, DIVIDER_MODULO, DIVIDER)) {
                            // Strips everything but digits, up to ten of them, then rebuilds the
                            // text with dashes and replaces the whole content of the field.
                            editableText.replace( 0, editableText.length(), buildCorrectString(getDigitArray(editableText, TOTAL_DIGITS),DIVIDER_POSITION,DIVIDER));
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onClick(final View view) {
        // Clicks that arrive after the fragment is detached are ignored.
        if (isAdded() && activity != null) {

            KeyboardUtil.hideKeyboard(activity);

            // Each click gets the session again with this fragment as listener, because webSocket
            // may have been set to null by onPauseFragment or onStop.
            webSocket = SessionManager.getInstance(activity, this);

            switch (view.getId()) {
                case R.id.rl_login_fb:
                    loginWithFacebook();
                    break;
                case R.id.con:
                    loginWithPhone();
                    break;
                case R.id.btn_language:
                    showPopUpLanguage(view);
                    break;
                case R.id.rl_login:
                case R.id.txt_login_hint:
                    // Both ids switch the pager to page 1; only rl_login gets this listener in
                    // onViewCreated.
                    callback.setCurrentItem(1);
                    break;
                case R.id.rl_with_finger:
                    /**
                     * begin listen fingerprint
                     */
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !StringUtils.isEmpty(preferences.getString(getString(R.string.key_encrypt_finger_object),""))){
                        // Acts as a toggle: an existing helper means listening is active, so it is
                        // cleared; otherwise listening starts for the host activity.
                        if(FingerprintSession.getInstance().getHelper()!=null)
                            FingerprintSession.getInstance().clear();
                        else
                            FingerprintSession.getInstance().start(getActivity());

                    }
                    break;
                case R.id.txt_language:
                    languageDialog();
                    break;
            }
        }
    }

    /**
     * Retries the pending login action once the requested permissions are granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // On success, clicking the matching button from code runs onClick again, so the phone or
        // Facebook login is retried through its normal path, permission check included.
        boolean isAllow = checkPermissionAfterRequest(requestCode, perm_list, null);

        if(isAllow){
            if (requestCode == PHONE_BTN_REQUEST_CODE)
                btn_continue.performClick();
            else if (requestCode == FB_BTN_REQUEST_CODE)
                fake_fb_rl.performClick();
        }

    }

    /**
     * Handles the result of the Facebook login flow.
     */
    public FacebookCallback<LoginResult> facebook_callback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            // The token is read before the session check so that the send below can use it.
            final String accessToken = loginResult.getAccessToken().getToken();

            // onResumeFragment sets webSocket only when the fragment is added and has an activity.
            if(webSocket == null)
                onResumeFragment(0);

            BaseApp.getInstance().trackScreen("/screen/phone login/facebook login", "facebook login");
            LogUtil.logWarning(TAG, "facebook login");
            // The Facebook user id from the same access token is sent along with the token string.
            webSocket.loginWithFacebookToken(accessToken, loginResult.getAccessToken().getUserId());
        }

        @Override
        public void onCancel() {
            // Cancelling shows a toast and records the event but leaves the screen unchanged.
            Toast.makeText(getActivity(), getResources().getString(
                    R.string.facebook_user_denied), Toast.LENGTH_SHORT).show();
            BaseApp.getInstance().trackScreen("/screen/phone login/facebook login", "cancel facebook login");
            LogUtil.logWarning(TAG, "cancel facebook login");
        }

        @Override
        public void onError(FacebookException exception) {
            // Errors are reported before the toast so the exception is recorded even if the toast
            // cannot be shown.
            BaseApp.getInstance().reportError(exception);
            Toast.makeText(getActivity(), getResources().getString(
                    R.string.facebook_error), Toast.LENGTH_SHORT).show();
            LogUtil.logWarning(TAG, exception.getMessage());
        }
    };

    @Override
    public void onResultAvailable(final String string) {
        if (isAdded() && activity != null) {
            try {
                // Detects the temporary-key reply by its exact 25-character prefix; shorter
                // strings or other prefixes fall through to the named-reply switch.
                if (string.length() > 25 && string.substring(0, 25).equals("wallet_user_temporary_key")) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    // The key is the text between the first and second commas, e.g.
                    // "wallet_user_temporary_key,abc123" gives "abc123"; a reply without a comma
                    // throws ArrayIndexOutOfBoundsException, which the NullPointerException catch
                    // below does not handle.
                    final String key = string.split(",")[1];

                    Intent intent = new Intent(activity, VerifyCodeActivity.class);
                    // Passes the formatted phone text saved by loginWithPhone, then finishes this
                    // activity so that going back does not return to the login screen.
                    intent.putExtra("phone", tmp_phone);
                    intent.putExtra("key", key);

                    activity.startActivity(intent);
                    activity.finish();
                } else {
                    // Named replies are dropped when the session was released by pause or stop.
                    if (webSocket == null)
                        return;

                    switch (string) {
                        // The header info reply triggers two more requests. Whichever of the photo
                        // or status replies arrives first opens MainActivity and finishes this
                        // activity; the other finds it finishing.
                        case "user_header_info":
                            webSocket.getProfilePhoto();
                            webSocket.getUserProfile();
                            break;
                        case "user_profile_photo":
                        case "user_profile_status":
                            // This check keeps the second of the two replies from starting
                            // MainActivity again.
                            if (activity.isFinishing())
                                break;
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }

                            Intent login_intent = new Intent(activity, MainActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("from_login", true);
                            login_intent.putExtras(bundle);
                            // FLAG_ACTIVITY_CLEAR_TOP, together with the from_login extra, tells
                            // MainActivity that it was opened from a completed login.
                            login_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(login_intent);
                            activity.finish();

                            break;
                    }
                }
            } catch (NullPointerException e) {
                // A NullPointerException anywhere in reply handling is only printed; the loading
                // dialog stays as it was.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onError(final String msg, String source) {
        if (isAdded() && activity != null) {
            // The loading dialog from beforeSendMessage is closed first, whatever the error is.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }

            // These server messages are shown to the user but not reported with reportError. Any
            // message not listed here is both shown and tracked.
            if (msg.equals("exceed allowed number of logins per hour or per day") ||
                    msg.equals("invalid phone number") || msg.equals("invalid phone number format") || msg.equals("phone operator not supported")) {
                ToastHelper.showErrorToast(activity, msg);
            } else if (msg.equals(getString(R.string.connect_server_error)) || msg.equals("Connect Timeout")) {
                snackbar = Snackbar.make(fake_toolbar, getResources().getString(R.string.server_failed), Snackbar.LENGTH_LONG);
                snackbar.setText(getResources().getString(R.string.server_failed));
                snackbar.setDuration(Snackbar.LENGTH_LONG);
                snackbar.show();
            } else {
                ToastHelper.showErrorToast(activity, msg);

                BaseApp.getInstance().reportError(msg);
            }
        }
    }

    @Override
    public void onPauseFragment(int current) {
        LogUtil.logDebug("FragmentLife", "onPause Login");
        // Releasing the session here means later replies for this page are ignored until onResume,
        // onResumeFragment or a click gets it again.
        webSocket = null;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Also released on stop, so a backgrounded screen does not act on late replies.
        webSocket = null;
    }

    @Override
    public void onLogin() {
        LogUtil.logDebug(TAG, login_from);

        if (isAdded() && activity != null) {
            if (snackbar != null && snackbar.isShown()) {
                snackbar.dismiss();
            }
            // When login was opened from payment or reload, the caller only needs RESULT_OK; no
            // profile data is fetched.
            if (login_from.equals("payment") || login_from.equals("reload")) {

                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            } else {
                // A visible snackbar is given the primary color and connect text before it is
                // dismissed.
                if (snackbar != null && snackbar.isShown()) {
                    snackbar.getView().setBackgroundColor(android.support.v4.content.ContextCompat.getColor(activity,
                            R.color.myPrimaryColor));
                    snackbar.setText(getString(R.string.connect));
                    snackbar.dismiss();
                }
                // getHeaderInfo starts the reply chain that onResultAvailable ends by opening
                // MainActivity.
                if (webSocket == null)
                    webSocket = SessionManager.getInstance(activity, this);
                webSocket.getHeaderInfo();
            }
        }
    }

    @Override
    public void onGeneralNotifyAvailable(String msg) {
        if (isAdded() && activity != null) {
            if (snackbar != null && snackbar.isShown()) {
                snackbar.dismiss();
            }
            // The SMS-code confirmation is not shown as a toast, since the flow moves to
            // VerifyCodeActivity on the temporary-key reply; every other notice is shown.
            if (!msg.equals("successfully send sms 4-digit code"))
                ToastHelper.showToast(activity, msg);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Gets the session back after onStop set it to null; the activity check avoids passing
        // null to getInstance.
        if (webSocket == null && activity != null)
            webSocket = SessionManager.getInstance(activity, this);
    }

    @Override
    public void onResumeFragment(int currently_position) {
        LogUtil.logDebug("FragmentLife", "onResume Login");
        if (isAdded() && activity != null) {
            // Position 0 is recorded as the phone login screen, any other position as the password
            // screen.
            if (currently_position == 0)
                BaseApp.getInstance().trackScreen("/screen/phone login ", "phone login");
            else
                BaseApp.getInstance().trackScreen("/screen/password btn_login", "password btn_login");
            ViewCompat.setElevation(fake_toolbar, getResources().getDimension(R.dimen.toolbar_elevation));

            // Reassigned each time this page becomes current, so this fragment is the
            // SessionManager listener again.
            webSocket = SessionManager.getInstance(activity, this);
        }
    }

    /**
     * when call to get information from facebook after finish callback will be request server to login
     */
    private void loginWithFacebook() {
        try {

            // When there is no current Facebook token, the chain throws NullPointerException and
            // the catch below starts the button login, so both branches lead to fb.performClick
            // once the permission check passes.
            if (AccessToken.getCurrentAccessToken().getToken() == null) {
                if (checkNeedPermission(perm_list, FB_BTN_REQUEST_CODE))
                    fb.performClick();
            } else {
                // An existing token is reused without opening the Facebook dialog again.
                final String accessToken = AccessToken.getCurrentAccessToken().getToken();

                if(webSocket == null)
                    onResumeFragment(0);

                // The phone field is cleared so that text typed earlier is not left showing during
                // a Facebook login.
                if (!"".equals(phone_field.getText().toString()))
                    phone_field.setText("");

                // already have a Facebook access token: log in with it
                if (checkNeedPermission(perm_list, FB_BTN_REQUEST_CODE))
                    webSocket.loginWithFacebookToken(accessToken, Profile.getCurrentProfile().getId());
            }

        } catch (NullPointerException e) {

            // Also reached when Profile.getCurrentProfile() gives no profile while a token exists,
            // so the login restarts through the button.
            if (checkNeedPermission(perm_list, FB_BTN_REQUEST_CODE))
                fb.performClick();

        }
    }

    /**
     * Validates the entered phone number and sends it to the server, or shakes the field if it is too short
     */
    private void loginWithPhone() {
        final String phoneData = phone_field.getText().toString();
        if (!"".equals(phoneData)) {
            // Removes the dashes added by the watcher, e.g. "012-345-678" becomes "012345678".
            String[] phoneParts = phoneData.split("-");
            String phoneNumber = "";

            for (String phonePart : phoneParts) {
                phoneNumber += phonePart;
            }

            // At least 9 digits are needed; shorter input, like an empty field, only shakes the
            // field for 700 ms.
            if (phoneNumber.length() >= 9) {
                if(webSocket == null)
                    onResumeFragment(0);

                // Saved before the permission check so that a retry from
                // onRequestPermissionsResult and the later VerifyCodeActivity launch see the same
                // text.
                tmp_phone = phoneData;
                // The digits-only number is sent, not the formatted text.
                if (checkNeedPermission(perm_list, PHONE_BTN_REQUEST_CODE))
                    webSocket.setPhoneNumber(phoneNumber);
            }
            else {
                ViewAnimations.shake(phone_field, 700);
            }
        } else {
            ViewAnimations.shake(phone_field, 700);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the result so that the Facebook login flow can deliver it to facebook_callback.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Before send message to server will show dialog loading
     */
    @Override
    public void beforeSendMessage() {
        if (isAdded() && activity != null) {
            // The dialog is built once and reused; it cannot be cancelled, so it stays until a
            // reply or error handler dismisses it.
            if (dialog == null && activity != null) {
                MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);
                builder.content(R.string.dialog_loading_content);
                // true with max 0 gives an indeterminate progress spinner.
                builder.progress(true, 0);
                builder.cancelable(false);
                dialog = builder.build();
            }

            if (dialog != null && !dialog.isShowing()) dialog.show();
        }
    }

    /**
     * Shows a single choice dialog with the languages and restarts the activity when confirmed
     */
    public void languageDialog() {
        if (isAdded() && activity != null) {
            final String[] language_list = getResources().getStringArray(R.array.lang_value);
            String lang_name = preferences.getString("language", "en");
            // Preselects the saved language; indexOf returns -1 when the stored value is not in
            // lang_value.
            int current_position = Arrays.asList(language_list).indexOf(lang_name);

            MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);
            builder.title(R.string.dialog_change_language);
            builder.items(R.array.lang_string);
            builder.itemsCallbackSingleChoice(current_position, new MaterialDialog.ListCallbackSingleChoice() {
                @Override
                public boolean onSelection(MaterialDialog materialDialog, View view, int which, CharSequence text) {
                    // Choosing an item saves the language and applies the locale at once, before
                    // the Set button is pressed; Cancel closes the dialog without restarting the
                    // activity.
                    preferences.edit().putString("language", language_list[which]).apply();
                    LocaleHelper.setLocale(activity, language_list[which]);
                    return true;
                }
            });
            builder.positiveText(R.string.set);
            builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog materialDialog, DialogAction which) {
                    // The activity restarts with its own intent and no animations so the new
                    // locale is applied to all views.
                    Intent mIntent = activity.getIntent();
                    activity.overridePendingTransition(0, 0);
                    mIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    activity.finish();
                    activity.startActivity(mIntent);
                }
            });
            builder.negativeText(R.string.cancel);
            builder.show();
        }
    }


    /**
     * Shows the currently selected language in txt_language
     */
    private void setUpLanguageTextView(final int current_pos) {
        String[] language = getResources().getStringArray(R.array.lang_value);
        String[] language_string = getResources().getStringArray(R.array.lang_string);
        String lang_name = preferences.getString("language", "en");
        // Needs the stored language to appear in lang_value, because the index is used directly on
        // language_string.
        int current_position = Arrays.asList(language).indexOf(lang_name);

        // The text is formatted as HTML so that markup in login_language is rendered.
        String content = String.format(getContext().getString(R.string.login_language), language_string[current_position]);
        txt_language.setText(Html.fromHtml(content));
    }

    private void setMenuIcon() {
        final String[] lang = getResources().getStringArray(R.array.lang_value);
        final String selected_lang = preferences.getString("language", "en");
        // Index 0 of lang_value is shown with the kh icon and every other index with the en icon,
        // matching the popup, which passes 0 for Khmer and 1 for English.
        int index = Arrays.asList(lang).indexOf(selected_lang);
        btn_language.setImageResource(index == 0 ? R.drawable.kh_icon : R.drawable.en_icon);
    }

    private void setChangeLanguage(int position) {
        if (isAdded() && activity != null) {
            final String[] language = getResources().getStringArray(R.array.lang_value);
            final String[] language_string = getResources().getStringArray(R.array.lang_string);

            // The language is saved before the locale is set and before the restart, so the new
            // activity reads the new value.
            preferences.edit().putString("language", language[position]).apply();
            LogUtil.logWarning(TAG, "change language");
            BaseApp.getInstance().trackScreen("/screen/phone login/change language/" + language_string[position], "change language to " + language_string[position]);
            LocaleHelper.setLocale(activity, language[position]);

            // Reuses the current intent so the restarted activity gets the same extras.
            Intent mIntent = activity.getIntent();
            mIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            activity.finish();
            activity.overridePendingTransition(0, 0);
            activity.startActivity(mIntent);
        }
    }

    /**
     * @param mView After select language assign position to setChangeLanguage();
     *              - position 0 will change to Khmer
     *              - anything else will change to English
     */
    private void showPopUpLanguage(View mView) {
        // The popup is anchored to the clicked language button.
        final PopupMenu popup = new PopupMenu(activity, mView);
        popup.inflate(R.menu.menu_languages);
        Object mPopup = null;
        try {
            // Reaches the private mPopup field of PopupMenu to force menu icons to show. If this
            // reflection fails, the popup is shown without icons.
            Field mFieldPopup = PopupMenu.class.getDeclaredField("mPopup");
            mFieldPopup.setAccessible(true);
            mPopup = mFieldPopup.get(popup);
            mPopup.getClass()
                    .getDeclaredMethod("setForceShowIcon", new Class[]{boolean.class})
                    .invoke(mPopup, true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Khmer maps to index 0 and English to index 1 of lang_value and lang_string.
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {

                switch (item.getItemId()) {
                    case R.id.action_default_eng:
                        setChangeLanguage(1);
                        break;
                    case R.id.action_kh:
                        setChangeLanguage(0);
                        break;
                }

                // Returning false leaves the click unconsumed.
                return false;
            }
        });

        popup.show();
        try {
            // the popup helper holds the actual list popup window
            Field mFieldPopup = mPopup.getClass().getDeclaredField("mPopup");
            mFieldPopup.setAccessible(true);
            Object listPopup = mFieldPopup.get(mPopup);

            Class[] argTypes = new Class[]{int.class};
            Method getWidthMethod = listPopup.getClass().getDeclaredMethod("getWidth");
            getWidthMethod.invoke(listPopup);

            Method setHorizontalOffset = listPopup.getClass().getDeclaredMethod("setHorizontalOffset", argTypes);
            // Moves the list 30 pixels horizontally; show is called again so that the new offset
            // takes effect on the popup that is already visible.
            setHorizontalOffset.invoke(listPopup, 30);


            Method show = listPopup.getClass().getDeclaredMethod("show");

            show.invoke(listPopup);
        } catch (Exception e) {
            Log.w("APP_NAME", "Unable to force offset", e);
        }
    }

    /**
     * Method checks every edited position if it corresponds to requirement
     *
     * @param s               building string
     * @param max             maximum length of target string
     * @param divmod          divider position as modulo
     * @param special_divider speacial divider
     * @return boolean holding whether char is in right position
     */
    private boolean isInputCorrect(Editable s, int max, int divmod, char special_divider) {
        // Starts true only when the text fits in max characters, then ANDs in a check for each
        // position.
        boolean isCorrect = s.length() <= max;
        for (int i = 0; i < s.length(); i++) { // check that every element is right
            // Index 0 must be a digit; after that, each index where (i + 1) is a multiple of
            // divmod must hold the divider and every other index a digit. With divmod 4, "012-3"
            // passes and "0123" fails at index 3.
            isCorrect &= i > 0 && (i + 1) % divmod == 0 ? special_divider == s.charAt(i) : Character.isDigit(s.charAt(i));
        }
        return isCorrect;
    }

    /**
     * Pulls number from string
     *
     * @param s             target string
     * @param maxDigitCount max expected number digits
     * @return char array containing digits only
     */
    private char[] getDigitArray(final Editable s, final int maxDigitCount) {
        // Slots left unfilled keep the char value 0, which buildCorrectString takes as the end of
        // the digits.
        char[] digits = new char[maxDigitCount];
        int count = 0;
        for (int i = 0; i < s.length() && count < maxDigitCount; i++) {
            char current = s.charAt(i);
            if (Character.isDigit(current)) {
                digits[count] = current;
                count++;
            }
        }
        return digits;
    }

    /**
     * Creates current string having full number but with special divider
     *
     * @param digits   input char array containing digits only
     * @param dividerPosition divider position
     * @param divider         speacial character
     * @return string for current state of input
     */
    private String buildCorrectString(char[] digits, int dividerPosition, char divider) {
        final StringBuilder formatted = new StringBuilder();

        for (int i = 0; i < digits.length; i++) {
            // Skips the zero slots left by getDigitArray, so input with fewer than ten digits
            // yields a shorter string.
            if (digits[i] != 0) {
                formatted.append(digits[i]);
                // A divider goes after each index where (i + 1) is a multiple of dividerPosition,
                // but never after the last array slot. With position 3, the digits 0123456 become
                // "012-345-6".
                if ((i > 0) && (i < (digits.length - 1)) && (((i + 1) % dividerPosition) == 0)) {
                    formatted.append(divider);
                }
            }
        }

        return formatted.toString();
    }

    @Override
    public void onDestroy() {
        // Clears the fingerprint session so that listening started from onClick does not continue
        // after the fragment is destroyed.
        super.onDestroy();

        // stop check finger
        FingerprintSession.getInstance().clear();
    }
}
