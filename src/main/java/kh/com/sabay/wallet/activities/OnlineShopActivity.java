/*
 * Shows the online shop layout as a child screen, tracking and logging the screen view on
 * creation; MainActivity refreshes its fragment when a launch with ONLINE_SHOP_REQUEST_CODE
 * returns.
 */
package kh.com.sabay.wallet.activities;

import android.os.Bundle;

import app.util.LogUtil;

import kh.com.sabay.wallet.BaseApp;
import kh.com.sabay.wallet.R;

public class OnlineShopActivity extends BaseChildActivity {

	public static final int ONLINE_SHOP_REQUEST_CODE = 1790;
	@Override
	public int getLayoutResource()
	{
		return R.layout.activity_online_shop;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtil.logError("TAG","online shop");
		BaseApp.getInstance().trackScreen("/screen/menu/online shop","online shop");
	}

}
