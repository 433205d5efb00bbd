/*
 * Hosts the reset-password layout as a child screen, recording a "reset password" analytics screen
 * view and a warning log on creation; everything else comes from BaseChildActivity.
 */
package kh.com.sabay.wallet.activities;

import android.os.Bundle;

import app.util.LogUtil;

import kh.com.sabay.wallet.BaseApp;
import kh.com.sabay.wallet.R;

public class MainForgetPasswordActivity extends BaseChildActivity {

    @Override
    public int getLayoutResource() {
        return R.layout.activity_main_forget_password;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BaseApp.getInstance().trackScreen("/screen/phone login/forgot password/reset password","reset password");
        LogUtil.logWarning("TAG","reset password");
    }
}
