/*
 * Builds the pages for one card type: a purchase page, plus a history page for non-telco types.
 * Each page is created with the card type as its argument.
 */
package app.shop.ui;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import kh.com.sabay.wallet.R;
import kh.com.sabay.wallet.fragments.OnlineShopItemFragment;
import kh.com.sabay.wallet.fragments.OnlineShopItemHistoryFragment;

public class ShopItemPagerAdapter extends FragmentStatePagerAdapter {
    public Activity activity;
    public String cardType;

    public ShopItemPagerAdapter(Activity activity, FragmentManager fm, String cardType) {
        super(fm);
        this.activity = activity;
        this.cardType = cardType;
    }

    @Override
    public int getCount() {
        // telco cards only get the purchase page, no history page
        if (cardType.equals("smart") || cardType.equals("cellcard") || cardType.equals("qb") || cardType.equals("seatel") || cardType.equals("metfone"))

            return 1;

        else

            return 2;
    }

    @Override
    public Fragment getItem(int position) {
        // Position 0 is the purchase fragment and 1 is the history fragment. For telco types
        // getCount is 1, so only position 0 is requested.
        switch (position) {
            case 0:
                return OnlineShopItemFragment.newInstance(cardType);
            case 1:
                return OnlineShopItemHistoryFragment.newInstance(cardType);
            default:
                return null;
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles come from the purchase_title array by position, so it needs at least as many
        // entries as getCount returns.
        return this.activity.getResources().getStringArray(R.array.purchase_title)[position];
    }
}
