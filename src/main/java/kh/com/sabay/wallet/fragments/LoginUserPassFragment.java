/*
 * Runs the username and password step of login: it checks the typed fields, hands the credentials
 * to the session object from SessionManager, and reacts to the session's callbacks. The shared
 * webSocket field is dropped when the pager pauses this page and fetched again, with this fragment
 * as listener, on resume and on every click. A successful login either returns RESULT_OK to the
 * calling activity or requests header info. That header info then leads to profile and photo
 * requests and to opening MainActivity. Errors end up as a snackbar, a message dialog or a toast.
 */
package kh.com.sabay.wallet.fragments;

import android.support.v4.content.ContextCompat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import app.pagination.CurrentItemCallback;
import app.util.DialogHelper;
import app.util.KeyboardUtil;
import app.util.LogUtil;
import app.util.ToastHelper;
import app.util.ViewAnimations;
import app.wallet.session.SessionManager;

import kh.com.sabay.wallet.BaseApp;
import kh.com.sabay.wallet.R;
import kh.com.sabay.wallet.activities.ForgetPasswordActivity;
import kh.com.sabay.wallet.activities.MainActivity;
import kh.com.sabay.wallet.views.MyPasswordInputField;

public class LoginUserPassFragment extends BaseLoginFragment {
    public static final String TAG = "LoginUserPassFragment";

    public TextView txt_forgot_password;
    public EditText username_field;
    public MyPasswordInputField password_field;

    public View rootView;
    public Button btn_login;
    public Button btn_back;

    /**
     * When true, beforeSendMessage skips showing the loading dialog once and resets this flag to
     * false.
     */
    public boolean resend = false;

    public CurrentItemCallback callback;
    /**
     * The given value is stored in the arguments bundle under the key "from_login".
     */
    public static LoginUserPassFragment newInstance(String data) {
        LoginUserPassFragment frag = new LoginUserPassFragment();
        Bundle args = new Bundle();
        args.putString("from_login", data);
        frag.setArguments(args);
        return frag;
    }

    private void performForgetPassword() {
        if (activity != null) {
            startActivity(new Intent(activity, ForgetPasswordActivity.class));
        }
    }

    private void performLoginWithUserPass(){
        // The stored device token is cleared on every login press, before validation, so it is
        // cleared even when the input is rejected.
        preferences.edit().putString("device_token", "").apply();
        String user = username_field.getText().toString().trim();
        String pass = password_field.getText();
        // The username is trimmed first and needs at least 6 characters. For example, "  abc12 "
        // trims to "abc12", which has length 5, so the field shakes and nothing is sent. The
        // password is not trimmed and needs at least 8 characters.
        if (user.equals("") || user.length() < 6) {
            ViewAnimations.shake(username_field, 700);
        } else if (pass.equals("") || pass.length() < 8) {
            ViewAnimations.shake(password_field, 700);
        } else {
            if (webSocket == null && isAdded()) {
                if (activity != null) webSocket = SessionManager.getInstance(activity);
            }
            // Credentials are sent only when the permissions in perm_list are already held.
            // Otherwise a request goes out with code 550, and onRequestPermissionsResult retries
            // the login after the user answers.
            if (webSocket != null && checkNeedPermission(perm_list, 550)) {
                webSocket.setCredentials(user, pass);
            }
        }
    }

    @Override
    public void beforeSendMessage() {
        if (isAdded() && activity != null) {
            // The dialog is built once and then reused. It shows an indeterminate progress bar and
            // cannot be cancelled, so only the result and error callbacks dismiss it.
            if (dialog == null) {
                MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);
                builder.content(R.string.dialog_loading_content);
                builder.progress(true, 0);
                builder.cancelable(false);
                dialog = builder.build();
            }
            if (!dialog.isShowing()) {
                if (!resend) dialog.show();
                else resend =false;
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    @Override
    public void onClick(View v) {
        if (isAdded() && activity != null) {
            KeyboardUtil.hideKeyboard(activity);
            // The fragment re-registers itself as the session listener before handling any click,
            // so the callbacks below reach this page.
            webSocket = SessionManager.getInstance(activity, this);
            switch (v.getId()) {
                case R.id.con:
                    performLoginWithUserPass();
                    break;
                case R.id.txt_forgot_password:
                    performForgetPassword();
                    break;
                case R.id.btn_login_back:
                    // The back button tells the host to switch the pager to item 0.
                    callback.setCurrentItem(0);
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity must implement CurrentItemCallback, or this cast throws
        // ClassCastException.
        callback = (CurrentItemCallback)getActivity();
        BaseApp.getInstance().trackScreen("/screen/password btn_login", "password btn_login");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_login_user_pass, container, false);
        username_field = (EditText) rootView.findViewById(R.id.username_field);
        password_field = (MyPasswordInputField) rootView.findViewById(R.id.password_field);

        btn_login = (Button) rootView.findViewById(R.id.con);
        btn_back = (Button) rootView.findViewById(R.id.btn_login_back);

        txt_forgot_password = (TextView)rootView.findViewById(R.id.txt_forgot_password);
        return rootView;
    }

    @Override
    public void onError(String message, String source) {
        if (isAdded()) {
            if (activity != null) {
                if (dialog != null && dialog.isShowing()) dialog.dismiss();

                // Connection errors are detected by comparing the text with the localized resource
                // strings. Those two messages get a long dark-grey snackbar instead of a toast.
                if (message.equals(getString(R.string.connect_server_error)) ||
                        message.equals(getString(R.string.connect_server_timeout))) {
                    snackbar = Snackbar.make(rootView, message,
                            Snackbar.LENGTH_LONG);
                    snackbar.getView().setBackgroundColor(ContextCompat.getColor(activity, R.color.grey_dark));
                    snackbar.show();
                } else if (message.equals("user temporary blocked login")) {
                    // For a login block, the session passes the text with its duration as source.
                    if (dialog != null && dialog.isShowing()) dialog.dismiss();
                    DialogHelper.showMessageDialog(activity, source, null, false);
                } else {
                    // Any other message is shown as an error toast and also passed to the app's
                    // error reporting.
                    ToastHelper.showErrorToast(activity, message);
                    BaseApp.getInstance().reportError(message);
                }
            }
        }
    }

    @Override
    public void onGeneralNotifyAvailable(String data) {
        if (isAdded()) {
            if (activity != null) {
                ToastHelper.showToast(activity, data);
            }
        }
    }

    @Override
    public void onLogin() {
        if (isAdded() && activity != null) {
            // A snackbar left from an earlier connection error is switched to the "connect" text
            // and primary colour, then dismissed.
            if (snackbar != null && snackbar.isShown()) {
                snackbar.setText(activity.getString(R.string.connect));
                snackbar.getView().setBackgroundColor(ContextCompat.getColor(activity, R.color.myPrimaryColor));
                snackbar.dismiss();
            }
            // For the payment and reload flows, login ends here with RESULT_OK and the activity
            // finishes without loading any profile data. All other flows continue through
            // onResultAvailable.
            if (login_from.equals("payment") || login_from.equals("reload")) {
                if (dialog != null && dialog.isShowing()) dialog.dismiss();
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            } else {
                webSocket.getHeaderInfo();
            }
        }
    }

    @Override
    public void onPauseFragment(int position) {
        LogUtil.logDebug(TAG, "onPause Username password");
        // The session reference is dropped here, and onResumeFragment or onResume obtains it
        // again.
        webSocket = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (checkPermissionAfterRequest(requestCode, perm_list, null)) {
            // After the permissions are granted, the login button click is replayed, which runs
            // onClick and the validation again with the current field contents.
            btn_login.performClick();
        }
    }


    @Override
    public void onResultAvailable(String result) {
        if (isAdded()) {
            switch (result) {
                // Header info arrives first and triggers the profile and photo requests; the first
                // of photo or status to arrive opens MainActivity with from_login set and finishes
                // this activity, which the second then finds finishing.
                case "user_header_info":
                    // Profile and photo are requested together, and either reply can move on to
                    // the main screen.
                    webSocket.getUserProfile();
                    webSocket.getProfilePhoto();
                    break;
                case "user_profile_photo":
                case "user_profile_status":
                    if (activity != null && !activity.isFinishing()) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        Intent intent = new Intent(activity, MainActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("from_login", true);
                        intent.putExtras(bundle);
                        // FLAG_ACTIVITY_CLEAR_TOP reuses an existing MainActivity in the task and
                        // removes the activities above it. The extras still carry from_login.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        activity.finish();
                    }
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webSocket == null && activity != null) {
            webSocket = SessionManager.getInstance(activity, this);
        }
    }

    @Override
    public void onResumeFragment(int position) {
        LogUtil.logDebug(TAG,"onResume Username password");
        if(isAdded()&&activity!=null){
            BaseApp.getInstance().trackScreen("/screen/password btn_login", "password btn_login");
            webSocket = SessionManager.getInstance(activity, this);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The listeners are attached here because onCreateView has already assigned the button and
        // text views that they need.
        btn_login.setOnClickListener(this);
        btn_back.setOnClickListener(this);
        txt_forgot_password.setOnClickListener(this);
    }

}
