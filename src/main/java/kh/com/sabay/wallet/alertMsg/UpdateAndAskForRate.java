/*
 * Decides whether to show an update prompt by comparing a fixed current version string with a
 * store version string the caller sets, both turned into numbers by value(). checkVersion runs the
 * comparison on a background thread only when the saved reminder time has passed and the network
 * is up. That thread posts showUpdate to a main-thread Handler, which builds the dialog. Titles,
 * message, icon, labels and URL fall back to built-in defaults when left null, and mMode picks
 * which defaults apply. Default shared preferences keep the reminder time and the ignored store
 * version code across runs: the dialog and its button listener write them, and the next check
 * reads them.
 */
package kh.com.sabay.wallet.alertMsg;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Html;

import app.util.NetworkChecker;
import app.util.LogUtil;

import java.util.Calendar;

import kh.com.sabay.wallet.R;

public class UpdateAndAskForRate implements UpdateAndAskForRateModel {

    public static final String TAG = "UpdateAndAskForRate";

    /**
     * Only MODE_CHECK_VERSION gets buttons in showUpdate; the mode also selects the default title
     * and message.
     */
    public static final int MODE_CHECK_VERSION   = 100;
    public static final int MODE_ASK_FOR_RATE    = 200;

    public Activity activity;

    /**
     * Keys into the default shared preferences, so changing them drops any reminder or ignored
     * version already stored.
     */
    public String PREF_IGNORE_VERSION_CODE = "w.ignore.version.code";
    public String PREF_REMINDER_TIME = "w.reminder.time";

    //Optional, user can set
    public String updateUrl;
    public String message;
    public String title;
    public Drawable icon;
    public String updateNowLabel;
    public String remindMeLaterLabel;
    public String ignoreThisVersionLabel;
    public CustomHandler customHandler;
    public boolean mIsRequireUpdate;

    public Handler mHandler;

    public AlertDialogButtonListener listener;

    public String versionContentUrl;
    /**
     * Minutes; zero or less means getReminderTimer falls back to 60.
     */
    public int reminderTimer;

    /**
     * Must be set through setVersionOnStore before checkVersion. A null value becomes 0 in
     * value(), so no update is ever found.
     */
    public String mVersionOnStore;
    /**
     * Written by the background check and read by the negative button, which stores it as the
     * ignored version.
     */
    public int  storeVersionCode;
    public boolean mDialogCancelable = true;
    public boolean mIsAskForRate    = false;
    public int     mMode            = MODE_CHECK_VERSION;

    public String mAskForRateNegativeLabel;
    public String mAskForRatePositiveLabel;

    public UpdateAndAskForRate(Activity activityContext) {
        // Bound to the main looper so work posted from the checkUpdate thread runs where dialogs
        // may be built.
        mHandler        = new Handler(Looper.getMainLooper());
        activity        = activityContext;
        listener        = new AlertDialogButtonListener();
        customHandler   = new CustomHandler();
    }


    private Drawable getDefaultAppIcon() {
        return activity.getApplicationInfo().loadIcon(activity.getPackageManager());
    }

    private String getGooglePlayStoreUrl(){
        return "market://details?id=" + activity.getApplicationInfo().packageName;
    }



    /**
     * Returns 0 when nothing is stored, so the first checkVersion always passes the time test.
     */
    private long getReminderTime () {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        return preferences.getLong(PREF_REMINDER_TIME, 0);
    }

    private void ignoreThisVersion() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // commit writes synchronously, so the value is on disk before the listener returns.
        preferences.edit().putInt(PREF_IGNORE_VERSION_CODE, storeVersionCode).commit();
    }

    //Helper
    public static boolean isAvailable(String storeVersion, String currentVersion){
        // Compares the numeric forms: "1.2.9" gives 10209 and "1.2.18" gives 10218, so an update
        // counts as available.
        return (value(currentVersion) < value(storeVersion));
    }



    /**
     * Stores now plus the given minutes; checkVersion starts no check until the clock passes that
     * moment.
     */
    private void remindMeLater(int minutes){
        Calendar timeAfterMinutes = Calendar.getInstance();
        timeAfterMinutes.add(Calendar.MINUTE, minutes);
        setReminderTime(timeAfterMinutes.getTimeInMillis());
    }

    private void setReminderTime (long time) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        preferences.edit().putLong(PREF_REMINDER_TIME, time).commit();
    }

    /**
     * A null url does nothing. If starting the view intent throws, for example because no app
     * handles a market: link, the code opens a fixed web store page instead.
     */
    private void updateNow(String url) {
        if (url != null) {
            try {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                activity.startActivity(intent);
            }catch (Exception ex){
                LogUtil.logWarning(TAG ,"is update url correct?" + ex);
                Intent playStoreIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=kh.com.sabay.wallet"));
                activity.startActivity(playStoreIntent);
            }
        }
    }

    /**
     * A Thread can only be started once, so a second checkVersion that passes its checks starts a
     * new thread running this one's check. This runs off the main thread and hands the dialog back
     * through mHandler.
     */
    public Thread checkUpdate = new Thread(){
        @Override
        public void run() {

            String currentVersionCode = getCurrentVersionCode();
            // The long result is cast to int, so the stored ignore code is this number truncated
            // to an int.
            storeVersionCode =  (int) value(getVersionOnStore());

            // current version less than version on the store
            if (value(currentVersionCode) < value(getVersionOnStore())) {
                // skip a store version the user chose to ignore
                if (storeVersionCode != getIgnoreVersionCode()) {
                    // Replaces any caller-set message with the resource string each time an update
                    // is found.
                    setMessage(activity.getResources().getString(R.string.update_title));
                    // Dialogs must be built on the main thread, so the work is handed to mHandler
                    // rather than run here.
                    mHandler.post(showUpdate);
                }
            }
        }
    };

    public Runnable showUpdate = new Runnable() {
        @Override
        public void run() {

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            builder.setIcon(getIcon());
            builder.setTitle(getTitle());
            // CustomHandler turns <li> items into bullets and line breaks, since Html.fromHtml has
            // no list support here.
            builder.setMessage(Html.fromHtml(getMessage(), null, getCustomTagHandler()));

            switch (mMode) {
                case MODE_CHECK_VERSION:
                    builder.setPositiveButton(getUpdateNowLabel(), listener);
                    // A required update gets only the positive button and stores no reminder, so
                    // it can come back on the next check.
                    if (getIsRequireUpdate() == false){
                        // Building the optional dialog sets the reminder, e.g. built at 10:00 with
                        // the default 60 minutes, no check runs again until after 11:00.
                        remindMeLater(getReminderTimer());
                        builder.setNegativeButton(getIgnoreThisVersionLabel(), listener);
                    }
                    break;

                default: return;
            }

            builder.setCancelable(isDialogCancelable());
            AlertDialog dialog = builder.create();

            // The dialog's window belongs to the activity, so nothing is shown once it is
            // finishing.
            if (activity != null && !activity.isFinishing()) {
                dialog.show();
            }
        }
    };

    /**
     * Turns a dotted version into one number, with each part after the first weighted by 100:
     * "1.2.18" -> (1*100 + 2)*100 + 18 = 10218. Parts after the first must stay below 100 or
     * comparisons go wrong: "1.100" and "2.0" both give 200. A null input or a part that is not a
     * number, such as "0-beta", counts as 0.
     */
    public static long value(String versionString) {
        try {

            long value;
            versionString   = versionString.trim();

            if (versionString.contains(".")) {
                // Splits at the last dot and recurses on the prefix, so each further part
                // multiplies all earlier ones by another 100.
                final int index = versionString.lastIndexOf(".");
                value = value(versionString.substring(0, index))
                        * 100 + value(versionString.substring(index + 1));

            } else {
                // An empty part, as in "1..2" or "1.", fails here and counts as 0.
                value = Long.valueOf(versionString);
            }
            return value;

        } catch (NullPointerException | NumberFormatException e) {
            e.printStackTrace();
        }
        return 0;
    }


    /**
     * Switches to the rate defaults for title and message, then posts showUpdate to the main
     * thread.
     */
    public void askForRate() {
        this.mMode = MODE_ASK_FOR_RATE;
        mHandler.post(showUpdate);
    }

    /**
     * mMode is reset before any early return, so a later showUpdate uses the version-check
     * defaults.
     */
    public void checkVersion() {
        this.mMode = MODE_CHECK_VERSION;
        if (getVersionContentUrl() == null) {
            LogUtil.logWarning(TAG, "Please set versionContentUrl first");
            return;
        }
        Calendar c = Calendar.getInstance();
        long currentTime = c.getTimeInMillis();
        long reminderTime = getReminderTime();

        if (activity != null) {
            NetworkChecker mNetworkChecker = new NetworkChecker(activity);
            // Both the reminder window and network availability must hold; otherwise the call
            // quietly does nothing.
            if (currentTime > reminderTime && mNetworkChecker.isNetworkAvailable()) {
                // A thread that has run cannot be restarted, so the old one is wrapped as a
                // Runnable in a fresh thread.
                if (checkUpdate.getState() != Thread.State.NEW)
                    checkUpdate = new Thread(checkUpdate);
                checkUpdate.start();
            }
        }
    }

    //GETTERS
    public String getAskForRateNegativeLabel() {
        return mAskForRateNegativeLabel == null ? "Not now" : mAskForRateNegativeLabel;
    }

    public String getAskForRatePositiveLabel() {
        return mAskForRatePositiveLabel == null ? "OK" : mAskForRatePositiveLabel;
    }

    @Override
    public String getVersionContentUrl() {
        return versionContentUrl;
    }

    @Override
    public String getVersionOnStore() {
        return mVersionOnStore;
    }

    @Override
    public String getCurrentVersionCode() {
        // A fixed string: value() gives 10218, and every store version is compared against it.
        return "1.2.18";
    }

    @Override
    public int getIgnoreVersionCode(){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // Before any version is ignored this returns 1, so a store code equal to 1 is skipped.
        return preferences.getInt(PREF_IGNORE_VERSION_CODE, 1);
    }

    @Override
    public boolean getIsRequireUpdate() {
        return mIsRequireUpdate;
    }

    public boolean isDialogCancelable() {
        return mDialogCancelable;
    }


    @Override
    public Drawable getIcon(){
        // Falls back to the launcher icon loaded from the application info.
        return icon != null ? icon : getDefaultAppIcon();
    }

    @Override
    public String getMessage(){
        String msg = null;

        switch (mMode) {
            case MODE_CHECK_VERSION:
                msg = "What's new in this version";
                break;

            case MODE_ASK_FOR_RATE:
                msg = "Please rate us!";
                break;
        }

        // An explicit message always wins over the mode default, and checkUpdate sets one before
        // posting.
        return message != null ? message : msg;
    }


    @Override
    public int getReminderTimer()
    {
        // Any value of zero or less yields 60 minutes.
        return reminderTimer > 0 ? reminderTimer : 60;
    }


    @Override
    public String getTitle() {
        String txt = null;

        switch (mMode) {
            case MODE_CHECK_VERSION:
                txt = "New Update Available";
                break;

            case MODE_ASK_FOR_RATE:
                txt = "Rate this app";
                break;
        }

        return title != null ? title : txt;
    }

    @Override
    public String getUpdateUrl(){
        // The default builds a market: link from the package name, which needs a store app to
        // resolve.
        return updateUrl == null ? getGooglePlayStoreUrl() : updateUrl;
    }

    @Override
    public CustomHandler getCustomTagHandler(){
        return customHandler;
    }

    @Override
    public String getUpdateNowLabel(){
        return updateNowLabel == null ? "Update now" : updateNowLabel;
    }

    @Override
    public String getRemindMeLaterLabel(){
        return remindMeLaterLabel == null ? "Remind me later" : remindMeLaterLabel;
    }

    @Override
    public String getIgnoreThisVersionLabel(){
        return ignoreThisVersionLabel == null ? "Ignore this version" : ignoreThisVersionLabel;
    }

    //SETTERS
    @Override
    public void setVersionOnStore(String newVersionCode){
        this.mVersionOnStore = newVersionCode;
    }

    @Override
    public void setVersionContentUrl(String versionContentUrl) {
        this.versionContentUrl = versionContentUrl;
    }

    public void setAskForRateNegativeLabel (String msg) {
        this.mAskForRateNegativeLabel = msg;
    }

    public void setAskForRatePositiveLabel (String msg) {
        this.mAskForRatePositiveLabel =  msg;
    }

    @Override
    public void setIsRequireUpdate(boolean flag){
        this.mIsRequireUpdate = flag;
    }

    public void setDialogCancelable (boolean flag) {
        this.mDialogCancelable = flag;
    }

    @Override
    public void setIcon(Drawable icon){
        this.icon = icon;
    }

    @Override
    public void setMessage(String msg){
        this.message = msg;
    }


    @Override
    public void setReminderTimer(int timeInMinute )
    {
        // Zero or negative input is ignored, leaving the previous value, or the 60-minute default,
        // in effect.
        if (timeInMinute > 0) {
            this.reminderTimer = timeInMinute;
        }
    }

    @Override
    public void setTitle(String msg){
        this.title = msg;
    }

    @Override
    public void setUpdateUrl(String url){
        this.updateUrl = url;
    }

    @Override
    public void setCustomTagHandler(CustomHandler handler){
        this.customHandler = handler;
    }

    @Override
    public void setUpdateNowLabel(String msg){
        this.updateNowLabel = msg;
    }

    @Override
    public void setRemindMeLaterLabel(String msg){
        this.remindMeLaterLabel = msg;
    }

    @Override
    public void setIgnoreThisVersionLabel(String msg){
        this.ignoreThisVersionLabel = msg;
    }

    public class AlertDialogButtonListener implements DialogInterface.OnClickListener {

        /**
         * Private, so only the outer class creates listeners, and each is tied to that instance's
         * state.
         */
        private AlertDialogButtonListener() {}

        @Override
        public void onClick(DialogInterface dialog, int which) {

            switch (which) {
                case AlertDialog.BUTTON_POSITIVE:
                    updateNow(getUpdateUrl());
                    break;
                case AlertDialog.BUTTON_NEGATIVE:
                    //Ignore this version
                    ignoreThisVersion();
                    dialog.dismiss();
                    break;

                case AlertDialog.BUTTON_NEUTRAL:
                    // Pushes the next allowed check forward by the reminder timer.
                    remindMeLater(getReminderTimer());
                    break;
            }
        }
    }

}
