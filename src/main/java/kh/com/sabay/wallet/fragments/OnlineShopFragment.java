/*
 * Shows a grid of shops that it requests through the shared SessionManager and receives back
 * through its listener callbacks. The "requestType" argument picks the request: "gameshop" sends
 * one online-shop request, and anything else sends a shop-items request and a shop-status request.
 * onResultAvailable copies the lists that OnlineShopCache holds for the result key into the
 * adapter, sorts them by code and shows the grid. On connection errors the text hides and a
 * warning image slides in, and a retry click is scheduled 10 seconds later. Hiding the warning
 * then clears the status cache and calls retrySend, which closes the retry loop.
 */
package kh.com.sabay.wallet.fragments;

import android.support.v4.content.ContextCompat;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.shop.ui.ShopAdapter;
import app.wallet.cache.OnlineShopCache;
import app.wallet.core.common.listeners.RecyclerItemClickListener;
import app.wallet.session.SessionManager;
import app.util.DeviceUtils;
import app.util.ToastHelper;
import app.util.ViewAnimUtil;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import kh.com.sabay.wallet.BaseApp;
import kh.com.sabay.wallet.R;
import kh.com.sabay.wallet.activities.BaseChildActivity;
import kh.com.sabay.wallet.activities.GameShopItemActivity;
import kh.com.sabay.wallet.activities.LoginActivity;
import kh.com.sabay.wallet.activities.OnlineShopItemActivity;
import kh.com.sabay.wallet.models.OnlineShop;

public class OnlineShopFragment extends Fragment implements SessionManager.SessionListener, View.OnClickListener, ViewAnimUtil.VisibilityListener {
    /**
     * Session singleton; onCreate registers this fragment as its listener and onResume registers
     * it again.
     */
    public SessionManager webSocket;
    public ArrayList<OnlineShop> onlineShops;
    /**
     * Replaced by the cached status list each time an "online_shop_status" result arrives.
     */
    public ArrayList<OnlineShop> onlineShopStatuses;
    public ArrayList<OnlineShop> gameShops;
    /**
     * Starts as "km" and is refreshed from the "language" preference in getData; onLogin sends
     * whatever value is current.
     */
    public String lang = "km";
    /**
     * Read from the arguments in onCreate; only the exact value "gameshop" picks the game-shop
     * path, so null or any other value picks shop items plus status.
     */
    public String requestType;
    /**
     * The handler and the retry runnable are created lazily on the first connection error and
     * reused after that; onStop and a non-empty result remove the pending runnable.
     */
    public Handler mHandler;
    public Runnable runnable;

    public TextView txt_info;
    public Button btn_retry;
    public ImageView img_warning;
    public RecyclerView gridView;

    public Snackbar snackbar;

    public ShopAdapter adapter;

    /**
     * Clearing the username first makes launchLoginActivity's empty-username check pass, so while
     * the fragment is added an intent comes back and the host activity is finished after login
     * starts.
     */
    private void RetryLogin() {
        if (isAdded()) {
            SharedPreferences preferences = ((BaseApp) getActivity().getApplication()).getPrefs();
            preferences.edit().putString("username", "").apply();
            Intent intent = launchLoginActivity();
            if (intent != null) {
                startActivity(intent);
                getActivity().finish();
            }
        }
    }

    /**
     * Does nothing when the fragment is not attached; otherwise refreshes lang and fetches the
     * session without re-registering the listener if none is held.
     */
    private void getData() {
        if (isAdded()) {
            SharedPreferences preferences = ((BaseApp) getActivity().getApplication()).getPrefs();
            lang = preferences.getString("language", "km");

            if (webSocket == null) webSocket = SessionManager.getInstance(getActivity());
            if (StringUtils.equals(requestType, "gameshop")) {
                webSocket.getOnlineShop();
            } else {
                webSocket.getShopItems(lang);// get all shop items
                webSocket.getShopStatus(lang);// get Api status
            }

        }
    }

    /**
     * Returns null when the fragment is detached or a username is still stored, so callers must
     * check for null.
     */
    private Intent launchLoginActivity() {
        if (isAdded()) {
            SharedPreferences preferences = ((BaseApp) getActivity().getApplication()).getPrefs();
            String username = preferences.getString("username", "");
            if (TextUtils.isEmpty(username)) {
                Intent loginActivity = new Intent(getActivity().getBaseContext(), LoginActivity.class);
                loginActivity.putExtra("from_login", "main");
                // CLEAR_TOP pops any existing login instance and the activities above it instead
                // of stacking another one.
                loginActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                return loginActivity;
            }
        }
        return null;
    }

    /**
     * The type is stored in the arguments bundle so it survives re-creation, and onCreate reads it
     * back under the same key.
     */
    public static OnlineShopFragment newInstance(String type) {
        OnlineShopFragment fragment = new OnlineShopFragment();
        Bundle args = new Bundle();
        args.putString("requestType", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            requestType = getArguments().getString("requestType");
        }
        webSocket = SessionManager.getInstance(getActivity(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_online_shop, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Status shops are cleared when the fragment leaves its activity, so a later instance
        // starts from an empty status cache.
        OnlineShopCache.clearStatusShops();
    }

    /**
     * Hides the progress wheel and reports every error first. It then branches: "not saved" is
     * ignored, timeout and connect errors start the retry cycle, login responses to the two shop
     * requests only show the warning, and the rest are toasted.
     */
    @Override
    public void onError(final String errorMessage, final String source) {
        if (isAdded()) {
            ((BaseChildActivity) getActivity()).setProgressWheelVisibility(false);
            BaseApp.getInstance().reportError(errorMessage);

            if (!"not saved".equals(errorMessage)) {
                // Only these two messages, matched against the localized strings, lead to the
                // indefinite snackbar and the automatic retry.
                if (errorMessage.equals(getActivity().getString(R.string.connect_server_timeout)) || errorMessage.equals(getActivity().getString(R.string.connect_server_error))) {
                    //show snackbar
                    snackbar = Snackbar
                            .make(gridView, errorMessage, Snackbar.LENGTH_INDEFINITE);
                    // Changing message color
                    snackbar.getView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.grey_dark));
                    // Changing message text
                    snackbar.setText(errorMessage);
                    snackbar.show();
                    setRetryVisibility(true);
                    OnlineShopCache.clearStatusShops();
                    //retry
                    if (mHandler == null) mHandler = new Handler();
                    // The runnable simulates a retry-button press, which goes onClick, then
                    // setRetryVisibility(false), then the warning hide animation, then onHide,
                    // which resends.
                    if (runnable == null) {
                        runnable = new Runnable() {
                            @Override
                            public void run() {
                                btn_retry.performClick();
                            }
                        };
                    }

                    if (mHandler != null) {
                        // Each connection error posts another run; a callback that is already
                        // pending is not removed first.
                        mHandler.postDelayed(runnable, 10000);
                    }
                } else if (ToastHelper.isLoginResponse(source, "get_shop_items") || ToastHelper.isLoginResponse(source, "get_shop_status")) {
                    setRetryVisibility(true);
                } else {
                    // The credential error gets no toast here.
                    if (!"incorrect username or password".equals(errorMessage))
                        ToastHelper.showErrorToast(getActivity(), errorMessage);
                }
            }
        }
    }

    /**
     * Uses 300 ms animations with this fragment as the listener, so onShow and onHide fire for the
     * warning image and drive the loading text and the resend.
     */
    private void setRetryVisibility(boolean isVisible) {
        if (isVisible) {
            ViewAnimUtil.hideAnimated(txt_info, 300, this);
            ViewAnimUtil.showSlideIn(img_warning, 300, this);
        } else {
            ViewAnimUtil.showSlideIn(txt_info, 300, this);
            ViewAnimUtil.hideAnimated(img_warning, 300, this);
        }
    }

    @Override
    public void onGeneralNotifyAvailable(String description) {
        if (isAdded()) {
            ToastHelper.showToast(getActivity(), description);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-registers on every resume so that session callbacks reach this fragment again after
        // it comes back to the foreground.
        webSocket.setListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels a pending automatic retry so no click fires while the fragment is stopped.
        if (mHandler != null) mHandler.removeCallbacks(runnable);
    }

    @Override
    public void onLogout() {
        if (isAdded()) {
            // Disconnects the session and blanks the stored token and username before RetryLogin,
            // which sends the user to the login screen.
            SessionManager.getInstance(getActivity()).disconnect();
            SharedPreferences preferences = ((BaseApp) getActivity().getApplication()).getPrefs();
            preferences.edit().putString("token", "").apply();
            preferences.edit().putString("username", "").apply();

            RetryLogin();
        }
    }

    @Override
    public void beforeSendMessage() {
        // Catches the NullPointerException thrown when there is no activity or the grid has not
        // been created yet. The layout stays frozen until a non-empty result arrives in
        // onResultAvailable.
        try {
            ((BaseChildActivity) getActivity()).setProgressWheelVisibility(true);
            gridView.setLayoutFrozen(true);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLogin() {
        if (isAdded()) {
            ((BaseChildActivity) getActivity()).setProgressWheelVisibility(true);
        }
        // The requests of this screen's kind are sent even when the fragment is detached. Only
        // the progress wheel depends on isAdded.
        if (StringUtils.equals(requestType, "gameshop")) {
            webSocket.getOnlineShop();
        } else {
            webSocket.getShopItems(lang);// get all shop items
            webSocket.getShopStatus(lang);// get Api status
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        txt_info = view.findViewById(R.id.txt_info);
        //setup retry button
        btn_retry = view.findViewById(R.id.btn_retry);
        btn_retry.setOnClickListener(this);
        img_warning = view.findViewById(R.id.img_waring);

        gridView = view.findViewById(R.id.gridview);
        gridView.setHasFixedSize(true);
        // Uses three columns on tablets and two otherwise.
        GridLayoutManager manager = new GridLayoutManager(getActivity(), DeviceUtils.isTablet(getActivity()) ? 3 : 2);
        gridView.setLayoutManager(manager);

        RecyclerItemClickListener itemClickListener = new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Guards taps that arrive before any shop has loaded.
                if (adapter != null && adapter.getItemCount() > 0) {
                    Intent shopItemIntent = new Intent(getActivity(), StringUtils.equals(requestType, "gameshop") ? GameShopItemActivity.class : OnlineShopItemActivity.class);

                    int shop_id = adapter.getShop(position).getId();
                    String service_name = adapter.getShop(position).getName();
                    String service_icon = adapter.getShop(position).getIcon();
                    String service_code = adapter.getShop(position).getCode();

                    // The detail activity starts only when the name, icon and code are all
                    // non-empty; shop_id is passed unchecked.
                    if (!TextUtils.isEmpty(service_name) && !TextUtils.isEmpty(service_icon) && !TextUtils.isEmpty(service_code)) {
                        shopItemIntent.putExtra("shop_id", shop_id);
                        shopItemIntent.putExtra("service_name", service_name);
                        shopItemIntent.putExtra("service_icon", service_icon);
                        shopItemIntent.putExtra("service_code", service_code);
                        startActivity(shopItemIntent);

                    }
                }
            }
        });
        gridView.addOnItemTouchListener(itemClickListener);

        // Each new view gets fresh lists and a new empty adapter before the first request goes
        // out.
        onlineShopStatuses = new ArrayList<>();
        onlineShops = new ArrayList<>();
        gameShops = new ArrayList<>();

        adapter = new ShopAdapter();
        gridView.setAdapter(adapter);
        getData();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_retry) {
            // The retry button only starts hiding the warning; the request is resent in onHide
            // once that animation ends.
            setRetryVisibility(false);
        }
    }

    @Override
    public void onResultAvailable(final String result) {
        // Results are ignored when the fragment is detached, and the rest runs on the UI thread
        // because the views are touched.
        if (isAdded()) {
            try {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //update UI states
                        ((BaseChildActivity) getActivity()).setProgressWheelVisibility(false);
                        // "online_shop_items" and "generic_online_shop_items" both copy the cached
                        // online shops; "online_shop_status" copies the cached status shops. Each
                        // copy appends to the adapter without clearing it.
                        if (result.equals("online_shop_items")) {
                            onlineShops = OnlineShopCache.getOnlineShops();
                            if (onlineShops != null && onlineShops.size() > 0) {
                                for (int i = 0; i < onlineShops.size(); i++) {
                                    adapter.addShop(onlineShops.get(i));
                                }
                            }
                        }
                        if (result.equals("online_shop_status")) {
                            onlineShopStatuses = OnlineShopCache.getStatusShops();
                            if (onlineShopStatuses != null && onlineShopStatuses.size() > 0) {
                                for (int i = 0; i < onlineShopStatuses.size(); i++) {
                                    adapter.addShop(onlineShopStatuses.get(i));
                                }
                            }
                        }
                        if (result.equals("generic_online_shop_items")) {
                            onlineShops = OnlineShopCache.getOnlineShops();
                            if (onlineShops != null && onlineShops.size() > 0) {
                                for (int i = 0; i < onlineShops.size(); i++) {
                                    adapter.addShop(onlineShops.get(i));
                                }
                            }
                        }
                        if (adapter != null) {
                            // With nothing loaded, the no_data text replaces the grid, and the
                            // layout stays frozen from beforeSendMessage.
                            if (adapter.getItemCount() <= 0) {
                                txt_info.setText(R.string.no_data);
                                txt_info.setVisibility(View.VISIBLE);
                                gridView.setVisibility(View.GONE);
                            } else {
                                // Sorts the adapter's list in place by code as plain strings, so
                                // for example "A10" comes before "A2".
                                Collections.sort(adapter.getShops(), new Comparator<OnlineShop>() {
                                    @Override
                                    public int compare(final OnlineShop object1, final OnlineShop object2) {
                                        return object1.getCode().compareTo(object2.getCode());
                                    }
                                });

                                adapter.notifyDataSetChanged();
                                gridView.setVisibility(View.VISIBLE);
                                // Turns a visible error snackbar into the connected message and
                                // colour before dismissing it.
                                if (snackbar != null && snackbar.isShown()) {
                                    // Changing message text
                                    snackbar.setText(getActivity().getString(R.string.connect));
                                    // Changing message color
                                    snackbar.getView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.myPrimaryColor));
                                    snackbar.dismiss();
                                }
                                // A successful load cancels the pending automatic retry.
                                if (mHandler != null && runnable != null)
                                    mHandler.removeCallbacks(runnable);

                                // Undoes the freeze set in beforeSendMessage.
                                gridView.setLayoutFrozen(false);
                            }
                        }
                    }
                });
            } catch (NoClassDefFoundError e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onShow(View view) {
        // When the warning finishes showing, the info text is set to the loading message and the
        // grid is hidden.
        if (view.getId() == R.id.img_waring) {
            txt_info.setText(R.string.dialog_loading);
            gridView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onHide(View view) {
        // When the warning has finished hiding, stale status shops are cleared before the last
        // request is resent, so the status results that come back are not mixed with old cached
        // ones.
        if (view.getId() == R.id.img_waring) {
            OnlineShopCache.clearStatusShops();
            webSocket.retrySend();
        }
    }
}
