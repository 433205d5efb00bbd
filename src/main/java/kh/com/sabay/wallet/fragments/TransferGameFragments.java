/*
 * Runs a transfer screen in one of two modes, chosen by the "type" argument: "coin" sends coin to
 * an account inside a game, and "gold" sends gold to another user id. A shared SessionManager does
 * the network work and reports back through the SessionListener methods. onResultAvailable passes
 * game status JSON to populateData, which builds the game and account spinners.
 * onGeneralNotifyAvailable and onError turn transfer outcomes into toasts, snackbars and tracking
 * events. The transfer button runs doTransferCoin or doTransferGold, which copy the inputs into
 * shared fields, ask for confirmation in a dialog and then send the request, checked against the
 * coin and gold balances taken from the cached header info.
 */
package kh.com.sabay.wallet.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import app.pagination.PageFragmentListener;
import app.util.LogUtil;
import app.util.NetworkChecker;
import app.util.ToastHelper;
import app.util.ViewAnimUtil;
import app.util.ViewAnimations;
import app.wallet.cache.UserSessionCache;
import app.wallet.session.SessionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kh.com.sabay.wallet.BaseApp;
import kh.com.sabay.wallet.R;
import kh.com.sabay.wallet.activities.BaseChildActivity;
import kh.com.sabay.wallet.activities.LoginActivity;
import kh.com.sabay.wallet.models.Game;
import kh.com.sabay.wallet.models.HeaderInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransferGameFragments extends BaseFragment implements SessionManager.SessionListener, PageFragmentListener, ViewAnimUtil.VisibilityListener, View.OnClickListener, TextWatcher {

    /**
     * Games collected from successive game_status results, at most one per service name. It feeds
     * the sorted game spinner and is searched by name when a game is picked.
     */
    public List<Game> game_lists = new ArrayList<>();
    public SharedPreferences preferences;
    /**
     * Shared session used for every request. Several methods fetch it again with getInstance when
     * it is null.
     */
    public SessionManager webSocket;
    /**
     * type is fixed from the arguments in onCreate. game_code, service_name, acc_id and acc_name
     * are set by the spinner listeners and read when a coin transfer is confirmed, tracked or
     * reported; a gold transfer overwrites service_name with the target id.
     */
    public String type, game_code, service_name, acc_id, acc_name, currency;
    /**
     * Raw text of the target id and amount fields, captured when a gold transfer starts;
     * gold_amount is sent as text, not as the parsed number.
     */
    public String gold_acc_id, gold_amount;

    /**
     * Holds whichever dialog is current, either the confirmation or the loading dialog from
     * Transferring, so the result and error callbacks can dismiss it.
     */
    public MaterialDialog dialog;
    public NetworkChecker detector;
    public Snackbar snackbar;
    /**
     * Set when the transfer button is pressed and not cleared in this code. It lets timeout errors
     * show a snackbar only after a transfer attempt.
     */
    public boolean isTransferClicked = false;

    public EditText ed_gold_field, ed_amount;
    public LinearLayout ln_coin, ln_avatar;
    public CardView card_input;
    public Button btn_transfer, btn_new_transfer, btn_retry;
    public Spinner spinner_game_list, spinner_account_list, amount_list, currency_list;
    public RelativeLayout relativeShowTransfer;
    public HeaderInfo info;
    public TextView txt_info;
    public ImageView img_warning;
    /**
     * Gate for populateData in onResultAvailable. It starts true, and btn_new_transfer sets it to
     * true again.
     */
    public boolean isFirst = true;
    /**
     * coin and gold are balances copied from the header info, or 0 when none is cached. amount is
     * the last parsed transfer amount, reused by the tracking paths and the success text.
     */
    public int coin, gold, amount;
    public Handler mHandler;
    public Runnable runnable;

    /**
     * type must be supplied this way, because onViewCreated calls type.equals without a null
     * check.
     */
    public static TransferGameFragments newInstance(String type) {
        TransferGameFragments fragment = new TransferGameFragments();
        Bundle args = new Bundle();
        args.putString("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences come from the application object, so the running application must be a
        // BaseApp.
        preferences = ((BaseApp) getActivity().getApplicationContext()).getPrefs();
        webSocket = SessionManager.getInstance(getActivity());
        if (getArguments() != null) {
            type = getArguments().getString("type");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_transfer, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Balances are read from the cache here and read again on every result in
        // onResultAvailable.
        info = UserSessionCache.getHeaderInfo();
        card_input = view.findViewById(R.id.card_input);
        txt_info = view.findViewById(R.id.txt_info);
        detector = new NetworkChecker(getActivity());

        relativeShowTransfer = view.findViewById(R.id.relative_show_transfer);
        txt_info.setVisibility(View.GONE);
        relativeShowTransfer.setVisibility(View.VISIBLE);
        // The input card starts visible only in gold mode. In coin mode, populateData makes it
        // visible once a game_status result arrives.
        if (type.equals("gold"))
            card_input.setVisibility(View.VISIBLE);

        btn_new_transfer = view.findViewById(R.id.btn_new_transfer);
        btn_new_transfer.setOnClickListener(this);

        btn_retry = view.findViewById(R.id.btn_retry);
        btn_retry.setOnClickListener(this);

        // The warning image replaces the form when offline or when the status load fails. When its
        // hide animation ends, onHide resends the last request.
        img_warning = view.findViewById(R.id.img_waring);

        spinner_game_list = view.findViewById(R.id.game_list);
        spinner_account_list = view.findViewById(R.id.account_list);

        ed_gold_field = view.findViewById(R.id.ed_gold_field);
        ed_amount = view.findViewById(R.id.gold_amount_field);

        coin = info != null ? info.coin : 0;
        gold = info != null ? info.gold : 0;


        // Both fields share onTextChanged, so any edit to either one re-evaluates the transfer
        // button.
        ed_amount.addTextChangedListener(this);
        ed_gold_field.addTextChangedListener(this);

        ln_coin = view.findViewById(R.id.ln_coin);
        ln_avatar = view.findViewById(R.id.ln_avatar);
        amount_list = view.findViewById(R.id.amount_list);
        currency_list = view.findViewById(R.id.currency_list);
        btn_transfer = view.findViewById(R.id.btn_transfer);
        btn_transfer.setOnClickListener(this);

        TextView title = view.findViewById(R.id.transfer_title);

        // Coin mode requests the user status at once, and the reply fills the game list through
        // onResultAvailable. Gold mode hides the coin and avatar rows and shows the target id
        // field instead.
        if (type.equals("coin")) {
            if (webSocket == null)
                webSocket = SessionManager.getInstance(getActivity());
            webSocket.getUserStatus();
            ln_coin.setVisibility(View.VISIBLE);
            ed_gold_field.setVisibility(View.GONE);
            title.setText(getResources().getString(R.string.transfer_coin));
        } else {
            ln_coin.setVisibility(View.GONE);
            ln_avatar.setVisibility(View.GONE);
            ed_gold_field.setVisibility(View.VISIBLE);
            title.setText(getResources().getString(R.string.transfer_gold));
        }

        // Created without being shown so later callbacks have a snackbar to test. onError replaces
        // it with a long snackbar that carries the error message.
        snackbar = Snackbar.make(relativeShowTransfer, "", Snackbar.LENGTH_INDEFINITE);
    }

    @Override
    public void onHide(View v) {
        // setRetryVisibility(false) hides the warning through ViewAnimUtil with this fragment as
        // the listener. When the warning reports itself hidden, the session resends its last
        // request.
        if (v.getId() == R.id.img_waring) {
            if (isAdded()) {
                if (webSocket == null)
                    webSocket = SessionManager.getInstance(getActivity());
                webSocket.retrySend();
            }
        }
    }

    @Override
    public void onShow(View v) {

    }

    @Override
    public void beforeSendMessage() {
        // Every outgoing request shows the host's progress wheel, so the host activity must be a
        // BaseChildActivity.
        if (isAdded())
            ((BaseChildActivity) getActivity()).setProgressWheelVisibility(true);
    }

    @Override
    public void onResultAvailable(final String result) {
        // Callbacks can arrive after the fragment is detached, so all view work is skipped unless
        // it is added.
        if (isAdded()) {
            // A reply means the connection works, so failure UI is cleared. Any open dialog
            // closes, the snackbar is recoloured with the connected text and dismissed, and the
            // warning is hidden.
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();
            if (snackbar != null && snackbar.isShown()) {
                snackbar.setText(getString(R.string.connect));
                snackbar.getView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.myPrimaryColor));
                snackbar.dismiss();
            }
            if (img_warning.getVisibility() == View.VISIBLE) {
                img_warning.setVisibility(View.GONE);
            }
            info = UserSessionCache.getHeaderInfo();
            // runOnUiThread keeps the balance refresh and list building on the main thread,
            // whichever thread delivered the result.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((BaseChildActivity) getActivity()).setProgressWheelVisibility(false);
                    coin = info != null ? info.coin : 0;
                    gold = info != null ? info.gold : 0;
                    // While isFirst stays true, every result is parsed and the button state is
                    // re-evaluated.
                    if (isFirst) {
                        populateData(result);
                        enableOrDisableTransferButton();
                    }
                }
            });
        }
    }

    @Override
    public void onError(final String message, String source) {
        if (isAdded()) {
            ((BaseChildActivity) getActivity()).setProgressWheelVisibility(false);
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();
            // A "not saved" message is dropped entirely; it hides the progress wheel and the
            // dialog but shows nothing.
            if (!"not saved".equals(message)) {
                // A server connect error always gets a grey long snackbar. A timeout gets one only
                // after the transfer button has been pressed.
                if (message.equals(getActivity().getResources().getString(R.string.connect_server_error))
                        || (message.equals(getActivity().getResources().getString(R.string.connect_server_timeout)) && isTransferClicked)) {
                    snackbar = Snackbar.make(relativeShowTransfer, message, Snackbar.LENGTH_LONG);
                    snackbar.getView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.grey_dark));
                    snackbar.show();
                }
                // Known server messages map to localized toasts. A failed coin transfer is also
                // tracked with its game code and amount, and an empty message gets the text that
                // mentions logging in.
                if (message.equals("cannot transfer coin")) {
                    ToastHelper.showErrorToast(getActivity(), getActivity().getResources().getString(R.string.transfer_game_failed));
                    BaseApp.getInstance().trackScreen("/screen/menu/transfer/" + type + "/" + game_code + "/" + amount + "/failed",
                            "transfer/" + type + "/" + game_code + "/" + amount + "/failed");
                } else if (message.equals("")) {
                    ToastHelper.showErrorToast(getActivity(), getActivity().getResources().getString(R.string.transfer_game_failed_with_login));
                } else if (message.equals("user does not exist")) {
                    // An unknown user is shown to the user and also passed to the app's error
                    // reporting.
                    ToastHelper.showErrorToast(getActivity(), getActivity().getResources().getString(R.string.no_user_exit));
                    BaseApp.getInstance().reportError(message);
                } else {
                    // For any other message, a login response to get_user_status swaps the form
                    // for the retry warning; otherwise the raw server message is toasted.
                    if (ToastHelper.isLoginResponse(source, "get_user_status")) {
                        setRetryVisibility(true);
                    } else {
                        ToastHelper.showErrorToast(getActivity(), message);
                    }
                }
            }
        }
    }

    @Override
    public void onGeneralNotifyAvailable(String result) {
        if (isAdded()) {
            ((BaseChildActivity) getActivity()).setProgressWheelVisibility(false);
            // on success the notice shown below becomes a comma-separated summary of the transfer
            switch (result) {
                // Example: amount 50, account "player1" and service "Avatar" give
                // "transfer,50,player1,Avatar". The new-transfer button is then clicked in code to
                // reset the form.
                case "successful transfer coin to service":
                    result = "transfer," + amount + "," + acc_name + "," + service_name;
                    BaseApp.getInstance().trackScreen("/screen/menu/transfer/" + type + "/" + game_code + "/" + amount + "/success",
                            "transfer/" + type + "/" + game_code + "/" + amount + "/success");
                    LogUtil.logWarning("TAG", "transfer/" + type + "/" + game_code + "/" + amount + "/success");
                    if (dialog != null && dialog.isShowing())
                        dialog.dismiss();
                    btn_new_transfer.performClick();
                    break;
                // The gold summary uses service_name, which doTransferGold set to the target id,
                // so it reads as amount followed by recipient.
                case "successfull transfer gold":
                    result = "gold," + amount + "," + service_name;
                    BaseApp.getInstance().trackScreen("/screen/menu/transfer/" + type + "/" + gold_acc_id + "/" + amount + "/success",
                            "transfer/" + type + "/" + amount + "/success");
                    LogUtil.logWarning("TAG", "transfer/" + type + "/" + amount + "/success");
                    if (dialog != null && dialog.isShowing())
                        dialog.dismiss();
                    btn_new_transfer.performClick();

                    break;

                // Any other notice only closes the dialog and is toasted unchanged.
                default:
                    if (dialog != null && dialog.isShowing())
                        dialog.dismiss();
                    break;
            }
        }

        // This toast runs even when the fragment is detached, because it sits outside the isAdded
        // guard and uses getContext.
        ToastHelper.showToast(getContext(), result);

    }

    @Override
    public void onRetryData() {

        // Restores the form and hides the warning at once, with no animation and no resend.
        relativeShowTransfer.setVisibility(View.VISIBLE);
        img_warning.setVisibility(View.GONE);

    }

    @Override
    public void onNoInternet() {

        // Offline, the form gives way to the warning, and any dialog is closed, including a
        // loading dialog.
        relativeShowTransfer.setVisibility(View.GONE);
        img_warning.setVisibility(View.VISIBLE);
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();

    }


    @Override
    public void onResumeFragment(int position) {
        // Both pager callbacks do the same thing: re-evaluate the button, but only while the
        // network is available.
        if (isAdded())
            pauseResumeFragment();
    }

    @Override
    public void onPauseFragment(int position) {
        if (isAdded())
            pauseResumeFragment();
    }

    @Override
    public void onLogin() {

    }

    @Override
    public void onLogout() {
        if (isAdded()) {
            SessionManager.getInstance(getActivity()).disconnect();
            SharedPreferences prefs = ((BaseApp) getActivity().getApplication()).getPrefs();
            prefs.edit().putString("token", "").apply();
            prefs.edit().putString("username", "").apply();
            RetryLogin();
        }
    }

    /**
     * The amount source depends on the avatar row. When it is hidden, ed_amount is parsed and
     * currency is "coin"; otherwise both come from the avatar spinners. A blank amount makes
     * parseInt throw, and the catch shakes the field.
     */
    private void doTransferCoin() {
        String msg = "";
        try {

            if (ln_avatar.getVisibility() == View.GONE) {
                currency = "coin";
                amount = Integer.parseInt(ed_amount.getText().toString());
            } else {
                amount = Integer.parseInt(amount_list.getSelectedItem().toString());
                currency = currency_list.getSelectedItem().toString();
            }

            msg = String.format(getString(R.string.make_confirmation_coin), amount, acc_name, service_name);

            // When the second currency entry is picked, the confirmation names the signed-in
            // user's profile name instead of the chosen game account. Picking a non-Avatar game
            // resets this spinner to the first entry.
            if (currency_list.getSelectedItemPosition() == 1) {
                msg = String.format(getString(R.string.make_confirmation_coin), amount, UserSessionCache.getUserProfile().getName(), service_name);
            }

            if (isAdded()) {
                MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity())
                        .title(R.string.transfer_game_confirm)
                        .content(msg)
                        .positiveText(R.string.yes)
                        .negativeText(R.string.no)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                // The amount is checked against the coin balance only at confirm
                                // time, using the balance from the latest result.
                                if (coin >= amount) {
                                    // The loading dialog replaces the confirmation in the dialog
                                    // field before the request goes out, so the result callbacks
                                    // dismiss the loading dialog.
                                    Transferring();
                                    BaseApp.getInstance().trackScreen("/screen/menu/transfer/" + type + "/" + game_code + "/" + acc_name + "/" + amount + "/confirmed",
                                            "transfer/" + type + "/" + game_code + "/" + acc_name + "/" + amount + "/confirmed");
                                    LogUtil.logWarning("TAG", "transfer/" + type + "/" + game_code + "/" + acc_name + "/confirmed");
                                    // Sends the game code and account id chosen through the
                                    // spinners. The outcome returns through
                                    // onGeneralNotifyAvailable or onError.
                                    webSocket.checkAgentTransfer(game_code,acc_id,amount,currency);
                                } else {
                                    ToastHelper.showErrorToast(getActivity(), getActivity().getResources().getString(R.string.not_enough_coin));
                                    ViewAnimations.shake(ed_amount, 700);
                                }
                            }
                        })
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                // Cancelling sends nothing; it only records the cancel event.
                                BaseApp.getInstance().trackScreen("/screen/menu/transfer/" + type + "/" + game_code + "/" + acc_name + "/" + amount + "/cancelled",
                                        "transfer/" + type + "/" + game_code + "/" + acc_name + "/" + amount + "/cancelled");
                                LogUtil.logWarning("TAG", "transfer/" + type + "/" + game_code + "/" + amount + "/cancelled");
                            }
                        });

                dialog = builder.show();
            }
        } catch (NullPointerException | NumberFormatException e) {
            e.printStackTrace();
            ViewAnimations.shake(ed_amount, 700);
        }
    }


    private void doTransferGold() {
        String msg = "";
        try {

            gold_acc_id = ed_gold_field.getText().toString();
            gold_amount = ed_amount.getText().toString();
            // The amount is parsed before the empty checks, so an empty amount throws here and
            // never reaches the gold_amount branch below. The catch then decides which field to
            // shake.
            amount = Integer.parseInt(gold_amount);
            // service_name is reused to hold the target id, which the gold success text and the
            // confirmation read.
            service_name = gold_acc_id;
            if (gold_acc_id.equals(""))
                ViewAnimations.shake(ed_gold_field, 700);
            else if (gold_amount.equals("")) {
                ViewAnimations.shake(ed_amount, 700);
            } else {
                // A transfer to the user's own id is refused before any dialog appears.
                if (webSocket.getUserId().equals(gold_acc_id)) {
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.transfer_game_gold_own_acc_failed), Toast.LENGTH_SHORT).show();
                    ViewAnimations.shake(ed_gold_field, 700);
                } else {
                    msg = String.format(getString(R.string.make_confirmation_gold), amount, gold_acc_id);
                    if (isAdded()) {
                        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity())
                                .title(R.string.transfer_game_confirm)
                                .content(msg)
                                .positiveText(R.string.yes)
                                .negativeText(R.string.no)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                        // Confirming checks the gold balance from the latest
                                        // result. If it is short, only the amount field shakes and
                                        // no toast is shown.
                                        if (gold >= amount) {
                                            Transferring();
                                            BaseApp.getInstance().trackScreen("/screen/menu/transfer/" + type + "/" + gold_acc_id + "/" + amount + "/confirmed",
                                                    "transfer/" + type + "/" + amount + "/confirmed");
                                            LogUtil.logWarning("TAG", "transfer/" + type + "/" + amount + "/confirmed");
                                            // Sends the raw text fields, not the parsed amount.
                                            webSocket.transferGold(gold_acc_id, gold_amount);
                                        } else
                                            ViewAnimations.shake(ed_amount, 700);
                                    }
                                })
                                .onNegative(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                        BaseApp.getInstance().trackScreen("/screen/menu/transfer/" + type + "/" + gold_acc_id + "/" + amount + "/cancelled",
                                                "transfer/" + type + "/" + amount + "/cancelled");
                                        LogUtil.logWarning("TAG", "transfer/" + type + "/" + amount + "/cancelled");
                                    }
                                });

                        dialog = builder.show();
                    }
                }

            }
        } catch (NullPointerException | NumberFormatException e) {
            // Example: id "" and amount "" makes parseInt throw, and the id field shakes. With an
            // id "42" and amount "abc", the amount field shakes.
            ViewAnimations.shake(gold_acc_id.equals("") ? ed_gold_field : ed_amount, 700);
        }
    }


    /**
     * A loading dialog is built when the field holds none, or holds another dialog such as the
     * confirmation. The loading dialog is shown again if hidden.
     */
    private void Transferring() {
        if (isAdded()) {
            if (dialog == null || !dialog.isIndeterminateProgress()) {
                MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity())
                        .content(R.string.dialog_loading_content)
                        .progress(true, 0)
                        .cancelable(false);
                dialog = builder.build();
            }
            // Reusing a loading dialog that is already held, and only showing it when hidden,
            // avoids stacking a second one when populateData calls this again.
            if (dialog != null && !dialog.isShowing())
                dialog.show();
        }
    }

    // an empty list takes the game directly and reports it as already present
    private boolean contains(List<Game> lists, Game game) {
        if (lists.size() == 0) {
            lists.add(game);
            return true;
        }
        for (Game item : lists) {
            if (item.getService_name().equals(game.getService_name())) {
                return true;
            }
        }
        return false;
    }

    private void populateData(String result) {
        // Parses only while attached and visible to the user, and only in coin mode; gold mode
        // never builds lists from results.
        if (isAdded() && getUserVisibleHint()) {
            relativeShowTransfer.setVisibility(View.VISIBLE);
            if (type.equals("coin")) {

                try {
                    JSONObject data_input = new JSONObject(result);
                    // Each result that holds game_status adds at most one game and rebuilds the
                    // game spinner.
                    if (data_input.optJSONObject("game_status") != null) {

                        if (snackbar != null && snackbar.isShown()) {
                            snackbar.setText(getString(R.string.connect));
                            snackbar.getView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.myPrimaryColor));
                            snackbar.dismiss();
                        }

                        // A pending runnable is cancelled and the warning hidden, because a valid
                        // status has arrived.
                        if (mHandler != null && runnable != null) {
                            mHandler.removeCallbacks(runnable);
                            img_warning.setVisibility(View.GONE);
                        }

                        card_input.setVisibility(View.VISIBLE);
                        JSONObject data_game = data_input.optJSONObject("game_status");
                        Game game = new Game();
                        if (data_game == null)
                            return;
                        game.setCode(data_game.optString("code", ""));

                        JSONObject data_info = data_game.optJSONObject("info");
                        // A missing info object gives an empty service name, which still becomes a
                        // spinner entry.
                        game.setService_name(data_info != null ? data_info.optString("service_name", "") : "");
                        JSONArray data_account = data_game.optJSONArray("account");
                        if (data_account != null && data_account.length() > 0) {
                            List<String> username = new ArrayList<>();
                            List<String> user_id = new ArrayList<>();
                            for (int i = 0; i < data_account.length(); i++) {
                                JSONObject account = data_account.optJSONObject(i);
                                // Games with code "ykaw" take names and ids from facebook_name and
                                // facebook_id; others take login_name and id. The two lists grow
                                // together, so a name's position matches its id's position.
                                if (game.getCode().equals("ykaw")) {
                                    username.add(account.optString("facebook_name", ""));
                                    user_id.add(account.optString("facebook_id", ""));
                                } else {
                                    username.add(account.optString("login_name", ""));
                                    user_id.add(account.optString("id", ""));
                                }
                            }
                            game.setLogin_name(username);
                            game.setLogin_id(user_id);

                        }


                        if (!contains(game_lists, game))
                            game_lists.add(game);

                        // Names are sorted alphabetically, so spinner order can differ from
                        // game_lists order. That is why the listener matches the selection back by
                        // name, not by position.
                        List<String> service_names = new ArrayList<>();

                        for (Game service : game_lists) {
                            service_names.add(service.getService_name());
                        }
                        if (service_names.size() > 0)
                            Collections.sort(service_names);
                        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, service_names);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spinner_game_list.setAdapter(adapter);
                        // The game listener is attached only when the coin row is visible, that
                        // is, in coin mode.
                        if (ln_coin.getVisibility() == View.VISIBLE) {
                            spinner_game_list.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {

                                    String services_name = spinner_game_list.getSelectedItem().toString();

                                    // Choosing "Avatar", in any case, swaps the typed amount for
                                    // the amount and currency spinners. Any other game shows the
                                    // typed field and resets the currency to its first entry.
                                    if (services_name.equalsIgnoreCase("Avatar")) {
                                        ln_avatar.setVisibility(View.VISIBLE);
                                        ed_amount.setVisibility(View.GONE);
                                    } else {
                                        ed_amount.setVisibility(View.VISIBLE);
                                        ln_avatar.setVisibility(View.GONE);
                                        currency_list.setSelection(0);
                                    }

                                    // The first game whose service name matches, ignoring case,
                                    // supplies the accounts, game code and service name.
                                    List<String> login_name = null;
                                    List<String> login_id = null;
                                    for (Game detail : game_lists) {
                                        if (services_name.equalsIgnoreCase(detail.getService_name())) {
                                            login_name = detail.getLogin_name();
                                            login_id = detail.getLogin_id();
                                            game_code = detail.getCode();
                                            service_name = detail.getService_name();
                                            break;
                                        }
                                    }
                                    // Changing game clears the amount, so a figure typed for one
                                    // game is not carried over to the next.
                                    ed_amount.getText().clear();

                                    if (login_name != null && login_id != null) {

                                        spinner_account_list.setEnabled(true);

                                        ArrayAdapter<String> adapter_login_name = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, login_name);
                                        adapter_login_name.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                        spinner_account_list.setAdapter(adapter_login_name);

                                        // Captured per game so that an account position indexes
                                        // that game's id list. acc_id and acc_name are set only
                                        // through this listener.
                                        final List<String> account_ids = login_id;
                                        spinner_account_list.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                            @Override
                                            public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
                                                acc_id = account_ids.get(position);
                                                acc_name = spinner_account_list.getSelectedItem().toString();
                                            }

                                            @Override
                                            public void onNothingSelected(AdapterView<?> parent) {

                                            }
                                        });

                                        ed_amount.setEnabled(true);
                                        enableOrDisableTransferButton();

                                    } else {
                                        // A game with no accounts shows the placeholder array and
                                        // disables the account spinner, the amount field and the
                                        // transfer button.
                                        String[] no_acc = getResources().getStringArray(R.array.transfer_no_account);
                                        ArrayAdapter<String> adapter_account_name = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, no_acc);
                                        spinner_account_list.setAdapter(adapter_account_name);
                                        spinner_account_list.setEnabled(false);
                                        ed_amount.setEnabled(false);
                                        setTransferButtonClickedFailed(R.drawable.btn_disable);
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {

                                }
                            });
                        }
                    }
                    // A payload that reports a successful transfer_coin_status raises the loading
                    // dialog.
                    if (data_input.optJSONObject("transfer_coin_status") != null && data_input.optJSONObject("transfer_coin_status").optBoolean("success")) {
                        Transferring();
                    }
                } catch (JSONException e) {
                    // Malformed JSON is only logged, and the form stays as it was.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Opens login only when launchLoginActivity returns an intent, and finishes the host so back
     * does not return to this screen.
     */
    private void RetryLogin() {
        Intent intent = launchLoginActivity();
        if (intent != null) {
            startActivity(intent);
            getActivity().finish();
        }
    }

    private void enableOrDisableTransferButton() {
        try {
            // && binds tighter than ||, so each mode has its own clause. Coin mode is disabled
            // with zero coin, no accounts, or the "No Account" entry selected. Gold mode is
            // disabled with zero gold or an empty target id. Otherwise the button is enabled.
            if (this.type.equals("coin") && (coin == 0 || spinner_account_list.getCount() == 0 || spinner_account_list.getSelectedItem().equals("No Account")) ||
                    this.type.equals("gold") && (gold == 0 || TextUtils.isEmpty(ed_gold_field.getText().toString())))
                setTransferButtonClickedFailed(R.drawable.btn_disable);
            else
                setTransferButtonClickable(R.drawable.btn_mtrl_shape);
        } catch (NullPointerException e) {
            // A NullPointerException, for example when no account is selected, is logged, and the
            // button is left unchanged.
            e.printStackTrace();
        }
    }

    /**
     * Returns an intent only when attached and the stored username is empty. It carries
     * from_login=main and FLAG_ACTIVITY_CLEAR_TOP; otherwise it returns null.
     */
    private Intent launchLoginActivity() {
        if (isAdded()) {
            SharedPreferences preferences = ((BaseApp) getActivity().getApplication()).getPrefs();
            String username = preferences.getString("username", "");
            if (TextUtils.isEmpty(username)) {
                Intent intent = new Intent(getActivity().getBaseContext(), LoginActivity.class);
                intent.putExtra("from_login", "main");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                return intent;
            }
        }
        return null;
    }

    /**
     * true hides the form and slides the warning in. false shows the form and animates the warning
     * out, which ends in onHide and a resend.
     */
    private void setRetryVisibility(boolean isRetryClicked) {
        if (isRetryClicked) {
            relativeShowTransfer.setVisibility(View.GONE);
            ViewAnimUtil.showSlideIn(img_warning, 300, this);
        } else {
            relativeShowTransfer.setVisibility(View.VISIBLE);
            ViewAnimUtil.hideAnimated(img_warning, 300, this);
        }
    }

    private void pauseResumeFragment() {
        // Offline, the button is left as it is.
        if (detector.isNetworkAvailable()) {
            enableOrDisableTransferButton();
        }
    }

    /**
     * Enabling sets the background from a resource id, whether or not the fragment is attached.
     */
    private void setTransferButtonClickable(int background) {
        btn_transfer.setEnabled(true);
        btn_transfer.setBackgroundResource(background);
    }

    /**
     * The button is always disabled, but its drawable is swapped only while attached, because
     * ContextCompat needs the activity.
     */
    private void setTransferButtonClickedFailed(int background) {
        btn_transfer.setEnabled(false);
        if (isAdded())
            btn_transfer.setBackground(ContextCompat.getDrawable(getActivity(), background));
    }

    @Override
    public void onClick(View v) {
        if (isAdded()) {
            switch (v.getId()) {
                case R.id.btn_new_transfer:
                    // Resets for another transfer by hiding this button, rearming isFirst and
                    // clearing both fields. Clearing fires onTextChanged, whose parse of the empty
                    // amount fails, so the button state is unchanged.
                    btn_new_transfer.setVisibility(View.GONE);
                    isFirst = true;
                    ed_amount.setText("");
                    if (ed_gold_field != null)
                        ed_gold_field.setText("");
                    break;
                case R.id.btn_retry:
                    setRetryVisibility(false);
                    break;
                case R.id.btn_transfer:
                    // Marks the click so later timeout errors get a snackbar, then dispatches by
                    // mode.
                    isTransferClicked = true;
                    if (type.equals("coin"))
                        doTransferCoin();
                    else if (type.equals("gold"))
                        doTransferGold();
                    break;
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        try {
            // Runs for edits to either field. An empty or non-numeric amount throws, and the catch
            // leaves the button as it was.
            int typed_amount = Integer.parseInt(ed_amount.getText().toString());
            String gold_id = ed_gold_field.getText().toString();
            // In gold mode an empty target id disables the button before the amount is considered.
            if (type.equals("gold") && TextUtils.isEmpty(gold_id)) {
                setTransferButtonClickedFailed(R.drawable.btn_disable);
                return;
            }
            // A zero or negative amount returns early and keeps the previous button state.
            if (typed_amount <= 0)
                return;
            // Example: with 100 coin, typing 150 disables the button, while typing 80 defers to
            // enableOrDisableTransferButton, which still checks the accounts.
            if (type.equals("gold") && typed_amount <= gold || type.equals("coin") && typed_amount <= coin)
                enableOrDisableTransferButton();
            else
                setTransferButtonClickedFailed(R.drawable.btn_disable);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onStop() {
        super.onStop();
        // Removes any pending runnable when the fragment stops, so it cannot run against stopped
        // views.
        if (mHandler != null)
            mHandler.removeCallbacks(runnable);

    }
}
