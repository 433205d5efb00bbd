/*
 * Shows the items of one online-shop service in a grid and lets the user buy a code or top up a
 * phone through the shared SessionManager. onCreate reads the service code from the fragment
 * arguments and the icon and name from the host activity's intent. onCreateView builds the views
 * and calls getData, which asks the session for either an operator list or a card list. Replies
 * come back through the SessionListener callbacks: onResultAvailable fills the grid from
 * OnlineShopStore or shows the bought code, while onError shows a retry state and may schedule an
 * automatic reload. The pager callbacks onPauseFragment and onResumeFragment drop the session
 * reference and then reload.
 */
package kh.com.sabay.wallet.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import app.shop.ui.OnlineShopItemAdapter;
import app.wallet.cache.OnlineShopStore;
import app.pagination.PageFragmentListener;
import app.wallet.session.SessionManager;
import app.util.DeviceUtils;
import app.util.ImageCodec;
import app.util.LogUtil;
import app.util.NetworkChecker;
import app.util.ServerUrl;
import app.util.ToastHelper;
import app.util.ViewAnimUtil;

import java.util.ArrayList;

import kh.com.sabay.wallet.BaseApp;
import kh.com.sabay.wallet.R;
import kh.com.sabay.wallet.activities.BaseChildActivity;
import kh.com.sabay.wallet.activities.LoginActivity;
import kh.com.sabay.wallet.models.OnlineShopItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for paging, adapter selection, session replies and the warning image's show
 * and hide animations, so most of its behaviour is driven by callbacks rather than direct calls.
 */
public class OnlineShopItemFragment extends BaseFragment implements PageFragmentListener, OnlineShopItemAdapter.SelectionListener, SessionManager.SessionListener, ViewAnimUtil.VisibilityListener {

    /**
     * Argument key that newInstance writes and onCreate reads back into service_code.
     */
    public static final String SERVICE = "service";
    /**
     * service_code decides in getData which list request is sent. service_icon and service_name
     * come from the host intent and feed the card header built in onCreateView.
     */
    public String service_code, service_icon, service_name;
    public OnlineShopItemAdapter adapter;
    public TextView txt_info;
    public View card_image;
    public RecyclerView gridView;
    public ImageView im_card, img_warning;
    public LinearLayout ln_online_shop;
    /**
     * Holds the last confirm or phone-number dialog shown by buyCode or topUpPhone, so
     * onNoInternet can dismiss it.
     */
    public MaterialDialog dialog;
    /**
     * Checked on every purchase button click before any purchase request is sent.
     */
    public NetworkChecker detector;

    /**
     * This fragment's own price text and purchase button, set by its adapter through the setters
     * below.
     */
    public TextView txt_price;
    public Button btn_purchase;
    public Button btn_retry;
    /**
     * mHandler and runnable are created lazily by onError and reused. The runnable clicks the
     * retry button, and onStop, onPauseFragment and onResultAvailable remove any pending post of
     * it.
     */
    public Handler mHandler;
    public Runnable runnable;
    /**
     * onCreate obtains this without a listener. onPauseFragment nulls it, so the next getData or
     * onError fetches it again with this fragment as listener.
     */
    public SessionManager webSocket;
    /**
     * Created as an indefinite snackbar in onCreateView. onError replaces it with a long one for
     * purchase failures, and later calls then act on that replacement.
     */
    public Snackbar snackbar;
    public org.piwik.sdk.ecommerce.EcommerceItems ecommerceItems;

    /**
     * Shows the host's progress wheel before a request goes out, so the host activity must be a
     * BaseChildActivity or the cast fails.
     */
    @Override
    public void beforeSendMessage() {
        if (isAdded()) {
            ((BaseChildActivity) getActivity()).setProgressWheelVisibility(true);
        }
    }

    /**
     * Cancels a pending automatic retry so it cannot click the retry button after the fragment
     * stops.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (mHandler != null) {
            mHandler.removeCallbacks(runnable);
        }
    }

    /**
     * Dropping the session reference forces getData to obtain it again with this fragment as
     * listener when the page resumes. The pending retry is also cancelled.
     */
    @Override
    public void onPauseFragment(int position) {
        webSocket = null;
        if (mHandler != null) {
            mHandler.removeCallbacks(runnable);
        }
    }

    /**
     * The username is cleared first because launchLoginActivity only builds an intent when the
     * stored username is empty. Without that, no login screen would start and the host would not
     * finish.
     */
    private void RetryLogin() {
        if (isAdded()) {
            SharedPreferences sharedPreferences = ((BaseApp) getActivity().getApplication()).getPrefs();
            sharedPreferences.edit().putString("username", "").apply();
            Intent intent = launchLoginActivity();
            if (intent != null) {
                startActivity(intent);
                getActivity().finish();
            }
        }
    }

    /**
     * Returns null when the fragment is detached or a username is still stored. Otherwise it
     * returns a login intent marked as coming from main that clears the activities above it.
     */
    private Intent launchLoginActivity() {
        if (isAdded()) {
            SharedPreferences sharedPreferences = ((BaseApp) getActivity().getApplication()).getPrefs();
            if (TextUtils.isEmpty(sharedPreferences.getString("username", ""))) {
                Intent intent = new Intent(getActivity().getBaseContext(), LoginActivity.class);
                intent.putExtra("from_login", "main");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                return intent;
            }
        }
        return null;
    }

    /**
     * Each time the page becomes current again, the list is requested afresh.
     */
    @Override
    public void onResumeFragment(int position) {
        getData();
    }

    /**
     * Disconnects the shared session and wipes both token and username before sending the user to
     * login, so the login screen starts with no session left over.
     */
    @Override
    public void onLogout() {
        if (isAdded()) {
            SessionManager.getInstance(getActivity()).disconnect();
            SharedPreferences sharedPreferences = ((BaseApp) getActivity().getApplication()).getPrefs();
            sharedPreferences.edit().putString("token", "").apply();
            sharedPreferences.edit().putString("username", "").apply();
            RetryLogin();
        }
    }

    @Override
    public void onLogin() {

    }

    /**
     * Only the purchase dialog is closed. Any request already sent is left alone.
     */
    @Override
    public void onNoInternet() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

    }

    /**
     * The service code travels in the arguments bundle, so it is restored along with the fragment
     * rather than depending on the activity intent.
     */
    public static Fragment newInstance(String service_code) {
        Bundle bundle = new Bundle();
        bundle.putString(SERVICE, service_code);
        Fragment frag = new OnlineShopItemFragment();
        frag.setArguments(bundle);
        return frag;
    }

    /**
     * Does nothing before onCreateView has set txt_price.
     */
    public void setPrice(String price) {
        if (txt_price != null) {
            txt_price.setText(price);
        }
    }

    /**
     * Enables the button and restyles it. setPurchaseFail below does the opposite, disabling it
     * with the given text and background.
     */
    public void setPurchaseAvailable(String text, Drawable background) {
        if (btn_purchase != null) {
            btn_purchase.setText(text);
            btn_purchase.setEnabled(true);
            btn_purchase.setClickable(true);
            btn_purchase.setBackground(background);
        }
    }

    public void setPurchaseFail(String text, Drawable background) {
        if (btn_purchase != null) {
            btn_purchase.setText(text);
            btn_purchase.setEnabled(false);
            btn_purchase.setClickable(false);
            btn_purchase.setBackground(background);
        }
    }

    /**
     * Intent extras that are absent leave service_icon and service_name null. The session is
     * fetched here without a listener, unlike in getData.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity().getIntent() != null) {
            service_icon = getActivity().getIntent().getStringExtra("service_icon");
            service_name = getActivity().getIntent().getStringExtra("service_name");
        }
        if (webSocket == null) {
            webSocket = SessionManager.getInstance(getContext());
        }
        if (getArguments() != null) {
            service_code = getArguments().getString(SERVICE);
        }

    }


    /**
     * The adapter and network checker are created before getData runs, so replies to the first
     * request find them ready.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_online_shop_item, container, false);
        ln_online_shop = rootView.findViewById(R.id.ln_online_shop);
        card_image = rootView.findViewById(R.id.card_detail);
        TextView txt = card_image.findViewById(R.id.title_card);
        txt_info = rootView.findViewById(R.id.txt_info);
        txt_price = rootView.findViewById(R.id.tv_price);
        im_card = card_image.findViewById(R.id.image_card);
        btn_retry = rootView.findViewById(R.id.btn_retry);
        // Hiding the warning through setRetryVisibility(false) passes this fragment as animation
        // listener, and its onHide is what re-sends and reloads.
        btn_retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setRetryVisibility(false);
            }
        });
        img_warning = rootView.findViewById(R.id.img_waring);
        gridView = rootView.findViewById(R.id.gridview);
        gridView.setHasFixedSize(true);


        // Six columns on tablets, four on phones.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), DeviceUtils.isTablet(getActivity()) ? 6 : 4);
        gridView.setLayoutManager(gridLayoutManager);
        setAmount(txt, service_name);
        // The icon URL is the server base plus the icon path taken from the intent.
        setImage(im_card, ServerUrl.value + service_icon);
        adapter = new OnlineShopItemAdapter(getActivity(), this);
        detector = new NetworkChecker(getActivity());
        gridView.setAdapter(adapter);
        btn_purchase = rootView.findViewById(R.id.btn_purchase);
        btn_purchase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A purchase starts only with a network connection; otherwise an error toast is
                // shown and nothing is sent.
                if (detector.isNetworkAvailable()) {
                    // Passes the adapter's current selection, so the values reflect whichever item
                    // is chosen at click time.
                    onBuyClick(adapter.getCardType(), adapter.getSku(), adapter.getQuantity(), adapter.getItemId(), adapter.getPrice(), adapter.getPriceTitle());

                } else {
                    ToastHelper.showErrorToast(getActivity(), getResources().getString(R.string.dialog_no_internet));
                }
            }
        });
        ecommerceItems = new org.piwik.sdk.ecommerce.EcommerceItems();
        getData();
        snackbar = Snackbar.make(gridView, "", Snackbar.LENGTH_INDEFINITE);
        return rootView;
    }

    /**
     * Records a screen and event named after the service and price title, then chooses the flow.
     * Note that the route is picked from the shop value while topUpPhone receives service_code.
     */
    public void onBuyClick(String shop, String sku, int quantity, int itemId, int price, String price_tile) {
        if (isAdded()) {
            BaseApp.getInstance().trackScreen("/screen/menu/online shop/" + service_name + "/" + adapter.getPriceTitle() + "/bought", "online shop/" + service_name + "/" + adapter.getPriceTitle() + "/purchase");
            // Phone operators are topped up to a phone number instead of buying a code
            if (shop.equals("smart") || shop.equals("cellcard") || shop.equals("qb") || shop.equals("seatel") || shop.equals("metfone")) {
                topUpPhone(service_code, sku);
            } else {
                buyCode(shop, sku, quantity, itemId);
            }
        }
    }

    /**
     * Nothing is sent unless the user confirms. The reply arrives in onResultAvailable with the
     * purchase status command.
     */
    public void buyCode(String shop, String sku, int quantity, int itemId) {
        if (isAdded()) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
            builder.content(R.string.purchase_confirm);
            builder.positiveText(R.string.yes);
            builder.negativeText(R.string.no);
            builder.callback(new MaterialDialog.ButtonCallback() {
                @Override
                public void onPositive(MaterialDialog dialog) {
                    webSocket.purchaseItem(shop, sku, quantity, itemId);
                }
            });
            dialog = builder.show();
        }
    }

    /**
     * Skips the request when the fragment is detached or the service code is null or empty. The
     * same five operator codes as in onBuyClick select requestList; every other code asks for card
     * items.
     */
    private void getData() {

        if (isAdded()) {
            if (webSocket == null) {
                webSocket = SessionManager.getInstance(getActivity(), this);
            }
            if (service_code != null && !"".equals(service_code)) {
                if (service_code.equals("smart") || service_code.equals("cellcard") || service_code.equals("qb") || service_code.equals("seatel") || service_code.equals("metfone")) {
                    webSocket.requestList(service_code);
                } else {
                    webSocket.getCardListItems(service_code);
                }
            }
        }

    }

    public void setAmount(TextView txt_amount, String service_name) {
        if (txt_amount != null) {
            txt_amount.setText(service_name);
        }
    }

    /**
     * On success it shows the bitmap and paints the background with the image's vibrant palette
     * colour, falling back to filter_black. A failed load leaves source null, which hides the
     * whole card header.
     */
    public void setImage(final ImageView im_card, String url) {
        if (isAdded()) {
            if (im_card != null) {
                Ion.with(getActivity()).load(url).asBitmap()
                        .setCallback(new FutureCallback<Bitmap>() {
                            @Override
                            public void onCompleted(Exception e, Bitmap source) {
                                if (e == null) {
                                    im_card.setImageBitmap(source);
                                    Palette p = Palette.from(source).generate();
                                    im_card.setBackgroundColor(p.getVibrantColor(ContextCompat.getColor(getActivity(), R.color.filter_black)));
                                }
                                if (source == null) {
                                    card_image.setVisibility(View.GONE);
                                }
                            }
                        });
            }
        }

    }

    /**
     * Every error first puts the page in retry state and makes sure a listening session exists.
     * After that, the branches below decide what extra message to show.
     */
    @Override
    public void onError(String error, String source) {
        if (isAdded()) {
            ((BaseChildActivity) getActivity()).setProgressWheelVisibility(false);
            setRetryVisibility(true);
            if (webSocket == null) {
                webSocket = SessionManager.getInstance(getActivity(), this);
            }
            // Connection timeout and connection error messages appear in the indefinite snackbar,
            // in addition to any branch below.
            if (error.equals(getActivity().getResources().getString(R.string.connect_server_timeout))
                    || error.equals(getActivity().getResources().getString(R.string.connect_server_error))) {
                snackbar.setText(error);
                snackbar.getView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.grey_dark));
                snackbar.show();
            }
            // "not saved" is matched exactly, while the two stock and coin messages ignore case.
            if ("not saved".equals(error)) {
                ToastHelper.showErrorToast(getActivity(), error);
            } else if ("not enough card in stock".equalsIgnoreCase(error)) {
                ToastHelper.showErrorToast(getActivity(), error);
            } else if ("error purchase online shop item not enough coin".equalsIgnoreCase(error)) {
                ToastHelper.showErrorToast(getActivity(), error);
            } else if (ToastHelper.isLoginResponse(source, "get_list_items")) {

                try {
                    JSONObject obj = new JSONObject(source);
                    // The session is shared, so a list error only schedules a retry when it
                    // concerns this fragment's service code.
                    if (obj.optJSONObject("get_list_items") != null &&
                            obj.optJSONObject("get_list_items").optString("code").equals(service_code)) {
                        // The snackbar is only re-shown when it is not already on screen, which
                        // avoids restarting it on repeated errors.
                        if (snackbar != null && !snackbar.isShown()) {
                            snackbar.setText(error);
                            snackbar.getView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.grey_dark));
                            snackbar.show();
                        }
                        if (mHandler == null) {
                            mHandler = new Handler();
                        }
                        if (runnable == null) {
                            runnable = new Runnable() {
                                @Override
                                public void run() {
                                    btn_retry.performClick();
                                }
                            };
                        }

                        // Retry loading the list automatically after 10 seconds
                        if (mHandler != null) {
                            // After 10000 ms the runnable clicks retry, which hides the warning
                            // and triggers the reload in onHide. Each qualifying error posts
                            // again, and removeCallbacks clears all such posts.
                            mHandler.postDelayed(runnable, 10000);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (ToastHelper.isLoginResponse(source, "purchase_item") ||
                    ToastHelper.isLoginResponse(source, "purchase_phone_card")) {
                // Purchase failures use a fresh LENGTH_LONG snackbar with the generic
                // server-failed text instead of the raw error.
                snackbar = Snackbar.make(gridView, getActivity().getResources().getString(R.string.server_failed), Snackbar.LENGTH_LONG);
                snackbar.getView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.grey_dark));
                snackbar.show();
            }
            // Reported for every error, whichever branch ran.
            BaseApp.getInstance().reportError(error);
        }
    }

    /**
     * Clears the progress wheel and shows the server's message as a plain toast.
     */
    @Override
    public void onGeneralNotifyAvailable(String message) {
        if (isAdded()) {
            ((BaseChildActivity) getActivity()).setProgressWheelVisibility(false);
            ToastHelper.showToast(getActivity(), message);
        }
    }


    /**
     * Only the warning image matters here: while it appears, the info text switches to loading and
     * the grid is hidden.
     */
    @Override
    public void onShow(View view) {
        if (view.getId() == R.id.img_waring) {
            txt_info.setText(R.string.dialog_loading);
            gridView.setVisibility(View.GONE);
        }
    }

    /**
     * When the warning hides, the last message is re-sent, then pause and resume run in turn. The
     * pause nulls the session and cancels the timer, and the resume calls getData to fetch it
     * again and re-request the list. This does nothing while the session reference is already
     * null.
     */
    @Override
    public void onHide(View view) {
        if (view.getId() == R.id.img_waring) {
            if (webSocket != null) {
                webSocket.retrySend();
                onPauseFragment(0);
                onResumeFragment(0);
            }
        }
    }

    /**
     * Moves the work to the UI thread before touching views. Any reply clears the progress wheel,
     * cancels the timed retry, dismisses the snackbar and leaves retry state, whatever command
     * arrived.
     */
    @Override
    public void onResultAvailable(final String command) {
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((BaseChildActivity) getActivity()).setProgressWheelVisibility(false);
                    if (mHandler != null) {
                        mHandler.removeCallbacks(runnable);
                    }
                    if (snackbar != null && snackbar.isShown()) {
                        snackbar.getView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.myPrimaryColor));
                        snackbar.setText(getString(R.string.connect));
                        snackbar.dismiss();
                    }
                    if (img_warning.getVisibility() == View.VISIBLE) {
                        img_warning.setVisibility(View.GONE);
                    }
                    setRetryVisibility(false);
                    // The tracked price comes from the price title split on spaces. For a card
                    // type containing offgamer_mgc the second token is used, otherwise the first;
                    // for example, a title "25 X" on another card type gives 25. A token that is
                    // not an integer throws NumberFormatException.
                    if (command.equals("online_shop_card_purchase_status")) {
                        String code = OnlineShopStore.getCode();
                        String card_type = OnlineShopStore.getCardType();
                        int price = 0;
                        String[] str_array = adapter.getPriceTitle().split(" ");
                        if (card_type.toLowerCase().trim().contains("offgamer_mgc")) {
                            price = Integer.parseInt(str_array[1]);
                        } else {
                            price = Integer.parseInt(str_array[0]);
                        }
                        org.piwik.sdk.ecommerce.EcommerceItems.Item ecommerceProduct = new org.piwik.sdk.ecommerce.EcommerceItems.Item(adapter.getSku());
                        ecommerceProduct.name(adapter.getCardType());
                        ecommerceProduct.category(adapter.getCardType());
                        ecommerceProduct.quantity(adapter.getQuantity());
                        ecommerceProduct.price(price);
                        // Each order tracks only the item just bought.
                        ecommerceItems = new org.piwik.sdk.ecommerce.EcommerceItems();
                        ecommerceItems.addItem(ecommerceProduct);

                        // The Piwik order uses the fixed id "orderId" and a grand total of 0,
                        // carrying the single item built above.
                        org.piwik.sdk.extra.TrackHelper.Order order = org.piwik.sdk.extra.TrackHelper.track().order("orderId", 0);
                        order.items(ecommerceItems);
                        order.with(BaseApp.getInstance().getPiwik());

                        // The same sku, name, category, price and quantity are also sent as a
                        // Google Analytics purchase under the same fixed transaction id.
                        com.google.android.gms.analytics.ecommerce.Product ecommerce = new com.google.android.gms.analytics.ecommerce.Product();
                        ecommerce.setId(adapter.getSku());
                        ecommerce.setName(adapter.getCardType());
                        ecommerce.setCategory(adapter.getCardType());
                        ecommerce.setPrice(price);
                        ecommerce.setQuantity(adapter.getQuantity());

                        com.google.android.gms.analytics.ecommerce.ProductAction purchaseEvent = new com.google.android.gms.analytics.ecommerce.ProductAction("purchase");
                        purchaseEvent.setTransactionId("orderId");

                        BaseApp.getInstance().trackEvent(ecommerce, purchaseEvent, "transaction");
                        LogUtil.logWarning("TAG", "online shop " + price);
                        // This code value means the purchase returned an image, which is decoded
                        // from the store data instead of being shown as text.
                        if (code.equals("NO_TRANSCRIPTION")) {
                            showCodeImage(OnlineShopStore.getImageData());
                        } else {
                            showCode(card_type, code);
                        }
                    } else if (command.equals("online_shop_card_list_item")) {
                        // Existing items are cleared before the stored list is added, so a
                        // repeated reply never duplicates entries.
                        if (adapter != null) {
                            if (adapter.getItemCount() > 0) {
                                adapter.clearItems();
                            }
                            ArrayList<OnlineShopItem> items = OnlineShopStore.getOnlineShopItems();
                            if (items != null && items.size() > 0) {
                                gridView.setVisibility(View.VISIBLE);
                                for (int i = 0; i < items.size(); i++) {
                                    adapter.addItem(items.get(i), i);
                                }
                            } else {
                                gridView.setVisibility(View.GONE);
                                // An empty list puts the comment into txt_price: "coming soon"
                                // shows the localized string, an empty comment hides the view, and
                                // any other comment leaves it unchanged. Types other than the
                                // three listed keep the current colour.
                                if (OnlineShopStore.getComment().equals("coming soon")) {
                                    txt_price.setText(R.string.coming_soon);
                                } else if (OnlineShopStore.getComment().equals("")) {
                                    txt_price.setVisibility(View.GONE);
                                }
                                switch (OnlineShopStore.getType()) {
                                    case "info":
                                        txt_price.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
                                        break;
                                    case "danger":
                                        txt_price.setTextColor(ContextCompat.getColor(getActivity(), R.color.myPrimaryDarkColor));
                                        break;
                                    case "warning":
                                        txt_price.setTextColor(ContextCompat.getColor(getActivity(), R.color.yellow));
                                        break;
                                }
                                txt_info.setVisibility(View.VISIBLE);
                                txt_info.setText(R.string.no_data);
                            }
                        } else {
                            txt_info.setVisibility(View.VISIBLE);
                            txt_info.setText(R.string.no_data);
                        }
                        // status is true only when the grid is visible and holds items. The info
                        // text is shown when there are no items unless txt_price reads coming
                        // soon, and the purchase button appears only when items exist.
                        boolean status = gridView.getVisibility() == View.VISIBLE && adapter != null && adapter.getItemCount() > 0;
                        txt_info.setVisibility(!status && !txt_price.getText().equals(getString(R.string.coming_soon)) ? View.VISIBLE : View.GONE);
                        btn_purchase.setVisibility(status ? View.VISIBLE : View.GONE);
                    }
                }
            });

        }

    }

    /**
     * Retry state hides the info text, slides in the warning and dims the content to half opacity;
     * leaving it reverses all three over 300 ms. The purchase button is toggled only while the
     * grid shows items.
     */
    private void setRetryVisibility(boolean isRetry) {
        if (isRetry) {
            ViewAnimUtil.hideAnimated(txt_info, 300, this);
            ViewAnimUtil.showSlideIn(img_warning, 300, this);
            ln_online_shop.setAlpha(0.5f);
        } else {
            ViewAnimUtil.showSlideIn(txt_info, 300, this);
            ViewAnimUtil.hideAnimated(img_warning, 300, this);
            ln_online_shop.setAlpha(1f);
        }
        if (gridView.getVisibility() == View.VISIBLE && adapter != null && adapter.getItemCount() > 0) {
            btn_purchase.setVisibility(isRetry ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * A pin that contains braces and matches the pattern is shown as a card number plus pin; the
     * offgamer_mgc type uses its own wording. Any other pin appears as a single code in
     * purchase_card_info.
     */
    public void showCode(String card_type, String pin) {
        if (isAdded()) {
            String msg;
            // A pin wrapped in braces carries both the card number and the card pin
            if (pin.contains("{") && pin.contains("}") && pin.matches("(?s)[^,]*:[^,]*,[^,]*:.*")) {
                String[] data = pin.split(",");
                String[] txtCardNo = data[0].split(":");
                String[] txtCardPin = data[1].split(":");
                // The pin is split on the comma into two parts, then each part on its colon. With
                // `{"no": "1234", "pin": "5678"}`, part one yields ` "1234"` (7 chars), which
                // trims to `"1234"` and is cut to 1..5, giving 1234. Part two yields ` "5678"}` (8
                // chars), which trims and is cut to 1..6, giving `5678"`; replace then strips the
                // quote. The end index uses the trimmed length, so a space after each colon is
                // optional.
                String cardNo = txtCardNo[1].trim().substring(1, txtCardNo[1].trim().length() - 1).replace("\"", "");
                String cardPin = txtCardPin[1].trim().substring(1, txtCardPin[1].trim().length() - 1).replace("\"", "");
                msg = String.format(getActivity().getString(R.string.purchase_card_garena_info), cardNo, cardPin);
                // An exact comparison after lowercasing and trimming, unlike the contains test
                // used for pricing in onResultAvailable.
                if (!"".equals(card_type) && card_type.toLowerCase().trim().equals("offgamer_mgc")) {
                    msg = String.format(getActivity().getString(R.string.purchase_card_offgamer_info), cardNo, cardPin);
                }
            } else {
                msg = String.format(getActivity().getString(R.string.purchase_card_info), pin);
            }
            MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
            builder.content(msg);
            builder.positiveText(R.string.ok);
            builder.show();

        }
    }

    /**
     * Decodes the stored image text through ImageCodec. If decoding yields null, the image view is
     * hidden but the dialog still shows with its OK button.
     */
    private void showCodeImage(String image) {
        if (isAdded()) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(getContext());
            builder.customView(R.layout.dialog_code_image, false);
            builder.positiveText(R.string.ok);
            MaterialDialog codeDialog = builder.build();
            // If you want some custom logic for previously inflating the view, do it before you call show.
            View view = codeDialog.getCustomView();
            ImageView img_code = view.findViewById(R.id.img_code);
            Bitmap bitmap = ImageCodec.decodeImage(image);
            if (bitmap == null) {
                img_code.setVisibility(View.GONE);
            } else {
                img_code.setImageBitmap(bitmap);
            }
            codeDialog.show();
        }
    }

    /**
     * The title capitalizes only the first letter of the service code, so "smart" becomes "Smart".
     * The purchase is sent with the typed number only when the user submits the input.
     */
    public void topUpPhone(final String service_code, final String sku) {
        if (isAdded()) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
            builder.title(String.format(getActivity().getResources().getString(R.string.purchase_smart_title), ("" + service_code.charAt(0)).toUpperCase() + service_code.subSequence(1, service_code.length())));
            builder.content(R.string.purchase_smart_desc);
            // The number must be 9 to 10 characters long, digits only, and empty input is not
            // accepted.
            builder.inputRange(9, 10);
            builder.inputType(InputType.TYPE_CLASS_NUMBER);
            builder.input(getString(R.string.profile_phonenumber), null, false, new MaterialDialog.InputCallback() {
                @Override
                public void onInput(MaterialDialog dialog, CharSequence input) {
                    webSocket.purchasePhoneCard(service_code, sku, input.toString());
                }
            });
            dialog = builder.show();
        }
    }

}
