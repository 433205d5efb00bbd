/*
 * Shows the settings layout as a child screen; each creation records a settings screen view for
 * tracking and writes a warning-level log entry.
 */
package kh.com.sabay.wallet.activities;

import android.os.Bundle;

import app.util.LogUtil;

import kh.com.sabay.wallet.BaseApp;
import kh.com.sabay.wallet.R;

public class SettingsActivity extends BaseChildActivity {

    @Override
    public int getLayoutResource() {
        return R.layout.activity_settings;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BaseApp.getInstance().trackScreen("/screen/menu/setting", "setting");
        LogUtil.logWarning("TAG", "setting");
    }

}
