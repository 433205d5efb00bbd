package app.shop.ui;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import kh.com.sabay.wallet.R;
import kh.com.sabay.wallet.fragments.HistoryFragment;
import kh.com.sabay.wallet.fragments.LogHistoryFragment;

/**
 * Shows pageCount pages, which starts at 1. The history_title array needs at least pageCount
 * entries.
 */
public class HistoryPagerAdapter extends FragmentStatePagerAdapter {

    public int pageCount = 1;
    public Activity activity;

    public HistoryPagerAdapter(Activity activity, FragmentManager fm) {
        super(fm);
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public Fragment getItem(int pos) {
        String type = activity.getIntent().getStringExtra("type");
        // The page shows the type of the history row that opened the activity. Only the "log"
        // type gets its own fragment. Every other type string is handed to HistoryFragment.
        if (type.equals("log")) {
            return new LogHistoryFragment();
        } else {
            return HistoryFragment.newInstance(type);
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return activity.getResources().getStringArray(R.array.history_title)[position];
    }
}
