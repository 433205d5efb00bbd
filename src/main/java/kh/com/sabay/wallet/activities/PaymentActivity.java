/*
 * Shows a payment screen as a single PaymentFragment in the fragment container. The fragment gets
 * a payment id from a "trx_key_result" extra or from a launch URI. If no username is stored,
 * LoginActivity is opened first, and a successful login result then adds the fragment. The field
 * from is both the screen type and the fragment's tag. While it is "payment" or "reload", local
 * "trx_key_result" broadcasts are passed to the fragment's updateUI. onNewIntent reloads the same
 * fragment with a new id.
 */
package kh.com.sabay.wallet.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;

import app.util.LogUtil;

import kh.com.sabay.wallet.BaseApp;
import kh.com.sabay.wallet.R;
import kh.com.sabay.wallet.fragments.PaymentFragment;

public class PaymentActivity extends BaseChildActivity {

    /**
     * Argument key under which switchFragment hands payment_id to PaymentFragment.
     */
    public static final String ARG_PAYMENT_ID = "payment_id";
    public static final String FROM = "from";
    public static final int PAYMENT_REQUEST_CODE = 1789;

    /**
     * Comes from the "trx_key_result" extra when present, otherwise from the launch URI; it is
     * null when neither exists.
     */
    public String payment_id;
    public View customToolbar;

    /**
     * Used as the fragment tag and as the screen type. onCreate assigns it three times: from the
     * extra, then "payment" inside launchLoginActivity, then from the extra again.
     */
    public String from;
    public BroadcastReceiver mBroadcastReceiver;

    @Override
    public int getLayoutResource() {
        return R.layout.activity_payment;
    }

    /**
     * Only a successful return from LoginActivity shows the payment screen; any other result,
     * including a cancelled login, changes nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == LoginActivity.LOGIN_REQUEST_CODE && resultCode == RESULT_OK) {
            switchFragment();
        }
    }

    /**
     * Back always reports RESULT_CANCELED to the caller and closes, without the default back
     * handling.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarShadow(0);
        customToolbar = findViewById(R.id.toolbar);

        from = getIntent().getStringExtra(FROM);
        if (from != null) {
            if (from.equalsIgnoreCase("reload")) {
                customToolbar.setBackgroundResource(R.color.reloadPrimaryColor);
                BaseApp.getInstance().trackScreen("/screen/menu/reload coin", "reload coin");
                LogUtil.logWarning("TAG", "reload coin");
            } else {
                BaseApp.getInstance().trackScreen("/screen/menu/request token", "request token");
                LogUtil.logWarning("TAG", "request token");
            }
        }

        // A transaction key in the extras takes precedence over the launch URI.
        if (getIntent().getStringExtra("trx_key_result") != null) {
            payment_id = getIntent().getStringExtra("trx_key_result");
        } else {
            String paymentURL = getIntent().getDataString();
            if (paymentURL != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            }
            payment_id = getPaymentID(paymentURL);
        }

        // launchLoginActivity must run before switchFragment here because it sets from to
        // "payment", so a fragment added now gets that tag.
        Intent intent = launchLoginActivity();
        if (intent != null) {
            startActivityForResult(intent, LoginActivity.LOGIN_REQUEST_CODE);
        } else {
            switchFragment();
        }

        // Resets from to the caller's extra, which may be null or differ from "payment". onStart,
        // the receiver and later switchFragment calls look the fragment up by this value.
        if (getIntent() != null) {
            from = getIntent().getStringExtra(FROM);
        }

        // Forwards each local "trx_key_result" broadcast to the fragment under the current from
        // tag. Nothing happens when no such fragment exists.
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (checkFragmentInstance()) {
                    PaymentFragment fragment = (PaymentFragment) getSupportFragmentManager().findFragmentByTag(from);
                    fragment.updateUI(intent);
                }
            }
        };
    }

    private boolean checkFragmentInstance() {
        return getSupportFragmentManager().findFragmentByTag(from) != null;
    }

    /**
     * Removes every occurrence of the scheme text, not only a leading one; null in gives null out.
     */
    private String getPaymentID(String paymentURL) {
        if (paymentURL != null) {
            return paymentURL.replace("sabaywallet://", "");
        } else {
            return null;
        }
    }

    /**
     * A new transaction key reuses this screen: the existing fragment reloads through requestData,
     * or a new one is added. Intents without the key are ignored.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent.getStringExtra("trx_key_result") != null) {
            payment_id = intent.getStringExtra("trx_key_result");
            switchFragment();
        }
    }

    /**
     * Registers only for "payment" or "reload", compared case-insensitively, while onStop
     * unregisters on every stop.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (from != null && (from.equalsIgnoreCase("payment") || from.equalsIgnoreCase("reload"))) {
            LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, new IntentFilter("trx_key_result"));
        }
    }

    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        super.onStop();
    }

    /**
     * Checking user session and return login activity
     */
    private Intent launchLoginActivity() {
        // Overwrites from as a side effect before checking anything. An empty or missing stored
        // username returns a login intent carrying from_login "payment"; a stored username returns
        // null.
        from = "payment";
        SharedPreferences preferences = ((BaseApp) getApplication()).getPrefs();
        if (TextUtils.isEmpty(preferences.getString("username", ""))) {
            Intent intent = new Intent(this, LoginActivity.class);
            LogUtil.logDebug("Payment", from);
            intent.putExtra("from_login", from);
            return intent;
        } else {
            return null;
        }
    }

    /**
     * Start displaying payment fragment
     */
    private void switchFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (!checkFragmentInstance()) {
            Fragment fragment = new PaymentFragment();
            Bundle bundle = new Bundle();
            bundle.putString(ARG_PAYMENT_ID, payment_id);
            fragment.setArguments(bundle);

            // commitAllowingStateLoss lets this run from onActivityResult or onNewIntent even
            // after state was saved; such a change may be lost if the activity is recreated.
            fragmentManager.beginTransaction()
                    .replace(R.id.fragment_container, fragment, from)
                    .commitAllowingStateLoss();
        } else {
            // An existing fragment keeps its original arguments, so the current payment_id reaches
            // it only through requestData.
            PaymentFragment fragment = (PaymentFragment) fragmentManager.findFragmentByTag(from);
            fragment.requestData(payment_id);
        }
    }

}
