/*
 * Drives the wallet's transfer screen end to end under Robolectric: each test logs in, opens the
 * transfer activity from the dashboard, picks the coin or gold page, fills its fields and confirms
 * in the dialog. It then waits for the result toast and checks balances both on the `server`
 * object from WalletTestBase and in the activity header. `open` must run first in every test,
 * because it sets the `transfer` field that later header checks read.
 */
package kh.com.sabay.wallet.jobs;

import android.content.Intent;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;

import app.wallet.cache.UserSessionCache;

import kh.com.sabay.wallet.R;
import kh.com.sabay.wallet.WalletTestBase;
import kh.com.sabay.wallet.activities.MainActivity;
import kh.com.sabay.wallet.activities.TransferGameActivity;
import kh.com.sabay.wallet.fragments.TransferGameFragments;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class TransferJobsTest extends WalletTestBase {

  /**
   * Set by `open`, so tests can read the header balances after a transfer.
   */
  private TransferGameActivity transfer;

  /** Logs Sokha in, opens Transfer from the dashboard and waits for the games on the coin page. */
  private TransferGameFragments open(int page) throws Exception {
    loggedIn("sokha.chan", "tok-sokha-0001");
    final MainActivity main = start(MainActivity.class, new Intent());
    // "5 000" is the starting coin balance as the dashboard formats it; the coin test expects 5000
    // - 1200 = 3800 afterwards.
    waitFor("the dashboard", () -> UserSessionCache.getHeaderInfo() != null && texts(main).contains("5 000"));
    main.findViewById(R.id.card_transfer).performClick();
    // Starts the activity from the intent that the card click launched, not from a fresh one.
    transfer = start(TransferGameActivity.class, nextStarted(main));
    // All three games must be loaded before a page is used, since the coin test reads positions 0
    // to 2.
    waitFor("the games", () -> ((Spinner) transfer.findViewById(R.id.game_list)).getCount() == 3);
    // Page 0 selects the coin tab; any other value selects the gold tab.
    transfer.findViewById(page == 0 ? R.id.coin_tab : R.id.gold_tab).performClick();
    waitFor("the page", () -> true);
    FragmentStatePagerAdapter pages = (FragmentStatePagerAdapter) transfer.mViewPager.getAdapter();
    // instantiateItem hands back the fragment the adapter already holds for that position, so the
    // test works on the fragment that is on screen.
    return (TransferGameFragments) pages.instantiateItem(transfer.mViewPager, page);
  }

  /** Presses Transfer and answers Yes in the confirmation. */
  private void transferAndConfirm(final TransferGameFragments page) throws Exception {
    page.btn_transfer.performClick();
    // The dialog field stays null until the click builds the confirmation, so the test waits until
    // it is showing before pressing Yes.
    waitFor("the confirmation", () -> page.dialog != null && page.dialog.isShowing());
    page.dialog.getActionButton(DialogAction.POSITIVE).performClick();
  }

  private void waitForToast(final String text) throws Exception {
    // Only the latest toast counts, so a toast that has already been replaced by another never
    // matches.
    waitFor(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
  }

  @Test
  public void coinsGoToAGameAccount() throws Exception {
    final TransferGameFragments coin = open(0);
    Spinner games = coin.spinner_game_list;
    assertEquals("Angkor Online", games.getItemAtPosition(0));
    assertEquals("Avatar", games.getItemAtPosition(1));
    assertEquals("Ykaw", games.getItemAtPosition(2));
    assertEquals(2, coin.spinner_account_list.getCount());
    coin.spinner_account_list.setSelection(1);
    // Choosing the second of the two accounts should set acc_id to that account's ID.
    waitFor("the account", () -> "77002".equals(coin.acc_id));
    coin.ed_amount.setText("1200");
    transferAndConfirm(coin);
    waitForToast("1200 coins were transferred to sokha_mage in Angkor Online");
    assertEquals(3800, server.coin(1001001));
    assertEquals(12000, server.user(1001001).games.get("angkor").get(1).balance);
    assertEquals("3 800", ((TextView) transfer.findViewById(R.id.coin_info)).getText().toString());
  }

  @Test
  public void coinTransferRefusesBadAmountsAndShowsServerErrors() throws Exception {
    final TransferGameFragments coin = open(0);
    coin.btn_transfer.performClick();
    assertNull("no amount, no confirmation", coin.dialog);
    coin.ed_amount.setText("0");
    // Zero passes the local check and reaches the confirmation, but the transfer is refused.
    transferAndConfirm(coin);
    waitForToast("Unable to transfer coins");
    coin.ed_amount.setText("5001");
    // 5001 is one more than the 5000 balance, so the button is disabled before any request.
    assertFalse("more than the balance", coin.btn_transfer.isEnabled());

    // The server balance is cut to 100 while the app still shows 5000, so 1000 passes the local
    // check and only the server refuses it, leaving 100.
    server.user(1001001).coin = 100;
    coin.ed_amount.setText("1000");
    transferAndConfirm(coin);
    waitForToast("Error: Cannot transfer coins");
    assertEquals(100, server.coin(1001001));
  }

  @Test
  public void goldGoesToAnotherUser() throws Exception {
    final TransferGameFragments gold = open(1);
    gold.ed_gold_field.setText("1001002");
    gold.ed_amount.setText("100");
    transferAndConfirm(gold);
    // Right after Yes, the same dialog turns into an indeterminate progress indicator until the
    // reply arrives.
    assertTrue("loading", gold.dialog.isShowing() && gold.dialog.isIndeterminateProgress());
    waitForToast("100 gold was transferred to user ID 1001002");
    assertFalse(gold.dialog.isShowing());
    assertEquals(200, server.gold(1001001));
    // The sender goes from 300 to 200, and the recipient ends at 150, so it started at 50.
    assertEquals(150, server.gold(1001002));
    assertEquals("200", ((TextView) transfer.findViewById(R.id.gold_info)).getText().toString());
  }

  @Test
  public void goldTransferRefusesOwnEmptyAndUnknownIdsAndTooMuchGold() throws Exception {
    final TransferGameFragments gold = open(1);
    gold.ed_amount.setText("10");
    assertFalse("no recipient", gold.btn_transfer.isEnabled());
    gold.ed_gold_field.setText("1001001");
    // The sender's own ID is rejected on the click, before any confirmation dialog is built.
    gold.btn_transfer.performClick();
    waitForToast("You cannot transfer gold to your own account");
    assertNull(gold.dialog);
    gold.ed_gold_field.setText("1001002");
    gold.ed_amount.setText("301");
    // 301 exceeds the 300 gold, so the button is disabled.
    assertFalse("more than the gold", gold.btn_transfer.isEnabled());

    gold.ed_gold_field.setText("1009999");
    gold.ed_amount.setText("10");
    // An unknown ID passes every local check; only the server rejects it, and the sender keeps
    // 300.
    transferAndConfirm(gold);
    waitForToast("Error: This user does not exist");
    assertEquals(300, server.gold(1001001));
  }
}
