/*
 * Shows the user's history as swipeable pages and passes each session event to the page that is on
 * screen. Each forwarded event looks up the current page's fragment with the adapter's
 * instantiateItem and casts it, so every page fragment must implement both SessionListener and
 * PageFragmentListener. The forwarding handlers read mViewPager and so assume onCreate has already
 * set it. A logout disconnects the session, blanks the stored token and username, and sends the
 * user to the login screen.
 */
package kh.com.sabay.wallet.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;

import app.shop.ui.HistoryPagerAdapter;
import app.pagination.PageFragmentListener;
import app.wallet.session.SessionManager;

import kh.com.sabay.wallet.BaseApp;
import kh.com.sabay.wallet.R;

public class HistoryActivity extends BaseChildActivity implements SessionManager.SessionListener {

    public ViewPager mViewPager;

    /**
     * currentPosition starts at 0, the pager's first page, so the first swipe pauses page 0; for
     * example, selecting page 2 resumes page 2, pauses page 0, then stores 2.
     */
    public ViewPager.OnPageChangeListener pagerFragmentLifecycle = new ViewPager.OnPageChangeListener() {

        public int currentPosition = 0;

        @Override
        public void onPageScrolled(final int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Resume the newly selected page and pause the previously selected one.
            FragmentStatePagerAdapter active = (FragmentStatePagerAdapter) mViewPager.getAdapter();
            ((PageFragmentListener) active.instantiateItem(mViewPager, position)).onResumeFragment(position);
            ((PageFragmentListener) active.instantiateItem(mViewPager, currentPosition)).onPauseFragment(currentPosition);
            // Without this update the next selection would pause a page that is no longer the one
            // shown.
            currentPosition = position;
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * Blanking the username first makes launchLoginActivity always return an intent here, so the
     * login screen is started and this activity finishes.
     */
    private void RetryLogin() {
        SharedPreferences preferences = ((BaseApp) getApplication()).getPrefs();
        preferences.edit().putString("username", "").apply();
        Intent intent = launchLoginActivity();
        if (intent != null) {
            startActivity(intent);
            finish();
        }
    }

    /**
     * Returns a login intent only when the stored username is empty, and null otherwise; CLEAR_TOP
     * removes any activities above an existing LoginActivity in the task.
     */
    private Intent launchLoginActivity() {
        SharedPreferences preferences = ((BaseApp) getApplication()).getPrefs();
        String userName = preferences.getString("username", "");
        if (TextUtils.isEmpty(userName)) {
            Intent intent = new Intent(getBaseContext(), LoginActivity.class);
            // LoginActivity reads this extra and hands it to its pager adapter.
            intent.putExtra("from_login", "main");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            return intent;
        }
        return null;
    }

    @Override
    public void beforeSendMessage() {
        // For a position the adapter already holds, instantiateItem returns the existing fragment,
        // so the event reaches the page on screen rather than a new one.
        FragmentStatePagerAdapter active = (FragmentStatePagerAdapter) mViewPager.getAdapter();
        ((SessionManager.SessionListener) active.instantiateItem(mViewPager, mViewPager.getCurrentItem())).beforeSendMessage();
    }

    @Override
    public int getLayoutResource() {
        return R.layout.activity_history;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarShadow(0.0f);
        // getExtras() must not be null, so callers must start this activity with extras; a missing
        // title falls back to an empty string.
        String title = getIntent().getExtras().getString("title", "");
        setTitle(title);
        // Registers this activity as the session listener, and its callbacks then forward to the
        // pages.
        SessionManager.getInstance(this, this);

        mViewPager = (ViewPager) findViewById(R.id.history_pager);
        HistoryPagerAdapter adapter = new HistoryPagerAdapter(this, getSupportFragmentManager());
        mViewPager.setAdapter(adapter);
        mViewPager.addOnPageChangeListener(pagerFragmentLifecycle);
    }

    @Override
    public void onError(String errorCode, String errorMessage) {
        FragmentStatePagerAdapter active = (FragmentStatePagerAdapter) mViewPager.getAdapter();
        ((SessionManager.SessionListener) active.instantiateItem(mViewPager, mViewPager.getCurrentItem())).onError(errorCode, errorMessage);
    }

    @Override
    public void onGeneralNotifyAvailable(String errorMessage) {
        FragmentStatePagerAdapter active = (FragmentStatePagerAdapter) mViewPager.getAdapter();
        ((SessionManager.SessionListener) active.instantiateItem(mViewPager, mViewPager.getCurrentItem())).onGeneralNotifyAvailable(errorMessage);
    }

    @Override
    public void onLogin() {
        FragmentStatePagerAdapter active = (FragmentStatePagerAdapter) mViewPager.getAdapter();
        ((SessionManager.SessionListener) active.instantiateItem(mViewPager, mViewPager.getCurrentItem())).onLogin();
    }

    @Override
    public void onLogout() {
        // The session is disconnected before the stored credentials are blanked; RetryLogin then
        // blanks the username again and opens the login screen.
        SessionManager.getInstance(this).disconnect();
        SharedPreferences preferences = ((BaseApp) getApplication()).getPrefs();
        preferences.edit().putString("token", "").apply();
        preferences.edit().putString("username", "").apply();
        RetryLogin();
    }

    @Override
    public void onResultAvailable(String result) {
        FragmentStatePagerAdapter active = (FragmentStatePagerAdapter) mViewPager.getAdapter();
        ((SessionManager.SessionListener) active.instantiateItem(mViewPager, mViewPager.getCurrentItem())).onResultAvailable(result);
    }
}
