/*
 * Robolectric tests that drive the logged-in dashboard through its cards, a payment round trip and
 * the wallet-code login dialog, checking both the screen and the fake server behind it. Each test
 * begins with the dashboard helper, which logs in from stored credentials, starts the main screen
 * and waits until the account name and balance are drawn. The tests then click views, read the
 * intent the dashboard asked the host to start, and feed results back through Robolectric's
 * shadows. Server-side effects are checked through the server field, and updates that arrive later
 * are awaited with waitFor rather than asserted at once.
 */
package kh.com.sabay.wallet.jobs;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import app.util.CircleDrawable;
import app.wallet.cache.UserSessionCache;

import kh.com.sabay.wallet.R;
import kh.com.sabay.wallet.WalletTestBase;
import kh.com.sabay.wallet.activities.HelpActivity;
import kh.com.sabay.wallet.activities.HistoryListActivity;
import kh.com.sabay.wallet.activities.MainActivity;
import kh.com.sabay.wallet.activities.OnlineShopActivity;
import kh.com.sabay.wallet.activities.PaymentActivity;
import kh.com.sabay.wallet.activities.ProfileActivity;
import kh.com.sabay.wallet.activities.SettingsActivity;
import kh.com.sabay.wallet.activities.TransferGameActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DashboardJobsTest extends WalletTestBase {

  /**
   * Waits for both the display name and the formatted 5 000 balance, so every test starts from a
   * fully drawn dashboard and not from one still waiting on the server.
   */
  private MainActivity dashboard() throws Exception {
    loggedIn("sokha.chan", "tok-sokha-0001");
    final MainActivity main = start(MainActivity.class, new Intent());
    waitFor("the dashboard", () -> texts(main).contains("Sokha Chan") && texts(main).contains("5 000"));
    return main;
  }

  @Test
  public void dashboardShowsTheAccountEachCardOpensItsScreenAndReturningRefreshes() throws Exception {
    final MainActivity main = dashboard();
    // The screen text is joined with newlines in screen order, so this checks the values and their
    // order: name, ID, then coins, gold and VIP points, each value above its label.
    assertTrue(texts(main), texts(main).startsWith("Sokha Chan\nID 1 001 001\n5 000\nCoins\n300\nGold\n12\nVIP points\n"));
    assertTrue(((ImageView) main.findViewById(R.id.profile_picture_holder)).getDrawable() instanceof CircleDrawable);

    // Each pair is a clickable view and the activity class its click must start. The payment card
    // comes last so that next still holds the payment intent used below.
    Object[][] cards = {{R.id.card_reload, PaymentActivity.class}, {R.id.card_onlineshop, OnlineShopActivity.class},
        {R.id.card_history, HistoryListActivity.class}, {R.id.card_transfer, TransferGameActivity.class},
        {R.id.card_setting, SettingsActivity.class}, {R.id.card_help, HelpActivity.class},
        {R.id.profile_picture_holder, ProfileActivity.class}, {R.id.card_payment, PaymentActivity.class}};
    Intent next = null;
    for (Object[] card : cards) {
      main.findViewById((Integer) card[0]).performClick();
      // Only the intent the dashboard asked for is read here; the screen it names is not run.
      next = nextStarted(main);
      assertEquals(((Class<?>) card[1]).getName(), next.getComponent().getClassName());
    }
    // Only the payment card's intent is checked for the extra, because it is the last one the loop
    // kept.
    assertEquals("payment", next.getStringExtra("from"));

    // The user takes a payment code to a shop, the shop takes 350 coins with it, and the user comes back.
    final PaymentActivity payment = start(PaymentActivity.class, next);
    // The code appears only once the server has issued it, so the redemption must wait for it.
    waitFor("the payment code", () -> PaymentJobsTest.code(payment) != null);
    assertTrue(server.redeemPaymentToken(PaymentJobsTest.code(payment), 350, "Phnom Penh Books"));
    // 5 000 minus the 350 taken by the shop leaves 4 650. The session cache gets the new balance
    // before the dashboard shows it.
    waitFor("the server's news of the balance", () -> UserSessionCache.getHeaderInfo().coin == 4650);
    payment.onBackPressed();
    // Going back alone does not redraw the dashboard; it still shows the old 5 000 here.
    assertTrue(texts(main).contains("5 000"));
    // Delivering a result for the payment intent is what makes the dashboard reload. The result is
    // CANCELED, yet the balance is still refreshed.
    shadowOf(main).receiveResult(next, Activity.RESULT_CANCELED, null);
    waitFor("the new balance", () -> texts(main).contains("4 650"));
  }

  @Test
  public void aWalletCodeLogsInElsewhereOnceAndOnlyWithSixDigits() throws Exception {
    final MainActivity main = dashboard();
    String code = server.issueWalletCode();
    main.findViewById(R.id.card_login_with_wallet).performClick();
    MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
    // With only the first five characters entered, the positive button stays disabled.
    dialog.getInputEditText().setText(code.substring(0, 5));
    assertFalse(dialog.getActionButton(DialogAction.POSITIVE).isEnabled());
    dialog.getInputEditText().setText(code);
    dialog.getActionButton(DialogAction.POSITIVE).performClick();
    waitFor("the server's answer", () -> "Successful login with wallet".equals(ShadowToast.getTextOfLatestToast()));
    // The server reports the code's login as belonging to the dashboard's account, 1001001.
    assertEquals(1001001, server.walletLogin(code));

    // The code was used up.
    main.findViewById(R.id.card_login_with_wallet).performClick();
    // Entering the same code again must fail, and the failure is shown as the app's own error
    // string.
    dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
    dialog.getInputEditText().setText(code);
    dialog.getActionButton(DialogAction.POSITIVE).performClick();
    waitFor("the error", () -> main.getString(R.string.login_with_wallet_error).equals(ShadowToast.getTextOfLatestToast()));
  }
}
