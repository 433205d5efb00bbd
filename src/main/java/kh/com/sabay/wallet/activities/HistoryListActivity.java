/*
 * Shows the history list layout and records a history screen view each time it is created.
 */
package kh.com.sabay.wallet.activities;

import android.os.Bundle;

import app.util.LogUtil;

import kh.com.sabay.wallet.BaseApp;
import kh.com.sabay.wallet.R;

public class HistoryListActivity extends BaseChildActivity {
    @Override
    public int getLayoutResource() {
        return R.layout.activity_history_list;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Screen views are tracked under the path "/screen/menu/history".
        BaseApp.getInstance().trackScreen("/screen/menu/history", "history");
        LogUtil.logWarning("TAG", "history");
    }
}
