/*
 * Shows a paged, filterable list of log history entries in a RecyclerView. A spinner choice, or a
 * custom from/to date range, becomes a parameter array sent through
 * SessionManager.requestLogHistory together with current_page. The session callbacks
 * beforeSendMessage, onResultAvailable and onError drive the loading indicators. Results are read
 * back from LogHistoryCache and merged into the adapter without duplicates. The first page uses
 * the activity's progress wheel, while later pages, triggered by EndlessScrollListener, append a
 * dummy row that is removed when the answer arrives. A new spinner choice or date clears the list
 * and resets the paging fields.
 */
package kh.com.sabay.wallet.fragments;

import android.support.v4.view.ViewCompat;

import android.app.FragmentManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import app.pagination.EndlessScrollListener;
import app.pagination.PageFragmentListener;
import app.shop.ui.LogHistoryAdapter;
import app.util.LogUtil;
import app.util.ToastHelper;
import app.util.ViewAnimUtil;
import app.wallet.cache.LogHistoryCache;
import app.wallet.session.SessionManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import kh.com.sabay.wallet.BaseApp;
import kh.com.sabay.wallet.R;
import kh.com.sabay.wallet.activities.BaseChildActivity;
import kh.com.sabay.wallet.models.LogHistory;

/**
 * Acts as the SessionManager listener for request and result events, as the VisibilityListener for
 * the retry button's animations, and as the listener for the spinner and date picker.
 */
public class LogHistoryFragment extends Fragment implements View.OnClickListener, DatePickerDialog.OnDateSetListener,
        SessionManager.SessionListener, ViewAnimUtil.VisibilityListener, PageFragmentListener,
        AdapterView.OnItemSelectedListener {

    public Button btn_retry;
    public CardView card_filter;
    public EndlessScrollListener listener;
    public LogHistoryAdapter mAdapter;
    public RecyclerView history_list;
    public SessionManager webSocket;
    public Spinner spinner;
    public TextView txt_from, txt_info, txt_to;

    /**
     * Page to request next. A value of 1 means the first page, which shows the progress wheel
     * instead of a dummy row.
     */
    public int current_page = 1;
    /**
     * Spinner position of the last successful result. loadData compares against it to decide
     * whether the list must be reset.
     */
    public int current_position = 0;
    /**
     * Adapter index of the dummy loading row added for pages after the first.
     */
    public int loading_position;

    /**
     * Appends a placeholder item flagged as dummy at the end of the list and records its index so
     * removeLoading can find it. For example, with 20 items shown, the dummy goes to index 20.
     */
    private void addLoading() {
        LogHistory loading = new LogHistory();
        loading.setDummy(true);
        loading_position = mAdapter.getItemCount();
        LogUtil.logDebug("Loading", "position " + loading_position);
        mAdapter.addItem(loading, loading_position);
    }

    /**
     * Does nothing once the fragment is detached. A position different from the last loaded one
     * starts over from page 1 with an empty list.
     */
    private void loadData(int position) {
        if (isAdded()) {
            if (current_position != position) {
                mAdapter.clear();
                current_page = 1;
                loading_position = 0;
            }
            // The request parameter is the entry of R.array.history_value at the same index as the
            // spinner position.
            String[] param = {getResources().getStringArray(R.array.history_value)[position]};

            // The fourth entry is the custom period, which is requested from the date filter card
            if (position == 3) {
                card_filter.setVisibility(View.VISIBLE);
            } else {
                card_filter.setVisibility(View.GONE);

                if (webSocket != null) {
                    requestData(param);
                }
            }
        }
    }

    /**
     * Merges the cached page into the adapter. An entry is skipped when an item with the same real
     * timestamp (compared ignoring case) is already shown, so repeated or overlapping pages add
     * nothing twice.
     */
    private void populateItem() {
        ArrayList<LogHistory> logs = LogHistoryCache.getLogHistories();
        if (logs != null && logs.size() > 0) {
            history_list.setVisibility(View.VISIBLE);

            for (int i = 0; i < logs.size(); i++) {
                LogHistory log = logs.get(i);

                if (mAdapter.getItemCount() > 0) {
                    // Skip logs already shown, matched by their timestamp
                    boolean is_fetched = false;

                    for (int j = 0; j < mAdapter.getItemCount(); j++) {
                        LogHistory history = mAdapter.getItem(j);

                        if (log.getRealTimestamp().equalsIgnoreCase(history.getRealTimestamp())) {
                            is_fetched = true;
                            break;
                        }
                    }

                    if (!is_fetched) {
                        mAdapter.addItem(log, mAdapter.getItemCount());
                    }
                } else {
                    if (!mAdapter.getItems().contains(log)) {
                        mAdapter.addItem(log, mAdapter.getItemCount());
                    }
                }
            }

            // Whether more pages exist is taken from the last cached entry only. When it is true,
            // the next page is one past the cached page, so cached page 2 sets current_page to 3.
            listener.is_next_page = logs.get(logs.size() - 1).is_next_page();

            if (listener.is_next_page) {
                current_page = LogHistoryCache.getPage() + 1;
            }
        } else {
            // An empty result stops further paging. The list is hidden only if nothing was shown
            // before, so earlier pages stay visible.
            listener.is_next_page = false;

            if (mAdapter.getItemCount() == 0)
                history_list.setVisibility(View.GONE);
        }
    }

    /**
     * Undoes what beforeSendMessage showed: the progress wheel on page 1, or the dummy row on
     * later pages.
     */
    private void removeLoading() {
        if (isAdded()) {
            if (current_page == 1) {
                ((BaseChildActivity) getActivity()).setProgressWheelVisibility(false);
            } else {
                // Remove the dummy row added by addLoading
                if (mAdapter.getItemCount() > 0) {
                    // If the list has shrunk by one since the dummy was added at loading_position,
                    // it now sits at the previous index. Either way, an item is removed only after
                    // isDummy confirms it.
                    if (loading_position == mAdapter.getItemCount()) {
                        if (mAdapter.getItem(loading_position - 1).isDummy()) {
                            mAdapter.removeItem(loading_position - 1);
                        }
                    } else {
                        if (mAdapter.getItem(loading_position).isDummy()) {
                            mAdapter.removeItem(loading_position);
                        }
                    }
                }
            }
        }
    }

    private void requestData(String[] param) {
        webSocket.requestLogHistory(param, current_page);
    }

    /**
     * Animates over 300 ms. The matching onShow and onHide callbacks then update the info text or
     * resend the request.
     */
    private void setRetryVisibility(boolean is_error) {
        if (is_error) {
            ViewAnimUtil.showSlideIn(btn_retry, 300, this);
        } else {
            ViewAnimUtil.hideAnimated(btn_retry, 300, this);
        }
    }

    /**
     * The tag ("From" or "To") travels with the dialog, and onDateSet uses it to pick which text
     * field receives the date. The dialog opens on today's date and is shown through the
     * activity's platform FragmentManager.
     */
    private void showDatePicker(String tag) {
        if (isAdded()) {
            Calendar calendar = Calendar.getInstance();
            DatePickerDialog date_picker = DatePickerDialog.newInstance(this, calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            FragmentManager manager = getActivity().getFragmentManager();
            date_picker.show(manager, tag);
        }
    }

    @Override
    public void beforeSendMessage() {
        // Later pages get the inline dummy row, while the first page sets the loading text and
        // shows the progress wheel.
        if (current_page != 1) {
            addLoading();
        } else {
            txt_info.setText(R.string.dialog_loading);
            if (isAdded()) {
                ((BaseChildActivity) getActivity()).setProgressWheelVisibility(true);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_from:
                showDatePicker("From");
                break;
            case R.id.btn_to:
                showDatePicker("To");
                break;
            case R.id.btn_show:
                // The hint texts are what the date fields hold until a date is picked.
                String start = getString(R.string.start_date_hint);
                String end = getString(R.string.end_date_hint);

                String txt_start = txt_from.getText().toString();
                String txt_end = txt_to.getText().toString();

                // Only request once both dates have been picked
                if (!txt_start.equals(start) && !txt_end.equals(end)) {
                    // A custom-range request is the literal "period" followed by the start and end
                    // dates in yyyy-MM-dd form.
                    String[] period = new String[]{"period", txt_start, txt_end};

                    // Sent only for the first page or when the previous result reported more
                    // pages. This also limits the scroll listener, which reuses this click for
                    // custom ranges.
                    if (listener.is_next_page || current_page == 1) {
                        requestData(period);
                    }
                }
                break;
            case R.id.btn_retry:
                setRetryVisibility(false);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        webSocket = SessionManager.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_history, container, false);
    }

    /**
     * Any new date invalidates the current list, so paging restarts at page 1 before the field is
     * updated.
     */
    @Override
    public void onDateSet(DatePickerDialog view, int year, int month, int day) {
        mAdapter.clear();
        current_page = 1;
        loading_position = 0;

        SimpleDateFormat tempDate = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
        SimpleDateFormat resultDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // The month arrives zero-based, hence the +1. Day 5 of month index 0 becomes "5-1-<year>"
        // and is reformatted as "<year>-01-05". If parsing fails, the stack trace is printed and
        // the field keeps its old text.
        String input = day + "-" + (month + 1) + "-" + year;

        try {
            Date date = tempDate.parse(input);
            switch (view.getTag()) {
                case "From":
                    txt_from.setText(resultDate.format(date));
                    break;
                case "To":
                    txt_to.setText(resultDate.format(date));
                    break;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Empties the shared cache, so a later instance's populateItem does not merge entries left
        // over from this one.
        LogHistoryCache.clearLogHistories();
    }

    @Override
    public void onError(String error, String from) {
        if (isAdded()) {
            // Resetting isLoading lets the scroll listener request again after a failure.
            listener.isLoading = false;
            ((BaseChildActivity) getActivity()).setProgressWheelVisibility(false);

            // A "not saved" error is dropped with no retry, report or toast. The retry button
            // appears only when ToastHelper.isLoginResponse accepts this source for "get_history".
            if (!"not saved".equals(error)) {
                if (ToastHelper.isLoginResponse(from, "get_history"))
                    setRetryVisibility(true);

                BaseApp.getInstance().reportError(error);

                ToastHelper.showErrorToast(getActivity(), error);
            }
        }
    }

    @Override
    public void onGeneralNotifyAvailable(String message) {
    }

    @Override
    public void onHide(View v) {
        // Hiding the retry button, which happens when it is clicked, is what actually resends the
        // last request.
        if (v.getId() == R.id.btn_retry) {
            webSocket.retrySend();
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Selections made while the fragment is not visible to the user do not load anything.
        // onResumeFragment covers the first load instead.
        if (getUserVisibleHint())
            loadData(position);
    }

    @Override
    public void onLogin() {

    }

    @Override
    public void onLogout() {
        if (isAdded()) {
            // Closes the session and blanks the stored token and username before closing the
            // activity.
            SessionManager.getInstance(getActivity()).disconnect();
            SharedPreferences prefs = ((BaseApp) getActivity().getApplication()).getPrefs();
            prefs.edit().putString("token", "").apply();
            prefs.edit().putString("username", "").apply();
            getActivity().finish();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onPauseFragment(int position) {
    }

    @Override
    public void onResultAvailable(final String result) {
        if (isAdded()) {
            listener.isLoading = false;
            // Recording the spinner position here means loadData treats only a different later
            // selection as a reset.
            current_position = spinner.getSelectedItemPosition();

            // The callback may arrive off the main thread, so all view work is posted to the UI
            // thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    removeLoading();

                    if (txt_info.getVisibility() != View.VISIBLE) {
                        txt_info.setVisibility(View.VISIBLE);
                    }

                    // The info text is always set to "no data". It is seen only when populateItem
                    // hides the empty list.
                    txt_info.setText(R.string.no_data);

                    // populateItem runs only for "log_history" results. Other results only clear
                    // the loading indicators.
                    if (result.equals("log_history")) {
                        LogUtil.logDebug("LogHistory", "current page " + current_page);
                        populateItem();
                    }
                }
            });
        }
    }

    @Override
    public void onResumeFragment(int position) {
        // mAdapter is null until onViewCreated has run. An empty list loads the first spinner
        // option.
        if (mAdapter != null && mAdapter.getItemCount() == 0)
            loadData(0);
    }

    @Override
    public void onShow(View v) {
        // While the retry button is shown, the list is hidden and the info text reads loading.
        if (v.getId() == R.id.btn_retry) {
            txt_info.setText(R.string.dialog_loading);
            history_list.setVisibility(View.GONE);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        txt_info = view.findViewById(R.id.txt_info);
        btn_retry = view.findViewById(R.id.btn_retry);
        btn_retry.setOnClickListener(this);

        FrameLayout frame_main = view.findViewById(R.id.container);
        history_list = view.findViewById(R.id.history_list);
        history_list.setHasFixedSize(false);

        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        history_list.setLayoutManager(manager);

        mAdapter = new LogHistoryAdapter(getActivity());

        history_list.setAdapter(mAdapter);

        card_filter = view.findViewById(R.id.card_filter);
        card_filter.setVisibility(View.GONE);

        Button btn_from = view.findViewById(R.id.btn_from);
        btn_from.setOnClickListener(this);

        Button btn_to = view.findViewById(R.id.btn_to);
        btn_to.setOnClickListener(this);

        final Button btn_show = view.findViewById(R.id.btn_show);
        btn_show.setOnClickListener(this);

        txt_from = view.findViewById(R.id.txt_from);
        txt_to = view.findViewById(R.id.txt_to);
        txt_info = view.findViewById(R.id.txt_info);

        spinner = view.findViewById(R.id.spinner);
        spinner.setOnItemSelectedListener(this);

        // On reaching the end of the list with the custom-range card shown, the same path as
        // pressing Show is used. Otherwise the next page is loaded only when populateItem has
        // advanced current_page past 1.
        listener = new EndlessScrollListener(manager) {
            @Override
            public void loadMore() {
                if (card_filter.getVisibility() == View.VISIBLE) {
                    btn_show.performClick();
                } else {
                    if (current_page > 1) {
                        loadData(spinner.getSelectedItemPosition());
                    }
                }
            }
        };

        history_list.addOnScrollListener(listener);

        // Gives the container, list and spinner the same elevation as the toolbar.
        ViewCompat.setElevation(frame_main, getResources().getDimension(R.dimen.toolbar_elevation));
        ViewCompat.setElevation(history_list, getResources().getDimension(R.dimen.toolbar_elevation));
        ViewCompat.setElevation(spinner, getResources().getDimension(R.dimen.toolbar_elevation));
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // When the view is restored from saved state, the spinner goes back to its first option.
        if (savedInstanceState != null)
            spinner.setSelection(0);
    }
}
