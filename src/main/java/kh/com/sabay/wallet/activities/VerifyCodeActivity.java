/*
 * Hosts VerifyCodeFragment for the step where the user enters a verification code during phone
 * login, and logs the screen when it is created. Both the back key and the toolbar home button
 * send the user to LoginActivity without animation.
 */
package kh.com.sabay.wallet.activities;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import app.util.LogUtil;

import kh.com.sabay.wallet.BaseApp;
import kh.com.sabay.wallet.R;
import kh.com.sabay.wallet.fragments.VerifyCodeFragment;

public class VerifyCodeActivity extends BaseChildActivity {

    public int REQUEST_CODE_SOME_FEATURES_PERMISSIONS = 99;

    public BroadcastReceiver smsReceiver;
    public IntentFilter filter;

    @Override
    public int getLayoutResource() {
        return R.layout.activity_get_verify_code;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BaseApp.getInstance().trackScreen("/screen/phone login/verify code", "verify code");
        LogUtil.logWarning("TAG", "verify code");
        // A recreated screen keeps the restored fragment, and with it the code being entered.
        if (savedInstanceState == null) showFragment();
    }

    @Override
    public void onBackPressed() {
        // Starts LoginActivity without animation and finishes this screen, so going back from here
        // always lands on login rather than on whatever screen was below.
        Intent intent = new Intent(this, LoginActivity.class);
        overridePendingTransition(0,0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();
        startActivity(intent);
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Home goes through the same back handling, so both controls lead to LoginActivity.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    public void showFragment(){
        VerifyCodeFragment fragment = VerifyCodeFragment.newInstance();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // replace removes any fragment already in fragment_container before adding this one under
        // the tag fragment.
        transaction.replace(R.id.fragment_container, fragment, "fragment");
        transaction.commit();
    }
}
