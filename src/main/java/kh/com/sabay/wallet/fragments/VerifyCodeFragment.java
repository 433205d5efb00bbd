/*
 * Screen where the user enters a verification code sent to a phone number. The phone number and a
 * key are read from the host activity's intent. The Verify button sends the key with the code
 * through SessionManager, and the Resend button asks for a fresh code for the phone number.
 * SessionManager then calls back here. beforeSendMessage shows a loading dialog, and onLogin asks
 * for header info. onResultAvailable chains header info into profile and photo requests, opens
 * MainActivity, and stores any temporary key it receives. Errors close the dialog and show a
 * snackbar or a toast.
 */
package kh.com.sabay.wallet.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import app.util.ToastHelper;
import app.util.ViewAnimations;
import app.wallet.session.SessionManager;

import kh.com.sabay.wallet.R;
import kh.com.sabay.wallet.activities.MainActivity;

public class VerifyCodeFragment extends Fragment implements SessionManager.SessionListener, View.OnClickListener {
    public static final String FROM_PHONE_VERIFY = "verify_phone";
    public SessionManager webSocket;

    public EditText ed_verify_code;
    public EditText ed_phone;
    public String phone = "";
    public String key = "";
    /**
     * Set by a Resend press and cleared by the next beforeSendMessage, so only that one send skips
     * the loading dialog.
     */
    public boolean resend = false;
    /**
     * Built lazily on the first send and reused afterwards.
     */
    public MaterialDialog dialog;

    public static VerifyCodeFragment newInstance() {
        return new VerifyCodeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_get_verify_code, container, false);
        ed_verify_code = (EditText) view.findViewById(R.id.ed_verify_code);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        webSocket = SessionManager.getInstance(getActivity(), this);

        Intent intent = getActivity().getIntent();
        if (intent != null) {
            // getStringExtra returns null for a missing extra, which is why phone and key are
            // null-checked before use.
            phone = intent.getStringExtra("phone");
            key = intent.getStringExtra("key");
        }

        Button btn_verify_code = (Button) view.findViewById(R.id.btn_verify_login);
        Button btn_resend = (Button) view.findViewById(R.id.btn_verify_code);
        ed_verify_code = (EditText) view.findViewById(R.id.ed_verify_code);
        ed_phone = (EditText) view.findViewById(R.id.ed_profile_phone);
        // A null phone leaves the field empty and also disables Resend, because onClick checks for
        // it.
        if (phone != null) {
            ed_phone.setText(phone);
        }
        btn_verify_code.setOnClickListener(this);
        btn_resend.setOnClickListener(this);
    }

    @Override
    public void onClick(final View view) {
        if (!isAdded())    return;

        if (view.getId() == R.id.btn_verify_login) {
            String verifyCode = ed_verify_code.getText().toString();

            // The code must have at least 4 characters. "123" shakes the field for 700 ms, while
            // "1234" is sent.
            if (!"".equals(verifyCode) && verifyCode.length() >= 4) {
                // Without a key the press does nothing and gives no feedback.
                if (key != null) {
                    if (webSocket == null) {
                        webSocket = SessionManager.getInstance(getActivity(), this);
                    }
                    webSocket.setVerificationKey(key, verifyCode);
                }
            } else  ViewAnimations.shake(ed_verify_code, 700);
        } else if (view.getId() == R.id.btn_verify_code && phone != null) {
            // Asks for a new code by phone login again, without the loading dialog. The reply's
            // new key replaces the one from the intent.
            resend = true;
            // Dashes are removed before sending, so "012-345-678" becomes "012345678".
            webSocket.setPhoneNumber(phone.replace("-", ""));
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void beforeSendMessage() {
        if (!isAdded()) return;

        // The dialog cannot be cancelled by the user. It stays up until onError or a profile or
        // photo result dismisses it.
        if (dialog == null) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
            builder.content(R.string.dialog_loading_content);
            builder.progress(true, 0);
            builder.cancelable(false);
            dialog = builder.build();
        }

        if (!dialog.isShowing()) {
            // When the dialog is already showing, the resend flag is not consumed here and stays
            // set for a later send.
            if (!resend) {
                dialog.show();
            } else resend = false;
        }
    }

    @Override
    public void onError(String msg, String source) {
        if (isAdded()) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            // Connection failures are recognised by comparing the exact text to a string resource
            // or to "Connect Timeout". They get a long snackbar anchored to the phone field. Any
            // other message is shown in a short toast through the error format string.
            if (msg.equals(getString(R.string.connect_server_error)) || msg.equals("Connect Timeout")) {
                Snackbar msgBar = Snackbar.make(ed_phone, getResources().getString(R.string.server_failed), Snackbar.LENGTH_LONG);
                msgBar.setText(getResources().getString(R.string.server_failed));
                msgBar.setDuration(Snackbar.LENGTH_LONG);
                msgBar.show();
            } else Toast.makeText(getActivity(), String.format(getString(R.string.error), msg), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onLogin() {
        // Falls back to the one-argument getInstance when no session is held yet. Without an
        // attached activity, nothing is requested.
        if (webSocket == null && isAdded()) {
            webSocket = SessionManager.getInstance(getActivity());
        }
        if (webSocket != null) {
            webSocket.getHeaderInfo();
        }
    }

    @Override
    public void onLogout() {
    }

    @Override
    public void onResultAvailable(String resultJson) {
        // The result is matched as a whole string against event names. Header info triggers both
        // profile and photo requests, and whichever of the two replies arrives first closes the
        // dialog and opens MainActivity; the other finds the activity finishing.
        switch (resultJson) {
            case "user_header_info":
                webSocket.getUserProfile();
                webSocket.getProfilePhoto();
                break;
            case "user_profile_status":
            case "user_profile_photo":
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (isAdded() && !getActivity().isFinishing()) {
                    Intent intent = new Intent(getActivity(), MainActivity.class);

                    // Attach flag to intent
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("from_login", true);
                    intent.putExtras(bundle);
                    // MainActivity receives from_login as true. CLEAR_TOP drops any activities
                    // above an existing MainActivity instance.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    getActivity().finish();
                }
                break;
            default:
                if (resultJson.startsWith("wallet_user_temporary_key,")) {
                    // The key is whatever follows the first comma. For example,
                    // "wallet_user_temporary_key,K1" sets key to "K1", which the next Verify press
                    // then sends.
                    key = resultJson.split(",")[1];
                }
                break;
        }
    }

    @Override
    public void onGeneralNotifyAvailable(String notificationJson) {
        if (isAdded()) {
            // The notification text is passed through as it stands.
            ToastHelper.showToast(getActivity(), notificationJson);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Calls made before onCreateView has set the field are ignored, not saved for later.
     */
    public void setCode(String code) {
        if (ed_verify_code != null) {
            ed_verify_code.setText(code);
        }
    }
}
