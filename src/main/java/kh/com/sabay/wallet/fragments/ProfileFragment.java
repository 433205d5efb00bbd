/*
 * Shows and edits the signed-in user's wallet profile: name, birthday, sex, email, phone, photo,
 * passwords and a Facebook link. onViewCreated binds the views and calls initUI. initUI fills them
 * from UserSessionCache and uses SessionManager.isAdmin and the provider list to choose which
 * password and link controls appear. Field edits pass through checkNewInfoInput, which turns the
 * save button on or off. Saves, verifications and password changes go to the shared
 * SessionManager, whose SessionListener callbacks close the single shared dialog, rerun initUI or
 * show errors; isLogoutExpected lets onLogout tell a requested logout from an unexpected one.
 */
package kh.com.sabay.wallet.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.fivehundredpx.android.blur.BlurringView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.github.ksoichiro.android.observablescrollview.ScrollUtils;
import com.nineoldandroids.view.ViewHelper;
import com.soundcloud.android.crop.Crop;

import app.util.CircleDrawable;
import app.util.FieldTextWatcher;
import app.util.ImageCodec;
import app.util.LogUtil;
import app.util.ToastHelper;
import app.util.ViewAnimations;

import app.wallet.cache.UserSessionCache;
import app.wallet.session.SessionManager;

import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import kh.com.sabay.wallet.BaseApp;
import kh.com.sabay.wallet.R;
import kh.com.sabay.wallet.activities.BaseChildActivity;
import kh.com.sabay.wallet.activities.LoginActivity;
import kh.com.sabay.wallet.models.UserProfile;
import kh.com.sabay.wallet.views.MyPasswordInputField;

/**
 * One instance listens to its own buttons, scroll view, text watchers, switch, spinner, back key
 * and session, and each listener interface leads to a handler below. onViewCreated must attach the
 * views to this instance before any of those events can arrive.
 */
public class ProfileFragment extends BaseFragment implements View.OnClickListener, ObservableScrollViewCallbacks,
        SessionManager.SessionListener, FieldTextWatcher.TextChangeListener, CompoundButton.OnCheckedChangeListener,
        AdapterView.OnItemSelectedListener, BaseFragment.OnBackPressedListener {
    public static final String TAG = "ProfileFragment";
    /**
     * Request code for the camera capture intent. onActivityResult matches it and then crops the
     * file the camera wrote into the external cache.
     */
    public static final int REQUEST_TAKE_PHOTO = 12;
    public final int REQUEST_CODE = 991;
    /**
     * Session connection taken from SessionManager.getInstance in onCreate. Several handlers fetch
     * it again when it is null, so every request they send has a session to go through.
     */
    public SessionManager webSocket;
    public EditText edt_name, edt_email, edt_phone, edt_birth_day, edt_birth_year,
            edt_profile_password, edt_profile_password_confirm,
            edt_security_password, edt_security_password_confirm;
    public ImageView email_verified, phone_verified;
    public TextView txt_id_number;
    public Spinner spinner_months;
    public SwitchCompat sex_switch;
    public Button btn_save, btn_verify_phone, btn_verify_email, btn_link_facebook, btn_set_security_pass;
    /**
     * initUI shows exactly one of change_group and set_group for an admin whose provider list is
     * known, and hides both for everyone else.
     */
    public LinearLayout change_group, set_group, security_password_card, profile_password_card;
    public ObservableScrollView scrollView;
    /**
     * mBlurredView holds the photo that mBlurringView draws blurred over the header. onViewCreated
     * links the two, and initUI and the crop result both set the image and make both views
     * visible.
     */
    public ImageView profile_picture_holder , mBlurredView;
    public FrameLayout parallax_header;
    public LoginButton fb;
    public CallbackManager callbackManager;
    /**
     * provider is copied from the profile when a username is created. lang is the stored language
     * code, default "en", sent with verification requests. bitmap64 holds the encoded cropped
     * photo until it is uploaded. verify_code is the profile's positive phone code, or null.
     */
    public String provider, lang, bitmap64, verify_code;
    public UserProfile profile;
    public SharedPreferences preferences;
    public Snackbar snackbar;
    /**
     * initUI sets this from header info for non-admins, and openSetupSecurityPassword passes it on
     * to choose between the set dialog and the login dialog.
     */
    public boolean isSecurityPasswordSet = false;
    /**
     * Set to true just before a request after which the server ends the session. It is reset in
     * onLogout and when a password dialog is cancelled. While it is true, onLogout keeps the
     * stored token and username and stays on this screen.
     */
    public boolean isLogoutExpected = false;
    /**
     * One slot shared by every input, confirm, image-pick, back-press and loading dialog. Session
     * callbacks dismiss whatever it holds if it is showing, and a new dialog replaces the old
     * reference without closing it.
     */
    public MaterialDialog dialog;
    /**
     * Permissions checked before a photo is picked. The check uses request code 550, and
     * onRequestPermissionsResult tests the same list.
     */
    public String[] perm_list = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
    public BlurringView mBlurringView;

    /**
     * Results of the last format checks for email and phone. Both must be true for save to be
     * enabled, so a bad value in one field keeps save off while another field is edited.
     */
    public boolean emailRightFormat = true;
    public boolean phoneRightFormat = true;
    /**
     * Receives Facebook login results for the callback manager created in onCreate. A success does
     * not sign the user in here; it passes the access token to the session so the account gets
     * linked.
     */
    public FacebookCallback<LoginResult> facebook_callback = new FacebookCallback<LoginResult>() {

        @Override
        public void onCancel() {
            // The callback can arrive after the fragment has detached, when getResources would
            // fail, so it then shows and reports nothing.
            if (isAdded()) {
                ToastHelper.showErrorToast(getActivity(), getResources().getString(R.string.facebook_user_denied));
                BaseApp.getInstance().reportError(getResources().getString(R.string.facebook_user_denied));
            }
        }

        @Override
        public void onError(FacebookException error) {
            if (isAdded()) {
                ToastHelper.showErrorToast(getActivity(), getResources().getString(R.string.facebook_error));
                BaseApp.getInstance().reportError(error);
            }
        }

        @Override
        public void onSuccess(LoginResult loginResult) {
            String fbAccessToken = loginResult.getAccessToken().getToken();

            if (isAdded()) {
                // Same lazy lookup as the other handlers, so the link request has a session even
                // if none was set yet.
                if (webSocket == null) {
                    webSocket = SessionManager.getInstance(getActivity());
                }
                LogUtil.logError(TAG, "Link With Facebook");
                // The outcome comes back through the SessionListener callbacks below. onError
                // treats the link failure message separately and logs out of Facebook.
                webSocket.linkFacebook(fbAccessToken);
            }
        }
    };

    /**
     * Fragments need a public no-argument constructor so the system can recreate them from saved
     * state.
     */
    public ProfileFragment() {
    }

    // Shrinks the picture one pixel per step until its encoded form is at most 64 KB.
    private String RescaleImage(String encode, Bitmap bitmap, int width) {
        // Size is counted in thousands of bytes of the encoded string, not 1024s. A 70,000-byte
        // string gives 70.0 and is shrunk further; one of 64,000 bytes gives 64.0 and is returned
        // as it is.
        String img = encode;

        try {
            float size = img.getBytes().length / 1000.0f;
            if (size <= 64)
                return img;

            LogUtil.logDebug("msg", "rescale size : " + width);
            // Each step scales the original bitmap, not the last shrunk copy, to a square one
            // pixel narrower, so losses do not build up. Starting from 167, the tries are 166x166,
            // then 165x165, and so on.
            Bitmap resizeBitmap = Bitmap.createScaledBitmap(bitmap, width - 1, width - 1, false);
            img = ImageCodec.encodeImage(resizeBitmap);
            // Each pixel removed adds one level of recursion. Any exception, including the one
            // createScaledBitmap throws once the width reaches zero, ends the loop and returns the
            // last encoding.
            img = RescaleImage(img, bitmap, width - 1);
        } catch (Exception he) {
            return img;
        }

        return img;
    }

    /**
     * Goes to login only when launchLoginActivity builds an intent, which needs the stored
     * username to be empty. onLogout blanks it just before calling this. The current activity is
     * then finished so back does not return to the profile.
     */
    private void RetryLogin() {
        Intent intent = launchLoginActivity();
        if (intent != null) {
            startActivity(intent);
            getActivity().finish();
        }
    }

    /**
     * Fills day, month and year from a yyyy-MM-dd birthday; an empty value or the all-zero date
     * leaves the fields untouched. The spinner index is month + 1 because Calendar months start at
     * 0 and position 0 is the placeholder. For example, "1990-03-15" gives day 15, spinner
     * position 3 and year 1990. A parse failure is only printed.
     */
    private void assignBirthday(UserProfile profile) {
        if (profile != null) {
            try {
                SimpleDateFormat dbFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                String birthday = profile.getBirthday();
                if (!TextUtils.isEmpty(birthday) && !"0000-00-00".equals(birthday)) {
                    Date date = dbFormatter.parse(birthday);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    edt_birth_day.setText(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
                    spinner_months.setSelection(calendar.get(Calendar.MONTH) + 1);
                    edt_birth_year.setText(String.valueOf(calendar.get(Calendar.YEAR)));
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    // Enables the save button only when the edited field differs from the stored profile.
    private void checkNewInfoInput(View v) {

        // Only the field that raised the event is compared with the stored profile. The result is
        // then ANDed with both format flags. Any exception, such as a null stored value, is caught
        // and leaves the button as it was.
        if (v != null) {
            try {
                boolean statusChanged = false;
                switch (v.getId()) {
                case R.id.ed_profile_name:
                    EditText edt_n = (EditText) v;
                    String str_n = edt_n.getText().toString();
                    statusChanged = !str_n.equals(profile.getName());
                    break;
                case R.id.ed_profile_birth_day:
                case R.id.ed_profile_birth_year:
                    String dateOfBirth = combineBirthDate();
                    // The stored all-zero date counts as empty. combineBirthDate returns "" until
                    // day, month and year are all set, so a partly filled birthday on a profile
                    // without one does not enable save.
                    statusChanged = !profile.getBirthday().replace("0000-00-00", "").equals(dateOfBirth);
                    break;
                case R.id.spinner_months:
                    dateOfBirth = combineBirthDate();
                    statusChanged = !profile.getBirthday().replace("0000-00-00", "").equals(dateOfBirth);
                    break;
                case R.id.sex_switch:
                    String sex = sex_switch.isChecked() ? "male" : "female";
                    statusChanged = TextUtils.isEmpty(profile.getSex()) || sex.toLowerCase().equals(profile.getSex().toLowerCase());
                    break;
                case R.id.profile_picture_holder:
                    // Any newly cropped photo counts as a change. bitmap64 is set by the crop
                    // result and cleared by initUI when a cached photo entry exists.
                    statusChanged = bitmap64 != null;
                    break;
                case R.id.ed_profile_email:
                    EditText edt = (EditText) v;
                    String str_eMail = edt.getText().toString();
                    emailRightFormat = "".equals(str_eMail) || str_eMail.matches("^([a-zA-Z0-9_\\-\\.]+)@([a-zA-Z0-9_\\-\\.]+)\\.([a-zA-Z]{2,5})$");
                    // Editing a bad address back to empty still counts as a change, so the user
                    // can clear a stored email.
                    statusChanged = !str_eMail.equals(profile.getEmail())
                            && (emailRightFormat || "".equals(str_eMail));
                    break;
                case R.id.ed_profile_phone:
                    EditText edt_phone = (EditText) v;
                    String str_phone = edt_phone.getText().toString();
                    // Nine or ten digits only, with no "+" or spaces, e.g. "012345678", or empty.
                    phoneRightFormat = "".equals(str_phone) || str_phone.matches("^[0-9]{9,10}$");
                    // As with email, an empty value differs from a stored number and is accepted,
                    // so a phone number can be removed.
                    statusChanged = !str_phone.equals(profile.getPhone())
                            && (phoneRightFormat || "".equals(str_phone));
                    break;
            }
                // The flags are kept in fields so that a bad value in the field not being edited
                // still blocks saving.
                showEnableSaveButton(statusChanged && emailRightFormat && phoneRightFormat);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * The year text is checked on its own first: only 1960 through 2009 pass, so 1959 and 2010
     * both show the range toast and return false. An empty year becomes 0 and fails the range
     * check too.
     */
    private boolean checkValidDate(String birthdate) {
        String temp = edt_birth_year.getText().toString();
        int year = Integer.parseInt(TextUtils.isEmpty(temp) ? "0" : temp);

        if (year < 1960 || year > 2009) {
            String str_year = String.format(getActivity().getString(R.string.invalid_year), 1960, 2009);
            ToastHelper.showErrorToast(getActivity(), str_year);
            return false;
        }

        boolean valid = true;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        // Strict parsing rejects dates that lenient mode would roll over. For example,
        // "1990-02-30" would otherwise become March 2.
        dateFormat.setLenient(false);

        ParsePosition pos = new ParsePosition(0);
        // With a ParsePosition, parse returns null for a bad date instead of throwing
        // ParseException, so one null check covers the failure.
        if (dateFormat.parse(birthdate, pos) == null) {
            valid = false;
        }
        if (!valid) {
            ToastHelper.showErrorToast(getActivity(), getString(R.string.invalid_date));
        }
        return valid;
    }

    /**
     * Returns "" unless a month past the placeholder at position 0 is selected and day and year
     * are not empty. The month number comes from months_value at the spinner's position, and month
     * and day are padded to two digits. For example, day "5", month value "3" and year "1990" give
     * "1990-03-05". The year is used as typed.
     */
    private String combineBirthDate() {
        String date = "";
        String day = edt_birth_day.getText().toString();
        String year = edt_birth_year.getText().toString();
        if (spinner_months.getSelectedItemPosition() != 0 && !"".equals(day) && !"".equals(year)) {
            String month = getResources().getStringArray(R.array.months_value)[spinner_months.getSelectedItemPosition()];
            DecimalFormat df = new DecimalFormat("00");

            if (!StringUtils.isEmpty(day) && !StringUtils.isEmpty(month) && !StringUtils.isEmpty(year)) {
                int day_int = Integer.valueOf(day);
                int month_int = Integer.valueOf(month);
                date = String.format("%s-%s-%s", year, df.format(month_int), df.format(day_int));
            }
        }
        return date;
    }

    /**
     * Returns null while a username is still stored, so callers do nothing. Otherwise the intent
     * opens LoginActivity with the extra "from_login" set to "main" and FLAG_ACTIVITY_CLEAR_TOP,
     * which removes activities above an existing LoginActivity.
     */
    private Intent launchLoginActivity() {
        Intent intent = null;
        String activeProfile = preferences.getString("username", "");
        if (TextUtils.isEmpty(activeProfile)) {
            intent = new Intent(getActivity().getBaseContext(), LoginActivity.class);
            intent.putExtra("from_login", "main");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        return intent;
    }

    /**
     * Chooses link or unlink by comparing the button's current label, which initUI sets from
     * whether the provider list contains facebook. A label that matches neither string does
     * nothing.
     */
    private void linkORUnlinkFB() {

        if (!isAdded()) {
            return;
        }

        String btnTxt = btn_link_facebook.getText().toString();
        // Linking also needs the hidden Facebook login button, because the confirm dialog clicks
        // it to start the Facebook sign-in.
        if (btnTxt.equals(getString(R.string.link_facebook)) && fb != null) {
            showConfirmMessage(getString(R.string.link_fb_confirm_msg));
        } else if (btnTxt.equals(getString(R.string.unlink_facebook))) {
            showConfirmMessage(getString(R.string.unlink_fb_confirm_msg));
        }
    }

    /**
     * Opened instead of the set dialog once initUI has given an admin the change label. The two
     * entries must match and the confirmation must be 8 to 55 characters long; a failed check
     * shows a toast and sends nothing.
     */
    private void openChangeSecurityPasswordDialog() {

        LogUtil.logWarning(TAG, "reset security password");
        BaseApp.getInstance().trackScreen("screen/menu/profile/reset security password","reset security password");
        MaterialDialog.Builder mbuilder = new MaterialDialog.Builder(getActivity());
        mbuilder.title(R.string.change_security_pass);
        mbuilder.customView(R.layout.dialog_change_password, true);
        mbuilder.positiveText(R.string.set);
        mbuilder.negativeText(R.string.cancel);
        mbuilder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onNegative(MaterialDialog materialDialog) {
                super.onNegative(materialDialog);
                isLogoutExpected = false;
                BaseApp.getInstance().trackScreen("screen/menu/profile/change security password", "change security password cancel");
                LogUtil.logWarning(TAG, "change security password cancel");
            }

            @Override
            public void onPositive(MaterialDialog materialDialog) {
                super.onPositive(materialDialog);
                View v = materialDialog.getCustomView();
                if (v != null) {
                    MyPasswordInputField edt_password = (MyPasswordInputField) v.findViewById(R.id.password_field);
                    MyPasswordInputField edt_password_confirm = (MyPasswordInputField) v.findViewById(R.id.password_confirm_field);
                    String str_password = edt_password.getText();
                    String str_password_confirm = edt_password_confirm.getText();

                    if (!str_password.equals(str_password_confirm))
                        Toast.makeText(materialDialog.getContext(), R.string.password_mismatch,
                                Toast.LENGTH_SHORT).show();
                    else if (str_password_confirm.length() > 55 || str_password_confirm.length() < 8) {
                        Toast.makeText(materialDialog.getContext(), R.string.password_length,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        // Flagged before sending, because the change ends the session and onLogout
                        // must then skip clearing the credentials and the return to login.
                        isLogoutExpected = true;
                        webSocket.saveSecondaryPassword(str_password);
                    }
                }
            }
        });

        dialog = mbuilder.build();
        dialog.show();

    }

    /**
     * Both the old and the new username need at least 6 characters; they are not compared with
     * each other. The request is sent without setting isLogoutExpected.
     */
    private void openChangeUsernameDialog() {

        BaseApp.getInstance().trackScreen("screen/menu/profile/change username","change username");
        LogUtil.logWarning(TAG, "change username");
        MaterialDialog.Builder mbuilder = new MaterialDialog.Builder(getActivity());
        mbuilder.title(R.string.change_username);
        mbuilder.customView(R.layout.dialog_change_username, false);
        mbuilder.positiveText(R.string.set);
        mbuilder.negativeText(R.string.cancel);
        mbuilder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onNegative(MaterialDialog materialDialog) {
                super.onNegative(materialDialog);
                BaseApp.getInstance().trackScreen("screen/menu/profile/change username", "change username cancel");
                LogUtil.logWarning(TAG, "change username cancel");
            }

            @Override
            public void onPositive(MaterialDialog materialDialog) {
                View v = materialDialog.getCustomView();
                if (v != null) {
                    EditText edt_old_username = (EditText) v.findViewById(R.id.old_username_field);
                    EditText edt_new_username = (EditText) v.findViewById(R.id.new_username_field);

                    String str_old_username = edt_old_username.getText().toString();
                    String str_new_username = edt_new_username.getText().toString();

                    if (str_old_username.length() < 6 || str_new_username.length() < 6) {
                        Toast.makeText(materialDialog.getContext(), R.string.user_err, Toast.LENGTH_SHORT).show();
                    } else
                        webSocket.updateUsername(str_old_username, str_new_username);
                }
            }
        });

        dialog = mbuilder.build();
        dialog.show();
    }

    /**
     * false means no secondary password exists yet: the set dialog checks match and 8 to 55
     * length, then sends setSecondPassword. true shows a login dialog that sends the entered
     * password to loginAdmin. Both builders end in the shared dialog field.
     */
    private void openSecurityPasswordDialog(boolean provisionedPassword) {
        MaterialDialog.Builder mbuilder = null;

        if (!provisionedPassword) {

            LogUtil.logWarning(TAG, "set security password");
            BaseApp.getInstance().trackScreen("/screen/menu/profile/set security password","set security password");
            mbuilder = new MaterialDialog.Builder(getActivity());
            mbuilder.title(R.string.security_dialog_title);
            mbuilder.customView(R.layout.dialog_set_password, true);
            mbuilder.positiveText(R.string.set);
            mbuilder.negativeText(R.string.cancel);
            mbuilder.callback(new MaterialDialog.ButtonCallback() {
                @Override
                public void onNegative(MaterialDialog materialDialog) {
                    isLogoutExpected = false;
                    BaseApp.getInstance().trackScreen("/screen/menu/profile/set security password", "set security password cancel");
                    LogUtil.logWarning(TAG, "set security password cancel");
                    super.onNegative(materialDialog);
                }

                @Override
                public void onPositive(MaterialDialog materialDialog) {
                    super.onPositive(materialDialog);
                    View v = materialDialog.getCustomView();
                    if (v != null) {
                        MyPasswordInputField edt_password =
                                (MyPasswordInputField) v.findViewById(R.id.password_field);
                        MyPasswordInputField edt_password_confirm =
                                (MyPasswordInputField) v.findViewById(R.id.password_confirm_field);
                        String str_password = edt_password.getText();
                        String str_password_confirm = edt_password_confirm.getText();

                        if (!str_password.equals(str_password_confirm))
                            Toast.makeText(materialDialog.getContext(), R.string.password_mismatch,
                                    Toast.LENGTH_SHORT).show();
                        else if (str_password_confirm.length() > 55 || str_password_confirm.length() < 8) {
                            Toast.makeText(materialDialog.getContext(), R.string.password_length,
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            isLogoutExpected = true;
                            webSocket.setSecondPassword(edt_password_confirm.getText());
                        }
                    }
                }
            });
        } else {
            BaseApp.getInstance().trackScreen("/screen/menu/profile/login security password", "login security password");
            LogUtil.logWarning(TAG, "login security password");
            mbuilder = new MaterialDialog.Builder(getActivity());
            mbuilder.title(R.string.security_login_dialog_title);
            mbuilder.customView(R.layout.dialog_security_login, false);
            mbuilder.positiveText(R.string.login);
            mbuilder.negativeText(R.string.cancel);
            mbuilder.callback(new MaterialDialog.ButtonCallback() {
                @Override
                public void onNegative(MaterialDialog materialDialog) {
                    super.onNegative(materialDialog);
                    BaseApp.getInstance().trackScreen("/screen/menu/profile/login security password", "login security cancel");
                    LogUtil.logWarning(TAG, "login security cancel");
                }

                @Override
                public void onPositive(MaterialDialog materialDialog) {
                    View v = materialDialog.getCustomView();
                    if (v != null) {
                        MyPasswordInputField edt_password = (MyPasswordInputField) v.findViewById(R.id.password_field);
                        String password = edt_password.getText();

                        // Uses the same 8 to 55 range as the set dialogs. The field is cleared
                        // before sending so the password does not stay in the view.
                        if (!"".equals(password) && password.length() >= 8 && password.length() <= 55) {
                            if (webSocket == null) {
                                webSocket = SessionManager.getInstance(getActivity());
                            }
                            edt_password.setText("");
                            webSocket.loginAdmin(password);
                        } else {
                            Toast.makeText(materialDialog.getContext(),
                                    getActivity().getString(R.string.password_length), Toast.LENGTH_SHORT).show();
                        }

                    }
                }
            });
        }
        dialog = mbuilder.build();
        dialog.show();

    }

    /**
     * Creates a username and password for an account that signed in through another provider. A
     * username under 6 characters returns early with a toast. The passwords must match and be 8 to
     * 55 characters long.
     */
    private void openSetUserPasswordDialog() {

        BaseApp.getInstance().trackScreen("screen/menu/profile/set username","set username");
        LogUtil.logWarning(TAG, "set username");
        MaterialDialog.Builder mbuilder = new MaterialDialog.Builder(getActivity());
        mbuilder.title(R.string.set_user_password);
        mbuilder.customView(R.layout.dialog_set_user_password, true);
        mbuilder.positiveText(R.string.set);
        mbuilder.negativeText(R.string.cancel);
        mbuilder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onNegative(MaterialDialog materialDialog) {
                super.onNegative(materialDialog);
                isLogoutExpected = false;
                BaseApp.getInstance().trackScreen("/screen/menu/profile/set username", "set username cancel");
                LogUtil.logWarning(TAG, "set username cancel");
            }

            @Override
            public void onPositive(MaterialDialog materialDialog) {
                super.onPositive(materialDialog);
                View v = materialDialog.getCustomView();
                if (v != null) {
                    EditText edt_username = (EditText) v.findViewById(R.id.username_field);
                    MyPasswordInputField edt_password = (MyPasswordInputField) v.findViewById(R.id.password_field);
                    MyPasswordInputField edt_password_confirm = (MyPasswordInputField) v.findViewById(R.id.password_confirm_field);
                    String str_username = edt_username.getText().toString();
                    String str_password = edt_password.getText();
                    String str_password_confirm = edt_password_confirm.getText();

                    if ("".equals(str_username) || str_username.length() < 6) {
                        Toast.makeText(materialDialog.getContext(), R.string.invalid_user, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (!str_password.equals(str_password_confirm))
                        Toast.makeText(materialDialog.getContext(), R.string.password_mismatch,
                                Toast.LENGTH_SHORT).show();
                    else if (str_password_confirm.length() > 55 || str_password_confirm.length() < 8)
                        Toast.makeText(materialDialog.getContext(), R.string.password_length,
                                Toast.LENGTH_SHORT).show();
                    else {
                        provider = profile.getProvider();
                        // The request needs the profile's provider; set_group is hidden once the
                        // checks pass, whether or not a request was sent.
                        if (provider != null) {
                            isLogoutExpected = true;
                            webSocket.createUsername(str_username, str_password, provider);
                        }
                        set_group.setVisibility(View.GONE);
                    }
                }
            }
        });

        dialog = mbuilder.build();
        dialog.show();
    }

    private void openSetupSecurityPassword() {
        // The label set by initUI for admins selects the change dialog. Otherwise
        // isSecurityPasswordSet chooses between the set and login dialogs.
        if (btn_set_security_pass.getText().toString().equals(getResources().getString(R.string.change_security_pass))) {
            openChangeSecurityPasswordDialog();
        } else {
            openSecurityPasswordDialog(isSecurityPasswordSet);
        }
    }

    /**
     * Sends name, email, phone and sex with the birthday in one of three ways. An incomplete
     * birthday saves "" and clears the three birthday inputs. A complete but invalid one saves
     * nothing and puts the stored birthday back. A valid one is saved. A pending photo is uploaded
     * in each case.
     */
    private void performSave() {
        String name = edt_name.getText().toString();
        String sex = sex_switch.isChecked() ? "Female" : "Male";
        String email = edt_email.getText().toString();
        String phone = edt_phone.getText().toString();
        String dateOfBirth = combineBirthDate();

        if (TextUtils.isEmpty(dateOfBirth)) {
            webSocket.saveProfile(name, email, "", phone, sex);
            edt_birth_day.setText("");
            spinner_months.setSelection(0);
            edt_birth_year.setText("");
        } else {
            if (!checkValidDate(dateOfBirth)) {
                assignBirthday(profile);
            } else {
                webSocket.saveProfile(name, email, dateOfBirth, phone, sex);
            }
        }

        if (bitmap64 != null)
            webSocket.uploadProfilePhoto(bitmap64);
    }

    /**
     * Uses the inline password card fields, with the same match and 8 to 55 length rules as the
     * dialogs. The confirmation is what gets sent, and it equals the first entry once the checks
     * pass.
     */
    private void performSavePassword() {
        String str_password = edt_profile_password.getText().toString();
        String str_password_confirm = edt_profile_password_confirm.getText().toString();

        if (!str_password.equals(str_password_confirm))
            Toast.makeText(getActivity(), R.string.password_mismatch, Toast.LENGTH_SHORT).show();
        else if (str_password_confirm.length() > 55 || str_password_confirm.length() < 8)
            Toast.makeText(getActivity(), R.string.password_length, Toast.LENGTH_SHORT).show();
        else {
            isLogoutExpected = true;
            webSocket.saveAccountPassword(str_password_confirm);
        }
    }

    /**
     * Inline version of the security password change. It applies the same checks and the same
     * expected-logout flag as the change dialog.
     */
    private void performSaveSecurityPassword() {
        String str_password = edt_security_password.getText().toString();
        String str_password_confirm = edt_security_password_confirm.getText().toString();

        if (!str_password.equals(str_password_confirm))
            Toast.makeText(getActivity(), R.string.password_mismatch, Toast.LENGTH_SHORT).show();
        else if (str_password_confirm.length() > 55 || str_password_confirm.length() < 8)
            Toast.makeText(getActivity(), R.string.password_length, Toast.LENGTH_SHORT).show();
        else {
            isLogoutExpected = true;
            webSocket.saveSecondaryPassword(str_password_confirm);
        }
    }

    /**
     * Dialog form of the account password change. It reuses the change-password layout with the
     * same checks and sends the first entry, which equals the confirmation once they match.
     */
    private void setChangePasswordDialog() {

        BaseApp.getInstance().trackScreen("/screen/menu/profile/reset password","reset password");
        LogUtil.logWarning("APP_NAME", "reset password");
        MaterialDialog.Builder mbuilder = new MaterialDialog.Builder(getActivity());
        mbuilder.title(R.string.change_password);

        mbuilder.customView(R.layout.dialog_change_password, false);
        mbuilder.positiveText(R.string.set);
        mbuilder.negativeText(R.string.cancel);
        mbuilder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onNegative(MaterialDialog materialDialog) {
                isLogoutExpected = false;
                BaseApp.getInstance().trackScreen("/screen/menu/profile/change password", "change password cancel");
                LogUtil.logWarning(TAG, "change password cancel");
                super.onNegative(materialDialog);
            }

            @Override
            public void onPositive(MaterialDialog materialDialog) {
                View v = materialDialog.getCustomView();
                if (v != null) {
                    MyPasswordInputField edt_password = (MyPasswordInputField) v.findViewById(R.id.password_field);
                    MyPasswordInputField edt_password_confirm = (MyPasswordInputField) v.findViewById(R.id.password_confirm_field);
                    String str_password = edt_password.getText();
                    String str_password_confirm = edt_password_confirm.getText();

                    if (!str_password.equals(str_password_confirm)) {
                        Toast.makeText(materialDialog.getContext(), R.string.password_mismatch, Toast.LENGTH_SHORT).show();
                    } else if (str_password_confirm.length() > 55 || str_password_confirm.length() < 8) {
                        Toast.makeText(materialDialog.getContext(), R.string.password_length, Toast.LENGTH_SHORT).show();
                    } else {
                        isLogoutExpected = true;
                        webSocket.saveAccountPassword(str_password);
                    }
                }
            }
        });

        dialog = mbuilder.build();
        dialog.show();
    }

    /**
     * Devices with a camera get a choice between camera and gallery; others go straight to the
     * gallery picker. Both paths continue in onActivityResult.
     */
    private void setProfilePicture() {
        if (!isAdded())
            return;

        if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            showPickImageDialog();
        } else {
            Crop.pickImage(getActivity());
        }
    }

    /**
     * Goes ahead only if storage permission is already held. Otherwise the flow resumes in
     * onRequestPermissionsResult, which clicks the picture again once permission is granted.
     */
    private void setUpProfilePicture() {
        if (checkNeedPermission(perm_list, 550)) {
            setProfilePicture();
        }
    }

    /**
     * The message text chooses what OK does. The link message clicks the Facebook login button,
     * whose result reaches facebook_callback. The unlink message sends unlinkFacebook. If the
     * session is missing, it is fetched with this fragment as listener.
     */
    private void showConfirmMessage(String message) {
        if (webSocket == null) {
            webSocket = SessionManager.getInstance(getActivity(), this);
        }

        MaterialDialog.Builder mbuilder = new MaterialDialog.Builder(getActivity());
        mbuilder.content(message);
        mbuilder.positiveText(R.string.ok);
        mbuilder.negativeText(R.string.cancel);
        mbuilder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {

                if (message.equals(getString(R.string.link_fb_confirm_msg)))
                    fb.performClick();
                else if (message.equals(getString(R.string.unlink_fb_confirm_msg))) {
                    webSocket.unlinkFacebook();
                }
            }
        });

        dialog = mbuilder.build();
        dialog.show();
    }

    /**
     * The background drawable is swapped along with the enabled state, because the disabled look
     * comes from its own drawable.
     */
    private void showEnableSaveButton(boolean enabled) {
        btn_save.setEnabled(enabled);
        btn_save.setBackground(ContextCompat.getDrawable(getActivity(),
                enabled ? R.drawable.btn_material : R.drawable.btn_disable));
    }

    /**
     * The camera writes its full-size picture to the file "tmp" in the external cache, and
     * onActivityResult reads that same path for REQUEST_TAKE_PHOTO, so the two names must change
     * together. If no camera app can handle the intent, nothing happens.
     */
    private void showPickImageDialog() {

        MaterialDialog.Builder mbuilder = new MaterialDialog.Builder(getActivity());
        mbuilder.title(R.string.dialog_pick_image);
        mbuilder.positiveText(R.string.camera);
        mbuilder.negativeText(R.string.gallery);
        mbuilder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    File photo = new File(getActivity().getExternalCacheDir(), "tmp");
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
                    // The request is started from the activity, so the result goes to the
                    // activity's onActivityResult. This fragment sees it only if the activity
                    // passes it on; the same holds for Crop.pickImage.
                    getActivity().startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
                }
            }
        });
        mbuilder.onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                Crop.pickImage(getActivity());
            }
        });

        // show() builds and shows in one call, and the dialog is kept in the shared field so
        // callbacks can dismiss it.
        dialog = mbuilder.show();
    }

    /**
     * Puts verify_code into the profile_verify_phone_desc text. This dialog is not stored in the
     * dialog field, so session callbacks do not dismiss it.
     */
    private void showVerifyDialog() {
        if (!isAdded())
            return;

        BaseApp.getInstance().trackScreen("/screen/menu/profile/verify dialog","show");
        LogUtil.logWarning(TAG, "show verify Dialog");
        String verify_text;
        verify_text = String.format(getString(R.string.profile_verify_phone_desc), verify_code);

        MaterialDialog.Builder mbuilder = new MaterialDialog.Builder(getActivity());
        mbuilder.title(R.string.profile_verify_phone_title);
        mbuilder.content(verify_text);
        mbuilder.positiveText(R.string.ok);
        mbuilder.show();
    }

    /**
     * Verification uses the stored email. If the field was edited, it is set back to the profile's
     * email before prepareEmailVerify goes out with the current language. An empty field just
     * shakes.
     */
    private void verifyByEmail() {
        String str_email = edt_email.getText().toString();

        if (!"".equals(str_email)) {
            String str_eml = profile.getEmail();
            if (!str_eml.equals(str_email))
                edt_email.setText(str_eml);

            webSocket.prepareEmailVerify(lang);
        } else {
            ViewAnimations.shake(edt_email, 700);
        }
    }

    /**
     * With no code yet, a tap only asks the server to prepare one. verify_code changes only when
     * initUI reads it from a refreshed profile, so a later tap shows the dialog. A code that is
     * not a positive number is ignored.
     */
    private void verifyByPhone() {
        if (!"".equals(edt_phone.getText().toString())) {

            if (verify_code == null) {
                webSocket.preparePhoneVerify(lang);
            }

            try {
                if (!TextUtils.isEmpty(verify_code) && Integer.parseInt(verify_code) > 0) {
                    showVerifyDialog();
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        } else
            ViewAnimations.shake(edt_phone, 700);
    }

    /**
     * Runs before each session request and shows a non-cancelable spinner. The result, error,
     * notify, login and no-internet callbacks dismiss it.
     */
    @Override
    public void beforeSendMessage() {
        if (!isAdded())
            return;

        // The field also holds the input and confirm dialogs, so the loading dialog is built again
        // whenever another one is there.
        if (dialog == null || !dialog.isIndeterminateProgress()) {
            MaterialDialog.Builder mbuilder = new MaterialDialog.Builder(getActivity());
            mbuilder.content(R.string.dialog_loading_content);
            mbuilder.progress(true, 0);
            mbuilder.cancelable(false);
            dialog = mbuilder.build();
        }
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * Rebuilds every view from the cached profile and needs the views bound by onViewCreated.
     * onResultAvailable and onGeneralNotifyAvailable call it again, so each run clears the
     * password inputs and hides both password cards. If there is no cached profile, the activity
     * is closed.
     */
    public void initUI() {

        if (!isAdded()) {
            return;
        }

        profile = UserSessionCache.getUserProfile();
        if (profile == null) {
            getActivity().finish();
            return;
        }

        // A connection-error snackbar still on screen is recoloured and dismissed, since reaching
        // this point means profile data is available.
        if (snackbar != null && snackbar.isShown()) {
            snackbar.getView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.myPrimaryColor));
            snackbar.setText(getResources().getString(R.string.connect));
            snackbar.dismiss();
        }

        boolean isSabayWallet = false;
        boolean isFbExist = false;
        // Admins get the change-security label. When the provider list is known, having "sabay"
        // shows change_group and hides set_group, and not having it does the reverse. The Facebook
        // button is hidden when the LOGIN_TYPE preference says the user signed in with Facebook.
        if (webSocket.isAdmin()) {
            btn_set_security_pass.setText(getResources().getString(R.string.change_security_pass));
            if (profile.getProvider_list() != null) {

                int index_sabay = profile.getProvider_list().indexOf("sabay");
                isSabayWallet = index_sabay != -1;
                isFbExist = profile.getProvider_list().contains("facebook");

                String loginType = preferences.getString("LOGIN_TYPE","");
                if(!TextUtils.isEmpty(loginType) && loginType.equals("facebook")) {
                    btn_link_facebook.setVisibility(View.GONE);
                } else {
                    btn_link_facebook.setVisibility(View.VISIBLE);
                    btn_link_facebook.setText(getString(isFbExist ? R.string.unlink_facebook : R.string.link_facebook));
                }
                change_group.setVisibility(!isSabayWallet ? View.GONE : View.VISIBLE);
                set_group.setVisibility(!isSabayWallet ? View.VISIBLE : View.GONE);
            }

        } else {
            // Non-admins see only the security-password button. Its label comes from header info:
            // the auth label when secondary_password_set is true, the set title otherwise.
            isSecurityPasswordSet = UserSessionCache.getHeaderInfo().secondary_password_set;
            btn_set_security_pass.setText(isSecurityPasswordSet ? R.string.auth_security_pass : R.string.security_dialog_title);
            set_group.setVisibility(View.GONE);
            btn_link_facebook.setVisibility(View.GONE);
            change_group.setVisibility(View.GONE);
        }

        // Empty stored values hide the verify buttons. The email and phone blocks below can show
        // them again.
        if (profile.getEmail().equals(""))
            btn_verify_email.setVisibility(View.GONE);
        if (profile.getPhone().equals(""))
            btn_verify_phone.setVisibility(View.GONE);

        profile_password_card.setVisibility(View.GONE);
        security_password_card.setVisibility(View.GONE);

        edt_profile_password.setText("");
        edt_profile_password_confirm.setText("");
        edt_security_password.setText("");
        edt_security_password_confirm.setText("");

        // The photo is decoded only when a cached entry exists; an empty or undecodable string
        // falls back to the avatar resource. bitmap64 is cleared here, so a refresh drops a crop
        // that has not been uploaded.
        if (UserSessionCache.getPhoto() != null) {
            Bitmap bitmap = null;
            bitmap64 = null;
            if (UserSessionCache.getPhoto() != null && !TextUtils.isEmpty(UserSessionCache.getPhoto())) {
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inScaled = false;
                byte[] decodedByte = Base64.decode(UserSessionCache.getPhoto(), Base64.DEFAULT);
                bitmap = BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
            }

            if (bitmap == null)
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.avatar);

            profile_picture_holder.setImageDrawable(new CircleDrawable(bitmap));
            profile_picture_holder.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // The overlay colour of the blurred header follows the picture's palette.
            Palette p = Palette.from(bitmap).generate();
            Palette.Swatch swatch = p.getDominantSwatch();
            if (swatch != null) {
                // A dominant swatch covering more than 1000 pixels picks the dark overlay; a
                // smaller one picks grey.
                int titleTextColor = (swatch.getPopulation() > 1000) ? ContextCompat.getColor(getContext(), R.color.blur_dark)
                        : ContextCompat.getColor(getContext(), R.color.blur_grey);
                mBlurringView.setOverlayColor(titleTextColor);

            }
            mBlurredView.setImageBitmap(bitmap);
            mBlurredView.setVisibility(View.VISIBLE);
            mBlurringView.setVisibility(View.VISIBLE);
            mBlurringView.invalidate();
        }

        edt_name.setText(profile.getName());

        assignBirthday(profile);

        // The switch is checked when the stored sex is "Female", ignoring case.
        boolean sex = profile.getSex().equalsIgnoreCase("Female");
        sex_switch.setChecked(sex);

        if (profile.getVerify_Email_Sent()) {
            btn_verify_email.setText(R.string.send);
        }

        if (!"".equals(profile.getEmail())) {
            edt_email.setText(profile.getEmail());
            edt_email.setEnabled(!profile.getEmail_Verify());
            btn_verify_email.setVisibility(profile.getEmail_Verify() ? View.GONE : View.VISIBLE);
            // Editing the email hides the verify button and the verified icon until the text again
            // equals the stored email, so only the saved address can be sent for verification.
            edt_email.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    btn_verify_email.setVisibility(View.GONE);
                    email_verified.setVisibility(View.GONE);
                    if (s.toString().equals(profile.getEmail())) {
                        btn_verify_email.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }

        // A stored phone code of 0 or less counts as no code, which lets verifyByPhone ask for
        // one.
        verify_code = profile.getPhone_Verify_Code() > 0 ? String.valueOf(profile.getPhone_Verify_Code()) : null;
        if (!"".equals(profile.getPhone())) {
            edt_phone.setText(profile.getPhone());
            edt_phone.setEnabled(!profile.getPhone_Verify());
            btn_verify_phone.setVisibility(profile.getPhone_Verify() ? View.GONE : View.VISIBLE);
            edt_phone.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    btn_verify_phone.setVisibility(View.GONE);
                    phone_verified.setVisibility(View.GONE);
                    if (s.toString().equals(profile.getPhone()))
                        btn_verify_phone.setVisibility(View.VISIBLE);
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }

        // The phone is verified in this branch, so showVerify is false: the verify button is
        // hidden and the verified icon shown, green for admins. Only admins keep the field and the
        // button enabled.
        if (profile.getPhone_Verify()) {
            boolean showVerify = webSocket.isAdmin() && !profile.getPhone_Verify();

            btn_verify_phone.setVisibility(showVerify ? View.VISIBLE : View.GONE);
            phone_verified.setVisibility(showVerify ? View.GONE : View.VISIBLE);
            phone_verified.setImageResource(webSocket.isAdmin() ? R.drawable.verified_green : R.drawable.verified);
            btn_verify_phone.setEnabled(webSocket.isAdmin());
            edt_phone.setEnabled(webSocket.isAdmin());

        }
        // Same rule for a verified email: icon shown, button hidden, and the field editable only
        // by admins.
        if (profile.getEmail_Verify()) {
            boolean showVerify = webSocket.isAdmin() && !profile.getEmail_Verify();

            btn_verify_email.setVisibility(showVerify ? View.VISIBLE : View.GONE);
            email_verified.setVisibility(showVerify ? View.GONE : View.VISIBLE);
            email_verified.setImageResource(!webSocket.isAdmin() ? R.drawable.verified : R.drawable.verified_green);
            btn_verify_email.setEnabled(webSocket.isAdmin());
            edt_email.setEnabled(webSocket.isAdmin());
        }

        // An empty photo id shows the id-card hint text instead.
        String photoId = profile.getPhotoID();
        if (!"".equals(photoId))
            txt_id_number.setText(photoId);
        else
            txt_id_number.setText(R.string.profile_id_card_info);
    }

    /**
     * Each FieldTextWatcher passes its own field here, so checkNewInfoInput can tell which value
     * changed.
     */
    @Override
    public void onFieldTextChanged(View v) {

        checkNewInfoInput(v);
    }

    /**
     * Runs the photo flow. A gallery pick or camera capture starts a square crop, capped at
     * 300x300, into the cache file "cropped". The crop result is then encoded into bitmap64 and
     * shown. Every result is also passed to the Facebook callback manager at the end, so no branch
     * may return before that.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (!isAdded())
            return;

        Crop Cropper;

        if (requestCode == Crop.REQUEST_PICK && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                Uri output = Uri.fromFile(new File(getActivity().getCacheDir(), "cropped"));
                Cropper = Crop.of(data.getData(), output);
                Cropper.asSquare();
                Cropper.withMaxSize(300, 300);
                Cropper.start(getActivity());
            }

        } else if (requestCode == REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
            File photo = new File(getActivity().getExternalCacheDir(), "tmp");
            Uri imageUri = Uri.fromFile(photo);
            Uri outputUri = Uri.fromFile(new File(getActivity().getCacheDir(), "cropped"));
            Cropper = Crop.of(imageUri, outputUri);
            Cropper.asSquare();
            Cropper.withMaxSize(300, 300);
            Cropper.start(getActivity());

        } else if (requestCode == Crop.REQUEST_CROP) {

            if (resultCode == Activity.RESULT_OK) {
                try {
                    Bitmap circleBitmap = MediaStore.Images.Media.getBitmap(getActivity()
                            .getContentResolver(), Crop.getOutput(data));

                    // The crop is first encoded at 200x200. The size uses integer thousands, so
                    // 64,999 bytes gives 64 and is kept, while 65,000 gives 65 and goes to
                    // RescaleImage. RescaleImage starts from the full crop at 166x166.
                    bitmap64 = ImageCodec.encodeImage(Bitmap.createScaledBitmap(circleBitmap, 200, 200, false));
                    int imageSize = bitmap64.getBytes().length / 1000;

                    if (imageSize > 64) {
                        bitmap64 = RescaleImage(bitmap64, circleBitmap, 167);
                    }

                    profile_picture_holder.setImageDrawable(new CircleDrawable(circleBitmap));
                    profile_picture_holder.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    profile_picture_holder.setVisibility(View.VISIBLE);

                    Palette p = Palette.from(circleBitmap).generate();
                    Palette.Swatch swatch = p.getDominantSwatch();

                    if (swatch != null) {
                        int titleTextColor = (swatch.getPopulation() > 1000) ? ContextCompat.getColor(getContext(), R.color.blur_dark)
                                : ContextCompat.getColor(getContext(), R.color.blur_grey);
                        mBlurringView.setOverlayColor(titleTextColor);
                    }

                    mBlurredView.setImageBitmap(circleBitmap);
                    mBlurredView.setVisibility(View.VISIBLE);
                    mBlurringView.setVisibility(View.VISIBLE);
                    mBlurringView.invalidate();
                    // Passing the picture view marks the form as changed, which enables save as
                    // long as both format flags hold.
                    checkNewInfoInput(profile_picture_holder);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (resultCode == Crop.RESULT_ERROR) {
                // A failed crop shows the library's error message as a toast and leaves bitmap64
                // as it was.
                Throwable error = Crop.getError(data);
                Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }

        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    // Asks whether unsaved profile changes should be saved before leaving.
    @Override
    public boolean onBackPressed() {
        if(btn_save.isEnabled()){
            // The dialog is posted to the scroll view's queue, and the view is scrolled to the
            // bottom first. Both buttons disable save before calling the activity's back handling
            // again, so the next call here returns true instead of asking twice.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, scrollView.getBottom());
                    MaterialDialog.Builder mbuilder = new MaterialDialog.Builder(getActivity());
                    mbuilder.content(R.string.do_you_want_to_save);
                    mbuilder.positiveText(R.string.save1);
                    mbuilder.negativeText(R.string.discard);
                    mbuilder.onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                            // performClick runs performSave at once, so the requests are sent
                            // before save is disabled and the screen is left.
                            btn_save.performClick();
                            btn_save.setEnabled(false);
                            getActivity().onBackPressed();
                        }
                    });
                    mbuilder.onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                            Toast.makeText(getActivity(), R.string.discard_save, Toast.LENGTH_SHORT).show();
                            btn_save.setEnabled(false);
                            getActivity().onBackPressed();
                        }
                    });

                    dialog = mbuilder.build();
                    dialog.show();
                }
            });
            return false;
        }
        return true;
    }

    @Override
    public void onCheckedChanged(CompoundButton v, boolean isChecked) {
        // Passes the switch itself, so checkNewInfoInput takes the sex branch.
        checkNewInfoInput(v);
    }

    /**
     * Every button and the picture share this one dispatcher. The session is fetched first, so
     * each handler can send without checking it for null.
     */
    @Override
    public void onClick(View v) {

        if (!isAdded())
            return;

        if (webSocket == null) {
            webSocket = SessionManager.getInstance(getActivity());
        }

        switch (v.getId()) {
        case R.id.profile_picture_holder:
            setUpProfilePicture();
            break;
        case R.id.btn_save:
            performSave();
            break;
        case R.id.btn_profile_password_save:
            performSavePassword();
            break;
        case R.id.btn_security_password_save:
            performSaveSecurityPassword();
            break;
        case R.id.btn_set_user_password:
            openSetUserPasswordDialog();
            break;
        case R.id.btn_set_security:
            openSetupSecurityPassword();
            break;
        case R.id.btn_verify_email:
            verifyByEmail();
            break;
        case R.id.btn_verify_phone:
            verifyByPhone();
            break;
        case R.id.btn_link_facebook:
            linkORUnlinkFB();
            break;
        case R.id.btn_change_username:
            openChangeUsernameDialog();
            break;
        case R.id.btn_change_password:
            setChangePasswordDialog();
            break;
        }
    }

    /**
     * Sets up the Facebook SDK and the callback manager here, before onViewCreated registers
     * facebook_callback with that manager and onActivityResult passes results to it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FacebookSdk.sdkInitialize(getActivity());

        callbackManager = CallbackManager.Factory.create();
        if (webSocket == null) {
            webSocket = SessionManager.getInstance(getActivity());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    @Override
    public void onDownMotionEvent() {
    }

    /**
     * Closes any open dialog, including the loading one, first. Connection and timeout errors,
     * matched against the localized strings, reuse one long snackbar anchored on set_group. A
     * Facebook link failure also logs out of the Facebook SDK, so the next link attempt starts a
     * new login. Other errors are shown as they are received.
     */
    @Override
    public void onError(String error, String source) {

        if (!isAdded())
            return;

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        if ("not saved".equals(error)) {
            // unsaved results are neither shown nor reported
        } else if (error.equals(getResources().getString(R.string.connect_server_error)) || error.equals(getResources().getString(R.string.connect_server_timeout))) {
            if (snackbar == null) {
                snackbar = Snackbar.make(set_group, error, Snackbar.LENGTH_LONG);
            }
            snackbar.setText(error);
            snackbar.getView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.grey_dark));
            snackbar.show();

            BaseApp.getInstance().reportError(error);
        } else if ("unable to link with facebook account".equals(error)) {
            LoginManager.getInstance().logOut(); //log user out from facebook
            ToastHelper.showErrorToast(getActivity(), getString(R.string.profile_link_facebook_err));
            BaseApp.getInstance().reportError(error);
        } else {
            ToastHelper.showErrorToast(getActivity(), error);
            BaseApp.getInstance().reportError(error);
        }
    }

    /**
     * The dialog is dismissed even while detached, but the UI is refreshed and the message shown
     * only while attached.
     */
    @Override
    public void onGeneralNotifyAvailable(String message) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        if (isAdded()) {
            initUI();
            ToastHelper.showToast(getActivity(), message);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        checkNewInfoInput(parent);
    }

    /**
     * After the session logs in, header info is requested. Its reply reaches onResultAvailable as
     * "user_header_info", which asks for the profile and the photo.
     */
    @Override
    public void onLogin() {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        if (isAdded()) {
            if (webSocket == null) {
                webSocket = SessionManager.getInstance(getActivity());
            }
            webSocket.getHeaderInfo();
        }
    }

    /**
     * An unexpected logout disconnects, blanks the stored token and username, and returns to
     * login; the blank username is what lets launchLoginActivity build an intent. An expected one,
     * flagged by a password or username request, only clears the flag.
     */
    @Override
    public void onLogout() {
        if (!isAdded())
            return;

        if (!isLogoutExpected) {
            SessionManager.getInstance(getActivity()).disconnect();
            SharedPreferences preferences = ((BaseApp) getActivity().getApplication()).getPrefs();
            preferences.edit().putString("token", "").apply();
            preferences.edit().putString("username", "").apply();
            RetryLogin();
        }
        isLogoutExpected = false;
    }

    @Override
    public void onNoInternet() {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] result) {

        if (!isAdded()) {
            return;
        }

        // Any request code is checked against perm_list. When permission is granted, clicking the
        // picture runs setUpProfilePicture again, and this time it passes the permission check.
        boolean granted = checkPermissionAfterRequest(code, perm_list,
                getString(R.string.need_allow_permission_for_gallery_and_camera));
        if (granted) {
            profile_picture_holder.performClick();
        }
    }

    /**
     * Chains the loading steps: header info leads to the profile and photo requests, and a photo
     * or profile status reply rebuilds the UI. Any other response only closes the dialog.
     */
    @Override
    public void onResultAvailable(String response) {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        switch (response) {
        case "user_header_info":
            webSocket.getUserProfile();
            webSocket.getProfilePhoto();
            break;
        case "user_profile_photo":
        case "user_profile_status":
            initUI();
            break;
        }
    }

    // Fades the toolbar and status bar in and moves the header for a parallax effect.
    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

        if (isAdded()) {
            // The host must be a BaseChildActivity, because the toolbar is reached through that
            // cast.
            final int headerHeight = getResources().getDimensionPixelSize(R.dimen.parallax_background_height);
            final int toolbarColor = ContextCompat.getColor(getContext(), R.color.myPrimaryColor);
            // ratio grows from 0 at the top to 1 once the scroll reaches the header height, then
            // stays at 1. With a 300 px header, scrolling 150 px gives half opacity.
            final float ratio = Math.min(1, (float) scrollY / headerHeight);

            // The status bar colour can be set only from Lollipop onward; older devices fade only
            // the toolbar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                int from = ContextCompat.getColor(getContext(), R.color.myPrimaryDarkColor);
                getActivity().getWindow().setStatusBarColor(ScrollUtils.getColorWithAlpha(ratio, from));
            }
            ((BaseChildActivity) getActivity()).getToolbarView().setBackgroundColor(ScrollUtils.getColorWithAlpha(ratio, toolbarColor));
            // Integer division moves the header down by a fifth of the scroll, so it scrolls
            // slower than the content. For example, 150 px of scroll shifts it 30 px.
            ViewHelper.setTranslationY(parallax_header, scrollY / 5);
        }
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
    }

    /**
     * Binds every view and attaches this fragment as listener for buttons, fields, spinner, switch
     * and scroll. It registers the Facebook callback with the manager from onCreate, then runs
     * initUI, which like the handlers expects all these fields to be set.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        parallax_header = (FrameLayout) view.findViewById(R.id.parallax_header);
        scrollView = (ObservableScrollView) view.findViewById(R.id.scroll);
        scrollView.setScrollViewCallbacks(this);

        fb = (LoginButton) view.findViewById(R.id.login_button_fb);
        // The Facebook login asks only for the public profile and email read permissions.
        fb.setReadPermissions(Arrays.asList("public_profile", "email"));
        LoginManager.getInstance().registerCallback(callbackManager, facebook_callback);

        profile_picture_holder = (ImageView) view.findViewById(R.id.profile_picture_holder);
        profile_picture_holder.setOnClickListener(this);

        profile_password_card = (LinearLayout) view.findViewById(R.id.profile_password_card);
        security_password_card = (LinearLayout) view.findViewById(R.id.security_password_card);

        set_group = (LinearLayout) view.findViewById(R.id.ln_set_group);
        change_group = (LinearLayout) view.findViewById(R.id.ln_change_group);

        edt_name = (EditText) view.findViewById(R.id.ed_profile_name);
        edt_birth_day = (EditText) view.findViewById(R.id.ed_profile_birth_day);
        edt_birth_year = (EditText) view.findViewById(R.id.ed_profile_birth_year);
        edt_profile_password = (EditText) view.findViewById(R.id.profile_password_field);
        edt_profile_password_confirm = (EditText) view.findViewById(R.id.profile_password_confirm_field);

        edt_security_password = (EditText) view.findViewById(R.id.security_password_field);
        edt_security_password_confirm = (EditText) view.findViewById(R.id.security_password_confirm_field);

        btn_set_security_pass = (Button) view.findViewById(R.id.btn_set_security);
        btn_set_security_pass.setOnClickListener(this);
        Button btn_create_username = (Button) view.findViewById(R.id.btn_set_user_password);
        btn_create_username.setOnClickListener(this);
        Button btn_change_username = (Button) view.findViewById(R.id.btn_change_username);
        btn_change_username.setOnClickListener(this);

        Button btn_change_password = (Button) view.findViewById(R.id.btn_change_password);
        btn_change_password.setOnClickListener(this);
        // The spinner shows months_string while combineBirthDate reads months_value at the same
        // position, so the two arrays must stay aligned, with the placeholder at 0.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.months_string,
                R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_months = (Spinner) view.findViewById(R.id.spinner_months);

        spinner_months.setAdapter(adapter);
        sex_switch = (SwitchCompat) view.findViewById(R.id.sex_switch);
        edt_email = (EditText) view.findViewById(R.id.ed_profile_email);

        txt_id_number = (TextView) view.findViewById(R.id.txt_id_number);
        edt_phone = (EditText) view.findViewById(R.id.ed_profile_phone);
        btn_verify_phone = (Button) view.findViewById(R.id.btn_verify_phone);
        btn_verify_phone.setOnClickListener(this);
        btn_verify_email = (Button) view.findViewById(R.id.btn_verify_email);
        btn_verify_email.setOnClickListener(this);
        btn_link_facebook = (Button) view.findViewById(R.id.btn_link_facebook);
        btn_link_facebook.setOnClickListener(this);

        btn_save = (Button) view.findViewById(R.id.btn_save);
        btn_save.setOnClickListener(this);
        Button btn_profile_save = (Button) view.findViewById(R.id.btn_profile_password_save);
        btn_profile_save.setOnClickListener(this);

        Button btn_security_save = (Button) view.findViewById(R.id.btn_security_password_save);
        btn_security_save.setOnClickListener(this);

        email_verified = (ImageView) view.findViewById(R.id.email_verified_icon);
        phone_verified = (ImageView) view.findViewById(R.id.phone_verified_icon);

        mBlurredView = (ImageView) view.findViewById(R.id.blurred_view);
        mBlurringView = (BlurringView) view.findViewById(R.id.blurring_view);
        mBlurringView.setBlurredView(mBlurredView);

        preferences = ((BaseApp) getActivity().getApplication()).getPrefs();
        // An existing lang is kept; otherwise the stored language is used, defaulting to "en".
        if (lang == null) {
            lang = preferences.getString("language", "en");
        }

        // The watchers are attached before initUI runs, so the text initUI sets also reaches
        // FieldTextWatcher and checkNewInfoInput.
        edt_name.addTextChangedListener(new FieldTextWatcher(edt_name, this));
        edt_birth_day.addTextChangedListener(new FieldTextWatcher(edt_birth_day, this));
        edt_birth_year.addTextChangedListener(new FieldTextWatcher(edt_birth_year, this));
        edt_email.addTextChangedListener(new FieldTextWatcher(edt_email, this));
        edt_phone.addTextChangedListener(new FieldTextWatcher(edt_phone, this));
        spinner_months.setOnItemSelectedListener(this);
        sex_switch.setOnCheckedChangeListener(this);

        initUI();
    }
}
