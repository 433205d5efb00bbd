package kh.com.sabay.wallet;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import app.wallet.cache.UserSessionCache;
import app.wallet.session.SessionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import walletserver.WalletServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test against a fresh wallet server replacement on a free loopback port, with the app
 * pointed at it by its setting, a Google account on the device, READ_PHONE_STATE granted and a
 * push token, as on a phone where the app was set up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesOnDevice.class)
public abstract class WalletTestBase {
  public static final String GOOGLE_TOKEN_TYPE = "audience:server:client_id:YOUR_CLIENT_ID.apps.googleusercontent.com";

  protected WalletServer server;
  protected BaseApp app;
  protected SharedPreferences prefs;

  @Before
  public void startServer() throws Exception {
    server = WalletServer.launch();
    System.setProperty("wallet.server", "http://127.0.0.1:" + server.port());
    app = (BaseApp) RuntimeEnvironment.getApplication();
    app.applyServerUrl();
    prefs = app.getPrefs();
    // What earlier tests left in the app's singletons: the session, its caches, and the receivers
    // their screens registered.
    SessionManager.instance = null;
    UserSessionCache.headerInfo = null;
    UserSessionCache.userProfile = null;
    UserSessionCache.photo = null;
    Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
    broadcasts.setAccessible(true);
    broadcasts.set(null, null);
    SessionManager.setGcmToken("push-token");
    shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
  }

  @After
  public void stopServer() {
    server.stop();
  }

  /** Stores what a finished login leaves behind, so screens start as for a logged-in user. */
  protected void loggedIn(String username, String token) {
    prefs.edit().putString("username", username).putString("token", token).apply();
  }

  /** Runs the main looper, as the phone would, until the condition holds. */
  protected void waitFor(String what, Callable<Boolean> condition) throws Exception {
    long end = System.currentTimeMillis() + 15000;
    while (System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      if (condition.call()) return;
      Thread.sleep(20);
    }
    fail("timed out waiting for " + what);
  }

  /** Starts the screen as the host would, on a device with a Google account and its token. */
  protected <T extends Activity> T start(Class<T> type, Intent intent) {
    ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
    addGoogleAccount(controller.get());
    return controller.start().postCreate(null).resume().visible().get();
  }

  /** The device's Google account and its token, as the given screen or receiver sees them. */
  protected static void addGoogleAccount(Context context) {
    Account account = new Account("user@example.com", "com.google");
    shadowOf(AccountManager.get(context)).addAccount(account);
    AccountManager.get(context).setAuthToken(account, GOOGLE_TOKEN_TYPE, "google-device-token");
  }

  /** The screen the activity asked the host to open next, or null. */
  protected static Intent nextStarted(Activity activity) {
    return shadowOf(activity).getNextStartedActivity();
  }

  /** All texts the visible views of the activity show, one per line. */
  protected static String texts(Activity activity) {
    StringBuilder out = new StringBuilder();
    collect(activity.getWindow().getDecorView(), out);
    return out.toString();
  }

  /** Whether the user sees the view: shown, and not under a later-drawn view with a background. */
  protected static boolean seen(View view) {
    Rect at = new Rect(), over = new Rect();
    if (!view.isShown() || !view.getGlobalVisibleRect(at)) return false;
    for (View child = view; child.getParent() instanceof ViewGroup; child = (View) child.getParent()) {
      ViewGroup parent = (ViewGroup) child.getParent();
      for (int i = parent.indexOfChild(child) + 1; i < parent.getChildCount(); i++) {
        View later = parent.getChildAt(i);
        if (later.isShown() && later.getBackground() != null && later.getGlobalVisibleRect(over) && over.contains(at)) return false;
      }
    }
    return true;
  }

  private static void collect(View view, StringBuilder out) {
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }
  }
}
