/*
 * Hosts a two-page transfer screen, with coin on page 0 and gold on page 1, in a ViewPager fed by
 * TransferPagerAdapter. A header above the pager shows balances, VIP points, the user's name and
 * ID, and a blurred avatar background. Session events from SessionManager are passed on to
 * whichever page fragment is currently selected. A logout clears the stored token and username and
 * sends the user back to login. The header is rebuilt from UserSessionCache on every resume and on
 * each general notification, and page changes recolour the header and tell the pages to resume or
 * pause through PageFragmentListener.
 */
package kh.com.sabay.wallet.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.graphics.Palette;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fivehundredpx.android.blur.BlurringView;

import app.shop.ui.TransferPagerAdapter;
import app.pagination.PageFragmentListener;
import app.wallet.cache.UserSessionCache;
import app.util.ImageCodec;
import app.util.CircleDrawable;
import app.wallet.session.SessionManager;
import app.util.NumberFormatUtil;

import kh.com.sabay.wallet.BaseApp;
import kh.com.sabay.wallet.R;
import kh.com.sabay.wallet.models.HeaderInfo;
import kh.com.sabay.wallet.models.UserProfile;

public class TransferGameActivity extends BaseChildActivity implements SessionManager.SessionListener, View.OnClickListener {

    /**
     * Obtained in onCreate with this activity passed in as the receiver of its session callbacks.
     */
    public SessionManager webSocket;
    public ViewPager mViewPager;
    public ImageView coinIndicator, goldIndicator;
    public TextView txt_username, txt_user_id, coin_info, gold_info,vip_info;
    public ImageView profile_picture_holder;

    public ImageView mBlurredView;
    public BlurringView mBlurringView;


    /**
     * Leaves this screen only when launchLoginActivity returns an intent; while a username is
     * still stored it does nothing and the user stays here.
     */
    private void RetryLogin() {
        Intent intent = launchLoginActivity();
        if (intent != null) {
            startActivity(intent);
            finish();
        }
    }

    /**
     * Builds the login intent only when the stored username is empty or missing. CLEAR_TOP brings
     * an existing LoginActivity forward and drops the activities above it, and the from_login
     * extra is set to main for LoginActivity to read.
     */
    private Intent launchLoginActivity() {
        if (TextUtils.isEmpty(((BaseApp) getApplication()).getPrefs().getString("username", ""))) {
            Intent intent = new Intent(getBaseContext(), LoginActivity.class);
            intent.putExtra("from_login", "main");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            return intent;
        } else {
            return null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarShadow(0f);

        // Registers this activity as the session listener, so the callbacks below receive session
        // events.
        webSocket = SessionManager.getInstance(this, this);

        mViewPager = (ViewPager) findViewById(R.id.transfer_game_pager);

        if (mViewPager != null) {
            // Keeps the header colours and the pause and resume of pages in step with swipes and
            // tab taps.
            mViewPager.addOnPageChangeListener(pagerFragmentLifecycle);
        }

        TransferPagerAdapter transferPagerAdapter = new TransferPagerAdapter(this, getSupportFragmentManager());

        coinIndicator = (ImageView) findViewById(R.id.coin_indicator);
        goldIndicator = (ImageView) findViewById(R.id.gold_indicator);

        // Tapping either indicator image switches pages through onClick, the same as tapping its
        // tab row.
        coinIndicator.setOnClickListener(this);
        goldIndicator.setOnClickListener(this);

        LinearLayout coinTab = (LinearLayout) findViewById(R.id.coin_tab);
        LinearLayout goldTab = (LinearLayout) findViewById(R.id.gold_tab);

        if (coinTab != null)
            coinTab.setOnClickListener(this);

        if (goldTab != null)
            goldTab.setOnClickListener(this);

        // Unlike the listener step above, this assumes the layout provides transfer_game_pager.
        mViewPager.setAdapter(transferPagerAdapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.sliding_tab_transfer);
        if (tabLayout != null) {
            // Ties the tab titles and tab taps to the pager's pages.
            tabLayout.setupWithViewPager(mViewPager);
        }

        txt_username = (TextView) findViewById(R.id.txt_username);
        txt_user_id = (TextView) findViewById(R.id.txt_user_id);
        coin_info = (TextView) findViewById(R.id.coin_info);
        gold_info = (TextView) findViewById(R.id.gold_info);
        vip_info = (TextView) findViewById(R.id.vip_info);
        profile_picture_holder = (ImageView) findViewById(R.id.profile_picture_holder);
        profile_picture_holder.setOnClickListener(this);

        mBlurredView = (ImageView) findViewById(R.id.blurred_view);
        mBlurringView = (BlurringView) findViewById(R.id.blurring_view);
        if (mBlurringView != null) {
            // The BlurringView draws a blurred copy of mBlurredView, which updateUI later fills
            // with the avatar.
            mBlurringView.setBlurredView(mBlurredView);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the header each time the screen comes back, so balances changed elsewhere are
        // shown.
        updateUI();
    }


    @Override
    public void onError(String errorCode, String msg) {
        // instantiateItem on a FragmentStatePagerAdapter returns the fragment already held for
        // that position or creates one. Each page fragment must therefore implement
        // SessionListener, or the cast throws.
        FragmentStatePagerAdapter adapter = (FragmentStatePagerAdapter) mViewPager.getAdapter();
        ((SessionManager.SessionListener) adapter.instantiateItem(mViewPager, mViewPager.getCurrentItem())).onError(errorCode, msg);
    }

    @Override
    public void onLogin() {
        FragmentStatePagerAdapter adapter = (FragmentStatePagerAdapter) mViewPager.getAdapter();
        ((SessionManager.SessionListener) adapter.instantiateItem(mViewPager, mViewPager.getCurrentItem())).onLogin();
    }

    @Override
    public void onGeneralNotifyAvailable(String msg) {
        // Forwards the notice first, then refreshes the header from the cache so new balances
        // appear.
        FragmentStatePagerAdapter adapter = (FragmentStatePagerAdapter) mViewPager.getAdapter();
        ((SessionManager.SessionListener) adapter.instantiateItem(mViewPager, mViewPager.getCurrentItem())).onGeneralNotifyAvailable(msg);
        updateUI();
    }

    @Override
    public void onLogout() {
        // Disconnects before clearing the token and username; because the username is now empty,
        // RetryLogin opens the login screen and finishes this one.
        SessionManager.getInstance(this).disconnect();
        SharedPreferences prefs = ((BaseApp) getApplication()).getPrefs();
        // Uses two separate edits, each applied asynchronously; both keys become empty strings
        // rather than being removed.
        prefs.edit().putString("token", "").apply();
        prefs.edit().putString("username", "").apply();
        RetryLogin();
    }

    @Override
    public void onResultAvailable(String msg) {
        FragmentStatePagerAdapter adapter = (FragmentStatePagerAdapter) mViewPager.getAdapter();
        ((SessionManager.SessionListener) adapter.instantiateItem(mViewPager, mViewPager.getCurrentItem())).onResultAvailable(msg);
    }

    @Override
    public void beforeSendMessage() {
        FragmentStatePagerAdapter adapter = (FragmentStatePagerAdapter) mViewPager.getAdapter();
        ((SessionManager.SessionListener) adapter.instantiateItem(mViewPager, mViewPager.getCurrentItem())).beforeSendMessage();
    }

    @Override
    public int getLayoutResource() {
        return R.layout.activity_transfer_game;
    }

    @Override
    public void onClick(View v) {
        // Icon and row of each tab both switch pages.
        switch (v.getId()) {
            case R.id.coin_indicator:
            case R.id.coin_tab: {
                // Page 0 is the coin page and page 1 the gold page, matching the positions used in
                // setColor.
                mViewPager.setCurrentItem(0);
            }
            break;
            case R.id.gold_indicator:
            case R.id.gold_tab: {
                mViewPager.setCurrentItem(1);
            }
            break;
            case R.id.profile_picture_holder: {
                startActivity(new Intent(this, ProfileActivity.class));
            }
            break;

        }
    }

    /**
     * Reads the cached header, profile and photo, writes the balances and name, and recolours the
     * header for the current page before loading the avatar. Either cached object may be null, in
     * which case its fields keep their previous text.
     */
    public void updateUI() {

        HeaderInfo headerInfo = UserSessionCache.getHeaderInfo();
        UserProfile userProfile = UserSessionCache.getUserProfile();
        String photoUrl = UserSessionCache.getPhoto();

        if (headerInfo != null) {
            // Coin and gold pass through formatDigitsSpaced, while VIP points are shown
            // unformatted.
            coin_info.setText(NumberFormatUtil.formatDigitsSpaced(String.valueOf(headerInfo.coin)));
            gold_info.setText(NumberFormatUtil.formatDigitsSpaced(String.valueOf(headerInfo.gold)));
            vip_info.setText(String.valueOf(headerInfo.vip_point));
        }
        if (userProfile != null) {
            String fullname = userProfile.getName();
            String userId = NumberFormatUtil.formatThousands(userProfile.getUserID());
            // When the stored login username differs from the profile name, the ID gets an ID
            // prefix; otherwise only the formatted number is shown.
            String username = ((BaseApp) getApplication()).getPrefs().getString("username", "");
            if (!username.equals(userProfile.getName())) {
                fullname = userProfile.getName();
                userId = String.format("ID %s", NumberFormatUtil.formatThousands(userProfile.getUserID()));
            }

            txt_username.setText(fullname);
            txt_user_id.setText(userId);
        }

        vip_info.setTextColor(ContextCompat.getColor(this, R.color.divider));
        // setColor also logs a screen view for the page that is currently shown.
        setColor(mViewPager.getCurrentItem(),false);

        Bitmap bitmap = null;
        // An empty photo string, or one that decodes to nothing, falls back to the bundled avatar,
        // so the drawable and Palette below get a bitmap.
        if (photoUrl != null && !TextUtils.isEmpty(photoUrl)) {
            bitmap = ImageCodec.decodeImage(photoUrl);
        }
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.avatar);
        }

        profile_picture_holder.setImageDrawable(new CircleDrawable(bitmap));

        // Picks the blur overlay tint from the number of pixels sharing the dominant colour: a
        // population of 1500 gives blur_dark and 800 gives blur_grey. Without a dominant swatch
        // the overlay colour stays as it was.
        Palette palette = Palette.from(bitmap).generate();
        if (palette.getDominantSwatch() != null) {
            int population = palette.getDominantSwatch().getPopulation();
            int color = ContextCompat.getColor(this, population > 1000 ? R.color.blur_dark : R.color.blur_grey);
            mBlurringView.setOverlayColor(color);
        }

        BaseApp.getInstance().trackScreen("/screen/menu/transfer/coin", "transfer/coin");
        // The same bitmap feeds the source view of the blur, and invalidate makes the BlurringView
        // redraw its blurred copy.
        mBlurredView.setImageBitmap(bitmap);
        mBlurredView.setVisibility(View.VISIBLE);
        mBlurringView.setVisibility(View.VISIBLE);
        mBlurringView.invalidate();
    }

    /**
     * Highlights the selected page's balance with the primary colour and the solid indicator, dims
     * the other balance, and logs a screen view for that page. Positions other than 0 and 1 change
     * nothing.
     */
    private void setColor(int position, boolean ischange) {
        switch (position) {
            case 0: {
                BaseApp.getInstance().trackScreen("/screen/menu/transfer/coin", "transfer/coin");
                coin_info.setTextColor(ContextCompat.getColor(this, R.color.myPrimaryColor));
                gold_info.setTextColor(ContextCompat.getColor(this, R.color.divider));
                coinIndicator.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.sold));
                goldIndicator.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.light_indicator));
            }
            break;
            case 1: {
                BaseApp.getInstance().trackScreen("/screen/menu/transfer/gold", "transfer/gold");
                coin_info.setTextColor(ContextCompat.getColor(this, R.color.divider));
                gold_info.setTextColor(ContextCompat.getColor(this, R.color.myPrimaryColor));
                goldIndicator.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.sold));
                coinIndicator.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.light_indicator));
            }
            break;

        }
    }
    /**
     * Remembers the last selected page in currentPosition, starting at 0, so the page being left
     * can be paused.
     */
    public ViewPager.OnPageChangeListener pagerFragmentLifecycle = new ViewPager.OnPageChangeListener() {
        public int currentPosition = 0;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            FragmentStatePagerAdapter adapter = (FragmentStatePagerAdapter)mViewPager.getAdapter();
            Fragment fragment = (Fragment)adapter.instantiateItem(mViewPager, position);
            // Looked up through the activity's window rather than the fragment's own view; the
            // field is shown only on the gold page.
            EditText edtGold = (EditText)fragment.getActivity().findViewById(R.id.ed_gold_field);
            if (position == 0 ){
                edtGold.setVisibility(View.GONE);
            }
            if (position == 1) {
                edtGold.setVisibility(View.VISIBLE);
            }
            setColor(position,true);
            ((PageFragmentListener)fragment).onResumeFragment(position);
            // pause the previously selected page

            ((PageFragmentListener)adapter.instantiateItem(mViewPager, currentPosition)).onPauseFragment(currentPosition);

            // Updated last, so the next selection pauses this page.
            currentPosition = position;
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };
}
