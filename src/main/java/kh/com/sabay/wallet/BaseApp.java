/*
 * Application object that prepares the process before any screen runs. It wraps the base context
 * with the saved locale, installs multidex, creates the Piwik and Google Analytics trackers, opens
 * encrypted preferences, picks the wallet server URL from them, and swaps in bundled fonts.
 * onCreate keeps this order because applyServerUrl reads prefs, which initPrefs must set first. It
 * also watches every activity's lifecycle, recording the last event in static state and
 * registering or unregistering the network receiver. onTrimMemory turns a last Stop event into the
 * stopped flag, which the activities' onStart clears.
 */
package kh.com.sabay.wallet;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders.ExceptionBuilder;
import com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.securepreferences.SecurePreferences;

import org.piwik.sdk.extra.TrackHelper;

import java.net.MalformedURLException;

import kh.com.sabay.wallet.other.PassCodeUtil;
import kh.com.sabay.wallet.receiver.NetworkStatus;

import app.util.LocaleHelper;
import app.util.ServerUrl;
import app.util.TypefaceUtil;

public class BaseApp extends MultiDexApplication implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {
  public static BaseApp instance = null;

  public static GoogleAnalytics analyticsHelper;
  public static Tracker globalTracker;
  public static final String logTag = BaseApp.class.getSimpleName();
  public static String lastLifecycleEvent = "";
  public static boolean stopped = false;
  public NetworkStatus networkStatus = new NetworkStatus();

  public SharedPreferences prefs;
  public org.piwik.sdk.Tracker piwik;

  /**
   * Hands back the object stored by onCreate; callers expect onCreate to have run first, because
   * only that object has a context, preferences and trackers.
   */
  public static BaseApp getInstance() {
    if (instance == null) {
      instance = new BaseApp();
    }
    return instance;
  }

  /**
   * Builds the Google Analytics tracker from its XML config on first use and reuses it after that;
   * analyticsHelper must already have been set by onCreate.
   */
  public synchronized Tracker getGlobalTracker() {
    if (globalTracker == null) {
      globalTracker = analyticsHelper.newTracker(R.xml.global_tracker);
    }
    return globalTracker;
  }

  /**
   * Sends one screen hit to each tracker. For example, the about screen passes
   * ("/screen/menu/settings/about", "about"): Piwik gets that path titled "about", and Google
   * Analytics gets screen name "about", which stays on the shared tracker for later hits.
   */
  public void trackScreen(String screenName, String pageName) {
    TrackHelper.Screen trackerBuilder = TrackHelper.track().screen(screenName);
    trackerBuilder.title(pageName);
    trackerBuilder.with(getPiwik());

    getGlobalTracker().setScreenName(pageName);
    getGlobalTracker().send(new ScreenViewBuilder().build());
  }

  /**
   * Attaches the product and its action to a screen-view hit, so the step is reported under
   * screenName.
   */
  public void trackEvent(Product product, ProductAction productAction, String screenName) {
    ScreenViewBuilder builder = new ScreenViewBuilder().addProduct(product).setProductAction(productAction);

    getGlobalTracker().setScreenName(screenName);
    getGlobalTracker().send(builder.build());
  }

  /**
   * Sets the Google Analytics client id to userId, then sends an exception hit with no
   * description; the id stays on the shared tracker for all later hits.
   */
  public void trackAction(String userId) {
    getGlobalTracker().setClientId(userId);
    getGlobalTracker().send(new ExceptionBuilder().build());
  }

  /**
   * Wraps the message in a new Exception so Piwik receives a throwable, and reuses the same text
   * as the description.
   */
  public void reportError(String message) {
    reportException(new Exception(message), message);
  }

  /**
   * Uses the throwable's own message as the description, which is null when the throwable has
   * none.
   */
  public void reportError(Throwable throwable) {
    reportException(throwable, throwable.getMessage());
  }

  /**
   * Reports the same error to both trackers: Piwik gets the throwable and the description, and
   * Google Analytics gets a non-fatal exception hit carrying only the description.
   */
  public void reportException(Throwable throwable, String description) {
    TrackHelper.Exception builder = TrackHelper.track().exception(throwable);
    builder.description(description);
    builder.with(getPiwik());

    getGlobalTracker().send(new ExceptionBuilder().setDescription(description).setFatal(false).build());
  }

  @Override
  public void attachBaseContext(Context base) {
    // Resources of the application come from the locale-wrapped context passed to super.
    super.attachBaseContext(LocaleHelper.applyLocale(base));
    Log.d(logTag, "attachBaseContext");

    // Installs the secondary dex files so classes in them can load later.
    MultiDex.install(this);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Re-applies the saved locale because the new configuration may carry the system locale
    // instead.
    LocaleHelper.applyLocale(this);

    Log.d(logTag, "onConfigurationChanged: " + newConfig.locale.getLanguage());
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Stored first so that getInstance returns this object during the rest of startup.
    instance = this;

    initPiwik();
    analyticsHelper = GoogleAnalytics.getInstance(this);

    initPrefs();
    registerActivityLifecycleCallbacks(this);

    // If reading the server setting throws, every stored preference is wiped and the read is
    // retried once with defaults; a second failure is not caught here.
    try {
      applyServerUrl();
    } catch (NullPointerException e) {
      prefs.edit().clear().apply();
      applyServerUrl();
    }

    // Maps the DEFAULT and MONOSPACE typeface slots to the regular and bold bundled Khmer fonts.
    TypefaceUtil.setFontFromAsset(this, "DEFAULT", "fonts/NotoSansKhmerUI-Regular.ttf");
    TypefaceUtil.setFontFromAsset(this, "MONOSPACE", "fonts/NotoSansKhmerUI-Bold.ttf");
  }

  /**
   * Retries initPiwik when an earlier attempt left piwik null, so callers get a tracker once
   * creation succeeds.
   */
  public synchronized org.piwik.sdk.Tracker getPiwik() {
    if (piwik == null) {
      initPiwik();
    }
    return piwik;
  }

  public SharedPreferences getPrefs() {
    return prefs;
  }

  /**
   * On API 23 and above without READ_PHONE_STATE granted, preferences open with the library
   * defaults. Otherwise, and on every older release, they use a passcode from PassCodeUtil and the
   * file data.xml.
   */
  public final void initPrefs() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
        prefs = new SecurePreferences(getApplicationContext());
      } else {
        prefs = new SecurePreferences(getApplicationContext(), PassCodeUtil.genPassCode(getApplicationContext()), "data.xml");
      }
    } else {
      prefs = new SecurePreferences(getApplicationContext(), PassCodeUtil.genPassCode(getApplicationContext()), "data.xml");
    }
  }

  /**
   * Creates the Piwik tracker and tags later hits with app name and version custom variables; a
   * MalformedURLException is only printed and leaves piwik unchanged.
   */
  public final void initPiwik() {
    try {
      piwik = org.piwik.sdk.Piwik.getInstance(this).newTracker("https://st.analytics.example/piwik.php", 36);
      if (piwik != null) {
        piwik.setUserCustomVariable(1, "App name", "Pocket Pay");
        piwik.setUserCustomVariable(2, "App version", "1.2.18");
      }
    } catch (MalformedURLException e) {
      e.printStackTrace();
    }
  }

  /**
   * Picks the API base URL from the server preference, which defaults to khmer; any unknown id
   * also gets the kh host. A wallet.server system property then overrides the choice. For example,
   * server=burma gives the mm host unless that property is set.
   */
  public void applyServerUrl() {
    String serverId = prefs.getString("server", "khmer");

    switch (serverId) {
      case "burma":
        ServerUrl.value = "https://mm.wallet-api.example:8443";
        break;
      case "khmer":
        ServerUrl.value = "https://kh.wallet-api.example:8443";
        break;
      default:
        ServerUrl.value = "https://kh.wallet-api.example:8443";
    }
    ServerUrl.value = System.getProperty("wallet.server", ServerUrl.value);
  }

  @Override
  public void onActivityCreated(Activity activity, Bundle bundle) {
    // Creating any activity clears the stopped flag.
    stopped = false;
    lastLifecycleEvent = "Create";
  }

  @Override
  public void onActivityStarted(Activity activity) {
    lastLifecycleEvent = "Start";
    // The receiver is registered on start, resume and pause, and unregistered only when an
    // activity stops.
    LocalBroadcastManager.getInstance(this).registerReceiver(networkStatus, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
  }

  @Override
  public void onActivityResumed(Activity activity) {
    lastLifecycleEvent = "Resume";
    LocalBroadcastManager.getInstance(this).registerReceiver(networkStatus, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
  }

  @Override
  public void onActivityPaused(Activity activity) {
    lastLifecycleEvent = "Pause";
    LocalBroadcastManager.getInstance(this).registerReceiver(networkStatus, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
  }

  @Override
  public void onActivityStopped(Activity activity) {
    lastLifecycleEvent = "Stop";
    LocalBroadcastManager.getInstance(this).unregisterReceiver(networkStatus);
  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
  }

  @Override
  public void onActivityDestroyed(Activity activity) {
    stopped = false;
    lastLifecycleEvent = "Destroy";
  }

  /**
   * The stopped flag is raised only when the last lifecycle event seen was Stop, meaning the trim
   * arrived after an activity stopped and before any other event. For example, Stop then trim sets
   * it, while Stop, Start, then trim leaves it unchanged.
   */
  @Override
  public void onTrimMemory(int level) {
    if (lastLifecycleEvent.equals("Stop")) {
      stopped = true;
    }
    super.onTrimMemory(level);
  }
}
