/*
 * Robolectric tests for the online shop, card purchases, phone top-up, purchase history and the
 * game shops, run against the base class's wallet test server. Private helpers build each path:
 * dashboard resets the session cache and logs in, shop walks from the dashboard to one shop's item
 * screen, gameShops goes through the history menu, and tap sends a real touch to a list row.
 * buyAndConfirm and buy drive the confirmation dialog and return the text of the dialog that shows
 * the code. Tests change server state directly (coins, pushed frames, stopping and relaunching it)
 * and check both the screens and the server's records.
 */
package kh.com.sabay.wallet.jobs;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.time.Duration;
import java.util.List;

import app.shop.ui.OnlineShopItemAdapter;
import app.shop.ui.ShopAdapter;
import app.wallet.cache.GenericTicketQrcodeCache;
import app.wallet.cache.OnlineShopCache;
import app.wallet.cache.UserSessionCache;
import app.wallet.session.SessionManager;

import kh.com.sabay.wallet.R;
import kh.com.sabay.wallet.WalletTestBase;
import kh.com.sabay.wallet.activities.GameShopActivity;
import kh.com.sabay.wallet.activities.GameShopItemActivity;
import kh.com.sabay.wallet.activities.HelpActivity;
import kh.com.sabay.wallet.activities.HistoryListActivity;
import kh.com.sabay.wallet.activities.MainActivity;
import kh.com.sabay.wallet.activities.OnlineShopActivity;
import kh.com.sabay.wallet.activities.OnlineShopItemActivity;
import kh.com.sabay.wallet.activities.ViewTicketActivity;
import kh.com.sabay.wallet.fragments.PromotionFragment;
import kh.com.sabay.wallet.fragments.TopUpFragment;
import kh.com.sabay.wallet.models.OnlineShop;
import kh.com.sabay.wallet.models.gameshop.GameShopItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import walletserver.WalletServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShopJobsTest extends WalletTestBase {
  /**
   * Server id of the "sokha.chan" account used for coin checks and pushed frames.
   */
  static final long SOKHA = 1001001;

  private MainActivity dashboard(String username, String token) throws Exception {
    // The cached header and profile are cleared so the wait below cannot pass on values left over
    // from an earlier test.
    UserSessionCache.headerInfo = null;
    UserSessionCache.userProfile = null;
    loggedIn(username, token);
    final MainActivity main = start(MainActivity.class, new Intent());
    // The dashboard is ready only when its "main" fragment is added and both the profile and
    // header have arrived from the server.
    waitFor("the dashboard", () -> main.getSupportFragmentManager().findFragmentByTag("main") != null
        && UserSessionCache.getUserProfile() != null && UserSessionCache.getHeaderInfo() != null);
    return main;
  }

  /** Opens the online shop from the dashboard and taps the shop at the position (sorted by code). */
  private OnlineShopItemActivity shop(MainActivity main, int position) throws Exception {
    main.findViewById(R.id.card_onlineshop).performClick();
    OnlineShopActivity list = start(OnlineShopActivity.class, nextStarted(main));
    final RecyclerView grid = list.findViewById(R.id.gridview);
    // The full list of six must be loaded before tapping, since positions index into it; in the
    // sorted order 1 is garena, 3 playcard, 4 smart and 5 steam.
    waitFor("the shops", () -> grid.getAdapter().getItemCount() == 6);
    tap(grid, position);
    final OnlineShopItemActivity shop = start(OnlineShopItemActivity.class, nextStarted(list));
    final RecyclerView items = shop.findViewById(R.id.gridview);
    // At least one item row must be laid out, because callers click rows by child index.
    waitFor("the items", () -> items.getChildCount() > 0);
    return shop;
  }

  /** Opens the game shops from the history menu's last row and waits for both. */
  private GameShopActivity gameShops() throws Exception {
    MainActivity main = dashboard("sokha.chan", "tok-sokha-0001");
    main.findViewById(R.id.card_history).performClick();
    HistoryListActivity menu = start(HistoryListActivity.class, nextStarted(main));
    ((ListView) menu.findViewById(R.id.lv_history)).performItemClick(null, 7, 7);
    GameShopActivity shops = start(GameShopActivity.class, nextStarted(menu));
    final RecyclerView grid = shops.findViewById(R.id.gridview);
    // Exactly two game shops are expected once the list has loaded.
    waitFor("the game shops", () -> grid.getChildCount() == 2);
    return shops;
  }

  /** A tap on the row at the position, as a finger would give it. */
  private void tap(final RecyclerView list, final int position) throws Exception {
    // Scrolling first makes the layout manager create the row, which findViewByPosition needs.
    list.scrollToPosition(position);
    waitFor("row " + position, () -> list.getLayoutManager().findViewByPosition(position) != null);
    View row = list.getLayoutManager().findViewByPosition(position);
    // y is the middle of the visible part of the row: with top 900, height 300 and list height
    // 1000, min(300, 100) / 2 gives 50, so y is 950, inside the list.
    float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + Math.min(row.getHeight(), list.getHeight() - row.getTop()) / 2f;
    long t = SystemClock.uptimeMillis();
    // Down and up at the same point 50 ms apart count as a tap, well under the long-press timeout,
    // so the row's click handling runs.
    list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
    list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    // Running the main looper lets click work posted by the touch finish before the caller looks
    // for started activities.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Buy, then Yes. */
  private static MaterialDialog buyAndConfirm(Activity shop) {
    shop.findViewById(R.id.btn_purchase).performClick();
    MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
    assertEquals("Do you want to buy this item?", confirm.getContentView().getText().toString());
    confirm.getActionButton(DialogAction.POSITIVE).performClick();
    return confirm;
  }

  /** Buy, then Yes; returns the texts of the dialog that shows the code. */
  private String buy(Activity shop) throws Exception {
    final MaterialDialog confirm = buyAndConfirm(shop);
    // The code dialog counts as shown once the latest dialog differs from the confirmation.
    waitFor("the code", () -> ShadowDialog.getLatestDialog() != confirm);
    // The button label "OK" is part of the text, and trim drops the final newline.
    return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).trim();
  }

  /**
   * Depth-first collection of visible TextView texts, each followed by a newline; only the view's
   * own visibility is checked, and buttons count as TextViews.
   */
  private static String texts(View view) {
    StringBuilder out = new StringBuilder();
    if (view instanceof TextView && view.getVisibility() == View.VISIBLE) out.append(((TextView) view).getText()).append('\n');
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
    }
    return out.toString();
  }

  @Test
  public void onlineShopListsShopsByCodeWithIconsAndOpensOne() throws Exception {
    MainActivity main = dashboard("sokha.chan", "tok-sokha-0001");
    main.findViewById(R.id.card_onlineshop).performClick();
    final OnlineShopActivity list = start(OnlineShopActivity.class, nextStarted(main));
    final RecyclerView grid = list.findViewById(R.id.gridview);
    // Both the adapter count and a laid-out child are needed, because the icon check below reads a
    // child view.
    waitFor("the shops", () -> grid.getAdapter().getItemCount() == 6 && grid.getChildCount() > 0);
    StringBuilder codes = new StringBuilder();
    for (int i = 0; i < 6; i++) codes.append(((ShopAdapter) grid.getAdapter()).getShop(i).getCode()).append(' ');
    // Shops are ordered by code, not by display name.
    assertEquals("cellcard garena metfone playcard smart steam ", codes.toString());
    assertTrue(texts(list), texts(list).contains("\nCellcard\nGarena\nMetfone\nPlay Card\n"));
    assertFalse(seen(list.findViewById(R.id.btn_retry)));
    // The icon is loaded from the server asynchronously, so the second row's image is polled until
    // it has a drawable.
    waitFor("the shop icon from the server", () -> ((ImageView) grid.getChildAt(1).findViewById(R.id.card_thumb)).getDrawable() != null);

    tap(grid, 1);
    Intent next = nextStarted(list);
    assertEquals(OnlineShopItemActivity.class.getName(), next.getComponent().getClassName());
    // The Garena shop carries id 1 and the icon path from the server in its extras.
    assertEquals(1, next.getIntExtra("shop_id", 0));
    assertEquals("Garena", next.getStringExtra("service_name"));
    assertEquals("/images/shop.png", next.getStringExtra("service_icon"));
    assertEquals("garena", next.getStringExtra("service_code"));
  }

  @Test
  public void buyingACardTakesTheCoinsAndShowsItsNumberAndPin() throws Exception {
    OnlineShopItemActivity shop = shop(dashboard("sokha.chan", "tok-sokha-0001"), 1);
    // The first item is selected by default, and its 500-coin price is shown above the rows.
    assertTrue(texts(shop), texts(shop).contains("Garena\nPrice : 500 coins\n") && texts(shop).contains("\n5 USD\n10 USD\n"));
    assertFalse(seen(shop.findViewById(R.id.btn_retry)));
    assertEquals("Card number: GA10000001\nPIN: 58213\nOK", buy(shop));
    // 4500 is the server balance left after the 500-coin price; the cached header catches up
    // asynchronously.
    assertEquals(4500, server.coin(SOKHA));
    waitFor("the new balance", () -> UserSessionCache.getHeaderInfo().coin == 4500);
  }

  @Test
  public void pinAndImageCardsShowTheirCodeAndSoldOutDisablesBuy() throws Exception {
    MainActivity main = dashboard("sokha.chan", "tok-sokha-0001");
    OnlineShopItemActivity steam = shop(main, 5);
    RecyclerView items = steam.findViewById(R.id.gridview);
    Button purchase = steam.findViewById(R.id.btn_purchase);
    // The second Steam item is out of stock, so choosing it relabels and disables the buy button.
    items.getChildAt(1).findViewById(R.id.card).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Sold out", purchase.getText().toString());
    assertFalse(purchase.isEnabled());
    items.getChildAt(0).findViewById(R.id.card).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(purchase.isEnabled());
    // A card with one code and no number or PIN shows it on a single line.
    assertEquals("Your card code: STM5-AQ7K-93LP\nOK", buy(steam));

    OnlineShopItemActivity playcard = shop(main, 3);
    // An image card shows only the button text; its code is the image checked below.
    assertEquals("OK", buy(playcard));
    ImageView image = ShadowDialog.getLatestDialog().findViewById(R.id.img_code);
    assertEquals(View.VISIBLE, image.getVisibility());
    assertNotNull(image.getDrawable());
    // 4200 is the balance after both purchases in this test.
    assertEquals(4200, server.coin(SOKHA));
  }

  @Test
  public void tooFewCoinsDisableBuy() throws Exception {
    OnlineShopItemActivity shop = shop(dashboard("dara.kim", "tok-dara-0002"), 1);
    Button purchase = shop.findViewById(R.id.btn_purchase);
    assertEquals("Not enough coins", purchase.getText().toString());
    assertFalse(purchase.isEnabled());
  }

  @Test
  public void theServersNotEnoughErrorsShow() throws Exception {
    OnlineShopItemActivity shop = shop(dashboard("sokha.chan", "tok-sokha-0001"), 1);
    RecyclerView items = shop.findViewById(R.id.gridview);
    // The list still shows the card just bought as in stock, and coins spent elsewhere are not seen.
    items.getChildAt(1).findViewById(R.id.card).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Card number: GA20000001\nPIN: 71644\nOK", buy(shop));
    ShadowDialog.getLatestDialog().dismiss();
    buyAndConfirm(shop);
    waitFor("the stock error", () -> ShadowToast.getLatestToast() != null);
    assertEquals("Error: Not enough card in stock", ShadowToast.getTextOfLatestToast());

    // The coins are cut on the server only; the client still shows enough and keeps buy enabled,
    // so the server's refusal is what is tested.
    server.user(SOKHA).coin = 400;
    items.getChildAt(0).findViewById(R.id.card).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    buyAndConfirm(shop);
    waitFor("the coin error", () -> "Not enough coins to buy this item".equals(ShadowToast.getTextOfLatestToast()));
    // A refused purchase takes no coins.
    assertEquals(400, server.coin(SOKHA));
  }

  @Test
  public void phoneTopUpForAnOperatorShop() throws Exception {
    OnlineShopItemActivity shop = shop(dashboard("sokha.chan", "tok-sokha-0001"), 4);
    // Operator shops hide the tab strip, so only the item page is shown.
    assertEquals(View.GONE, shop.findViewById(R.id.sliding_tab).getVisibility());
    shop.findViewById(R.id.btn_purchase).performClick();
    MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
    assertTrue(texts(dialog.getWindow().getDecorView()).startsWith("Smart top-up\nEnter the phone number to top up\n"));
    dialog.getInputEditText().setText("01234567");
    // Eight digits leave the confirm button disabled, while nine digits below are accepted.
    assertFalse(dialog.getActionButton(DialogAction.POSITIVE).isEnabled());
    dialog.getInputEditText().setText("012345678");
    dialog.getActionButton(DialogAction.POSITIVE).performClick();
    waitFor("the top-up", () -> ShadowToast.getLatestToast() != null);
    assertEquals("Smart 1 USD was topped up to 012345678", ShadowToast.getTextOfLatestToast());
    // The top-up is charged on the server, and the server records a message to the number.
    assertEquals(4900, server.coin(SOKHA));
    assertEquals("your number was topped up with Smart 1 USD", server.lastMessage("012345678"));
  }

  @Test
  public void purchaseHistoryListsTheCodesAndKeepsThemOnRefresh() throws Exception {
    OnlineShopItemActivity shop = shop(dashboard("sokha.chan", "tok-sokha-0001"), 1);
    buy(shop);
    ShadowDialog.getLatestDialog().dismiss();
    ((ViewPager) shop.findViewById(R.id.online_shop_pager)).setCurrentItem(1, false);
    final RecyclerView history = shop.findViewById(R.id.listview);
    waitFor("the history", () -> history.getChildCount() == 1);
    assertTrue(texts(shop), texts(shop).contains("Garena 5 USD\nCard number: GA10000001, PIN: 58213\n"));
    // The retry button is looked up on the history page, two parents above the list.
    final View page = (View) history.getParent().getParent();
    assertFalse(seen(page.findViewById(R.id.btn_retry)));

    // A failed request (the server's "not saved") shows the retry warning; the 10-second refresh
    // then asks again, and the history must come back.
    server.push(SOKHA, "{\"general_notify\":{\"class\":\"error\",\"text\":\"not saved\"}}");
    waitFor("the retry warning", () -> seen(page.findViewById(R.id.img_waring)));
    // Advancing the main looper's clock by 10 seconds triggers the refresh without a real wait.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    waitFor("the history again", () -> history.getVisibility() == View.VISIBLE && history.getChildCount() == 1);
  }

  /** A frame from the server, written with single quotes. */
  private void push(String frame) {
    // Single quotes become double quotes, and an escaped \' becomes \", so the code field is a
    // JSON string that itself holds a JSON object.
    server.push(SOKHA, frame.replace('\'', '"'));
  }

  @Test
  public void codesWithoutSpacesShowWholeAndOtherBracedCodesShowPlain() throws Exception {
    OnlineShopItemActivity shop = shop(dashboard("sokha.chan", "tok-sokha-0001"), 1);
    push("{'online_shop_card_purchase_status':{'card_type':'garena','item':{'code':'{\\'no\\':\\'GA10000001\\',\\'pin\\':\\'58213\\'}'}}}");
    waitFor("the code", () -> ShadowDialog.getLatestDialog() != null);
    // A pushed purchase status opens the code dialog on its own, without a buy tap.
    assertEquals("Card number: GA10000001\nPIN: 58213\nOK", texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).trim());
    ShadowDialog.getLatestDialog().dismiss();

    ((ViewPager) shop.findViewById(R.id.online_shop_pager)).setCurrentItem(1, false);
    final RecyclerView history = shop.findViewById(R.id.listview);
    push("{'online_shop_card_purchase_history':{'items':[{'name':'Garena 5 USD','code':'{\\'no\\':\\'GA10000001\\',\\'pin\\':\\'58213\\'}',"
        + "'date':'2024-03-01 10:00:00'},{'name':'Garena 10 USD','code':'{\\'pin\\':\\'71644\\'}','date':'2024-03-01 10:00:00'}]}}");
    waitFor("the history", () -> history.getChildCount() == 2);
    // A code with both number and PIN is split; a code with only a PIN is shown as its raw braced
    // text after "Code:".
    assertTrue(texts(shop), texts(shop).contains("Card number: GA10000001, PIN: 58213\n") && texts(shop).contains("Code: {\"pin\":\"71644\"}\n"));
  }

  @Test
  public void theSelectionAndItsPriceFollowTheRowsShown() throws Exception {
    OnlineShopItemActivity shop = shop(dashboard("sokha.chan", "tok-sokha-0001"), 1);
    final RecyclerView items = shop.findViewById(R.id.gridview);
    OnlineShopItemAdapter grid = (OnlineShopItemAdapter) items.getAdapter();
    // The first item is selected by default.
    assertEquals("GAR-5", grid.getSku());
    assertEquals(500, grid.getPrice());
    items.getChildAt(1).findViewById(R.id.card).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1000, grid.getPrice());

    // A new list starts a new selection, and its row with a negative total cannot be picked.
    push("{'online_shop_card_list_item':{'comment':'','type':'info','items':[{'id':103,'sku':'GAR-3','value':300,'m_name':'3 USD',"
        + "'card_type':'garena','total':2},{'id':104,'sku':'GAR-20','value':2000,'m_name':'20 USD','card_type':'garena','total':-1}]}}");
    waitFor("the new list", () -> texts(shop).contains("\n3 USD\n20 USD\n"));
    assertEquals("GAR-3", grid.getSku());
    items.getChildAt(1).findViewById(R.id.card).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("GAR-3", grid.getSku());
    assertEquals(300, grid.getPrice());
  }

  @Test
  public void gameShopListsThePurchasesAndShowsATicket() throws Exception {
    // Clearing the ticket cache makes the later cache checks reflect only this test.
    GenericTicketQrcodeCache.qrcode = null;
    GameShopActivity shops = gameShops();
    final RecyclerView grid = shops.findViewById(R.id.gridview);
    assertTrue(texts(shops), texts(shops).contains("Angkor Arena\nMekong Racing\n"));
    assertFalse(seen(shops.findViewById(R.id.btn_retry)));
    tap(grid, 0);
    Intent next = nextStarted(shops);
    assertEquals(11, next.getIntExtra("shop_id", 0));
    assertEquals("angkor_arena", next.getStringExtra("service_code"));

    final GameShopItemActivity purchases = start(GameShopItemActivity.class, next);
    final RecyclerView list = purchases.findViewById(R.id.listview);
    waitFor("the purchases", () -> list.getChildCount() == 2);
    String shown = texts(purchases);
    assertTrue(shown, shown.startsWith("Angkor Arena\nArena final ticket\n250 coins\n"));
    assertTrue(shown, shown.contains("Obtained\nGold sword\n120 coins\n") && shown.contains("Pending\n"));
    tap(list, 1);
    // Tapping the second purchase must start nothing, as the inline comment says.
    assertEquals(null, nextStarted(purchases)); // not a ticket
    tap(list, 0);
    // The ticket screen starts only after the QR code has been fetched, so the test polls for it.
    waitFor("the ticket", () -> shadowOf(purchases).peekNextStartedActivity() != null);
    next = nextStarted(purchases);
    assertEquals(5001, (int) GenericTicketQrcodeCache.getQrcode().getLogId());
    // The intent's item carries the same QR image that was cached for the log id.
    assertEquals(GenericTicketQrcodeCache.getQrcode().getImage(), ((GameShopItem) next.getSerializableExtra("item")).getTicketQrcode());

    ViewTicketActivity ticket = start(ViewTicketActivity.class, next);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Arena final ticket", ticket.getTitle().toString());
    assertNotNull(((ImageView) ticket.findViewById(R.id.imv)).getDrawable());
  }

  @Test
  public void gameShopScreensTurnedShowOneListEach() throws Exception {
    dashboard("sokha.chan", "tok-sokha-0001");
    // recreate after setup rebuilds the activity as on a configuration change.
    ActivityController<GameShopActivity> shops = Robolectric.buildActivity(GameShopActivity.class, new Intent()).setup().recreate();
    final RecyclerView grid = shops.get().findViewById(R.id.gridview);
    waitFor("the game shops", () -> grid.getChildCount() == 2);
    // One fragment after recreation shows that the rebuilt screen does not add a second list.
    assertEquals(1, shops.get().getSupportFragmentManager().getFragments().size());
    tap(grid, 0);
    ActivityController<GameShopItemActivity> purchases = Robolectric.buildActivity(GameShopItemActivity.class, nextStarted(shops.get())).setup().recreate();
    final RecyclerView list = purchases.get().findViewById(R.id.listview);
    waitFor("the purchases", () -> list.getChildCount() == 2);
    assertEquals(1, purchases.get().getSupportFragmentManager().getFragments().size());
  }

  @Test
  public void shopListRetriesAfterAConnectionError() throws Exception {
    MainActivity main = dashboard("sokha.chan", "tok-sokha-0001");
    int port = server.port();
    // With the server stopped and the socket closed, opening the shop list must fail to connect.
    server.stop();
    waitFor("the socket to close", () -> !SessionManager.instance.isSocketOpen());
    main.findViewById(R.id.card_onlineshop).performClick();
    final OnlineShopActivity list = start(OnlineShopActivity.class, nextStarted(main));
    waitFor("the connection error", () -> texts(list).contains("Cannot connect to the server"));
    waitFor("the retry warning", () -> seen(list.findViewById(R.id.img_waring)));
    // The server is relaunched on the same port so the client's retry can reach it again.
    server = WalletServer.launch(port);
    // Ten seconds on the looper clock run the scheduled retry.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    final RecyclerView grid = list.findViewById(R.id.gridview);
    waitFor("the shops after the retry", () -> grid.getAdapter().getItemCount() == 6);
  }

  @Test
  public void aLoginOnTheGameShopListAsksForGameShopsAgain() throws Exception {
    final RecyclerView grid = gameShops().findViewById(R.id.gridview);
    final List<OnlineShop> before = OnlineShopCache.getOnlineShops();
    // A token login, as after a reconnect, makes the screen ask for its shops again.
    SessionManager.instance.startTokenLogin(); // as after a reconnect
    // The cache list is compared by reference, so any new list counts as the answer.
    waitFor("the shops asked for after the login", () -> OnlineShopCache.getOnlineShops() != before);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(2, grid.getAdapter().getItemCount());
    // After the reload the grid still shows the two game shops, not the online shops.
    assertEquals("angkor_arena", ((ShopAdapter) grid.getAdapter()).getShop(0).getCode());
  }

  @Test
  public void aShopLeftOpenBelowAnotherKeepsItsOwnPriceAndBuyButton() throws Exception {
    MainActivity main = dashboard("sokha.chan", "tok-sokha-0001");
    OnlineShopItemActivity steam = shop(main, 5);
    // A second shop is opened over the first and then finished, leaving the first one in front
    // again.
    shop(main, 1).finish(); // a second shop opened over it, then closed
    ((RecyclerView) steam.findViewById(R.id.gridview)).getChildAt(1).findViewById(R.id.card).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    Button purchase = steam.findViewById(R.id.btn_purchase);
    assertEquals("Sold out", purchase.getText().toString());
    // The Steam screen still applies its own sold-out item, unaffected by the shop opened and
    // closed above it.
    assertFalse(purchase.isEnabled());
  }

  @Test
  public void promotionAndTopUpGridsHoldTwentyItemsWhenTheirViewsAreBuiltAgain() throws Exception {
    // The help screen serves only as a host for the fragments under test.
    FragmentManager screens = start(HelpActivity.class, new Intent()).getSupportFragmentManager();
    Fragment[] samples = {new PromotionFragment(), new TopUpFragment()};
    // Each fragment's list id pairs with the fragment at the same index.
    int[] grids = {R.id.gridview, R.id.listview};
    for (int i = 0; i < samples.length; i++) {
      screens.beginTransaction().add(android.R.id.content, samples[i]).commitNow();
      // Detach then attach destroys and rebuilds the fragment's view while the fragment itself is
      // kept.
      screens.beginTransaction().detach(samples[i]).commitNow();
      screens.beginTransaction().attach(samples[i]).commitNow();
      // After the rebuild each adapter holds exactly twenty items, neither doubled nor emptied.
      assertEquals(20, ((RecyclerView) samples[i].getView().findViewById(grids[i])).getAdapter().getItemCount());
    }
  }
}
