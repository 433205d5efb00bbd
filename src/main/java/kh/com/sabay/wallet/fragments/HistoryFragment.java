/*
 * Shows one kind of wallet transaction history as a paged, filterable list. The kind comes from
 * the hosting activity's "type" extra. requestData asks SessionManager for a page. The session
 * then calls back beforeSendMessage before sending, onResultAvailable when HistoryCache holds the
 * page, or onError on failure. populateItem appends the cached rows to the adapter and advances
 * current_page. The spinner picks the filter and, at position 3, reveals the date card whose show
 * button sends the period request. current_page, loading_position, current_position and the scroll
 * listener's is_next_page flag carry paging state between the request, loading-row and result
 * steps.
 */
package kh.com.sabay.wallet.fragments;

import android.support.v4.view.ViewCompat;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import app.shop.ui.TransactionHistoryAdapter;
import app.wallet.cache.HistoryCache;
import app.util.ToastHelper;
import app.util.LogUtil;
import app.util.ViewAnimUtil;
import app.wallet.session.SessionManager;
import app.pagination.EndlessScrollListener;
import app.pagination.PageFragmentListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import kh.com.sabay.wallet.BaseApp;
import kh.com.sabay.wallet.R;
import kh.com.sabay.wallet.activities.BaseChildActivity;
import kh.com.sabay.wallet.activities.LoginActivity;
import kh.com.sabay.wallet.models.History;

/**
 * Acts as the session's listener, the date picker's listener, the warning image's visibility
 * listener, the spinner's selection listener and the pager's page listener, so all request and UI
 * flow runs through these callbacks.
 */
public class HistoryFragment extends Fragment implements View.OnClickListener, DatePickerDialog.OnDateSetListener, SessionManager.SessionListener, ViewAnimUtil.VisibilityListener, PageFragmentListener, AdapterView.OnItemSelectedListener {

    public static final String TAG = "HistoryFragment";

    public String type;
    public TransactionHistoryAdapter mAdapter;
    public RecyclerView history_list;
    public ImageView img_warning;
    public SessionManager webSocket;
    public TextView txt_from, txt_to, txt_info;
    public Button btn_retry;
    public Snackbar snackbar;
    public Handler mHandler;
    public Runnable runnable;
    public EndlessScrollListener listener;
    public CardView card_filter;
    public Spinner spinner;
    public BaseApp app;
    /**
     * loading_position is the adapter index of the placeholder row. current_page is the 1-based
     * page the next request asks for. current_position is the spinner position seen at the last
     * result, which loadData compares against to decide whether to reset.
     */
    public int loading_position, current_page = 1, current_position = 0;

    public static HistoryFragment newInstance(String type) {
        HistoryFragment fragment = new HistoryFragment();
        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Appends a dummy History at the end as the loading row and keeps its index for removeLoading;
     * with 20 rows shown the dummy goes to index 20.
     */
    private void addLoading() {
        History history_dummy = new History();
        history_dummy.setDummy(true);
        loading_position = mAdapter.getItemCount();
        LogUtil.logDebug("Loading", "position " + loading_position);
        mAdapter.addItem(history_dummy, loading_position);
    }

    @Override
    public void beforeSendMessage() {
        // The first page shows the loading text and the activity's progress wheel, while later
        // pages show the row at the list's end instead.
        if (current_page != 1) addLoading();
        else {
            txt_info.setText(R.string.dialog_loading);
            if (isAdded()) ((BaseChildActivity) getActivity()).setProgressWheelVisibility(true);
        }
    }

    @Override
    public void onClick(View v) {
        String tag;
        switch (v.getId()) {
            case R.id.btn_from:
                tag = "From";
                break;
            case R.id.btn_to:
                tag = "To";
                break;

            // The filter spans the dates picked into txt_from and txt_to; a date not picked yet
            // stands for 2011-01-01 or today.
            case R.id.btn_show:
                String fromDate = txt_from.getText().toString(), toDate = txt_to.getText().toString(), currentDate = getCurrentDate();
                if (getString(R.string.start_date_hint).equals(fromDate)) fromDate = "2011-01-01";
                if (getString(R.string.end_date_hint).equals(toDate)) toDate = currentDate;

                // The "period" filter carries both dates in yyyy-MM-dd, the format written by
                // onDateSet and getCurrentDate.
                String[] filter = {"period", fromDate, toDate};
                // Scroll paging under the date filter also comes through here, from loadMore, so
                // its later pages keep this period. A request is only sent for the first page or
                // when the last result said another page exists.
                if (listener.is_next_page || current_page == 1) requestData(filter);
                return;
            // Only hides the warning image. The hide animation reports to this fragment's onHide,
            // which resends the last message.
            case R.id.btn_retry:
                setRetryVisibility(false);
                return;

            default:
                return;
        }
        // The tag names the dialog so onDateSet can tell from view.getTag() which text view to
        // fill.
        showDatePicker(tag);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (BaseApp) getActivity().getApplication();
        webSocket = SessionManager.getInstance(getActivity());
        // type is matched in requestData and onResultAvailable; both call equals on it, so this
        // extra must be present.
        if (getActivity().getIntent() != null) type = getActivity().getIntent().getStringExtra("type");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_history, container, false);
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // Picking either date clears the list and restarts at page 1, so the next show press loads
        // the new period from its start.
        mAdapter.clear();
        current_page = 1;
        loading_position = 0;

        SimpleDateFormat input = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
        SimpleDateFormat output = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        try {
            // monthOfYear is zero-based: day 5 with month index 2 becomes "5-3-year", and the
            // output format then pads it to "year-03-05".
            Date date = input.parse(dayOfMonth + "-" + (monthOfYear + 1) + "-" + year);
            switch (view.getTag()) {
                case "From":
                    txt_from.setText(output.format(date));
                    break;
                case "To":
                    txt_to.setText(output.format(date));
                    break;
                default:
                    break;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the cached rows and cancels any pending automatic retry so it cannot fire after
        // the fragment leaves its activity.
        HistoryCache.clearHistories();
        if (mHandler != null) mHandler.removeCallbacks(runnable);
    }

    @Override
    public void onError(String response, String source) {
        if (isAdded()) {
            // Clears the loading flag so scrolling can request again. A "not saved" response stops
            // here with no UI change.
            listener.isLoading = false;
            if ("not saved".equals(response)) return;

            BaseApp.getInstance().reportError(response);
            ((BaseChildActivity) getActivity()).setProgressWheelVisibility(false);

            // Only failures of the history requests show the retry image. Connection errors and
            // timeouts also show the snackbar and schedule a retry.
            if (ToastHelper.isLoginResponse(source, "get_reload_history") ||
                    ToastHelper.isLoginResponse(source, "get_gold_transfer_history") ||
                    ToastHelper.isLoginResponse(source, "get_reseller_transfer_history") ||
                    ToastHelper.isLoginResponse(source, "get_transfer_to_service_history") ||
                    ToastHelper.isLoginResponse(source, "get_transfer_to_onlineshop_history") ||
                    ToastHelper.isLoginResponse(source, "get_transfer_with_wallet_history") ||
                    ToastHelper.isLoginResponse(source, "get_history")) {

                setRetryVisibility(true);

                if (response.equals(getString(R.string.connect_server_error)) || response.equals(getString(R.string.connect_server_timeout))) {
                    if (snackbar != null) {
                        snackbar.setText(response);
                        snackbar.getView().setBackgroundColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.grey_dark));
                        snackbar.show();
                    }

                    // The handler and runnable are created once and reused, so removeCallbacks in
                    // onResultAvailable, onPauseFragment, onDetach and onOptionsItemSelected
                    // cancels the same pending click.
                    if (mHandler == null) mHandler = new Handler();
                    if (runnable == null) runnable = new Runnable() {
                        public void run() {
                            btn_retry.performClick();
                        }
                    };
                    // After 10000 ms the retry button is clicked as if by the user, which hides
                    // the warning and, through onHide, resends.
                    mHandler.postDelayed(runnable, 10000);
                }
            }
        }
    }

    @Override
    public void onGeneralNotifyAvailable(String message) {

    }

    @Override
    public void onHide(View v) {
        switch (v.getId()) {
            case R.id.img_waring:
                // Reached when the warning image is hidden after a retry click, so hiding doubles
                // as the trigger to resend.
                webSocket.retrySend();
                break;

        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Only the fragment whose page is visible reacts to a spinner change, so hidden pages send
        // no requests.
        if (getUserVisibleHint()) loadData(position);
    }

    @Override
    public void onLogin() {

    }

    @Override
    public void onLogout() {
        if (isAdded()) {
            // Clearing username first matters: launchLoginActivity builds the login intent only
            // when username is empty, so RetryLogin then opens login and finishes this activity.
            SessionManager.getInstance(getActivity()).disconnect();
            SharedPreferences settings = ((BaseApp) getActivity().getApplication()).getPrefs();
            settings.edit().putString("token", "").apply();
            settings.edit().putString("username", "").apply();
            RetryLogin();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Cancels the pending automatic retry before leaving. Returning true consumes the home
            // press here.
            if (mHandler != null && runnable != null) mHandler.removeCallbacks(runnable);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPauseFragment(int i) {
        // Leaving the page cancels the scheduled retry so it does not fire while another page is
        // shown.
        if (mHandler != null) mHandler.removeCallbacks(runnable);
    }

    @Override
    public void onResultAvailable(final String history_type) {
        if (isAdded()) {
            try {
                // Resets the loading flag and records the spinner position so a later loadData at
                // the same position keeps appending rather than clearing.
                listener.isLoading = false;
                current_position = spinner.getSelectedItemPosition();
                // The list, image and snackbar updates are posted to the UI thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        removeLoading();

                        img_warning.setVisibility(View.GONE);
                        if (mHandler != null && runnable != null) mHandler.removeCallbacks(runnable);
                        if (snackbar != null && snackbar.isShown()) {
                            snackbar.setText(getString(R.string.connect));
                            snackbar.getView().setBackgroundColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.myPrimaryColor));
                            snackbar.dismiss();
                        }

                        // Rows are shown only when the result kind belongs to this screen's type.
                        // For example, type "gold" accepts only "gold_transfer_history"; any other
                        // pairing shows the empty message.
                        if (history_type.equals("transfer_to_service_history") && type.equals("game") ||
                                history_type.equals("gold_transfer_history") && type.equals("gold") ||
                                history_type.equals("reload_history") && type.equals("reload") ||
                                history_type.equals("reseller_transfer_user_history") && type.equals("coin") ||
                                history_type.equals("transfer_to_onlineshop_history") && type.equals("onlineshop") ||
                                history_type.equals("transfer_with_wallet_history") && type.equals("wallet") ||
                                history_type.equals("transfer_gold_history") && type.equals("transfergold"))

                            populateItem();
                        else showEmpty();
                    }
                });

            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResumeFragment(int i) {
        // An empty list on returning to the page loads the first spinner entry.
        if (mAdapter != null && mAdapter.getItemCount() == 0) loadData(0);
    }

    @Override
    public void onShow(View v) {
        switch (v.getId()) {
            case R.id.img_waring:
                txt_info.setText(R.string.dialog_loading);
                history_list.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        final LinearLayout history_layout = view.findViewById(R.id.history_ln);
        txt_info = view.findViewById(R.id.txt_info);
        btn_retry = view.findViewById(R.id.btn_retry);
        // The retry button shares onClick with the date and show buttons; onClick tells them apart
        // by view id.
        btn_retry.setOnClickListener(this);
        img_warning = view.findViewById(R.id.img_waring);

        FrameLayout containerLayout = view.findViewById(R.id.container);

        history_list = view.findViewById(R.id.history_list);
        history_list.setHasFixedSize(false);


        LinearLayoutManager layout = new LinearLayoutManager(getActivity());
        history_list.setLayoutManager(layout);

        mAdapter = new TransactionHistoryAdapter(getActivity());
        history_list.setAdapter(mAdapter);

        card_filter = view.findViewById(R.id.card_filter);
        Button btn_from = view.findViewById(R.id.btn_from);
        btn_from.setOnClickListener(this);
        Button btn_to = view.findViewById(R.id.btn_to);
        btn_to.setOnClickListener(this);
        Button btn_show = view.findViewById(R.id.btn_show);
        btn_show.setOnClickListener(this);

        txt_from = view.findViewById(R.id.txt_from);
        txt_to = view.findViewById(R.id.txt_to);

        txt_info = view.findViewById(R.id.txt_info);

        spinner = view.findViewById(R.id.spinner);
        spinner.setOnItemSelectedListener(this);

        // loadMore runs when scrolling nears the end, and the paging request reuses whichever
        // filter is active.
        listener = new EndlessScrollListener(layout) {
            @Override
            public void loadMore() {
                // The next page keeps the filter the spinner shows; only the date filter is read
                // through the show button.
                if (spinner.getSelectedItemPosition() == 3) btn_show.performClick();
                else loadData(spinner.getSelectedItemPosition());
            }
        };
        history_list.addOnScrollListener(listener);

        // Lifts the container, list and spinner to toolbar elevation.
        ViewCompat.setElevation(containerLayout, getResources().getDimension(R.dimen.toolbar_elevation));
        ViewCompat.setElevation(history_list, getResources().getDimension(R.dimen.toolbar_elevation));
        ViewCompat.setElevation(spinner, getResources().getDimension(R.dimen.toolbar_elevation));

        // Sends the first request: current_page starts at 1, so onClick passes its check and asks
        // for the period from the unpicked defaults.
        btn_show.performClick();

        // The snackbar is made only now, after the first request, which is why onError and
        // onResultAvailable check it for null.
        snackbar = Snackbar.make(history_layout, "", Snackbar.LENGTH_INDEFINITE);

    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // After a state restore the spinner goes back to its first entry, which triggers
        // onItemSelected.
        if (savedInstanceState != null) spinner.setSelection(0);
    }

    /**
     * Does nothing when launchLoginActivity returns null, that is while a username is still
     * stored.
     */
    private void RetryLogin() {
        if (isAdded()) {
            Intent i = launchLoginActivity();
            if (i != null) {
                startActivity(i);
                getActivity().finish();
            }
        }
    }

    private String getCurrentDate() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().getTime());
    }

    private Intent launchLoginActivity() {
        if (isAdded() && TextUtils.isEmpty(((BaseApp) getActivity().getApplication()).getPrefs().getString("username", ""))) {
            Intent i = new Intent(getActivity().getBaseContext(), LoginActivity.class);
            i.putExtra("from_login", "main");
            // FLAG_ACTIVITY_CLEAR_TOP; the "from_login" extra is set to "main".
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            return i;
        }
        return null;
    }

    /**
     * A position change since the last result clears the list and restarts at page 1, while the
     * same position keeps appending pages. The filter value comes from history_value at that
     * position. Position 3 only reveals the date card and waits for the show button; other
     * positions request at once.
     */
    private void loadData(int position) {
        if (isAdded()) {
            // clean current data
            if (current_position != position) {
                mAdapter.clear();
                current_page = 1;
                loading_position = 0;
            }

            String[] filter = {getActivity().getResources().getStringArray(R.array.history_value)[position]};
            if (position == 3) card_filter.setVisibility(View.VISIBLE);
            else {
                card_filter.setVisibility(View.GONE);
                if (webSocket != null) requestData(filter);
            }
        }
    }

    /**
     * Adds each cached row unless one with the same real date, compared ignoring case, is already
     * shown. When the adapter is empty, contains is used instead. The last row's next-page flag
     * decides paging: if cached page 2 says more exist, current_page becomes 3. An empty result
     * stops paging and shows the empty message only when nothing is listed.
     */
    private void populateItem() {
        ArrayList<History> histories = HistoryCache.getHistories();
        if (histories != null && histories.size() > 0) {
            history_list.setVisibility(View.VISIBLE);

            for (History history : histories) {
                if (mAdapter.getItemCount() > 0) {
                    boolean already_contain = false;
                    for (int i = 0; i < mAdapter.getItemCount(); i++) {
                        History temp = mAdapter.getItem(i);
                        if (history.getRealDate().equalsIgnoreCase(temp.getRealDate())) {
                            already_contain = true;
                            break;
                        }
                    }
                    if (already_contain) continue;
                } else {
                    if (mAdapter.getItems().contains(history)) continue;
                }

                mAdapter.addItem(history, mAdapter.getItemCount());
            }

            listener.is_next_page = histories.get(histories.size() - 1).is_next_page();
            if (listener.is_next_page) current_page = HistoryCache.getPage() + 1;
        } else {
            listener.is_next_page = false;
            if (mAdapter.getItemCount() == 0) {
                history_list.setVisibility(View.GONE);
                showEmpty();
            }
        }
    }

    /**
     * The first page only hides the progress wheel. Later pages remove the dummy either at
     * loading_position or, when that equals the item count, just before it. With 20 rows plus the
     * dummy (21 items) and loading_position 20, item 20 is checked and removed. An index out of
     * range resets loading_position to the last index instead of failing.
     */
    private void removeLoading() {
        if (isAdded()) {
            if (current_page == 1) ((BaseChildActivity) getActivity()).setProgressWheelVisibility(false);
            else {
                if (mAdapter.getItemCount() > 0) {
                    try {
                        if (loading_position == mAdapter.getItemCount()) {
                            if (mAdapter.getItem(loading_position - 1).isDummy()) mAdapter.removeItem(loading_position - 1);
                        } else if (mAdapter.getItem(loading_position).isDummy()) mAdapter.removeItem(loading_position);
                    } catch (IndexOutOfBoundsException ignored) {
                        loading_position = mAdapter.getItemCount() - 1;
                    }
                }
            }
        }
    }

    private void requestData(String[] filter) {

        // Screen tracking names the page as "history/<type>/page/<n>", with onlineshop written as
        // "online shop". It runs only while added, but the request below is sent regardless.
        if (isAdded()) {
            if (type.equals("onlineshop")) {
                BaseApp.getInstance().trackScreen("/screen/menu/history/online shop" + "/page/" + current_page, "history/online shop" + "/page/" + current_page);
            } else {
                BaseApp.getInstance().trackScreen("/screen/menu/history/" + type + "/page/" + current_page, "history/" + type + "/page/" + current_page);
            }
        }

        LogUtil.logWarning("TAG", "history/" + type + "/page/" + current_page);
        // Each known type maps to its own number for requestTransferHistory; any other type sends
        // nothing.
        switch (type) {
            case "reload":
                webSocket.requestTransferHistory(filter, current_page, 1);
                break;
            case "gold":
                webSocket.requestTransferHistory(filter, current_page, 2);
                break;
            case "coin":
                webSocket.requestTransferHistory(filter, current_page, 3);
                break;
            case "game":
                webSocket.requestTransferHistory(filter, current_page, 4);
                break;
            case "onlineshop":
                webSocket.requestTransferHistory(filter, current_page, 5);
                break;
            case "wallet":
                webSocket.requestTransferHistory(filter, current_page, 6);
                break;

            case "transfergold":
                webSocket.requestTransferHistory(filter, current_page, 7);
                break;


        }
    }

    /**
     * The info text and the warning image are always toggled opposite, and the image animates over
     * 300 ms with this fragment as its listener.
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

    private void showDatePicker(String tag) {
        if (isAdded()) {
            // The picker opens on today's date whichever field is being set.
            Calendar now = Calendar.getInstance();
            DatePickerDialog dpd = DatePickerDialog.newInstance(
                    this,
                    now.get(Calendar.YEAR),
                    now.get(Calendar.MONTH),
                    now.get(Calendar.DAY_OF_MONTH)
            );
            dpd.show(getActivity().getFragmentManager(), tag);
        }
    }

    /**
     * Used both for an empty first page and for a result whose kind does not match this screen's
     * type.
     */
    private void showEmpty() {
        txt_info.setVisibility(View.VISIBLE);
        txt_info.setText(R.string.no_data);
    }
}
