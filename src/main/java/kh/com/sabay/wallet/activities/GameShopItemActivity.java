/*
 * Child screen that reuses the game shop layout to host a GameShopItemFragment built from the
 * launching intent's extras, with the service_name extra as its title.
 */
package kh.com.sabay.wallet.activities;

import android.os.Bundle;

import kh.com.sabay.wallet.R;
import kh.com.sabay.wallet.fragments.GameShopItemFragment;

public class GameShopItemActivity extends BaseChildActivity {

  @Override public int getLayoutResource() {
    return R.layout.activity_game_shop;
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (getIntent().getExtras() != null) {
      setTitle(getIntent().getExtras().getString("service_name"));
      // A recreated screen keeps the fragment the system restored.
      if (savedInstanceState != null) return;
      getSupportFragmentManager()
          .beginTransaction()
          .add(R.id.container, GameShopItemFragment.newInstance(getIntent().getExtras()))
          .disallowAddToBackStack()
          .commitAllowingStateLoss();
    } else {
      // With no extras there is nothing to show, so the screen leaves through default back
      // handling without adding a fragment.
      onBackPressed();
    }
  }
}
