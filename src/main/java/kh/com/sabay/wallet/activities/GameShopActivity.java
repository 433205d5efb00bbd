package kh.com.sabay.wallet.activities;

import android.os.Bundle;

import kh.com.sabay.wallet.R;
import kh.com.sabay.wallet.fragments.OnlineShopFragment;

import app.util.LogUtil;

public class GameShopActivity extends BaseChildActivity {

  @Override public int getLayoutResource() {
    return R.layout.activity_game_shop;
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    LogUtil.logError("TAG", "online shop");

    // The fragment is never popped, and committing after the state has been saved does not throw.
    // A recreated screen keeps the fragment the system restored.
    if (savedInstanceState != null) return;
    getSupportFragmentManager()
        .beginTransaction()
        .add(R.id.container, OnlineShopFragment.newInstance("gameshop"))
        .disallowAddToBackStack()
        .commitAllowingStateLoss();
  }

  /**
   * Back closes the screen directly instead of popping fragments.
   */
  @Override public void onBackPressed() {
    finish();
  }
}
