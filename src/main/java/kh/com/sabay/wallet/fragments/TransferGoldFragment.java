/*
 * Transfer screen that registers itself as the shared SessionManager's listener when its view is
 * created and asks for the user's status. The transfer button only shows a toast with the entered
 * gold amount. Of the session callbacks, onResultAvailable logs each result and onLogout does the
 * work. onLogout disconnects the session, blanks the saved token and username, and hands over to
 * LoginActivity through RetryLogin and launchLoginActivity. The remaining callbacks are empty.
 */
package kh.com.sabay.wallet.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import app.util.LogUtil;
import app.wallet.session.SessionManager;

import kh.com.sabay.wallet.BaseApp;
import kh.com.sabay.wallet.R;
import kh.com.sabay.wallet.activities.LoginActivity;

public class TransferGoldFragment extends Fragment implements SessionManager.SessionListener {

    public SessionManager webSocket;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webSocket = SessionManager.getInstance(getContext());
        // The listener is set before getUserStatus is called, so this fragment is the registered
        // listener when that request goes out.
        webSocket.setListener(this);
        webSocket.getUserStatus();

        View view = inflater.inflate(R.layout.fragment_transfer, container, false);
        final EditText gold_amount_field = view.findViewById(R.id.gold_amount_field);
        Button btn_transfer = view.findViewById(R.id.btn_transfer);
        btn_transfer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The single %s takes the raw field text, so an empty field yields "gold: " with
                // nothing after it.
                String content = String.format("account number:  gold: %s", gold_amount_field.getText().toString());

                Toast.makeText(getActivity(), content, Toast.LENGTH_SHORT).show();
            }
        });
        return view;
    }

    @Override
    public void beforeSendMessage() {

    }

    @Override
    public void onError(String message, String source) {

    }

    @Override
    public void onLogin() {

    }

    @Override
    public void onLogout() {
        // The callback can arrive after the fragment is detached. getActivity would then be null,
        // and the preferences lookup below would throw.
        if (isAdded()) {
            SessionManager.getInstance(getActivity()).disconnect();

            final SharedPreferences preferences = ((BaseApp) getActivity().getApplication()).getPrefs();
            preferences.edit()
                    .putString("token", "")
                    .apply();
            preferences.edit()
                    .putString("username", "")
                    .apply();

            // Start the login activity
            RetryLogin();
        }
    }

    @Override
    public void onResultAvailable(String result) {
        LogUtil.logError("Data",result);
    }

    @Override
    public void onGeneralNotifyAvailable(String text) {

    }

    private void RetryLogin() {
        if (isAdded()) {
            final SharedPreferences preferences = ((BaseApp) getActivity().getApplication()).getPrefs();
            preferences.edit()
                    .putString("username", "")
                    .apply();

            // apply updates the in-memory preferences at once. The username read in
            // launchLoginActivity therefore sees the empty value just written and gets back an
            // intent.
            Intent intent = launchLoginActivity();
            if (intent != null) {
                startActivity(intent);
                // The host activity is finished so that going back does not return to a logged-out
                // screen.
                getActivity().finish();
            }
        }
    }

    /**
     * Returns a login intent only when the fragment is attached and no username is saved.
     * Otherwise it returns null, and RetryLogin then does nothing.
     */
    private Intent launchLoginActivity() {
        String userName;

        if (isAdded()) {
            final SharedPreferences preferences = ((BaseApp) getActivity().getApplication()).getPrefs();
            userName = preferences.getString("username", "");

            // If no saved login account, build the intent for the login activity
            if (TextUtils.isEmpty(userName)) {
                Intent onLoginIntent = new Intent(getActivity().getBaseContext(), LoginActivity.class);

                // Attach flag to intent
                onLoginIntent.putExtra("from_login", "main");
                // CLEAR_TOP removes any activities above an existing LoginActivity in the task
                // instead of stacking a second one.
                onLoginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                return onLoginIntent;
            }
        }

        return null;
    }
}
