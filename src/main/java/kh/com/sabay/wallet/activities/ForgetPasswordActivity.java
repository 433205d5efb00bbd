/*
 * Shows the forgot-password layout as a child screen and, when created, reports the screen to both
 * analytics trackers and logs a warning.
 */
package kh.com.sabay.wallet.activities;

import android.os.Bundle;

import kh.com.sabay.wallet.BaseApp;
import kh.com.sabay.wallet.R;

import app.util.LogUtil;

public class ForgetPasswordActivity extends BaseChildActivity {
  @Override public int getLayoutResource() {
    return R.layout.activity_forget_password;
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    BaseApp.getInstance().trackScreen("/screen/password login/forgot password", "forgot password");
    LogUtil.logWarning("TAG", "forgot password");
  }
}
