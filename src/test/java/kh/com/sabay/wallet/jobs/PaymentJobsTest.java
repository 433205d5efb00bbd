package kh.com.sabay.wallet.jobs;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.wallet.session.SessionManager;

import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kh.com.sabay.wallet.R;
import kh.com.sabay.wallet.WalletTestBase;
import kh.com.sabay.wallet.activities.LoginActivity;
import kh.com.sabay.wallet.activities.MainActivity;
import kh.com.sabay.wallet.activities.PaymentActivity;
import kh.com.sabay.wallet.services.MyFirebaseMessagingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PaymentJobsTest extends WalletTestBase {
  /**
   * The request key the server fixture knows; pushes, deep links and server.payment lookups all
   * use it, while an unknown key ends in the failed status.
   */
  static final String KEY = "TRX-KEY-0001";

  /** The 8-digit code the payment screen shows, or null while it shows none. */
  static Integer code(Activity screen) {
    // Spaces are stripped first, so a code shown as "1234 5678" becomes 12345678; any other text,
    // such as a loading message, gives null.
    String shown = ((TextView) screen.findViewById(R.id.txt_info)).getText().toString().replace(" ", "");
    return shown.matches("\\d{8}") ? Integer.valueOf(shown) : null;
  }

  /** True once the screen shows its code and the session waits for no more answers. */
  static boolean codeShown(Activity screen) {
    // The flag comes from the shared session singleton; the reject test, which only needs the
    // screen open, checks the digits alone.
    return code(screen) != null && SessionManager.instance.answered;
  }

  /** Lets the clock run on, as minutes pass while the screen is shown. */
  private static void pass(Duration time) {
    // Robolectric runs every main-looper task that falls due within the span, so timers the screen
    // posted fire as though real time had passed.
    shadowOf(Looper.getMainLooper()).idleFor(time);
  }

  /** Delivers a push message to the app's messaging service, as the push service would. */
  private void push(Map<String, String> data, String title, String body) {
    // A new service instance is built and created for each push, then handed the message directly.
    MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    // A null title selects the data-only message form; otherwise the title and body travel with
    // the data.
    service.onMessageReceived(title == null ? new RemoteMessage(data) : new RemoteMessage(data, title, body));
  }

  private static Map<String, String> paymentMessage() {
    Map<String, String> data = new HashMap<>();
    data.put("trx_key", KEY);
    data.put("merchant_name", "Phnom Penh Books");
    return data;
  }

  private Notification notification() {
    // The count must be exactly one, so a second push in the same test passes only if a single
    // notification is left showing.
    List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    assertEquals(1, shown.size());
    return shown.get(0);
  }

  private PaymentActivity open(Intent intent) throws Exception {
    final PaymentActivity payment = start(PaymentActivity.class, intent);
    // The merchant heading appears only once the request has been fetched, so later reads of the
    // screen see its details.
    waitFor("the request", () -> texts(payment).contains("Payment to Phnom Penh Books"));
    return payment;
  }

  @Test
  public void aLoggedOutUserLogsInFirstThenGetsAPaymentCodeForFiveMinutes() throws Exception {
    // Started with no session, the screen must hand off to login before it shows any code.
    final PaymentActivity payment = start(PaymentActivity.class, new Intent().putExtra("from", "payment"));
    ShadowActivity.IntentForResult login = shadowOf(payment).getNextStartedActivityForResult();
    assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
    assertEquals("payment", login.intent.getStringExtra("from_login"));
    // The session is stored before the login result is delivered, as a real login would leave it.
    loggedIn("sokha.chan", "tok-sokha-0001");
    shadowOf(payment).receiveResult(login.intent, Activity.RESULT_OK, null);

    waitFor("the payment code", () -> codeShown(payment));
    assertTrue(texts(payment), texts(payment).contains("Payment code"));
    // The balance starts at 5000 here (the reject test shows it untouched), so redeeming 100
    // leaves 4900.
    assertTrue(server.redeemPaymentToken(code(payment), 100, "Phnom Penh Books"));
    assertEquals(4900, server.coin(1001001));
    // 150 s is half of the 300 s the code lives, so the bar should read about 50, with two points
    // of slack.
    pass(Duration.ofSeconds(150));
    int progress = ((ProgressBar) payment.findViewById(R.id.payment_process)).getProgress();
    assertTrue("progress " + progress, progress >= 50 && progress <= 52);
    // At 290 s the screen is still open; the next 10 s reach 300 s and must close it, which pins
    // the lifetime to five minutes.
    pass(Duration.ofSeconds(140));
    assertFalse(payment.isFinishing());
    pass(Duration.ofSeconds(10));
    assertTrue(payment.isFinishing());
  }

  @Test
  public void aReloadCodeLastsThirtyMinutes() throws Exception {
    loggedIn("sokha.chan", "tok-sokha-0001");
    final MainActivity main = start(MainActivity.class, new Intent());
    waitFor("the dashboard", () -> main.getSupportFragmentManager().findFragmentByTag("main") != null);
    // The dashboard's reload card starts the screen; its intent is replayed through start.
    main.findViewById(R.id.card_reload).performClick();
    final PaymentActivity reload = start(PaymentActivity.class, nextStarted(main));
    waitFor("the reload code", () -> codeShown(reload));
    assertTrue(texts(reload), texts(reload).contains("Reload code"));
    assertEquals(Color.BLACK, ((TextView) reload.findViewById(R.id.txt_info)).getShadowColor());
    // Redeeming 500 on top of the starting 5000 gives 5500.
    assertTrue(server.redeemDepositToken(code(reload), 500, 3001));
    assertEquals(5500, server.coin(1001001));
    // The screen reports the deposit without any further action from the test.
    waitFor("the reseller's coins", () -> texts(reload).contains("you got coin from reseller"));
    // 29 minutes keep it open and the 30th closes it, six times the payment code's lifetime.
    pass(Duration.ofMinutes(29));
    assertFalse(reload.isFinishing());
    pass(Duration.ofMinutes(1));
    assertTrue(reload.isFinishing());
  }

  @Test
  public void aPushedRequestOpensFromItsNotificationAndApprovingPaysTheMerchant() throws Exception {
    loggedIn("sokha.chan", "tok-sokha-0001");
    push(paymentMessage(), null, null);
    Notification notification = notification();
    assertEquals("Phnom Penh Books asks you to confirm a payment", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

    // The notification's PendingIntent is not fired; its saved intent is started directly, as a
    // tap would.
    final PaymentActivity payment = open(shadowOf(notification.contentIntent).getSavedIntent());
    String shown = texts(payment);
    assertTrue(shown, shown.contains("Amount: 350") && shown.contains("Khmer dictionary") && shown.contains("Notebook"));
    payment.findViewById(R.id.btn_payment_approve).performClick();
    waitFor("the success screen", () -> texts(payment).contains("Paid 350"));
    // 5000 minus the 350 shown gives 4650, and the server records status 1 for the approved
    // request.
    assertEquals(4650, server.coin(1001001));
    assertEquals(1, server.payment(KEY).status);
    View close = payment.findViewById(R.id.btn_done_payment);
    assertTrue(close.isEnabled());
    // The done button, enabled after success, returns RESULT_OK and closes the screen.
    close.performClick();
    assertEquals(Activity.RESULT_OK, shadowOf(payment).getResultCode());
    assertTrue(payment.isFinishing());
  }

  @Test
  public void aRequestReachesAnOpenPaymentScreenByBroadcastAndRejectingCancelsIt() throws Exception {
    loggedIn("sokha.chan", "tok-sokha-0001");
    final PaymentActivity payment = start(PaymentActivity.class, new Intent().putExtra("from", "payment"));
    waitFor("the payment code", () -> code(payment) != null);
    // No notification is checked here; the screen that is already open must pick up the pushed
    // request itself.
    push(paymentMessage(), null, null);
    waitFor("the request", () -> texts(payment).contains("Payment to Phnom Penh Books"));
    payment.findViewById(R.id.btn_payment_reject).performClick();
    waitFor("the cancelled screen", () -> texts(payment).contains("You cancelled the payment"));
    // -4 is the status the fixture records for the rejected request, and no coins move.
    assertEquals(-4, server.payment(KEY).status);
    assertEquals(5000, server.coin(1001001));
  }

  @Test
  public void theDeepLinkOpensARequestAndAnUnknownKeyShowsItsStatus() throws Exception {
    loggedIn("sokha.chan", "tok-sokha-0001");
    Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("sabaywallet://" + KEY));
    // The manifest must map the sabaywallet scheme to the payment screen, or the link would
    // resolve to nothing.
    assertEquals(PaymentActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
    open(link);

    final PaymentActivity unknown = start(PaymentActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("sabaywallet://TRX-KEY-9999")));
    waitFor("its status", () -> texts(unknown).contains("The payment failed"));
  }

  @Test
  public void otherPushMessagesOpenTheDashboardOrAnEmptyPaymentScreen() throws Exception {
    // A message with a title and empty data opens the dashboard when tapped.
    push(new HashMap<String, String>(), "Double coins", "Reload today for double coins");
    Notification notification = notification();
    assertEquals("Double coins", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

    Map<String, String> alert = new HashMap<>();
    // Only an alert entry, with no transaction key, gives a notification that opens a payment
    // screen without a key extra.
    alert.put("fcm.notification.alert", "Your payment is waiting");
    push(alert, null, null);
    Intent opens = shadowOf(notification().contentIntent).getSavedIntent();
    assertEquals(PaymentActivity.class.getName(), opens.getComponent().getClassName());
    assertNull(opens.getStringExtra("trx_key_result"));

    loggedIn("sokha.chan", "tok-sokha-0001");
    PaymentActivity waiting = start(PaymentActivity.class, opens);
    // Without a key the screen stays in its loading state and the done button stays disabled.
    assertTrue(texts(waiting), texts(waiting).contains("Loading"));
    assertFalse(waiting.findViewById(R.id.btn_done_payment).isEnabled());
  }

  @Test
  public void aLinkedRequestStaysWhenTheNetworkIsLost() throws Exception {
    loggedIn("sokha.chan", "tok-sokha-0001");
    PaymentActivity payment = open(new Intent(Intent.ACTION_VIEW, Uri.parse("sabaywallet://" + KEY)));
    // Clearing the active network and broadcasting the change simulates losing connectivity; the
    // idle call delivers the broadcast.
    shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    shadowOf(Looper.getMainLooper()).idle();
    // The request loaded from the link must still be shown after the loss.
    assertTrue(texts(payment), texts(payment).contains("Payment to Phnom Penh Books"));
  }
}
