/*
 * Runs the wallet's settings screen as a preference fragment. It inflates the preference XML,
 * attaches click and change handlers to each entry, and fills in the language and version
 * summaries. It is also a SessionManager listener, so logging out other devices is a chain: a
 * click opens a security password dialog, session results arrive in onResultAvailable, and a
 * confirm dialog then asks the server to end the other sessions. Shared state lives in fields:
 * built dialogs are kept and re-shown, and several flags record which dialog step is active.
 * Lifecycle methods register and unregister two local broadcast receivers and move the language
 * setting from the default preferences into the encrypted store.
 */
package kh.com.sabay.wallet.fragments;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import app.wallet.cache.UserSessionCache;
import app.wallet.session.SessionManager;
import app.util.DeviceInfo;
import app.util.DialogHelper;
import app.util.FingerprintSession;
import app.util.LocaleHelper;
import app.util.LogUtil;
import app.util.NetworkChecker;
import app.util.ToastHelper;
import app.wallet.client.core.web.WebViewDialog;

import com.facebook.login.LoginManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import de.psdev.licensesdialog.LicensesDialog;
import de.psdev.licensesdialog.licenses.ApacheSoftwareLicense20;
import de.psdev.licensesdialog.licenses.MITLicense;
import de.psdev.licensesdialog.model.Notice;
import de.psdev.licensesdialog.model.Notices;

import org.apache.commons.lang3.StringUtils;

import java.util.Arrays;
import java.util.List;

import kh.com.sabay.wallet.BaseApp;
import kh.com.sabay.wallet.R;
import kh.com.sabay.wallet.activities.ProfileActivity;
import kh.com.sabay.wallet.views.MyPasswordInputField;

/**
 * Serves both as the preference change listener, which rebuilds the screen on any change, and as
 * the session listener whose callbacks drive the admin login and the logout of other devices.
 */
public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener, SessionManager.SessionListener {
    public static final String TAG = SettingsFragment.class.getSimpleName();
    /**
     * Set to true whenever the language preference changes; it is static, so it outlives this
     * fragment instance, and nothing here resets it.
     */
    public static boolean isLanguageChanged = false;
    public SharedPreferences sharedPreferences;
    public PreferenceCategory pref_general_settings;
    public Dialog dialog;
    /**
     * Hashed form of the language key, used in onStart to find the key among the secure store's
     * raw keys.
     */
    public String hashLang;
    /**
     * Encrypted store taken from the application; holds the token, username, device token,
     * language code, this_device flag and the encrypted fingerprint object.
     */
    public SharedPreferences securePreferences;
    public CheckBoxPreference enableFP;
    public WebViewDialog privacyLinkWebView;
    /**
     * Whether a security password exists; seeded from the launching intent and refreshed from the
     * cached header info before the password dialog is built.
     */
    public boolean isSet = false;
    public BroadcastReceiver mFingerPrintReceiver;
    /**
     * Guards the fingerprint receiver so it is registered at most once between onResume and
     * onPause.
     */
    public boolean isRegistered;
    /**
     * Session used for all server calls; reassigned in setup_setting and
     * openSecurityPasswordDialog with this fragment passed as listener.
     */
    public SessionManager webSocket = null;
    /**
     * Holds the device OS release once an admin login is seen in onResultAvailable, and is cleared
     * to an empty string to cancel the logout step; the confirm dialog and onLogout both test it.
     */
    public String android_version;
    public View view;
    public Snackbar snackbar;
    /**
     * isOpenInputSecShown and isOpenConfirmShown record which security dialog was last shown;
     * isLogoutOtherDevice marks that the password dialog was opened to log out other devices.
     */
    public boolean isOpenInputSecShown = false;
    public boolean isOpenConfirmShown = false;
    public boolean isLogoutOtherDevice = false;
    public MaterialDialog.Builder open_input_sec_password;
    public MaterialDialog.Builder open_confirm_logout;
    /**
     * Built once from its builder and reused; a null value means the next call builds a fresh
     * dialog.
     */
    public MaterialDialog input_sec_dialog;
    public MaterialDialog input_confirm_dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        // Runs only after the XML is inflated, since every setup step looks its preference up by
        // key.
        setup_setting();
    }

    private void initRegisterFingerReceiver() {
        mFingerPrintReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only broadcasts from the fingerprint authentication dialog are handled.
                if (StringUtils.equals(intent.getAction(), "kh.com.sabay.wallet.fragments.fingerprint.FingerprintAuthenticationDialogFragment")) {
                    // get result of authentication dialog
                    if (intent.getExtras() != null && intent.getExtras().getBoolean("dialogFP", false)
                            && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && StringUtils.isEmpty(securePreferences.getString(getString(R.string.key_encrypt_finger_object), "")) && enableFP != null) {
                        // Unchecks the toggle when the dialog reports dialogFP as true on Android
                        // M or later but no encrypted fingerprint object has been stored, so the
                        // checkbox does not stay checked without a saved object.
                        enableFP.setChecked(false);
                    }
                }
            }
        };
    }

    private void setup_setting() {
        if (isAdded()) {
            // Made once: onPause must unregister the same receiver that onResume registered.
            if (mFingerPrintReceiver == null)
                initRegisterFingerReceiver();    //create finger print receiver
            // Fetched before the setup steps because setUpEnableFingerPrintFeature removes the
            // fingerprint entry from this category.
            pref_general_settings = (PreferenceCategory) findPreference("pref_general_settings");
            // Passes this fragment as the session listener, so the callbacks further down receive
            // this session's results.
            webSocket = SessionManager.getInstance(getActivity(), this);

            if (getActivity().getIntent() != null)
                isSet = getActivity().getIntent().getBooleanExtra("isSet", false);

            securePreferences = ((BaseApp) getActivity().getApplication()).getPrefs();
            sharedPreferences = PreferenceManager
                    .getDefaultSharedPreferences(getActivity());

            // SecurePreferences stores keys hashed, so the lookup in onStart can only match this
            // hashed form, not the plain language key.
            hashLang = com.securepreferences.SecurePreferences.hashPrefKey("language");

            // A null key only shows the stored language; it neither saves a value nor applies a
            // locale.
            setLanguageSummary(null);
            setVersionSummary();
            setOpenSourceContent();
            setUpLogout();
            setUpLogoutOtherDevices();
            setUpProfile();
            setUpPrivacyLink();
            // Runs last, after pref_general_settings has been set above.
            setUpEnableFingerPrintFeature();
        }
    }

    private void setUpEnableFingerPrintFeature() {
        if (isAdded()) {
            enableFP = (CheckBoxPreference) findPreference(getString(R.string.use_fingerprint_to_authenticate_key));
            // The toggle is detached from the category, so it no longer appears on screen, while
            // enableFP keeps the reference that the receiver and the listener below use.
            pref_general_settings.removePreference(enableFP);
            enableFP.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Only a Boolean value is acted on; anything else is ignored.
                    if (newValue instanceof Boolean) {
                        // setChecked stores the new value itself, which is why the listener
                        // returns false so the framework does not apply it a second time.
                        enableFP.setChecked((Boolean) newValue);

                        // check is button enable
                        if (enableFP.isChecked()) {
                            // Checking the box starts the shared FingerprintSession with the
                            // current activity.
                            FingerprintSession.getInstance().start(getActivity());
                        } else {
                            // Remove key on dialog
                            if (FingerprintSession.getInstance().getHelper() != null) {
                                FingerprintSession.getInstance().clear();
                            }
                            // remove encrypt object
                            securePreferences.edit().putString(getString(R.string.key_encrypt_finger_object), "").apply();
                        }
                    }
                    return false;
                }
            });
        }
    }

    private void setUpPrivacyLink() {
        if (isAdded()) {
            Preference privacy = findPreference("privacy");
            privacy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Offline taps are refused with a toast and return false, so no dialog opens.
                    if (!new NetworkChecker(getActivity()).isNetworkAvailable()) {
                        ToastHelper.showErrorToast(getActivity(), getString(R.string.dialog_no_internet));
                        return false;
                    }

                    // The dialog is kept in privacyLinkWebView so the network receiver can dismiss
                    // it when the connection drops.
                    privacyLinkWebView = WebViewDialog.newInstance("http://wallet-provider.example/privacy-policy/", getString(R.string.privacy_policy));
                    privacyLinkWebView.show(getFragmentManager(), TAG);
                    return true;
                }
            });
        }
    }

    private void setUpProfile() {
        if (isAdded()) {
            Preference pref_profile = findPreference("profile");

            pref_profile.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent goToProfile = new Intent(getActivity(), ProfileActivity.class);
                    // CLEAR_TOP plus finishing this activity hands control to the profile screen,
                    // passing the settings extra along.
                    goToProfile.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    goToProfile.putExtra("settings", true);
                    startActivity(goToProfile);
                    getActivity().finish();
                    return true;
                }
            });
        }
    }

    private void setUpLogout() {
        if (isAdded()) {
            Preference pref_logout = findPreference("logout");
            pref_logout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Local logout: the socket is closed first, then token, username and device
                    // token are blanked and the Facebook SDK session is ended before the activity
                    // closes.
                    SessionManager.getInstance(getActivity()).disconnect();
                    securePreferences.edit().putString("token", "").apply();
                    securePreferences.edit().putString("username", "").apply();
                    securePreferences.edit().putString("device_token", "").apply();
                    LoginManager.getInstance().logOut();

                    getActivity().finish();
                    return true;
                }
            });
        }
    }

    private void setUpLogoutOtherDevices() {
        if (isAdded()) {
            Preference pref_logout_other_devices = findPreference("logout_other_devices");
            pref_logout_other_devices.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Marks the purpose of the password dialog; onResultAvailable reads and clears
                    // this flag to move on to the confirm dialog.
                    isLogoutOtherDevice = true;
                    openSecurityPasswordDialog();
                    BaseApp.getInstance().trackScreen("/screen/menu/setting/logout other device", "logout other device dialog");
                    LogUtil.logWarning(TAG, "logout device dialog");
                    return true;
                }
            });
        }
    }

    private void openConfirmLogoutOtherDevicesDialog() {
        if (isAdded()) {
            BaseApp.getInstance().trackScreen("/screen/menu/setting/logout device", "logout device confirm dialog");
            LogUtil.logDebug(TAG, webSocket.isAdmin() + " " + android_version);
            // The confirm dialog opens only when the session is in admin mode and android_version
            // is not the empty string; onResultAvailable sets it to the OS release just before
            // calling here.
            if (webSocket.isAdmin() && !"".equals(android_version)) {
                // A fresh builder with new callbacks is made on every call, but it is built into a
                // dialog only while input_confirm_dialog is still null.
                this.open_confirm_logout = new MaterialDialog.Builder(getActivity());
                this.open_confirm_logout.title(R.string.logout_other_devices);
                this.open_confirm_logout.content(R.string.logout_other_devices_confirm_msg);
                this.open_confirm_logout.positiveText(getActivity().getResources().getString(R.string.logout_other_devices));
                this.open_confirm_logout.negativeText(getActivity().getResources().getString(R.string.cancel));
                this.open_confirm_logout.onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        webSocket.logoutOtherDevices();
                        // this_device is set true when the request is sent;
                        // onGeneralNotifyAvailable sets it false once the server reports success.
                        securePreferences.edit().putBoolean("this_device", true).apply();
                    }
                });
                this.open_confirm_logout.onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Clearing android_version before leaving admin mode makes onLogout take
                        // its disconnect branch if that callback follows.
                        android_version = "";
                        webSocket.logoutAdmin();
                        BaseApp.getInstance().trackScreen("/screen/menu/setting/logout other device", "logout other device cancel");
                        LogUtil.logWarning("APP_NAME", "logout other device cancel");
                    }
                });

                // After the first build, later calls re-show the same dialog, so its buttons keep
                // running the callbacks of the first builder.
                if (open_confirm_logout != null && input_confirm_dialog == null) {
                    input_confirm_dialog = open_confirm_logout.build();
                }
                if (input_confirm_dialog != null && !input_confirm_dialog.isShowing()) {
                    input_confirm_dialog.show();
                    // Flags switch to the confirm step; onLogout reads isOpenConfirmShown.
                    isOpenConfirmShown = true;
                    isOpenInputSecShown = false;
                }
            }
        }
    }

    private void openSecurityPasswordDialog() {
        if (isAdded()) {

            // Fetched again with this fragment as listener so the results of the password login
            // come back here.
            webSocket = SessionManager.getInstance(getActivity(), SettingsFragment.this);
            // Cached header info, when present, overrides the intent value in isSet and decides
            // between the set-password and login dialogs.
            if (UserSessionCache.getHeaderInfo() != null)
                isSet = UserSessionCache.getHeaderInfo().secondary_password_set;
            if (!isSet) {
                BaseApp.getInstance().trackScreen("/screen/menu/setting/set security password", "set security password");
                LogUtil.logWarning(TAG, "set security password");
                open_input_sec_password = new MaterialDialog.Builder(getActivity());
                open_input_sec_password.title(R.string.security_dialog_title);
                open_input_sec_password.customView(R.layout.dialog_set_password, true);
                open_input_sec_password.positiveText(R.string.set);
                open_input_sec_password.negativeText(R.string.cancel);
                open_input_sec_password.callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        super.onNegative(dialog);
                        View view = dialog.getCustomView();
                        if (view != null) {
                            MyPasswordInputField password_edt = (MyPasswordInputField) view.findViewById(R.id.password_field);
                            MyPasswordInputField conf_password_edt = (MyPasswordInputField) view.findViewById(R.id.password_confirm_field);
                            // Both fields are wiped on cancel so the reused dialog does not show
                            // the old entry when it reopens.
                            password_edt.setText("");
                            conf_password_edt.setText("");
                            BaseApp.getInstance().trackScreen("/screen/menu/setting/set security password", "set security password cancel");
                            LogUtil.logWarning("APP_NAME", "set security password cancel");
                        }
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        View view = dialog.getCustomView();
                        if (view != null) {
                            MyPasswordInputField password_edt = (MyPasswordInputField) view.findViewById(R.id.password_field);
                            MyPasswordInputField conf_password_edt = (MyPasswordInputField) view.findViewById(R.id.password_confirm_field);

                            String password = password_edt.getText();
                            String confirmPassword = conf_password_edt.getText();
                            // Mismatch is checked before length, so two different short entries
                            // report a mismatch, not a length error.
                            if (!password.equals(confirmPassword)) {
                                Toast.makeText(dialog.getContext(), R.string.password_mismatch, Toast.LENGTH_SHORT).show();
                            } else if ("".equals(confirmPassword) || confirmPassword.length() > 55 || confirmPassword.length() < 8) {
                                Toast.makeText(dialog.getContext(), R.string.password_length, Toast.LENGTH_SHORT).show();
                            } else {
                                password_edt.setText("");
                                conf_password_edt.setText("");
                                // Only the confirm value is sent; it equals password at this
                                // point.
                                webSocket.setSecondPassword(confirmPassword);
                                // Once it is set, the next call builds the login dialog instead.
                                input_sec_dialog = null;
                            }
                        }
                    }
                });
            } else {
                BaseApp.getInstance().trackScreen("/screen/menu/setting/login security password", "login security password");
                LogUtil.logWarning("APP_NAME", "login security password");
                open_input_sec_password = new MaterialDialog.Builder(getActivity());
                open_input_sec_password.title(R.string.security_login_dialog_title);
                open_input_sec_password.customView(R.layout.dialog_security_login, false);
                open_input_sec_password.positiveText(R.string.login);
                open_input_sec_password.negativeText(R.string.cancel);
                open_input_sec_password.callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        super.onNegative(dialog);
                        View v = dialog.getCustomView();
                        if (v != null) {
                            ((MyPasswordInputField) v.findViewById(R.id.password_field)).setText("");
                        }

                        BaseApp.getInstance().trackScreen("/screen/menu/setting/login security password", "login security password cancel");
                        LogUtil.logWarning("APP_NAME", "login security password cancel");
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        View v = dialog.getCustomView();
                        if (v != null) {
                            MyPasswordInputField field = (MyPasswordInputField) v.findViewById(R.id.password_field);
                            String password = field.getText();
                            // Same 8 to 55 character rule as when setting the password; shorter or
                            // longer entries only show a toast and send nothing.
                            if ("".equals(password) || password.length() < 8 || password.length() > 55) {
                                Toast.makeText(dialog.getContext(), getActivity().getResources().getString(R.string.password_length), Toast.LENGTH_SHORT).show();
                            } else {
                                // Falls back to the session instance fetched without a listener
                                // argument when webSocket is null.
                                if (webSocket == null)
                                    webSocket = SessionManager.getInstance(getActivity());
                                field.setText("");
                                // The field is wiped before the login request so the reused dialog
                                // opens empty next time; the outcome returns through onError or
                                // the session callbacks.
                                webSocket.loginAdmin(password);
                            }
                        }
                    }
                });
            }

            // Same rule as the confirm dialog. The built dialog is kept and re-shown until a new
            // security password is sent from it, so which branch above applies is fixed until then.
            if (open_input_sec_password != null && input_sec_dialog == null) {
                input_sec_dialog = open_input_sec_password.build();
            }
            if (input_sec_dialog != null && !input_sec_dialog.isShowing()) {
                input_sec_dialog.show();
                // Only isOpenInputSecShown is set here; onResultAvailable needs it true before it
                // records android_version.
                isOpenInputSecShown = true;
            }
        }
    }

    private void setOpenSourceContent() {
        if (isAdded()) {
            Preference open_source = findPreference("open_source");

            open_source.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    BaseApp.getInstance().trackScreen("/screen/menu/setting/open source", "open source");
                    LogUtil.logWarning(TAG, "open source");
                    // The notices are rebuilt on each tap and shown with their full license text.
                    Notices licenseList = new Notices();
                    licenseList.addNotice(new Notice("AndroidAsync", "https://github.com/koush/AndroidAsync", "Koushik Dutta (2013)", new ApacheSoftwareLicense20()));
                    licenseList.addNotice(new Notice("Ion", "https://github.com/koush/ion", "Koushik Dutta (2013)", new ApacheSoftwareLicense20()));
                    licenseList.addNotice(new Notice("NineOldAndroids", "http://nineoldandroids.com", "Jake Wharton (2012)", new ApacheSoftwareLicense20()));
                    licenseList.addNotice(new Notice("AndroidViewAnimations", "https://github.com/daimajia/AndroidViewAnimations", "2014 daimajia", new MITLicense()));
                    licenseList.addNotice(new Notice("Material Dialogs", "https://github.com/afollestad/material-dialogs", "2015 Aidan Michael Follestad", new MITLicense()));
                    licenseList.addNotice(new Notice("Material DateTime Picker", "https://github.com/wdullaer/MaterialDateTimePicker", "2015 Wouter Dullaert", new ApacheSoftwareLicense20()));
                    licenseList.addNotice(new Notice("Secure-preferences", "https://github.com/scottyab/secure-preferences", "2013 Daniel Abraham, Scott Alexander-Bown", new ApacheSoftwareLicense20()));
                    licenseList.addNotice(new Notice("Android-ActionItemBadge", "https://github.com/mikepenz/Android-ActionItemBadge", "2015 Mike Penz", new ApacheSoftwareLicense20()));
                    licenseList.addNotice(new Notice("Android-Iconics", "https://github.com/mikepenz/Android-Iconics", "2015 Mike Penz", new ApacheSoftwareLicense20()));
                    licenseList.addNotice(new Notice("Android-Crop", "https://github.com/jdamcd/android-crop", "2015 SoundCloud", new ApacheSoftwareLicense20()));
                    licenseList.addNotice(new Notice("Apache Commons Lang", "https://commons.apache.org/proper/commons-lang/", "2001-2015 The Apache Software Foundation", new ApacheSoftwareLicense20()));
                    licenseList.addNotice(new Notice("500px Android Blurring View", "https://github.com/500px/500px-android-blur", "2015 500px Inc", new MITLicense()));
                    licenseList.addNotice(new Notice("LicensesDialog", "https://github.com/PSDev/LicensesDialog", "2013 Philip Schiffer", new ApacheSoftwareLicense20()));
                    LicensesDialog.Builder builder = new LicensesDialog.Builder(getActivity());
                    builder.setNotices(licenseList);
                    builder.setShowFullLicenseText(true);
                    builder.setCloseText(R.string.close);
                    builder.setTitle(R.string.licenses);
                    final LicensesDialog licensesDialog = builder.build();
                    // The shown dialog is kept in dialog so the network receiver can dismiss it.
                    dialog = licensesDialog.show();

                    return true;
                }
            });
        }
    }

    private void setVersionSummary() {
        if (isAdded()) {
            Preference pref_version = findPreference("version");
            // Fills the format placeholder of the version string with the package versionName.
            pref_version.setSummary(String.format(getActivity().getString(R.string.version), getVersionName()));
        }
    }

    private int getIndexOfLanguage(String lang) {
        if (isAdded()) {
            String[] lang_code = getActivity().getResources().getStringArray(R.array.lang_value);
            List<String> listLang = Arrays.asList(lang_code);
            // Returns the position in lang_value, or -1 when the code is absent;
            // setLanguageSummary uses the same index for both lang_value and lang_string.
            return listLang.indexOf(lang);
        }
        // 0 is returned when the fragment is detached, which selects the first entry.
        return 0;
    }

    private String getVersionName() {
        if (isAdded()) {
            try {
                PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                return packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                // A missing package falls back to the localized unknown string.
                return getActivity().getString(R.string.unknown);
            }
        }
        // When detached, the literal Unknown is returned because no activity is available to read
        // a string resource.
        return "Unknown";
    }

    private void setLanguageSummary(String key) {
        if (isAdded()) {
            String[] res_langs = getActivity().getResources().getStringArray(R.array.lang_string);
            String[] res_lang_code = getActivity().getResources().getStringArray(R.array.lang_value);

            String summary_lang = "";
            if (key == null) {
                // With no key, the summary shows the code stored in the secure store, with en as
                // the default.
                summary_lang = res_langs[getIndexOfLanguage(securePreferences.getString("language", "en"))];
            } else {
                try {
                    BaseApp.getInstance().trackScreen("/screen/menu/setting/language", "language changed");
                    LogUtil.logWarning("APP_NAME", "language changed");
                    //save lang string as summary
                    summary_lang = res_langs[getIndexOfLanguage(key)];

                    securePreferences.edit().putString("language", res_lang_code[getIndexOfLanguage(key)]).apply();

                    // Applies the chosen locale right away through LocaleHelper.
                    LocaleHelper.setLocale(getActivity(), res_lang_code[getIndexOfLanguage(key)]);
                } catch (ArrayIndexOutOfBoundsException e) {
                    e.printStackTrace();
                    // An unknown key gives index -1, which throws on the array access, and the
                    // activity is closed instead of showing a summary.
                    getActivity().finish();
                }
            }

            Preference pref_language = findPreference("language");
            pref_language.setSummary(summary_lang);
        }
    }

    @Override
    public void onError(String error, String server_message) {
        if (isAdded()) {
            // Every error is reported before it is matched against the known messages below.
            BaseApp.getInstance().reportError(error);
            // A temporarily blocked security login is shown as a message dialog with the server's
            // text.
            if (error.equals("user temporary blocked security login")) {
                DialogHelper.showMessageDialog(getActivity(), server_message, null, false);
            } else if (ToastHelper.isLoginResponse(server_message, "get_header_info") || ToastHelper.isLoginResponse(server_message, "lookup_user_profile")
                    || ToastHelper.isLoginResponse(server_message, "get_profile_photo") || ToastHelper.isLoginResponse(server_message, "login_admin")) {
                // Timeouts and connection errors for these requests show a snackbar on the view
                // saved in onViewCreated and return early, skipping the toast.
                if (error.equals(getActivity().getResources().getString(R.string.connect_server_timeout)) ||
                        error.equals(getActivity().getResources().getString(R.string.connect_server_error))) {
                    snackbar = Snackbar.make(view, getActivity().getResources().getString(R.string.server_failed), Snackbar.LENGTH_LONG);
                    View sbView = snackbar.getView();
                    sbView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.grey_dark));
                    snackbar.show();
                    return;
                } else if (error.equals("incorrect password")) {
                    // Wrong admin password: android_version is cleared and the kept password
                    // dialog reopens; the toast below still shows the error.
                    android_version = "";
                    openSecurityPasswordDialog();
                }
                ToastHelper.showErrorToast(getActivity(), error);
            } else if (error.equals("unable to logout other devices")) {
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.unable_logout_other_devices), Toast.LENGTH_SHORT).show();
                // When the server refuses, this device logs out locally like the logout entry,
                // except that device_token is kept, and then closes.
                SessionManager.getInstance(getActivity()).disconnect();
                securePreferences.edit().putString("token", "").apply();
                securePreferences.edit().putString("username", "").apply();
                LoginManager.getInstance().logOut();
                getActivity().finish();
            } else if (error.equals("not saved")) {
                ToastHelper.showErrorToast(getActivity(), error);
            } else {
                ToastHelper.showErrorToast(getActivity(), error);
            }
        }
    }

    @Override
    public void onResultAvailable(final String response) {
        if (isAdded()) {
            // Posted to the main thread because the cases below open dialogs, whatever thread
            // delivers the result.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (response) {
                        case "user_header_info":
                        case "user_profile_photo":
                            // Header info and photo results both lead to a profile request, whose
                            // user_profile_status result is handled in the next case.
                            webSocket.getUserProfile();
                            break;
                        case "user_profile_status":
                            // The OS release is recorded only for an admin session started from
                            // the password dialog; it is the value the confirm dialog and onLogout
                            // check.
                            if (webSocket.isAdmin() && isOpenInputSecShown) {
                                android_version = DeviceInfo.getOsRelease();
                            }

                            if (isLogoutOtherDevice) {
                                // Cleared before opening so a later profile status result does not
                                // reopen the confirm dialog.
                                isLogoutOtherDevice = false;
                                openConfirmLogoutOtherDevicesDialog();
                            }
                            break;
                    }
                }
            });
        }
    }

    @Override
    public void onGeneralNotifyAvailable(String notify) {
        if (isAdded()) {
            ToastHelper.showToast(getActivity(), notify);
            // On success, this_device goes false, both dialog flags reset and admin mode ends.
            if (notify.equals("successful logged other devices out")) {
                securePreferences.edit().putBoolean("this_device", false).apply();
                isOpenInputSecShown = false;
                isOpenConfirmShown = false;
                LogUtil.logDebug(TAG, "imei : " + android_version);
                webSocket.logoutAdmin();
            }
        }
    }

    @Override
    public void beforeSendMessage() {

    }

    @Override
    public void onLogin() {
        // Requests header info once logged in.
        webSocket.getHeaderInfo();
    }

    @Override
    public void onLogout() {
        if (isAdded()) {
            // The session is kept only while all three hold: admin mode, a non-empty
            // android_version and the confirm dialog shown; otherwise token and username are
            // cleared and the activity closes. For example, cancelling the confirm dialog empties
            // android_version, so a logout that follows closes the screen.
            if ((!webSocket.isAdmin() || android_version.equals("") || !isOpenConfirmShown)) {
                SessionManager.getInstance(getActivity()).disconnect();
                securePreferences.edit().putString("token", "").apply();
                securePreferences.edit().putString("username", "").apply();
                getActivity().finish();
            }
        }
    }

    public BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Only offline notices act, and at most one dialog closes per broadcast, checked in
            // this order: language list, privacy page, licenses, security password, logout
            // confirm.
            if (!intent.getExtras().getBoolean("network_status")) {
                ListPreference pref = (ListPreference) findPreference("language");
                if (pref.getDialog() != null
                        && pref.getDialog().isShowing()) {
                    pref.getDialog().dismiss();
                } else if (privacyLinkWebView != null && privacyLinkWebView.isVisible())
                    privacyLinkWebView.dismiss();
                else if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                } else if (input_sec_dialog != null && input_sec_dialog.isShowing()) {
                    input_sec_dialog.dismiss();
                } else if (input_confirm_dialog != null && input_confirm_dialog.isShowing()) {
                    input_confirm_dialog.dismiss();
                }
            }
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Kept as the anchor view for the snackbar in onError.
        this.view = view;
    }

    @Override
    public void onResume() {
        super.onResume();

        LogUtil.logWarning(TAG, "on Resume");
        // isRegistered keeps registration and unregistration paired, so onPause only removes the
        // receiver that onResume added.
        if (!isRegistered) {
            isRegistered = true;
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mFingerPrintReceiver, new IntentFilter("kh.com.sabay.wallet.fragments.fingerprint.FingerprintAuthenticationDialogFragment"));
        }

        // Preference changes are observed only while the fragment is resumed.
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (isRegistered) {
            isRegistered = false;
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mFingerPrintReceiver);
        }

        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        if (isAdded()) {
            // A language change updates the summary and locale before the screen is rebuilt.
            if (key.equals("language")) {
                setLanguageSummary(sp.getString(key, ""));
                isLanguageChanged = true;
                // Sets the title again from its resource after setLanguageSummary has applied the
                // new locale.
                getActivity().setTitle(R.string.action_settings);
            }

            // Any change, not only language, drops and re-inflates the whole screen; the new
            // Preference objects carry no handlers, so setup_setting attaches them again.
            setPreferenceScreen(null);
            addPreferencesFromResource(R.xml.preferences);
            setup_setting();

        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (isAdded()) {
            // The network receiver stays active from onStart to onStop, a longer span than the
            // fingerprint receiver's resume-to-pause registration.
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver,
                    new IntentFilter("NETWORK"));

        }
        // Any admin session left from earlier is ended when the screen starts.
        if (webSocket != null && webSocket.isAdmin()) {
            webSocket.logoutAdmin();
        }

        // Uses the hashed key because the secure store's getAll exposes keys only in hashed form.
        if (securePreferences.getAll().containsKey(hashLang)) {
            ListPreference list_pref_language;
            String language = securePreferences.getString("language", null);

            if (!TextUtils.isEmpty(language)) {

                list_pref_language = (ListPreference) findPreference("language");
                // Selects the list entry that matches the stored code, so the list opens with it
                // chosen.
                list_pref_language.setValueIndex(getIndexOfLanguage(language));

                LogUtil.logDebug(TAG, "key of language found");
            } else {
                LogUtil.logDebug(TAG, "No match found for language");
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (isAdded()) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
        }

        SharedPreferences.Editor pref = sharedPreferences.edit();
        SharedPreferences.Editor securePref = securePreferences.edit();


        //change language
        if (sharedPreferences.contains("language")) {
            LogUtil.logDebug(TAG, "match found for " + "language" + " adding encrypted copy to secure prefs");
            // The value the language ListPreference wrote to the default preferences is copied
            // into the encrypted store, and the plain copy is removed.
            securePref.putString("language", sharedPreferences.getString("language", null));//add copy
            pref.remove("language");//remove unencrypted
        }

        // Both editors are applied after the copy step so that both the removal and the new
        // encrypted value are written.
        pref.apply();
        securePref.apply();

        // Fingerprint session state is cleared whenever the fragment stops.
        FingerprintSession.getInstance().clear();
    }
}
