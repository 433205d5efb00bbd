/*
 * Shows the help layout as a child screen and, when created, reports it to both analytics trackers
 * and logs a warning.
 */
package kh.com.sabay.wallet.activities;

import android.os.Bundle;

import kh.com.sabay.wallet.BaseApp;
import kh.com.sabay.wallet.R;

import app.util.LogUtil;

public class HelpActivity extends BaseChildActivity {

  @Override
  public int getLayoutResource() {
    return R.layout.activity_help;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    BaseApp.getInstance().trackScreen("/screen/menu/help", "help");
    LogUtil.logWarning("TAG", "help");
  }
}
