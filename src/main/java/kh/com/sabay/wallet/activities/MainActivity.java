/*
 * Runs the wallet's start screen: on each resume it either hands off to LoginActivity when no
 * username is stored, or checks the phone-state permission and starts a token login through
 * SessionManager. Session callbacks then drive a chain of requests: onLogin asks for header info,
 * the header-info result requests the profile photo and profile, and those results fade out the
 * loading overlay and show or refresh the MainFragment tagged "main". Login errors either retry
 * the token login once, show a retry button in place of the wheel, or show an indefinite snackbar
 * offering logout or app settings. The ViewAnimUtil visibility callbacks close the loop: hiding
 * the warning image restarts the login, and hiding the loading container swaps in the fragment.
 */
package kh.com.sabay.wallet.activities;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.FacebookSdk;

import com.pnikosis.materialishprogress.ProgressWheel;

import app.util.NetworkChecker;
import app.util.DialogHelper;
import app.util.ToastHelper;
import app.util.LogUtil;
import app.util.PlayServicesUtil;
import app.util.ViewAnimUtil;
import app.wallet.session.SessionManager;

import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import kh.com.sabay.wallet.BaseApp;
import kh.com.sabay.wallet.R;
import kh.com.sabay.wallet.fragments.MainFragment;

public class MainActivity extends BaseActivity implements SessionManager.SessionListener, ViewAnimUtil.VisibilityListener
{
    public static final String TAG = MainActivity.class.getSimpleName();

    public ProgressWheel loadingWheel;
    public SessionManager webSocket;
    public BroadcastReceiver mRegistrationBroadcastReceiver;

    public FrameLayout loading_container;
    public NetworkChecker detector;
    public ImageView img_warning;
    public Button btn_retry;
    public View tapBlocker;
    public Snackbar snackbar;
    public SharedPreferences preferences;
    /**
     * Set by the first login failure in onError, so the next failure shows the logout snackbar
     * instead of clearing device_token and retrying again; nothing in this class sets it back to
     * false.
     */
    public boolean retried = false;
    /**
     * Lets switchFragment add MainFragment only once; after that it only refreshes the existing
     * one. onCreate sets it back to true.
     */
    public boolean isFirst = true;


    /**
     * Reuses the session object when present and sets this activity as listener again before
     * starting the token login, whose success arrives in onLogin and failures in onError.
     */
    private void reEstablishWebSocket()
    {
        if (webSocket == null) {
            webSocket = SessionManager.getInstance(this);
        }
        webSocket.setListener(this);
        webSocket.startTokenLogin();
    }

    /**
     * Clears any login-failure state and restores the retry button, then adds a new MainFragment
     * on the first call with no "main" fragment attached, or else refreshes the attached one
     * through updateUI. commitAllowingStateLoss lets the transaction run even after state was
     * saved, for example when called from onActivityResult. Exceptions are caught and printed so a
     * failed swap does not end the activity.
     */
    private void switchFragment()
    {
        try {

            if (snackbar != null && snackbar.isShown()) {
                snackbar.dismiss();
            }
            // Undoes showSnackBarLogout, which shows the blocker and hides the retry button.
            if (tapBlocker != null && tapBlocker.getVisibility() == View.VISIBLE ) {
                tapBlocker.setVisibility(View.GONE);
                btn_retry.setVisibility(View.VISIBLE);
            }

            FragmentManager fragmentManager = getSupportFragmentManager();

            // Both conditions are needed for an add. Example: if a "main" fragment is already
            // attached while isFirst is true, the else branch refreshes it and isFirst stays true.
            if (!checkFragmentInstance() && isFirst) {
                isFirst = false;

                MainFragment mainFragment = new MainFragment();
                fragmentManager.beginTransaction().
                        replace(R.id.fragment_container, mainFragment, "main").
                        commitAllowingStateLoss();
            } else {
                MainFragment f = ((MainFragment) fragmentManager.findFragmentByTag("main"));
                // f is null when isFirst is already false but no fragment is attached; then
                // nothing is added or refreshed.
                if (f != null) f.updateUI();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    private boolean checkFragmentInstance()
    {
        return getSupportFragmentManager().findFragmentByTag("main") != null;
    }

    @Override
    public int getLayoutResource()
    {
        return R.layout.activity_main;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        LogUtil.logDebug(TAG, "on create");
        FacebookSdk.sdkInitialize(this);
        // The start screen shows no toolbar, but the toolbar view still anchors the snackbar.
        getToolbarView().setVisibility(View.GONE);
        BaseApp.getInstance().trackScreen("/screen/app/initial","initial");
        LogUtil.logDebug("APP_NAME","initial");

        // Passes this activity both as context and as second argument; reEstablishWebSocket sets
        // the listener explicitly again on every resume.
        if(webSocket == null) {
            webSocket = SessionManager.getInstance(this, this);
        }
        loading_container = (FrameLayout) findViewById(R.id.loading_container);
        loadingWheel = (ProgressWheel) findViewById(R.id.progress_wheel);
        img_warning = (ImageView) findViewById(R.id.img_waring);
        detector = new NetworkChecker(this);
        tapBlocker = findViewById(R.id.tap_blocker);
        btn_retry = (Button) findViewById(R.id.btn_retry);
        // Tapping retry fades the warning image out and the wheel back in; the login restart
        // itself happens in onHide once img_warning reports hidden.
        btn_retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bringRetryButton(false);
            }
        });
        //init with empty message snack bar
        snackbar = Snackbar.make(getToolbarView(), "", Snackbar.LENGTH_INDEFINITE);
        // Must be set here, because launchLoginActivity reads it in onResume, which runs after
        // onCreate.
        preferences = ((BaseApp) getApplication()).getPrefs();
        // Registered only between onResume and onPause. It stops the wheel and shows a toast when
        // the "sentTokenToServer" flag is still false.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                setProgressWheelVisibility(false);

                if (!preferences.getBoolean("sentTokenToServer", false)) {
                    Toast.makeText(context, R.string.connect_google_gcm, Toast.LENGTH_SHORT).show();
                }
            }
        };

        // The registration result comes back through the receiver above as the
        // "registrationComplete" broadcast.
        PlayServicesUtil.startRegistrationService(this);

            isFirst = true;
        Bundle extras = getIntent().getExtras();
        boolean fromLogin=false;
        // getExtras is null when the activity starts without extras, so from_login then stays
        // false.
        if(extras!=null){
            fromLogin=getIntent().getExtras().getBoolean("from_login",false);
        }

        // Coming straight from login, the overlay fades out at once with this as visibility
        // listener, so onHide for loading_container then shows the fragment.
        if (fromLogin) {
            setProgressWheelVisibility(false);
            ViewAnimUtil.setVisibleAnimated(false, loading_container, 0, this);
        }
        if (getIntent().getExtras() !=null){

            LogUtil.logError("From Third", getIntent().getExtras().getBoolean("from third app",false) +
            getIntent().getExtras().getString("package"));
        }
    }

    @Override
    public void onGeneralNotifyAvailable(String message)
    {
        ToastHelper.showToast(this, message);
    }


    /**
     * true hides the wheel and cross-fades to the warning image; false brings the wheel back and
     * fades the warning image out, which through onHide restarts the token login.
     */
    private void bringRetryButton(boolean show)
    {
        if (show) {
            setProgressWheelVisibility(false);
            ViewAnimUtil.crossFadeSwap(loadingWheel, img_warning, this);
        } else {
            setProgressWheelVisibility(true);
            ViewAnimUtil.fadeOutAndIn(loadingWheel, img_warning, this);
        }

    }

    /**
     * Runs on every return to this screen: registers the receiver, then either replaces this
     * activity with LoginActivity when no username is stored, or checks READ_PHONE_STATE before
     * starting the session login.
     */
    @Override
    public void onResume() {
        LogUtil.logDebug(TAG, "on Resume");
        super.onResume();

        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("registrationComplete"));

        Intent intent = launchLoginActivity();
        if (intent != null){
            startActivity(intent);
            // Finishing keeps Back from returning to a start screen that has no user.
            finish();
        }
        else {
            int  permStatus = getPermissionStatus();
            if (permStatus == PERMISSION_ALLOWED) {
                reEstablishWebSocket();
            } else if (permStatus == PERMISSION_DENIED) {
                // Denied but still askable: the dialog offers to ask again or to close the screen.
                showRationalMessage();
            } else if (permStatus == PERMISSION_BLOCKED) {
                //permission denied (with never ask again check)
                DialogHelper.showPermissionDenied(this, null, false, true);
            }
        }
    }

    /**
     * Results of getPermissionStatus, compared in onResume.
     */
    public static int PERMISSION_ALLOWED = 0;
    public static int PERMISSION_DENIED = 1;
    public static int PERMISSION_BLOCKED = 2;
    /**
     * Below Android M permissions are granted at install, so PERMISSION_ALLOWED is returned there.
     * On M and later, shouldShowRequestPermissionRationale is false both after "never ask again"
     * and before the permission was ever requested, so both cases give PERMISSION_BLOCKED.
     */
    private int getPermissionStatus(){
        if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.M){
            if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                    == PackageManager.PERMISSION_DENIED) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)){
                    //permission denied (with ask again)
                    return PERMISSION_DENIED;
                }
                else return PERMISSION_BLOCKED;
            }
            else return PERMISSION_ALLOWED;
        }
        return PERMISSION_ALLOWED;
    }

    /**
     * The dialog cannot be dismissed by tapping outside or Back. Deny finishes the activity; retry
     * asks for READ_PHONE_STATE with request code 550, handled in onRequestPermissionsResult. If
     * granted, the following onResume starts the login.
     */
    private void showRationalMessage(){
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.content(R.string.deny_phone_perm_msg).positiveText(R.string.retry).negativeText(R.string.yes_deny)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        finish();
                    }
                }).onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE},
                                    550);
                    }
                }).canceledOnTouchOutside(false).cancelable(false).build().show();
    }
    @Override
    public void onPause() {
        // Pairs with the registration in onResume, so the receiver is registered once per resume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle bundle= intent.getExtras();
        if(bundle!=null) {
            boolean fromThirdApp=bundle.getBoolean("from third app",false);
            String packageName=bundle.getString("package");
            if(fromThirdApp){
                MainFragment mainFragment = new MainFragment();
                mainFragment.launchThirdActivity(packageName);
            }
        }
    }

    /**
     * Returns a login intent only when the stored username is empty or absent, copying the
     * third-app extras with "from third app" renamed to "fromThirdAppTrue". Null means a user is
     * known and the caller stays on this screen.
     */
    private Intent launchLoginActivity()
    {
        if (TextUtils.isEmpty(preferences.getString("username", ""))) {
            Intent loginIntent = new Intent(getBaseContext(), LoginActivity.class);
            if(getIntent().getExtras()!=null) {
                loginIntent.putExtra("fromThirdAppTrue", getIntent().getExtras().getBoolean("from third app",false));
                loginIntent.putExtra("package", getIntent().getExtras().getString("package"));
                loginIntent.putExtra("application_name", getIntent().getExtras().getString("application_name"));
            }
            return loginIntent;
        }
        return null;
    }

    /**
     * Returns null when no token is stored. Otherwise it builds the launch intent for the package
     * and shows a confirm dialog whose buttons put the token, or an empty string when declined,
     * into that intent; the intent is returned as soon as the dialog is shown, before either
     * button is pressed.
     */
    private Intent launchThirdActivity(String appPackageName) {
        final String token= preferences.getString("token",null);
        if (token==null) return null;
        final Intent intent = getPackageManager().getLaunchIntentForPackage(appPackageName);
        View popupView  = LayoutInflater.from(this).inflate(R.layout.custom_confirm, null);
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);

        Button btn_cancel = (Button) popupView.findViewById(R.id.btn_sdk_cancal);
        Button btn_accept = (Button) popupView.findViewById(R.id.btn_sdk_accept);

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // put result as empty string if declined
                intent.putExtra("token","");
            }
        });
        btn_accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                intent.putExtra("token",token);
            }
        });
        builder.customView(popupView,false);
        builder.show();
        return intent;
    }

    @Override
    public void onResultAvailable(final String result)
    {
        // The UI is changed only inside runOnUiThread, which runs the block at once on the UI
        // thread and otherwise posts it there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                setProgressWheelVisibility(false);
                switch (result) {
                    // "user_header_info" answers the request made in onLogin and starts the photo
                    // and profile requests.
                    case "user_header_info":
                        webSocket.getProfilePhoto();
                        webSocket.getUserProfile();
                        break;
                    case "user_profile_status":
                    case "user_profile_photo":
                        // While the wheel is still visible, the fragment swap is left to onHide of
                        // loading_container; otherwise switchFragment is called here directly.
                        if (loadingWheel.getVisibility() == View.VISIBLE) {
                            // then dismiss
                            ViewAnimUtil.setVisibleDefaultDuration(false, loadingWheel, MainActivity.this);
                            ViewAnimUtil.setVisibleDefaultDuration(false, loading_container, MainActivity.this);
                        } else {
                            ViewAnimUtil.setVisibleDefaultDuration(false, loadingWheel, MainActivity.this);
                            ViewAnimUtil.setVisibleDefaultDuration(false, loading_container, MainActivity.this);
                            switchFragment();
                        }
                        if (afterNoInternet){
                            hideOverlay();
                        }
                        break;
                }
            }
        });



    }

    /**
     * A successful token login brings the wheel back, recolors and dismisses any error snackbar,
     * then requests header info, which continues the chain in onResultAvailable.
     */
    @Override
    public void onLogin()
    {
        bringRetryButton(false);
        if (snackbar != null && snackbar.isShown()) {
            snackbar.getView().setBackgroundColor(ContextCompat.getColor(MainActivity.this, R.color.myPrimaryColor));
            snackbar.setText(getString(R.string.connect));
            snackbar.dismiss();
        }
        webSocket.getHeaderInfo();
    }

    /**
     * Closes the session and clears token and username, so RetryLogin then finds no username and
     * opens LoginActivity.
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

    /**
     * Also the action of the logout snackbar. Clearing username makes launchLoginActivity return
     * an intent; device_token is cleared as well.
     */
    private void RetryLogin(){
        preferences.edit().putString("username", "").apply();
        preferences.edit().putString("device_token", "").apply();
        Intent intent = launchLoginActivity();
        if (intent != null){
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Teardown runs only for an open socket: the listener is removed before disconnecting, so
        // no callback reaches this destroyed activity, and user_id is cleared.
        if (webSocket != null && webSocket.isSocketOpen()) {
            webSocket.setListener(null);
            webSocket.disconnect();
            webSocket= null;
            if (((BaseApp) this.getApplicationContext()).getPrefs() != null) {
                ((BaseApp) this.getApplicationContext()).getPrefs().edit().putString("user_id", "").apply();
            }
        }
    }

    /**
     * Called before each session request; when MainFragment is not attached yet, loadingWheel is
     * also faded in, with no visibility listener.
     */
    @Override
    public void beforeSendMessage()
    {
        setProgressWheelVisibility(true);
        if (checkFragmentInstance()){
            setProgressWheelVisibility(true);
        }
        else ViewAnimUtil.setVisibleDefaultDuration(true,loadingWheel,null);
    }

    /**
     * Branches on the action string. A login failure first clears device_token and retries once; a
     * second failure shows the logout snackbar.
     */
    @Override
    public void onError(String action, String msg)
    {
        setProgressWheelVisibility(false);
        try {
            // Re-obtains the session when it was released, since the retry branches below call it.
            if (this.webSocket == null) {
                this.webSocket = SessionManager.getInstance(this);
            }
            if ("failed to login".equals(action) || "incorrect username or password".equals(action)) {
                if (retried) {
                    showSnackBarLogout(action);
                }
                else {
                    retried = true;
                    preferences.edit().putString("device_token", "").apply();
                    LogUtil.logDebug(TAG, "execute retry login token on error. Device token cleared");
                    webSocket.startTokenLogin();
                }
            } else {
                // For "not saved", a msg that ToastHelper.isLoginResponse matches to one of the
                // three startup requests means the loading chain stopped, so the retry button
                // appears and the error is reported. Any other msg gives the profile_saved toast.
                if ("not saved".equals(action)) {
                    if(ToastHelper.isLoginResponse(msg,"get_header_info")||
                    ToastHelper.isLoginResponse(msg,"lookup_user_profile") ||
                    ToastHelper.isLoginResponse(msg,"get_profile_photo")){
                        bringRetryButton(true);
                        BaseApp.getInstance().reportError(action);
                    }
                    else if ("not saved".equals(action)){
                        Toast.makeText(this, R.string.profile_saved, Toast.LENGTH_SHORT).show();
                    }
                    else ToastHelper.showErrorToast(this, action);

                    return;
                }
                // Connect timeouts restart the token login directly and leave retried unchanged.
                if (action.equals("Connect Timeout"))
                {
                    webSocket.startTokenLogin();
                    return;
                }

                // Shown only while the network is up and a permission is missing; its action opens
                // this app's system settings page.
                if (getResources().getString(R.string.no_google_account).equals(action) &&
                        detector.isNetworkAvailable() && !isPermissionGranted()) {
                    if (snackbar == null) {
                        snackbar = Snackbar.make(getToolbarView(), "", Snackbar.LENGTH_INDEFINITE);
                    }
                    snackbar.setText(R.string.permission_denied);
                    snackbar.getView().setBackgroundColor(ContextCompat.getColor(MainActivity.this, R.color.black));
                    snackbar.setAction(R.string.action_settings, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                        }
                    });
                    snackbar.show();
                } else if ("wallet code is expired or not exist".equals(action)) {
                    ToastHelper.showErrorToast(this, action);
                }
            }
        }
        catch (NoClassDefFoundError error){
            error.printStackTrace();
        }
    }

    /**
     * Reuses the snackbar made in onCreate. The tap blocker covers the loading screen until
     * switchFragment hides it, and the logout action runs RetryLogin.
     */
    private void showSnackBarLogout(String action){
        if (snackbar == null) {
            snackbar = Snackbar.make(getToolbarView(), action, Snackbar.LENGTH_INDEFINITE);
        }
        // The raw server text is swapped for a localized string; setText below replaces whatever
        // text the snackbar already had.
        if (action.equals("incorrect username or password")){
            action=getString(R.string.incorrect_user_pass);
        }
        tapBlocker.setVisibility(View.VISIBLE);
        // The overlay blocks taps on the loading screen, so its retry button is hidden meanwhile.
        btn_retry.setVisibility(View.GONE);
        snackbar.setText(action);
        snackbar.setAction(R.string.logout, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RetryLogin();
            }
        });
        snackbar.setDuration(Snackbar.LENGTH_INDEFINITE);
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(MainActivity.this, R.color.black));
        snackbar.show();
    }

    /**
     * On M and later both GET_ACCOUNTS and READ_PHONE_STATE must be granted; earlier versions
     * count as granted.
     */
    private boolean isPermissionGranted()
    {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (checkSelfPermission(Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_DENIED)&&
        (!(checkSelfPermission(Manifest.permission.READ_PHONE_STATE)==PackageManager.PERMISSION_DENIED));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request 550 comes from showRationalMessage; a refusal closes the activity, and a grant
        // leaves the login to the following onResume.
        if (requestCode==550) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE)==PackageManager.PERMISSION_DENIED){
                    finish();
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Returning from payment, shop or profile screens refreshes the main content; once
            // isFirst is false, switchFragment only calls updateUI.
            case PaymentActivity.PAYMENT_REQUEST_CODE:
            case OnlineShopActivity.ONLINE_SHOP_REQUEST_CODE:
            case ProfileActivity.PROFILE_REQUEST_CODE:
                switchFragment();
                break;
        }
    }

    @Override
    public void onShow(View animatingView)
    {
        // Once img_warning is shown, the retry state is applied: wheel hidden and warning image in
        // place.
        if (animatingView.getId() == R.id.img_waring) bringRetryButton(true);
    }

    @Override
    public void onHide(View animatingView)
    {
        // Hiding img_warning after a retry tap restarts the token login; hiding loading_container
        // hands the screen over to MainFragment.
        switch (animatingView.getId()) {
            case R.id.img_waring :
                webSocket.startTokenLogin();
                break;
            case R.id.loading_container :
                switchFragment();
                break;
        }

    }
}
