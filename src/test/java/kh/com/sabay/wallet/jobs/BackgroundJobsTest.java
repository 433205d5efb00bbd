/*
 * Covers work the app does outside the visible flow: push token registration, the offline banner
 * and its retried request, the store version check and its reminder, request timeouts, lost
 * connections and logout from another device. It uses its base class's helpers for opening screens
 * and settings, and reads results from the server replacement, the preferences and Robolectric's
 * shadows. Going offline is imitated by restarting the server and pointing ServerUrl at a name
 * under .invalid, which never resolves. Version checks run on their own thread, so updatePrompt
 * waits for that thread to end before idling the main looper that shows any dialog.
 */
package kh.com.sabay.wallet.jobs;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import app.util.ServerUrl;
import app.wallet.session.SessionManager;

import java.time.Duration;
import java.util.Set;

import kh.com.sabay.wallet.R;
import kh.com.sabay.wallet.activities.LoginActivity;
import kh.com.sabay.wallet.activities.MainActivity;
import kh.com.sabay.wallet.activities.SettingsActivity;
import kh.com.sabay.wallet.services.RegistrationIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import walletserver.WalletServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BackgroundJobsTest extends JobsBase {

  @Test
  public void thePushTokenIsStoredHandedToTheSessionAndSubscribed() throws Exception {
    // Without a token MainActivity starts RegistrationIntentService; Robolectric only records
    // started services, so it is run by hand here.
    SessionManager.setGcmToken(null);
    open(MainActivity.class, new Intent());
    Intent registration = shadowOf(app).getNextStartedService();
    assertEquals(RegistrationIntentService.class.getName(), registration.getComponent().getClassName());
    Robolectric.buildIntentService(RegistrationIntentService.class, registration).create().handleIntent();
    shadowOf(Looper.getMainLooper()).idle();

    // The token Firebase issues must land in the preferences and in SessionManager, be marked
    // sent, and the "global" topic must be in FirebaseMessaging's private topics set.
    String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
    assertEquals(token, prefs.getString("fcm_token", null));
    assertEquals(token, SessionManager.gcmToken);
    assertTrue(prefs.getBoolean("sentTokenToServer", false));
    assertTrue(((Set<?>) ReflectionHelpers.getField(FirebaseMessaging.getInstance(), "topics")).contains("global"));
  }

  @Test
  public void offlineTheBannerShowsAndBackOnlineThePendingRequestGoesOut() throws Exception {
    ActivityController<MainActivity> main = dashboard(new Intent());
    View banner = main.get().findViewById(R.id.overlay);
    // The phone goes offline: its connection drops and the server's name no longer resolves.
    int port = server.port();
    // Relaunching on the same port drops the app's open connection while keeping the address
    // valid.
    server.stop();
    server = WalletServer.launch(port);
    waitFor("the connection to drop", () -> !SessionManager.instance.isSocketOpen());
    String address = ServerUrl.value;
    // With the host unresolvable the wallet login below fails and the session keeps it for retry.
    ServerUrl.value = "http://wallet.invalid:" + port;
    final String code = server.issueWalletCode();
    main.get().findViewById(R.id.card_login_with_wallet).performClick();
    MaterialDialog walletCode = (MaterialDialog) ShadowDialog.getLatestDialog();
    walletCode.getInputEditText().setText(code);
    walletCode.getActionButton(DialogAction.POSITIVE).performClick();
    waitFor("the request to fail", () -> SessionManager.instance.retryOnFailure);
    // Reporting the network lost is what shows the banner with its text.
    network(false);
    assertEquals(View.VISIBLE, banner.getVisibility());
    assertTrue(texts(main.get()).contains("No internet connection"));

    // With the address and network back, the pending wallet login goes out and the server resolves
    // the code to the logged-in user.
    ServerUrl.value = address;
    network(true);
    waitFor("the pending request", () -> server.walletLogin(code) == SOKHA);
    waitFor("the banner to go", () -> banner.getVisibility() == View.GONE);
  }

  @Test
  public void aNewerVersionAsksForTheUpdateAndClosingIgnoresIt() throws Exception {
    // A required update shows a dialog that cannot be cancelled and has no Close button; its
    // positive button opens the store page.
    server.version("1.3.0", true);
    AlertDialog required = updatePrompt();
    assertEquals("A new version of the app is available on the store", shadowOf(required).getMessage().toString());
    assertFalse(shadowOf(required).isCancelable());
    assertNotEquals(View.VISIBLE, required.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
    required.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("market://details?id=kh.com.sabay.wallet", shadowOf(app).getNextStartedActivity().getDataString());

    // An optional update offers Close, which dismisses the dialog.
    server.version("1.4.0", false);
    AlertDialog optional = updatePrompt();
    assertEquals("Close", optional.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    optional.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(optional.isShowing());
    // Two hours later the closed version is not offered again, but a newer one is.
    PreferenceManager.getDefaultSharedPreferences(app).edit().remove("w.reminder.time").commit();
    // With the reminder time cleared the check runs again, yet the closed version yields no
    // dialog.
    assertNull(updatePrompt());
    server.version("1.4.1", false);
    assertNotNull(updatePrompt());
  }

  @Test
  public void aRequestWithoutAnswerTimesOutAfterTwentySeconds() throws Exception {
    SettingsActivity settings = settings(dashboard(new Intent())).get();
    click(settings, "logout_other_devices");
    MaterialDialog security = (MaterialDialog) ShadowDialog.getLatestDialog();
    // Twenty seconds pass before the password is typed, so the timeout must count from the
    // request, not from the screen opening.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
    synchronized (server) { // the server answers nothing meanwhile
      typePassword(security, "secure1234");
      // Nineteen seconds after sending there is no error; one more second brings it, so the limit
      // is twenty seconds.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
      assertFalse(texts(settings).contains("Cannot reach the server. Please try again."));
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
      assertTrue(texts(settings).contains("Cannot reach the server. Please try again."));
    }
  }

  @Test
  public void aLostConnectionIsReportedAndReopenedByTheNextLogin() throws Exception {
    ActivityController<MainActivity> main = dashboard(new Intent());
    final ActivityController<SettingsActivity> settings = settings(main);
    int port = server.port();
    // With the server gone, the next request must end in the same message a timeout gives.
    server.stop();
    waitFor("the connection to drop", () -> !SessionManager.instance.isSocketOpen());
    click(settings.get(), "logout_other_devices");
    typePassword((MaterialDialog) ShadowDialog.getLatestDialog(), "secure1234");
    waitFor("the error", () -> texts(settings.get()).contains("Cannot reach the server. Please try again."));

    // A new server on the old port, then leaving settings and restarting the dashboard, must make
    // the app log in again, leaving one session.
    server = WalletServer.launch(port);
    settings.pause().stop().destroy();
    main.restart().resume();
    waitFor("the new session", () -> sessions(SOKHA) == 1);
  }

  @Test
  public void logoutFromAnotherDeviceReturnsThisOneToLogin() throws Exception {
    final ActivityController<MainActivity> main = dashboard(new Intent());
    // A second connection logs the same user in, as a tablet would.
    OtherDevice tablet = new OtherDevice(server.port(), "sokha.chan", "sokha1234");
    // The other device proves the security password, then asks to log out all other devices,
    // naming its own token to keep.
    tablet.send("{\"dstqueue\":\"user\",\"login_admin\":{\"admin_password\":\"secure1234\"}}", "user_header_info");
    tablet.send("{\"dstqueue\":\"profile\",\"logout_other_devices\":{\"token\":\"" + tablet.token + "\"}}", "general_notify");
    waitFor("the login screen", () -> main.get().isFinishing());
    assertEquals(LoginActivity.class.getName(), nextStarted(main.get()).getComponent().getClassName());
    // Logout leaves the token and username stored as empty strings, and only the other device's
    // session remains.
    assertEquals("", prefs.getString("token", null));
    assertEquals("", prefs.getString("username", null));
    assertEquals(1, sessions(SOKHA));
  }

  @Test
  public void aStoreVersionWithASuffixIsComparedByItsNumbers() throws Exception {
    // The suffix is dropped before comparing, so 1.3.0-beta still counts as newer and prompts.
    server.version("1.3.0-beta", false);
    assertNotNull(updatePrompt());
  }

  @Test
  public void theSameScreenChecksAgainOnceTheReminderIsDue() throws Exception {
    server.version("1.4.0", false);
    final LoginActivity login = open(LoginActivity.class, new Intent()).get();
    waitFor("the version check", () -> login.updateApp != null && login.updateApp.checkUpdate.getState() == Thread.State.TERMINATED);
    shadowOf(Looper.getMainLooper()).idle();
    AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
    // After the first prompt is answered, clearing the reminder and calling checkVersion on the
    // same screen must show a second, separate dialog.
    first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    PreferenceManager.getDefaultSharedPreferences(app).edit().remove("w.reminder.time").commit();
    login.updateApp.checkVersion();
    waitFor("the second check", () -> login.updateApp.checkUpdate.getState() == Thread.State.TERMINATED);
    shadowOf(Looper.getMainLooper()).idle();
    assertNotSame(first, ShadowAlertDialog.getLatestAlertDialog());
    assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
  }

  @Test
  public void anErrorAnswerToTheVersionCheckIsPassedOver() throws Exception {
    final Throwable[] crash = new Throwable[1];
    Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
    // Any exception escaping the version check thread lands in crash[0] instead of going unseen.
    Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
    try {
      String address = ServerUrl.value;
      ServerUrl.value = address + "/moved"; // the server answers 404 with a plain text there
      open(LoginActivity.class, new Intent());
      ServerUrl.value = address;
      server.version("1.4.0", false);
      // After the failed check a later check still prompts, and no thread crashed.
      assertNotNull(updatePrompt());
      assertNull(crash[0]);
    } finally {
      Thread.setDefaultUncaughtExceptionHandler(handler);
    }
  }

  /** The update dialog the login screen shows after its version check, or null. */
  private AlertDialog updatePrompt() throws Exception {
    // Remembering the latest dialog first keeps an older one from being taken for a new prompt.
    AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
    final LoginActivity login = open(LoginActivity.class, new Intent()).get();
    // Once the check thread has ended, idling the main looper runs what it left for the main
    // thread, including any dialog.
    waitFor("the version check", () -> login.updateApp != null && login.updateApp.checkUpdate.getState() == Thread.State.TERMINATED);
    shadowOf(Looper.getMainLooper()).idle();
    AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
    return shown != before && shown.isShowing() ? shown : null;
  }
}
