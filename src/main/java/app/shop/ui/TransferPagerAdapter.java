/*
 * Creates one transfer page for each entry of the transfer_type string array and passes that entry
 * to the page fragment.
 */
package app.shop.ui;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import kh.com.sabay.wallet.R;
import kh.com.sabay.wallet.fragments.TransferGameFragments;

public class TransferPagerAdapter extends FragmentStatePagerAdapter {
    public Activity activity;

    public TransferPagerAdapter(Activity activity, FragmentManager fm) {
        super(fm);
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return this.activity.getResources().getStringArray(R.array.transfer_type).length;
    }

    @Override
    public Fragment getItem(int position) {
        return TransferGameFragments.newInstance(this.activity.getResources().getStringArray(R.array.transfer_type)[position]);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // transfer_title is indexed by the same position as transfer_type. The two arrays must
        // stay in the same order, and transfer_title must be at least as long.
        return this.activity.getResources().getStringArray(R.array.transfer_title)[position];
    }
}
