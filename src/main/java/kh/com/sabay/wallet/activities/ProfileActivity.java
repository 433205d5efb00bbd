/*
 * Hosts the profile screen as one ProfileFragment tagged "profile", driven by callbacks from the
 * shared SessionManager. After login, onLogin requests header info, and that result triggers the
 * profile and photo requests. When the photo or status result arrives, or the loading overlay
 * finishes hiding, the fragment is added or refreshed. Session errors and notices become toasts,
 * snackbars or dialogs, and they hide the progress wheel that beforeSendMessage showed. Activity
 * results, permission answers and back presses are routed to the fragment, and a logout clears the
 * stored session and sends the user to login.
 */
package kh.com.sabay.wallet.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.github.ksoichiro.android.observablescrollview.ScrollUtils;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import app.wallet.cache.UserSessionCache;
import app.wallet.session.SessionManager;
import app.util.DialogHelper;
import app.util.ImageCodec;
import app.util.LogUtil;
import app.util.ToastHelper;
import app.util.ViewAnimUtil;

import java.io.IOException;
import java.net.URL;
import java.util.List;

import kh.com.sabay.wallet.BaseApp;
import kh.com.sabay.wallet.R;
import kh.com.sabay.wallet.fragments.BaseFragment;
import kh.com.sabay.wallet.fragments.ProfileFragment;
import kh.com.sabay.wallet.models.HeaderInfo;

import org.json.JSONObject;

public class ProfileActivity extends BaseChildActivity implements SessionManager.SessionListener,
        ViewAnimUtil.VisibilityListener {

    public static final int PROFILE_REQUEST_CODE = 1791;

    public SessionManager webSocket;

    public FrameLayout loading_container;
    public TextView txt_info;
    public Button btn_retry;
    public Snackbar snackbar;
    /**
     * Set from the "settings" extra; when true, leaving this screen reopens SettingsActivity.
     */
    public boolean isFromSettings;
    /**
     * Whether a secondary password is set, copied from cached header info each time the menu is
     * built and passed back to SettingsActivity on exit; stays false until header info is cached.
     */
    public boolean isSet;

    /**
     * Acts only while no username is stored: it then opens login and closes this screen, and
     * otherwise does nothing.
     */
    private void RetryLogin() {
        Intent intent = launchLoginActivity();
        if (intent != null) {
            startActivity(intent);
            finish();
        }
    }

    @Override
    public int getLayoutResource() {
        return R.layout.activity_profile;
    }

    /**
     * Getting status bar height
     */
    public int getStatusBarHeight() {
        // Looks up the platform's status_bar_height dimension by name; if the resource is not
        // found the result stays 0, so the toolbar gets no extra padding.
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Results go only to the profile fragment, not to the superclass; with no fragment the result
     * is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (checkFragmentInstance()) {
            ProfileFragment fragment = (ProfileFragment) getSupportFragmentManager().findFragmentByTag("profile");
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The fragment asked through this activity, so the answer is handed on to it.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("profile");
        if (fragment != null)
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onBackPressed() {
        // Each fragment that handles back overwrites this flag, so the last such fragment in the
        // manager's list decides. False keeps the screen open.
        boolean isBackPressed = false;

        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        if (fragmentList != null) {
            for (Fragment fragment : fragmentList) {
                if (fragment instanceof BaseFragment.OnBackPressedListener) {
                    isBackPressed = ((BaseFragment.OnBackPressedListener) fragment).onBackPressed();
                }
            }
        }

        if (isBackPressed) {
            // An admin session is ended before the screen closes, whichever way it was reached.
            if (webSocket.isAdmin()) {
                webSocket.logoutAdmin();
            }
            if (isFromSettings) {
                Intent intent = new Intent(ProfileActivity.this, SettingsActivity.class);

                intent.putExtra("isSet", isSet);
                startActivity(intent);
            }
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogUtil.logWarning("APP_NAME", "profile");

        super.onCreate(savedInstanceState);

        setToolbarShadow(0);
        // Alpha 0 makes the toolbar fully transparent while keeping the primary color's hue.
        getToolbarView().setBackgroundColor(ScrollUtils.getColorWithAlpha(0, ContextCompat.getColor(ProfileActivity.this, R.color.myPrimaryColor)));
        BaseApp.getInstance().trackScreen("/screen/menu/profile", "profile");

        // From Lollipop on, the toolbar is padded by the status bar height so its content starts
        // below the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getToolbarView().setPadding(0, getStatusBarHeight(), 0, 0);
        }

        if (getIntent().getExtras() != null) {
            isFromSettings = getIntent().getBooleanExtra("settings", false);
        }

        // Obtained with this activity passed as both arguments; this one instance serves every
        // later session call here.
        webSocket = SessionManager.getInstance(this, this);
        loading_container = findViewById(R.id.loading_container);
        txt_info = findViewById(R.id.txt_info);
        btn_retry = findViewById(R.id.btn_retry);
        // A click only starts hiding the button. The resend happens in onHide for the button's id,
        // because this activity is the animation listener.
        btn_retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setRetryVisibility(false);
            }
        });

        switchFragment();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_profile, menu);
        MenuItem menuItem = menu.findItem(R.id.action_superuser);
        HeaderInfo headerInfo = UserSessionCache.getHeaderInfo();

        // Icon choice: with no secondary password set, a key; with one set and an admin session
        // active, an open lock; otherwise a closed lock. Without cached header info the menu keeps
        // its resource icon and isSet is unchanged.
        if (headerInfo != null) {
            isSet = headerInfo.secondary_password_set;

            IconicsDrawable iconDrawable;
            if (!isSet) iconDrawable = new IconicsDrawable(this, GoogleMaterial.Icon.gmd_vpn_key);
            else if (webSocket.isAdmin())
                iconDrawable = new IconicsDrawable(this, GoogleMaterial.Icon.gmd_lock_open);
            else iconDrawable = new IconicsDrawable(this, GoogleMaterial.Icon.gmd_lock);

            iconDrawable.color(Color.WHITE);
            iconDrawable.sizeDp(24);
            menuItem.setIcon(iconDrawable);
        }

        return true;
    }

    /**
     * Errors are matched as exact strings. A failed Facebook link also logs out of Facebook, and a
     * temporary block shows the server's msg in a dialog. Connection errors or timeouts, compared
     * with localized resource strings, show a short grey snackbar. Other errors except "not saved"
     * show an error toast, and "not saved" shows the profile_saved string. Every error is then
     * passed to reportError.
     */
    @Override
    public void onError(String error, String msg) {
        setProgressWheelVisibility(false);

        if ("unable to link with facebook account".equals(error)) {
            LoginManager.getInstance().logOut();
            Toast.makeText(ProfileActivity.this, getString(R.string.profile_link_facebook_err), Toast.LENGTH_SHORT).show();
        } else if ("unable to update username".equals(error)) {
            Toast.makeText(ProfileActivity.this, getString(R.string.profile_unable_update_username), Toast.LENGTH_SHORT).show();
        } else if (error.equals("user temporary blocked security login")) {
            DialogHelper.showMessageDialog(ProfileActivity.this, msg, null, false);
        } else if (!"not saved".equals(error)) {
            if (error.equals(getResources().getString(R.string.connect_server_error)) ||
                    error.equals(getResources().getString(R.string.connect_server_timeout))) {
                snackbar = Snackbar.make(loading_container, getResources().getString(R.string.server_failed), Snackbar.LENGTH_SHORT);
                snackbar.getView().setBackgroundColor(ContextCompat.getColor(this, R.color.grey_dark));
                snackbar.show();
            } else ToastHelper.showErrorToast(this, error);
        } else if ("not saved".equals(error)) {
            Toast.makeText(ProfileActivity.this, getString(R.string.profile_saved), Toast.LENGTH_SHORT).show();
        }

        BaseApp.getInstance().reportError(error);
    }

    /**
     * Every message ends in a toast and a fade-out of the loading container; with this activity as
     * listener, onHide then refreshes the fragment.
     */
    @Override
    public void onGeneralNotifyAvailable(String msg) {
        setProgressWheelVisibility(false);

        if ("successful uploading user profile photo".equals(msg)) {
            setProgressWheelVisibility(false);
            BaseApp.getInstance().trackScreen("/screen/profile/upload profile picture", "profile picture uploaded");
        } else if (msg.equals("successful link with facebook account")) {
            // After a Facebook link, the large profile picture is fetched from the Graph "me"
            // node. It is uploaded only if no photo was cached when the message arrived; with no
            // current Facebook profile, this step is skipped.
            final Profile facebookProfile = Profile.getCurrentProfile();
            final String cachedPhoto = UserSessionCache.getPhoto();
            if (facebookProfile != null) {
                Bundle parameters = new Bundle();
                parameters.putString("fields", "picture.type(large)");
                final GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "me", parameters, HttpMethod.GET,
                        new GraphRequest.Callback() {

                            @Override
                            public void onCompleted(GraphResponse response) {
                                if (response != null) {
                                    try {
                                        JSONObject data = response.getJSONObject();
                                        if (data.has("picture")) {
                                            // Reads picture.data.url; a missing key throws, is
                                            // caught below, and no upload happens.
                                            String profilePicUrl = data.getJSONObject("picture").getJSONObject("data").getString("url");
                                            Bitmap profilePic = getFacebookProfilePicture(profilePicUrl);

                                            if (profilePic != null) {
                                                if (TextUtils.isEmpty(cachedPhoto)) {
                                                    // Scales to 200x200 without filtering and without
                                                    // keeping the aspect ratio, then encodes the result
                                                    // for upload.
                                                    Bitmap profile = Bitmap.createScaledBitmap(profilePic, 200, 200,
                                                            false);

                                                    String profilePhoto = ImageCodec.encodeImage(profile);
                                                    webSocket.uploadProfilePhoto(profilePhoto);
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                // The callback reads the picture over the network, so the request and its callback
                // run off the main thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        request.executeAndWait();
                    }
                }).start();
            }

            // The fragment is refreshed at once and does not wait for the background upload.
            switchFragment();
        } else if ("successfully unlink account from facebook".equals(msg)) {
            LoginManager.getInstance().logOut();
            switchFragment();
        } else if ("all saved".equals(msg)) {
            BaseApp.getInstance().trackScreen("/screen/profile", "profile changed");
        } else if ("successful uploading user profile photo".equals(msg)) {
            BaseApp.getInstance().trackScreen("/screen/profile/upload profile picture", "profile picture uploaded");
        } else if ("forgot password.new account password was saved".equals(msg)) {
            BaseApp.getInstance().trackScreen("/screen/profile/reset password", "password changed");
        } else if ("successful update username".equals(msg)) {
            BaseApp.getInstance().trackScreen("/screen/profile/reset username", "username changed");
        } else if ("new secondary password was saved".equals(msg)) {
            BaseApp.getInstance().trackScreen("/screen/profile/reset security password", "security password changed");
        }

        ToastHelper.showToast(this, msg);
        ViewAnimUtil.setVisibleDefaultDuration(false, loading_container, this);
    }

    /**
     * Blocking download on the calling thread. Any IOException yields null, which skips the
     * upload.
     */
    private Bitmap getFacebookProfilePicture(String url) {
        Bitmap bitmap = null;
        try {
            URL imageURL = new URL(url);
            bitmap = BitmapFactory.decodeStream(imageURL.openConnection().getInputStream());
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    @Override
    public void onHide(View v) {
        // When the retry button's hide finishes, the last message is resent; when the loading
        // container's hide finishes, the fragment is shown or refreshed. Other views are ignored.
        switch (v.getId()) {
            case R.id.btn_retry:
                webSocket.retrySend();
                break;
            case R.id.loading_container:
                switchFragment();
                break;
        }
    }

    @Override
    public void onLogin() {
        // First step of the loading chain; its "user_header_info" result leads to the profile and
        // photo requests in onResultAvailable.
        webSocket.getHeaderInfo();
    }

    /**
     * The username must be cleared before RetryLogin, because launchLoginActivity returns an
     * intent only when the stored username is empty; otherwise this screen would stay open. Token
     * and username are written in two separate asynchronous edits.
     */
    @Override
    public void onLogout() {
        SessionManager.getInstance(this).disconnect();
        SharedPreferences preferences = ((BaseApp) getApplication()).getPrefs();

        preferences.edit().putString("token", "").apply();
        preferences.edit().putString("username", "").apply();
        RetryLogin();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up goes through onBackPressed, so the fragment's veto, the admin logout and the return
        // to settings apply to it too.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResultAvailable(final String result) {
        // Rebuilds the menu so the lock icon follows the latest cached header info.
        invalidateOptionsMenu();
        setProgressWheelVisibility(false);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A header info result triggers the profile and photo requests. A photo or status
                // result refreshes the fragment at once if the loading container is hidden;
                // otherwise the container fades out and onHide refreshes the fragment. Other
                // result keys only update the menu and the progress wheel.
                switch (result) {
                    case "user_header_info":
                        webSocket.getUserProfile();
                        webSocket.getProfilePhoto();
                        break;
                    case "user_profile_photo":
                    case "user_profile_status":
                        if (loading_container.getVisibility() != View.VISIBLE) {
                            switchFragment();
                        } else {
                            ViewAnimUtil.setVisibleDefaultDuration(false, loading_container, ProfileActivity.this);
                        }
                        break;
                }
            }
        });
    }

    /**
     * Check if fragment already exists
     */
    private boolean checkFragmentInstance() {
        return getSupportFragmentManager().findFragmentByTag("profile") != null;
    }

    /**
     * Switch to profile fragment
     */
    private void switchFragment() {
        // No transaction is started once the activity is finishing, for example after RetryLogin.
        // An existing fragment is not replaced; initUI is called on it instead.
        if (!isFinishing()) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            if (!checkFragmentInstance()) {
                ProfileFragment fragment = new ProfileFragment();
                fragmentManager.beginTransaction().replace(R.id.fragment_container, fragment, "profile").commit();
            } else {
                ProfileFragment fragment = (ProfileFragment) fragmentManager.findFragmentByTag("profile");
                fragment.initUI();
            }
        }
    }

    @Override
    public void onShow(View v) {
        // When the retry button appears, the loading container is shown with the loading text.
        if (v.getId() == R.id.btn_retry) {
            txt_info.setText(R.string.dialog_loading);
            loading_container.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Show and hide retry button with animation
     */
    private void setRetryVisibility(boolean visible) {
        // Both animations take 300 ms and report to this activity, so onShow and onHide can react
        // to the button.
        if (visible) {
            ViewAnimUtil.showSlideIn(btn_retry, 300, this);
        } else {
            ViewAnimUtil.hideAnimated(btn_retry, 300, this);
        }
    }

    @Override
    public void beforeSendMessage() {
        // Shows the progress wheel before each session request; onError, onGeneralNotifyAvailable
        // and onResultAvailable hide it.
        setProgressWheelVisibility(true);
    }

    private Intent launchLoginActivity() {
        if (TextUtils.isEmpty(((BaseApp) getApplication()).getPrefs().getString("username", ""))) {
            Intent intent = new Intent(getBaseContext(), LoginActivity.class);
            intent.putExtra("from_login", "main");
            // CLEAR_TOP brings an existing LoginActivity in the task forward and closes the
            // activities above it, instead of stacking a new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            return intent;
        }
        return null;
    }

}
