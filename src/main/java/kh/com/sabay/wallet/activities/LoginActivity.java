/*
 * Runs the login screen as a pager of login pages and sets up the sign-in services behind it. On
 * creation it blanks the stored login type and push tokens, and may hand straight back to a
 * calling app. It starts push registration and listens for the "registrationComplete" local
 * broadcast only between onResume and onPause. When no Google account is cached, it also starts
 * Google sign-in. Activity results and permission results are passed on to the adapter's current
 * fragment, and the back key returns to page 0 before leaving.
 */
package kh.com.sabay.wallet.activities;

import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewCompat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.widget.Toast;

import com.github.ksoichiro.android.observablescrollview.ScrollUtils;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import app.shop.ui.LoginPagerAdapter;
import app.pagination.CurrentItemCallback;
import app.pagination.PageFragmentListener;
import app.util.LogUtil;
import app.util.PlayServicesUtil;

import kh.com.sabay.wallet.BaseApp;
import kh.com.sabay.wallet.R;

/**
 * Implements CurrentItemCallback so its pages can move the pager through setCurrentItem.
 */
public class LoginActivity extends BaseActivity implements CurrentItemCallback {
    public static final String TAG = LoginActivity.class.getSimpleName();
    public ViewPager mViewPager;
    public BroadcastReceiver mRegistrationBroadcastReceiver;
    public LoginPagerAdapter mAdapter;
    public SharedPreferences mPreferences;
    /**
     * Request code that onActivityResult matches to recognise the Google sign-in result.
     */
    public static final int RC_SIGN_IN = 100;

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
            currentPosition = position;
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * getResult throws ApiException when sign-in failed, and only the status code is logged; on
     * success the log shows only whether an ID token exists, never the token itself.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
            try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            if (account != null)
                Log.w(TAG, "auth_token=" + (account.getIdToken() != null ? "[redacted]" : "null"));

        } catch (ApiException e) {
            Log.w(TAG, "signInResult:failed code=" + e.getStatusCode());
        }
    }
    /**
     * Returns null when no package is named or it has no launch intent; the extra is added only
     * when an intent exists.
     */
    private Intent launchThirdActivityNullToken(String packageName) {
        LogUtil.logError("Login", "activity");
        Intent intent = packageName == null ? null : getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null)
            intent.putExtra("fromLogin", true);
        return intent;
    }

    public static final int LOGIN_REQUEST_CODE = 1689;
    @Override
    public int getLayoutResource() {
        return R.layout.activity_login;
    }

    public SharedPreferences getPreferences() {
        return mPreferences;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the sign-in result is parsed here, but every result, including that one, is also
        // passed to the current page below.
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }

        Fragment fragment = mAdapter.getCurrentFragment();
        if(fragment != null)
            fragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back leaves only from the first page; from any other page, for example page 2, it jumps
        // straight to page 0 rather than to the previous page.
        if (mViewPager.getCurrentItem() == 0)
            super.onBackPressed();
        else
            mViewPager.setCurrentItem(0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((BaseApp) getApplication()).trackScreen("/screen/phone login", "phone login");
        LogUtil.logDebug("APP_NAME", "phone login");

        // mPreferences must be set before getPreferences or the broadcast receiver read it.
        mPreferences = ((BaseApp) getApplication()).getPrefs();
        // Each new login screen starts with the login type and the device and FCM tokens blanked,
        // each through its own apply.
        mPreferences.edit().putString("LOGIN_TYPE", "").apply();
        mPreferences.edit().putString("device_token", "").apply();
        mPreferences.edit().putString("fcm_token", "").apply();

        getToolbarView().setBackgroundColor(ScrollUtils.getColorWithAlpha(0.0f,
                android.support.v4.content.ContextCompat.getColor(this, R.color.myPrimaryColor)));
        ViewCompat.setElevation(findViewById(R.id.fake_toolbar), getResources().getDimension(R.dimen.toolbar_elevation));

        // When the extra is absent, "main" is used, which is the same value HistoryActivity sends.
        String from_login = getIntent().getStringExtra("from_login") != null ?
                getIntent().getStringExtra("from_login") : "main";

        // When another app opened this screen, control is handed back to that app's launch intent.
        // finish() does not end onCreate, so the setup below still runs.
        if (getIntent().getExtras()!=null && getIntent().getExtras().getBoolean("fromThirdAppTrue", false)) {
            Intent caller = launchThirdActivityNullToken(getIntent().getStringExtra("package"));
            if (caller != null)
                startActivity(caller);
            finish();
        }

        // When registration completes, the progress wheel is hidden, and a toast is shown unless
        // "sentTokenToServer" is stored as true.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                setProgressWheelVisibility(false);
                if (!mPreferences.getBoolean("sentTokenToServer", false))
                    Toast.makeText(context, R.string.connect_google_gcm, Toast.LENGTH_SHORT).show();
            }
        };

        // The receiver above reacts to the "registrationComplete" broadcast while the screen is
        // resumed.
        PlayServicesUtil.startRegistrationService(this);

        mViewPager = (ViewPager) findViewById(R.id.home_pager);
        mAdapter = new LoginPagerAdapter(getSupportFragmentManager(),from_login);
        mViewPager.setAdapter(mAdapter);

        // Sign-in is started only when no account is cached, and its result returns through
        // onActivityResult with RC_SIGN_IN.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
        if (account == null) {
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestIdToken("YOUR_CLIENT_ID.apps.googleusercontent.com")
                    .build();

            Intent signInIntent = GoogleSignIn.getClient(this, gso).getSignInIntent();
            startActivityForResult(signInIntent, RC_SIGN_IN);
        }
    }

    @Override
    public void onPause() {
        // Unregistering here matches the registration in onResume, so the receiver is active only
        // while the screen is in the foreground.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Permission results are forwarded in the same way as activity results, so the page that
        // asked can handle them.
        Fragment fragment = mAdapter.getCurrentFragment();
        if(fragment != null)
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("registrationComplete"));
    }

    @Override
    public void onRetryData() {
        // Retrying only hides the overlay.
        hideOverlay();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The page lifecycle listener is passed to the pager here, once however often it starts.
        mViewPager.removeOnPageChangeListener(pagerFragmentLifecycle);
        // The same listener object is kept across restarts, so its currentPosition keeps the last
        // selected page.
        mViewPager.addOnPageChangeListener(pagerFragmentLifecycle);
    }

    @Override
    public void setCurrentItem(int item) {
        // Selecting a page triggers onPageSelected, so the lifecycle listener resumes the new page
        // and pauses the old one once onStart has added it.
        mViewPager.setCurrentItem(item);
    }
}
