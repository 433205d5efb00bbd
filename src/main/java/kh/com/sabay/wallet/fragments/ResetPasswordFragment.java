/*
 * Runs the reset as a request-and-reply exchange over the shared SessionManager: optionally ask
 * for an e-mail code, check the code or the security password, then send the new password.
 * onCreate keeps the session's current listener before making itself the listener, so the final
 * notice can be passed back. Replies come through the SessionListener callbacks:
 * "reset_password_checked" swaps the check area for the new-password area, other notices and
 * errors become toasts, and the saved-password notice closes the screen.
 */
package kh.com.sabay.wallet.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.util.ToastHelper;
import app.util.ViewAnimations;
import app.wallet.cache.ForgetPasswordCache;
import app.wallet.session.SessionManager;

import kh.com.sabay.wallet.R;
import kh.com.sabay.wallet.activities.BaseChildActivity;

/**
 * Reset of a forgotten password, opened by ForgetPasswordFragment. The account is proved by a code
 * sent by e-mail or by the security password ("type" EMAIL, SECURITY or BOTH), then a new account
 * password is saved. Requests carry the userid of the last lookup.
 */
public class ResetPasswordFragment extends Fragment implements View.OnClickListener, SessionManager.SessionListener {

    public static final String TAG = "ResetPasswordFragment";
    public SessionManager webSocket;
    // The lookup screen below, which closes itself on the saved-password notice.
    public SessionManager.SessionListener lookupListener;
    public String userId;
    public RadioGroup rd_reset_method_group;
    public EditText check_field, new_password_field;
    public View btn_send_code, check_container, new_password_container;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read first, while the session still points at the previous screen's listener. The next
        // line passes this fragment to the session.
        lookupListener = SessionManager.getInstance(getActivity()).listener;
        webSocket = SessionManager.getInstance(getActivity(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_reset_password, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Intent intent = getActivity().getIntent();
        String type = intent.getStringExtra("type");
        // Every request sends this cached userid. The user_id intent extra is used only for the
        // header text.
        userId = ForgetPasswordCache.getForgetPassword().userid;

        TextView txt_reset_info = (TextView) view.findViewById(R.id.txt_reset_info);
        // reset_password_for must hold one format placeholder for the user_id extra.
        txt_reset_info.setText(String.format(getString(R.string.reset_password_for), intent.getStringExtra("user_id")));

        check_container = view.findViewById(R.id.check_container);
        new_password_container = view.findViewById(R.id.new_password_container);
        check_field = (EditText) view.findViewById(R.id.check_field);
        new_password_field = (EditText) view.findViewById(R.id.new_password_field);
        btn_send_code = view.findViewById(R.id.btn_send_code);

        // The choice is offered only for BOTH or an unknown type; EMAIL and SECURITY fix it.
        rd_reset_method_group = (RadioGroup) view.findViewById(R.id.rd_reset_method_group);
        rd_reset_method_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                boolean byEmail = checkedId == R.id.rd_email;
                // Example: choosing rd_email shows the send-code button and makes the field a
                // numeric code field. Choosing rd_security hides the button and masks the field as
                // a password.
                btn_send_code.setVisibility(byEmail ? View.VISIBLE : View.GONE);
                check_field.setHint(byEmail ? R.string.hint_verify_code : R.string.hint_security_password);
                check_field.setInputType(byEmail ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                // Cleared on each switch so text typed for one method is not sent as the other.
                check_field.getText().clear();
            }
        });
        // check() fires the listener set just above, which is why it is attached first. It sets up
        // the field for the starting method: security only for SECURITY, and e-mail for EMAIL,
        // BOTH, null or any other type.
        rd_reset_method_group.check("SECURITY".equals(type) ? R.id.rd_security : R.id.rd_email);
        if ("EMAIL".equals(type) || "SECURITY".equals(type)) {
            rd_reset_method_group.setVisibility(View.GONE);
        }

        btn_send_code.setOnClickListener(this);
        view.findViewById(R.id.btn_check).setOnClickListener(this);
        view.findViewById(R.id.btn_reset).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (isAdded()){
            String text;
            switch (v.getId()) {
                case R.id.btn_send_code :
                    // Needs no input. Only the cached userId is sent.
                    webSocket.checkSetPasswordByEmail(userId);
                    break;
                case R.id.btn_check :
                    text = check_field.getText().toString();
                    // An empty field shakes and nothing is sent.
                    if (TextUtils.isEmpty(text)){
                        ViewAnimations.shake(check_field, 700);
                    }else if (rd_reset_method_group.getCheckedRadioButtonId() == R.id.rd_email){
                        webSocket.verifyEmailCode(userId, text);
                    }else{
                        webSocket.checkSecondPassword(text, userId);
                    }
                    break;
                case R.id.btn_reset :
                    // Only emptiness is checked here, unlike the length rules of the fingerprint
                    // dialog's password stage.
                    text = new_password_field.getText().toString();
                    if (TextUtils.isEmpty(text)){
                        ViewAnimations.shake(new_password_field, 700);
                    }else{
                        webSocket.resetPassword(userId, text);
                    }
                    break;
            }
        }
    }

    @Override
    public void onResultAvailable(String json) {
        if (isAdded()){
            BaseChildActivity activity = (BaseChildActivity) getActivity();
            // The wheel shown in beforeSendMessage is hidden on every reply, whatever its key.
            activity.setProgressWheelVisibility(false);
            // The account is proved: the new password can be entered.
            if (json.equals("reset_password_checked")){
                // The radio group is hidden too, so the method cannot be switched once the check
                // has passed.
                rd_reset_method_group.setVisibility(View.GONE);
                check_container.setVisibility(View.GONE);
                new_password_container.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (isAdded()){
            switch (item.getItemId())
            {
                case android.R.id.home:
                    // Home closes the activity, and the item still goes on to super for the return
                    // value.
                    getActivity().finish();
                    break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onError(String errorMsg, String source) {
        if (isAdded()){
            BaseChildActivity activity = (BaseChildActivity) getActivity();
            activity.setProgressWheelVisibility(false);
            // source is not used. Every error becomes a toast.
            ToastHelper.showErrorToast(getActivity(), errorMsg);
        }
    }

    @Override
    public void onGeneralNotifyAvailable(String message) {
        if (isAdded()){
            BaseChildActivity activity = (BaseChildActivity) getActivity();
            activity.setProgressWheelVisibility(false);
            // The saved password ends the reset: the lookup screen shows the notice and closes too.
            if (message.equals("forgot password.new account password was saved")){
                lookupListener.onGeneralNotifyAvailable(message);
                getActivity().finish();
            }else{
                ToastHelper.showToast(getActivity(), message);
            }
        }
    }

    @Override
    public void beforeSendMessage() {
        if (isAdded()){
            BaseChildActivity activity = (BaseChildActivity) getActivity();
            activity.setProgressWheelVisibility(true);
        }
    }

    /**
     * Login and logout events are ignored on this screen.
     */
    @Override
    public void onLogin() {

    }

    @Override
    public void onLogout() {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Takes the session's single listener back whenever this screen returns to the front.
        webSocket.setListener(this);
    }
}
