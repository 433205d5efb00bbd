/*
 * Shows the security layout without a toolbar shadow, and on a retry request only hides the base
 * activity's overlay without reloading anything.
 */
package kh.com.sabay.wallet.activities;

import android.os.Bundle;

import kh.com.sabay.wallet.R;

public class SecurityActivity extends BaseActivity {

    @Override
    public int getLayoutResource() {
        return R.layout.activity_security;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarShadow(0);
    }

    @Override
    public void onRetryData() {
        hideOverlay();
    }

}
