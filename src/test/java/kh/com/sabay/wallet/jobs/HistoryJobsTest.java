/*
 * Robolectric tests for the history menu and the screens it opens. They cover which screen each
 * menu row starts, what each history type lists, paging as the list scrolls, the period filter and
 * rows pushed by the server. openMenu logs in, waits for the dashboard's header info and balance,
 * then starts the menu from the dashboard's history card. tapRow and openRow click a menu row and
 * return or start the resulting intent. HistoryCache and LogHistoryCache are read alongside the
 * RecyclerView's item count to tell which pages have loaded.
 */
package kh.com.sabay.wallet.jobs;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import app.shop.ui.TransactionHistoryAdapter;
import app.wallet.cache.HistoryCache;
import app.wallet.cache.LogHistoryCache;
import app.wallet.cache.UserSessionCache;
import app.wallet.session.SessionManager;

import kh.com.sabay.wallet.R;
import kh.com.sabay.wallet.WalletTestBase;
import kh.com.sabay.wallet.activities.GameShopActivity;
import kh.com.sabay.wallet.activities.HistoryActivity;
import kh.com.sabay.wallet.activities.HistoryListActivity;
import kh.com.sabay.wallet.activities.MainActivity;
import kh.com.sabay.wallet.fragments.HistoryFragment;
import kh.com.sabay.wallet.fragments.LogHistoryFragment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class HistoryJobsTest extends WalletTestBase {

  /**
   * Waits for the header info as well as the balance, so the menu is opened from a dashboard that
   * has finished loading.
   */
  private HistoryListActivity openMenu() throws Exception {
    loggedIn("sokha.chan", "tok-sokha-0001");
    final MainActivity main = start(MainActivity.class, new Intent());
    waitFor("the dashboard", () -> UserSessionCache.getHeaderInfo() != null && texts(main).contains("5 000"));
    main.findViewById(R.id.card_history).performClick();
    return start(HistoryListActivity.class, nextStarted(main));
  }

  /**
   * Builds the row's view from the adapter and clicks it as the list would. It then returns the
   * intent the menu asked to start, without running that screen.
   */
  private Intent tapRow(HistoryListActivity menu, int row) {
    ListView rows = (ListView) menu.findViewById(R.id.lv_history);
    rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
    return nextStarted(menu);
  }

  private HistoryActivity openRow(HistoryListActivity menu, int row) {
    return start(HistoryActivity.class, tapRow(menu, row));
  }

  /**
   * The first fragment is the page the history screen shows. Tests check its type to tell
   * transaction history from the account log.
   */
  private static Fragment page(HistoryActivity history) {
    return history.getSupportFragmentManager().getFragments().get(0);
  }

  /** The user scrolls the list to its end (again, while rows are still coming). */
  private static boolean scrolledToEnd(HistoryActivity history) {
    ((RecyclerView) history.findViewById(R.id.history_list)).scrollBy(0, 5000);
    // Always true, so it can lead a waitFor condition. Each poll scrolls again, which keeps asking
    // for the next page while rows are still arriving.
    return true;
  }

  private static int rows(HistoryActivity history) {
    return ((RecyclerView) history.findViewById(R.id.history_list)).getAdapter().getItemCount();
  }

  /** Opens the picker behind the From or To button and picks the date, as a user would. */
  private void pick(HistoryActivity history, int button, String tag, int year, int month, int day) throws Exception {
    history.findViewById(button).performClick();
    waitFor("the date picker", () -> history.getFragmentManager().findFragmentByTag(tag) != null);
    DatePickerDialog picker = (DatePickerDialog) history.getFragmentManager().findFragmentByTag(tag);
    // The picker's months count from zero, so the calendar month is lowered by one; February is
    // passed as 1.
    picker.onDayOfMonthSelected(year, month - 1, day);
    // Pressing the picker's OK button closes it the way a user would after choosing a day.
    picker.getDialog().findViewById(R.id.mdtp_ok).performClick();
    // Waiting for the tag to disappear means the next pick opens a fresh dialog and does not find
    // this one.
    waitFor("the picker to close", () -> history.getFragmentManager().findFragmentByTag(tag) == null);
  }

  @Test
  public void historyMenuRowsOpenTheirHistories() throws Exception {
    HistoryListActivity menu = openMenu();
    // Nine rows in all. The test below treats rows 0 to 6 as history types, row 7 opens the game
    // shop, and row 8 opens the account log.
    assertEquals(9, ((ListView) menu.findViewById(R.id.lv_history)).getCount());
    assertTrue(texts(menu), texts(menu).contains("Reloads\nCoins from resellers"));
    // Row 3 is the reload history; its intent carries the type and title extras checked below.
    Intent reload = tapRow(menu, 3);
    assertEquals(HistoryActivity.class.getName(), reload.getComponent().getClassName());
    assertEquals("reload", reload.getStringExtra("type"));
    assertEquals("Reloads", reload.getStringExtra("title"));
    assertEquals(GameShopActivity.class.getName(), tapRow(menu, 7).getComponent().getClassName());
    Intent log = tapRow(menu, 8);
    assertEquals("log", log.getStringExtra("type"));
    assertEquals("Account log", log.getStringExtra("title"));
  }

  @Test
  public void eachHistoryTypeListsItsRows() throws Exception {
    HistoryListActivity menu = openMenu();
    // Each string is a line expected on the first page of the history type at the same menu row,
    // from row 0 to row 6.
    String[] shown = {"Merchant: Phnom Penh Books", "Garena 5 USD", "Game: Angkor", "Cashier: 3003", "Reseller: 4001",
        "Cashier: 3001", "40 coins"};
    for (int row = 0; row < shown.length; row++) {
      final HistoryActivity history = openRow(menu, row);
      final String text = shown[row];
      waitFor(text, () -> texts(history).contains(text));
      assertTrue(page(history) instanceof HistoryFragment);
      // The screen's title must match the menu's own title array at that row.
      assertEquals(menu.getResources().getStringArray(R.array.history_title)[row], history.getTitle().toString());
      // Each row's screen is finished before the next row is opened and checked.
      history.finish();
    }
  }

  @Test
  public void transactionHistoryLoadsTheNextPageNearTheEnd() throws Exception {
    final HistoryActivity history = openRow(openMenu(), 3);
    // At least 8 rows means the first page is in. The reload history has 9 rows in total, so the
    // ninth arrives only with page 2.
    waitFor("the first page", () -> rows(history) >= 8);
    waitFor("the second page", () -> scrolledToEnd(history) && rows(history) == 9);
    // After the second page the cache's page counter has moved to 2, and the cache holds one
    // history entry.
    assertEquals(2, HistoryCache.getPage());
    assertEquals(1, HistoryCache.getHistories().size());
    // The oldest reload is at the end of the list, so scrolling continues while waiting for it to
    // be drawn.
    waitFor("the last row", () -> scrolledToEnd(history) && texts(history).contains("Cashier: 3001\nJan 03, 2024"));
  }

  @Test
  public void dateFilterShowsThePickedPeriod() throws Exception {
    final HistoryActivity history = openRow(openMenu(), 3);
    // Both pages are loaded first, so the filter changes below start from the full list of 9.
    waitFor("both pages", () -> scrolledToEnd(history) && rows(history) == 9);
    // The screen asks for its first pages more than once; replies come in order, so once the
    // header asked for now is in, no older reply can refill the list after the filter changes.
    UserSessionCache.headerInfo = null;
    // With the cached header cleared, its return is the sign that every earlier reply has been
    // handled.
    SessionManager.instance.getHeaderInfo();
    waitFor("the replies before it", () -> UserSessionCache.getHeaderInfo() != null);
    Spinner filter = (Spinner) history.findViewById(R.id.spinner);
    // Selection 1 is the last week. No reloads fall in it, so the list is empty and hidden.
    filter.setSelection(1);
    waitFor("the last week, empty", () -> rows(history) == 0 && history.findViewById(R.id.history_list).getVisibility() == View.GONE);
    // Selection 3 shows the From and To card instead of loading at once.
    filter.setSelection(3);
    waitFor("the date filter", () -> history.findViewById(R.id.card_filter).getVisibility() == View.VISIBLE);
    pick(history, R.id.btn_from, "From", 2024, 2, 1);
    pick(history, R.id.btn_to, "To", 2024, 2, 29);
    history.findViewById(R.id.btn_show).performClick();
    // February 1 to 29 holds four reloads, newest first: row 0 is February 22 and row 3 is
    // February 1.
    waitFor("February's reloads", () -> rows(history) == 4);
    TransactionHistoryAdapter shown = (TransactionHistoryAdapter) ((RecyclerView) history.findViewById(R.id.history_list)).getAdapter();
    assertEquals("2024-02-22 10:00:08", shown.getItem(0).getDate());
    assertEquals("2024-02-01 10:00:05", shown.getItem(3).getDate());
    // Back to all, selected as a touch does (the spinner tells the screen once): its second page
    // must be all's, not February's.
    filter.setSelection(0, false);
    waitFor("all reloads again", () -> scrolledToEnd(history) && rows(history) == 9);
    waitFor("all's last row", () -> scrolledToEnd(history) && texts(history).contains("Cashier: 3001\nJan 03, 2024"));
  }

  @Test
  public void rowsShowTheirStatusAndDecimalAmounts() throws Exception {
    final HistoryActivity history = openRow(openMenu(), 0);
    // Row 0 is the wallet payment history, which starts with a single row.
    waitFor("the wallet payment", () -> rows(history) == 1);
    // The message uses the server's history shape with status 0 and a decimal amount. Single
    // quotes are swapped for double quotes to make it JSON.
    server.push(1001001, "{'transfer_with_wallet_history':{'paging':{'is_next_page':false,'page':1},'trans_result':[{'id':17,"
        + "'service_code':'Phnom Penh Books','amount':1.05,'status':0,'date':'2024-03-02 09:00:00'}]}}".replace('\'', '"'));
    waitFor("the pushed payment", () -> rows(history) == 2);
    String shown = texts(history);
    // Status 0 is shown as Waiting and keeps the 1.05 decimals, while the existing 120-coin row
    // shows as Success.
    assertTrue(shown, shown.contains("\n120 coins\nStatus: Success\n") && shown.contains("\n1.05 coins\nStatus: Waiting\n"));
  }

  @Test
  public void accountLogListsPagesAndFiltersThePeriod() throws Exception {
    final HistoryActivity history = openRow(openMenu(), 8);
    // Row 8 opens the account log, which has its own fragment and its own cache.
    assertTrue(page(history) instanceof LogHistoryFragment);
    waitFor("the first page of the log", () -> rows(history) >= 8);
    // The log has ten entries over two pages, so the log cache's page counter must reach 2.
    waitFor("the second page of the log", () -> scrolledToEnd(history) && rows(history) == 10);
    assertEquals(2, LogHistoryCache.getPage());
    waitFor("the oldest entry", () -> scrolledToEnd(history) && texts(history).contains("Activity: login\nDate: Feb 03, 2024"));

    ((Spinner) history.findViewById(R.id.spinner)).setSelection(3);
    waitFor("the date filter", () -> history.findViewById(R.id.card_filter).getVisibility() == View.VISIBLE);
    // From and To are the same day, March 1, which selects that one day; two log entries fall in
    // it.
    pick(history, R.id.btn_from, "From", 2024, 3, 1);
    pick(history, R.id.btn_to, "To", 2024, 3, 1);
    history.findViewById(R.id.btn_show).performClick();
    waitFor("the log of March 1", () -> rows(history) == 2);
    assertTrue(texts(history), texts(history).contains("Activity: change profile"));
  }
}
