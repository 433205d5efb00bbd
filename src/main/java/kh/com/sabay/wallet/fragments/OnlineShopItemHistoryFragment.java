/*
 * Shows the purchase history for one service code inside a child activity. The code is passed as a
 * fragment argument, and the history is requested through SessionManager. Results arrive through
 * the listener callbacks, and the list is refilled from OnlineShopStore on the UI thread. Each
 * successful result posts a runnable that clicks the retry button ten seconds later. That click
 * animates the warning image out, and its onHide callback runs onPauseFragment then
 * onResumeFragment, which requests the history again. The shared webSocket reference is cleared on
 * pause and reacquired by getData or onError, and errors slide in the warning image and show a
 * snackbar or toast.
 */
package kh.com.sabay.wallet.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.shop.ui.OnlineShopHistoryAdapter;
import app.pagination.PageFragmentListener;
import app.wallet.cache.OnlineShopStore;
import app.util.NetworkChecker;
import app.util.ToastHelper;
import app.util.ViewAnimUtil;
import app.wallet.session.SessionManager;

import java.util.ArrayList;

import kh.com.sabay.wallet.BaseApp;
import kh.com.sabay.wallet.R;
import kh.com.sabay.wallet.activities.BaseChildActivity;
import kh.com.sabay.wallet.activities.LoginActivity;
import kh.com.sabay.wallet.models.OnlineShopHistory;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link OnlineShopItemHistoryFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class OnlineShopItemHistoryFragment extends Fragment implements PageFragmentListener, SessionManager.SessionListener, ViewAnimUtil.VisibilityListener {

    /**
     * Bundle key under which newInstance stores the service code and onCreate reads it back.
     */
    public static final String SERVICE = "service";
    /**
     * Stays null when the fragment has no arguments, and getData then sends no request.
     */
    public String service_code;

    public RecyclerView listview;
    public OnlineShopHistoryAdapter adapter;
    /**
     * Set to null by onPauseFragment and reacquired by getData or onError, so it is null only
     * between a pause and the next request.
     */
    public SessionManager webSocket;
    public NetworkChecker detector;
    public Button btn_retry;
    public ImageView img_warning;
    public TextView txt_info;
    public Snackbar snackbar;

    /**
     * Created lazily on the first matching result and reused, so the removeCallbacks calls cancel
     * the same runnable that was posted.
     */
    public Handler mHandler;
    public Runnable runnable;

    public OnlineShopItemHistoryFragment() {
        // Required empty public constructor
    }

    public static OnlineShopItemHistoryFragment newInstance(String service) {
        OnlineShopItemHistoryFragment fragment = new OnlineShopItemHistoryFragment();
        Bundle args = new Bundle();
        args.putString(SERVICE, service);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (webSocket == null) {
            webSocket = SessionManager.getInstance(getActivity());
        }

        if (getArguments() != null) {
            service_code = getArguments().getString(SERVICE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_online_shop_history, container, false);
        btn_retry = view.findViewById(R.id.btn_retry);
        // A click only hides the warning image; the request itself is reissued by onHide once that
        // hide animation reports back.
        btn_retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setRetryVisibility(false);
            }
        });

        listview = view.findViewById(R.id.listview);
        listview.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        listview.setLayoutManager(layoutManager);
        adapter = new OnlineShopHistoryAdapter(getActivity());
        listview.setAdapter(adapter);

        img_warning = view.findViewById(R.id.img_waring);
        txt_info = view.findViewById(R.id.txt_info);

        detector = new NetworkChecker(getActivity());

        // Sends the first history request once the list, adapter and info views it relies on have
        // been assigned.
        getData();

        // Built once with empty text and no timeout; onError fills and shows it, and
        // onResultAvailable recolours and dismisses it.
        snackbar = Snackbar.make(listview, "", Snackbar.LENGTH_INDEFINITE);

        return view;
    }

    /**
     * Both branches animate over 300 ms, and the onShow and onHide callbacks from ViewAnimUtil
     * finish the work for the warning image.
     */
    private void setRetryVisibility(boolean visible) {

        if (visible) {
            txt_info.setVisibility(View.GONE);
            ViewAnimUtil.showSlideIn(img_warning, 300, this);
        } else {
            txt_info.setVisibility(View.VISIBLE);
            ViewAnimUtil.hideAnimated(img_warning, 300, this);
        }
    }

    @Override
    public void beforeSendMessage() {
        // Callbacks can come while the fragment is detached, when getActivity would return null,
        // so each one checks isAdded first.
        if (isAdded()) {
            ((BaseChildActivity) getActivity()).setProgressWheelVisibility(true);
        }
    }

    @Override
    public void onResultAvailable(final String result) {
        if (isAdded()) {
            // View changes are posted with runOnUiThread because this callback is not required to
            // arrive on the main thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((BaseChildActivity) getActivity()).setProgressWheelVisibility(false);
                    // Any other result string only hides the progress wheel.
                    if (result.equals("online_shop_card_purchase_history")) {
                        setRetryVisibility(false);
                        if (snackbar != null && snackbar.isShown()) {
                            snackbar.setText(getString(R.string.connect));
                            snackbar.getView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.myPrimaryColor));
                            snackbar.dismiss();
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
                        if (mHandler != null) {
                            // Ten thousand ms later the runnable clicks retry, which leads through
                            // onHide to a new request; each new matching result posts it again, so
                            // the list refreshes about every ten seconds.
                            mHandler.postDelayed(runnable, 1000 * 10);
                        }

                        // Clearing first makes the list mirror the store instead of appending the
                        // same entries again.
                        if (adapter != null && adapter.getItemCount() > 0) {
                            adapter.clear();
                        }

                        ArrayList<OnlineShopHistory> items = OnlineShopStore.getOnlineShopHistories();
                        if (items != null && items.size() > 0) {
                            listview.setVisibility(View.VISIBLE);
                            for (int i = 0; i < items.size(); i++) {
                                // Each item goes in at its own index, so a store of three items
                                // fills positions 0, 1 and 2 in store order.
                                adapter.addItem(items.get(i), i);
                            }
                        } else {
                            // A null or empty store hides the list and shows the no-data text
                            // instead.
                            listview.setVisibility(View.GONE);
                            if (txt_info.getVisibility() != View.VISIBLE) {
                                txt_info.setVisibility(View.VISIBLE);
                            }
                            txt_info.setText(R.string.no_data);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onError(String message, String source) {
        if (isAdded()) {
            // Reacquires the session with this fragment as listener if a pause cleared the
            // reference.
            if (webSocket == null) {
                webSocket = SessionManager.getInstance(getActivity(), this);
            }

            // The warning image slides in for every error, even those that show no message.
            setRetryVisibility(true);
            // "not saved" errors show nothing on screen but are still reported below.
            if (!"not saved".equals(message)) {
                // Connection errors and timeouts go to the indefinite snackbar; any other message
                // becomes a toast.
                if (message.equals(getString(R.string.connect_server_error))
                        || message.equals(getString(R.string.connect_server_timeout))) {
                    if (snackbar != null) {
                        snackbar.getView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.grey_dark));
                        snackbar.setText(message);
                        snackbar.show();
                    }
                } else {
                    ToastHelper.showErrorToast(getActivity(), message);
                }
            }
            BaseApp.getInstance().reportError(message);
        }
    }

    @Override
    public void onLogin() {

    }

    @Override
    public void onLogout() {
        if (isAdded()) {
            // Clears the token and username so that RetryLogin can go on to the login screen.
            SessionManager.getInstance(getActivity()).logout();
            SharedPreferences prefs = ((BaseApp) getActivity().getApplication()).getPrefs();
            prefs.edit().putString("token", "").apply();
            prefs.edit().putString("username", "").apply();
            RetryLogin();
        }
    }

    @Override
    public void onResumeFragment(int index) {
        getData();
    }

    @Override
    public void onPauseFragment(int index) {
        // Clearing the reference makes the next getData fetch the session again with this fragment
        // as listener.
        webSocket = null;
        if (mHandler != null) {
            mHandler.removeCallbacks(runnable);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The 10-second refresh ends with the view it fills.
        if (mHandler != null) {
            mHandler.removeCallbacks(runnable);
        }
    }

    @Override
    public void onGeneralNotifyAvailable(String notify) {
        if (isAdded()) {
            ToastHelper.showToast(getActivity(), notify);
        }
    }


    /**
     * Blanks the username again before launchLoginActivity reads it, then starts login and
     * finishes the current activity.
     */
    private void RetryLogin() {
        if (isAdded()) {
            SharedPreferences prefs = ((BaseApp) getActivity().getApplication()).getPrefs();
            prefs.edit().putString("username", "").apply();

            Intent i = launchLoginActivity();
            if (i != null) {
                startActivity(i);
                getActivity().finish();
            }
        }
    }

    private Intent launchLoginActivity() {
        if (isAdded()) {
            SharedPreferences prefs = ((BaseApp) getActivity().getApplication()).getPrefs();
            String username = prefs.getString("username", "");
            if (TextUtils.isEmpty(username)) {
                Intent i = new Intent(getActivity().getBaseContext(), LoginActivity.class);
                i.putExtra("from_login", "main");
                // CLEAR_TOP removes the activities above an existing LoginActivity in the task
                // instead of stacking another one.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                return i;
            }
        }
        // Returns null when the fragment is detached or a username is still stored, and RetryLogin
        // then does nothing.
        return null;
    }

    private void getData() {
        if (isAdded()) {
            if (webSocket == null) {
                webSocket = SessionManager.getInstance(getActivity(), this);
            }
            // get request
            if (service_code != null && !"".equals(service_code) &&
                    !service_code.equals("smart") && !service_code.equals("cellcard")
                    && !service_code.equals("qb") && !service_code.equals("seatel")
                    && !service_code.equals("metfone")) {
                webSocket.getCardPurchaseHistory(service_code);
            }
        }
    }

    @Override
    public void onShow(View v) {
        // Only the warning image acts here: while it shows, the info text reads loading and the
        // list is hidden.
        if (v.getId() == R.id.img_waring) {
            txt_info.setText(R.string.dialog_loading);
            listview.setVisibility(View.GONE);
        }
    }

    @Override
    public void onHide(View v) {
        // Runs at the end of the hide animation started by the retry click, and does nothing when
        // webSocket is null, that is, between a pause and the next getData.
        if (v.getId() == R.id.img_waring) {
            if (webSocket != null) {
                // Retry cycle: pause to cancel any pending refresh and clear the session reference,
                // then resume to request the history again on the same logged-in session.
                onPauseFragment(0);
                onResumeFragment(0);
            }
        }
    }

}
