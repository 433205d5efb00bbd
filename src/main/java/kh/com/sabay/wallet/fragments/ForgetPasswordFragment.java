/*
 * Lets the user start a password reset by choosing between username and numeric user id and
 * sending the value to lookupUser. Each Go press also builds an intent for
 * MainForgetPasswordActivity that carries the reset mode and the value. A "forgot_password_method"
 * result reads the available methods from ForgetPasswordCache. It then either starts that intent
 * with a "type" extra or shows a dialog saying no method is available. The host
 * BaseChildActivity's progress wheel is shown in beforeSendMessage and hidden in each result,
 * error and notify callback. Connection errors use a snackbar, and other messages use toasts.
 */
package kh.com.sabay.wallet.fragments;

import android.support.v4.view.ViewCompat;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioGroup;

import com.afollestad.materialdialogs.MaterialDialog;

import app.util.ToastHelper;
import app.util.ViewAnimations;
import app.util.LogUtil;
import app.wallet.cache.ForgetPasswordCache;
import app.wallet.session.SessionManager;

import kh.com.sabay.wallet.BaseApp;
import kh.com.sabay.wallet.R;
import kh.com.sabay.wallet.activities.BaseChildActivity;
import kh.com.sabay.wallet.activities.MainForgetPasswordActivity;
import kh.com.sabay.wallet.models.ForgetPassword;

public class ForgetPasswordFragment extends Fragment implements View.OnClickListener, SessionManager.SessionListener {

    public static final String TAG = "ForgetPasswordFragment";
    public SessionManager webSocket;
    public ForgetPassword forgetPassword;
    public Intent intent;
    public Snackbar snackbar;
    /**
     * Holds "username" or "user_id"; it is sent as the lookup mode and as the "reset_by" extra.
     */
    public String resetBy = "username";
    public TextInputLayout textInputLayout;
    public EditText user_id_field;

    public ForgetPasswordFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The session is fetched once per fragment instance; onResume sets this fragment as the
        // listener again so callbacks return here after another screen has used the session.
        webSocket = SessionManager.getInstance(getActivity(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_forget_password, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        FrameLayout enter_id_container = (FrameLayout) view.findViewById(R.id.enter_id_container);
        ViewCompat.setElevation(enter_id_container, getResources().getDimension(R.dimen.toolbar_elevation));

        // Created once with empty text; onError fills it in for connection failures, and a later
        // successful lookup dismisses it.
        snackbar = Snackbar.make(enter_id_container, "", Snackbar.LENGTH_INDEFINITE);

        user_id_field = (EditText) view.findViewById(R.id.user_id_field);

        RadioGroup rd_reset_by_group = (RadioGroup) view.findViewById(R.id.rd_reset_by_group);
        // Username mode is the default, and the hint is set to match before any change event
        // fires.
        rd_reset_by_group.check(R.id.rd_username);
        textInputLayout = (TextInputLayout) view.findViewById(R.id.textInputLayout);
        textInputLayout.setHint(getString(R.string.enter_your_username));

        rd_reset_by_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rd_username){
                    resetBy = "username";
                    textInputLayout.setHint(getString(R.string.enter_your_username));
                    // Username mode allows any text without suggestions, while user-id mode shows
                    // a numeric keyboard.
                    user_id_field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                }else if (checkedId == R.id.rd_user_id){
                    resetBy = "user_id";
                    textInputLayout.setHint(getString(R.string.enter_your_user_id));
                    user_id_field.setInputType(InputType.TYPE_CLASS_NUMBER);
                }
                // clear data from the user id field
                user_id_field.getText().clear();
            }
        });

        Button btn_go = (Button) view.findViewById(R.id.btn_go);
        btn_go.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        if (isAdded()){
            // A new intent is built, with its extras, only when a lookup is sent. onResultAvailable
            // later starts the intent of the last lookup.
            String user_id;
            switch (v.getId()) {
                case R.id.btn_go :
                    user_id = user_id_field.getText().toString();
                    // resetBy holds "username" or "user_id" wherever this class sets it, so an
                    // empty field alone is enough to shake it.
                    if (TextUtils.isEmpty(user_id_field.getText().toString()) && !TextUtils.isEmpty(resetBy)){
                        ViewAnimations.shake(user_id_field, 700);
                    }
                    else{
                        // intent is replaced on each valid press, so the result handler starts the
                        // intent from the most recent lookup.
                        intent = new Intent(getActivity(), MainForgetPasswordActivity.class);
                        webSocket.lookupUser(resetBy, user_id);
                        intent.putExtra("reset_by", resetBy);
                        intent.putExtra( "user_id",user_id);
                    }
                    break;
            }
        }

    }

    @Override
    public void onResultAvailable(final String json) {
        if (isAdded()){
            // Runs the handling on the UI thread, because it changes views and starts an activity.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    BaseChildActivity activity = (BaseChildActivity) getActivity();
                    activity.setProgressWheelVisibility(false);

                    if(json.equals("forgot_password_method")) {

                        forgetPassword = ForgetPasswordCache.getForgetPassword();

                        // A snackbar left open by an earlier connection error is recoloured and
                        // dismissed once a lookup succeeds.
                        if(snackbar.isShown()){
                            if (snackbar != null) {
                                snackbar.getView().setBackgroundColor(
                                    android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.myPrimaryColor)
                                );

                                snackbar.setText(getString(R.string.connect));
                                snackbar.dismiss();
                            }
                        }

                        // A null or empty method list means no reset is possible, so the dialog is
                        // shown instead of the activity.
                        if(forgetPassword.list != null && forgetPassword.list.size() > 0) {

                            // Only lists of one or two entries get a "type" extra. For example,
                            // ["email","security_password"] gives BOTH, ["email","x"] gives EMAIL,
                            // and ["x"] or a list of three starts the activity with no type.
                            if(forgetPassword.list.size() <= 2){
                                String type = "NOTHING";
                                int methodCount = 0;
                                for (int i = 0; i < forgetPassword.list.size(); i++) {

                                    switch (forgetPassword.list.get(i)){
                                        case "email":{
                                                type = "EMAIL";
                                                methodCount ++;
                                            }
                                            break;
                                        case "security_password":{
                                                type = "SECURITY";
                                                methodCount ++;
                                            }
                                            break;
                                    }
                                }

                                if (methodCount == 2){
                                    intent.putExtra( "type","BOTH");
                                }else if (methodCount == 1){
                                    intent.putExtra( "type",type);
                                }
                            }
                            startActivity(intent);
                        }
                        else {
                            showNoResetMethodDialog();
                        }
                    }
                }
            });

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (isAdded()){
            switch (item.getItemId())
            {
                case android.R.id.home:
                    getActivity().finish();
                    break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onError(final String errorMsg, String source) {
        if (isAdded()){
            BaseChildActivity activity = (BaseChildActivity) getActivity();
            activity.setProgressWheelVisibility(false);

            // Every error is reported through BaseApp before the UI decides whether to show it.
            BaseApp.getInstance().reportError(errorMsg);

            // "not saved" and "incorrect password" only hide the progress wheel. The two
            // connection errors are matched against string resources and shown as a long grey
            // snackbar, and anything else becomes an error toast.
            if (!"not saved".equals(errorMsg) && !"incorrect password".equals(errorMsg)){
                if (errorMsg.equals(getString(R.string.connect_server_error)) || errorMsg.equals(getString(R.string.connect_server_timeout))) {

                    if (snackbar != null) {
                        snackbar.getView().setBackgroundColor(
                            android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.grey_dark)
                        );
                        snackbar.setText(R.string.server_failed);
                        snackbar.setDuration(Snackbar.LENGTH_LONG);
                        snackbar.show();
                    }
                }else{
                    ToastHelper.showErrorToast(getActivity(), errorMsg);
                }
            }
        }
    }

    @Override
    public void onGeneralNotifyAvailable(String message) {
        if (isAdded()){
            BaseChildActivity activity = (BaseChildActivity) getActivity();
            activity.setProgressWheelVisibility(false);
            // The match ignores case. The field shakes, and the message is replaced with a
            // formatted text that includes the value the user typed.
            if (message.equalsIgnoreCase("no username")) {
                ViewAnimations.shake(user_id_field, 700);
                message = String.format(getActivity().getResources().getString(R.string.no_username_or_id), user_id_field.getText());
            }
            ToastHelper.showToast(getActivity(), message);
            // This compares the possibly replaced message; only the exact saved-password text
            // tracks the event and closes the activity.
            if(message.equals("forgot password.new account password was saved")){
                BaseApp.getInstance().trackScreen("/screen/phone login/forgot password/reset password", "reset password");
                LogUtil.logDebug(TAG, "reset password");
                getActivity().finish();
            }
        }

    }

    @Override
    public void beforeSendMessage() {
        if (isAdded()){
            BaseChildActivity activity = (BaseChildActivity) getActivity();
            // The progress wheel shown here stays up until one of the callbacks above hides it.
            activity.setProgressWheelVisibility(true);
        }
    }

    @Override
    public void onLogin() {

    }

    @Override
    public void onLogout() {

    }

    @Override
    public void onResume() {
        super.onResume();
        webSocket.setListener(this);
    }

    private void showNoResetMethodDialog(){
        if (isAdded()){
            // Tracks the screen and shows a plain OK dialog with the forgotten-password
            // information.
            BaseApp.getInstance().trackScreen("/screen/password login/forget password", "can reset password method");
            LogUtil.logDebug(TAG, "can reset password method");
            MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
            builder.content(R.string.forgot_password_info);
            builder.positiveText(R.string.ok);
            builder.show();
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }


}
