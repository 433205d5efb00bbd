/*
 * Shows one shop service, given by the "service_name" and "service_code" extras, as pages of a
 * ViewPager filled by ShopItemPagerAdapter. Every SessionManager callback except onLogout is
 * forwarded to the fragment on the current page, so each page handles its own session traffic
 * while this activity only holds the session. Page changes tell the newly selected page to resume
 * and the previous one to pause through PageFragmentListener, and the page at position 1 is
 * tracked as the service's history screen. On logout the session is closed, stored credentials are
 * cleared, and LoginActivity is started while this activity finishes.
 */
package kh.com.sabay.wallet.activities;

import android.support.v4.view.ViewCompat;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;

import app.shop.ui.ShopItemPagerAdapter;
import app.pagination.PageFragmentListener;
import app.util.LogUtil;
import app.wallet.session.SessionManager;

import kh.com.sabay.wallet.BaseApp;
import kh.com.sabay.wallet.R;

public class OnlineShopItemActivity extends BaseChildActivity implements SessionManager.SessionListener {

    public ViewPager mViewPager;
    public TabLayout slidingTab;
    public SessionManager webSocket;
    public String service_name;
    public String service_code;

    @Override
    public int getLayoutResource()
    {
        return R.layout.activity_online_shop_item;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Precondition: the starting intent must carry extras, since getExtras returns null
        // without them and the next line would then fail.
        Bundle extras = getIntent().getExtras();
        service_name = extras.getString("service_name");
        service_code = extras.getString("service_code");
        setTitle(service_name);
        LogUtil.logWarning("TAG", "online shop/"+service_name);
        BaseApp.getInstance().trackScreen("/screen/menu/online shop/" + service_name, "online shop/"+service_name);

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.online_shop_pager);
        final ShopItemPagerAdapter adapter = new ShopItemPagerAdapter(this, getSupportFragmentManager(),service_code);
        mViewPager.setAdapter(adapter);
        mViewPager.addOnPageChangeListener(pagerFragmentLifecycle);
        // Give the sliding tab the pager
        slidingTab = (TabLayout) findViewById(R.id.sliding_tab);
        // For these five service codes the tab strip is hidden and never linked to the pager.
        if (service_code != null && (service_code.equals("smart") || service_code.equals("cellcard") || service_code.equals("qb")
                || service_code.equals("seatel") || service_code.equals("metfone"))) {
            slidingTab.setVisibility(View.GONE);
        } else {
            if (slidingTab != null) slidingTab.setupWithViewPager(mViewPager);
        }
        // The toolbar shadow is removed and the toolbar elevation given to the tab strip, so the
        // shadow falls below the tabs.
        setToolbarShadow(0f);
        ViewCompat.setElevation(slidingTab, getResources().getDimension(R.dimen.toolbar_elevation));
        webSocket = SessionManager.getInstance(this,this);
    }


    @Override
    public void onResume()
    {
        super.onResume();
        // Sets this activity as listener again on every return to the foreground, so callbacks are
        // forwarded to the visible page.
        webSocket.setListener(this);
    }

    /**
     * instantiateItem returns the fragment the adapter already holds for that position or creates
     * one, and the cast requires every page fragment to implement SessionListener.
     */
    private SessionManager.SessionListener getListener()
    {
        FragmentStatePagerAdapter adapter = (FragmentStatePagerAdapter) mViewPager.getAdapter();
        return (SessionManager.SessionListener) adapter
                .instantiateItem(mViewPager, mViewPager.getCurrentItem());
    }

    /**
     * currentPosition starts at 0, matching the page resumed in onStart. Example: swiping from
     * page 0 to 1 resumes page 1, pauses page 0, stores 1 and tracks the history screen.
     */
    public ViewPager.OnPageChangeListener pagerFragmentLifecycle = new ViewPager.OnPageChangeListener()
    {
        public int currentPosition = 0;
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            //Pause previous position and Resume the selected position
            FragmentStatePagerAdapter adapter = (FragmentStatePagerAdapter) mViewPager.getAdapter();
            PageFragmentListener resumeFragment = (PageFragmentListener) adapter
                    .instantiateItem(mViewPager, position);

            PageFragmentListener pauseFragment = (PageFragmentListener) adapter
                    .instantiateItem(mViewPager, currentPosition);

            // The new page is resumed before the previous one is paused; currentPosition must be
            // updated only after both calls, since the pause uses its old value.
            resumeFragment.onResumeFragment(position);
            pauseFragment.onPauseFragment(currentPosition);
            currentPosition = position;

            if (currentPosition==1){
                BaseApp.getInstance().trackScreen("/screen/menu/online shop/"+ service_name+"/history",
                        "online shop/"+ service_name+"/history");
            }

            if (currentPosition==1)
                LogUtil.logWarning("TAG","online shop/"+ service_name+"/history");
            else LogUtil.logWarning("TAG","online shop/"+ service_name);

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * The first page is resumed on each start, since onPageSelected is not called for the page
     * shown initially.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        FragmentStatePagerAdapter adapter = (FragmentStatePagerAdapter) mViewPager.getAdapter();
        PageFragmentListener resumeFragment = (PageFragmentListener) adapter
                .instantiateItem(mViewPager, 0);
        resumeFragment.onResumeFragment(0);
    }

    /**
     * Each forwarding callback below passes the event unchanged to the fragment on the current
     * page.
     */
    @Override
    public void beforeSendMessage()
    {
        SessionManager.SessionListener listener = getListener();
        if (getListener()!=null) listener.beforeSendMessage();
    }

    @Override
    public void onResultAvailable(String result)
    {
        SessionManager.SessionListener listener = getListener();
        if(getListener() != null) listener.onResultAvailable(result);
    }

    @Override
    public void onLogin()
    {
        SessionManager.SessionListener listener = getListener();
        if (getListener() != null) listener.onLogin();
    }

    /**
     * Closes the session and clears token and username, so RetryLogin finds no username and opens
     * LoginActivity.
     */
    @Override
    public void onLogout()
    {
        SessionManager.getInstance(this).disconnect();
        SharedPreferences prefs = ((BaseApp) getApplication()).getPrefs();
        prefs.edit().putString("token", "").apply();
        prefs.edit().putString("username", "").apply();
        RetryLogin();
    }

    private void RetryLogin(){
        ((BaseApp) getApplication()).getPrefs().edit().putString("username", "").apply();
        Intent intent = launchLoginActivity();
        if (intent != null){
            startActivity(intent);
            finish();
        }
    }
    /**
     * Returns a login intent only when the stored username is empty or absent, with the string
     * "main" under "from_login"; FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing
     * LoginActivity in the task.
     */
    private Intent launchLoginActivity()
    {
        if (TextUtils.isEmpty(((BaseApp) getApplication()).getPrefs().getString("username", ""))) {
            Intent loginIntent = new Intent(getBaseContext(), LoginActivity.class);
                loginIntent.putExtra("from_login", "main");
                loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            return loginIntent;
        }
        return null;
    }

    @Override
    public void onError(String action, String msg)
    {
        final SessionManager.SessionListener listener = getListener();
        if (getListener() != null)
            listener.onError(action, msg);
    }

    @Override
    public void onGeneralNotifyAvailable(String msg)
    {
        final SessionManager.SessionListener listener = getListener();
        if(getListener() != null) listener.onGeneralNotifyAvailable(msg);
    }

}
