/*
 * Obtains a Google token and delivers it through TokenListener. requestToken first uses the ID
 * token of the last signed-in Google account. Without one, it asks AccountManager for a token on
 * the first Google account, and AuthCallback passes the result to the listener. resolveSignInError
 * turns two recoverable Google errors into either an error dialog or an activity launch, both with
 * request code 1001.
 */
package app.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;

import kh.com.sabay.wallet.R;

public class TokenUtil {

    /**
     * Used for the sign-in lookup, AccountManager, the toast and string resources.
     */
    public Context context;
    /**
     * Receives the token or the error; it gets no call when the device has no Google account.
     */
    public TokenListener listener;

    public TokenUtil(Context context, TokenListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public interface TokenListener {
        public void onToken(String token);

        public void onError(Exception e);
    }

    /**
     * With no signed-in account, an Activity context lets getAuthToken ask the user; any other
     * context, such as a receiver's, asks without one.
     */
    public void requestToken() {
        final GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(context);
        if (signInAccount == null) {
            AccountManager manager = AccountManager.get(context);
            // Only the first account of type com.google is used when there are several.
            Account[] accounts = manager.getAccountsByType("com.google");
            if (accounts.length > 0) {
                Bundle options = new Bundle();
                // new Handler() binds the callback to the calling thread's Looper, so requestToken
                // must run on a thread that has one, such as the main thread.
                manager.getAuthToken(accounts[0], "audience:server:client_id:YOUR_CLIENT_ID.apps.googleusercontent.com", options, context instanceof Activity ? (Activity) context : null, new AuthCallback(), new Handler());
            } else {
                // With no account, the user sees a toast and the listener gets no callback.
                ToastHelper.showErrorToast(context, context.getString(R.string.no_google_account));
            }
        } else {
            // The ID token is handed on as is, even if it is null.
            listener.onToken(signInAccount.getIdToken());
        }
    }

    /**
     * An inner class rather than a static one, so it reaches the enclosing instance's listener.
     */
    public class AuthCallback implements AccountManagerCallback<Bundle> {
        @Override
        public void run(AccountManagerFuture<Bundle> future) {
            String auth_token = null;
            try {
                Bundle bundle = future.getResult();
                auth_token = bundle.getString("authtoken");
                // An empty or missing token calls neither onToken nor onError.
                if (!TextUtils.isEmpty(auth_token)) {
                    listener.onToken(auth_token);
                }
                // Logs only whether a token arrived, never the token itself.
                Log.d("TokenUtil", "auth_token received:" + !TextUtils.isEmpty(auth_token));
            } catch (AuthenticatorException | IOException
                    | OperationCanceledException e) {
                // Only authenticator, IO and cancellation failures reach onError.
                listener.onError(e);
                e.printStackTrace();
            }
        }
    }

    public static void resolveSignInError(final Activity activity, final Exception exception) {
        // Posted to the UI thread because both branches show UI, so callers may invoke this from
        // any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Exceptions of any other type are ignored.
                if (exception instanceof GooglePlayServicesAvailabilityException) {
                    int errorCode = ((GooglePlayServicesAvailabilityException) exception).getConnectionStatusCode();
                    // This dialog shares request code 1001 with the recovery intent below, so the
                    // activity's result handler cannot tell them apart by code.
                    Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(errorCode, activity, 1001);
                    errorDialog.show();
                } else if (exception instanceof UserRecoverableAuthException) {
                    Intent paramIntent = ((UserRecoverableAuthException) exception).getIntent();
                    activity.startActivityForResult(paramIntent, 1001);
                }
            }
        });
    }
}
