/*
 * Shows a game shop's purchase history and opens its tickets. onCreate reads shop_id and
 * service_code and joins the shared SessionManager, and onCreateView builds the list and sends the
 * history request. Replies come back through the SessionListener callbacks as result keys, after
 * which the data is read from GameShopItemCache or GenericTicketQrcodeCache. A ticket tap parks
 * the item in ticket and asks for its QR code, and the matching reply fills it in and opens it.
 */
package kh.com.sabay.wallet.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.shop.ui.GameShopAdapter;
import app.util.ToastHelper;
import app.wallet.cache.GameShopItemCache;
import app.wallet.cache.GenericTicketQrcodeCache;
import app.wallet.core.common.listeners.RecyclerItemClickListener;
import app.wallet.session.SessionManager;

import java.util.ArrayList;

import kh.com.sabay.wallet.BaseApp;
import kh.com.sabay.wallet.R;
import kh.com.sabay.wallet.activities.BaseChildActivity;
import kh.com.sabay.wallet.activities.LoginActivity;
import kh.com.sabay.wallet.activities.ViewTicketActivity;
import kh.com.sabay.wallet.models.gameshop.GameShopItem;

/**
 * Lists the user's purchases in one game shop. A ticket opens ViewTicketActivity with the QR image
 * the server gives for it.
 */
public class GameShopItemFragment extends Fragment implements SessionManager.SessionListener {

    public SessionManager webSocket;
    public int shop_id;
    public String service_code;

    public RecyclerView listview;
    public TextView txt_info;
    public GameShopAdapter adapter;

    /**
     * The ticket waiting for its QR image.
     */
    public GameShopItem ticket;

    /**
     * Takes the extras OnlineShopFragment puts on the GameShopItemActivity intent.
     */
    public static GameShopItemFragment newInstance(Bundle extras) {
        GameShopItemFragment fragment = new GameShopItemFragment();
        fragment.setArguments(extras);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is null unless the fragment was made through newInstance with extras, and
        // then this line throws. A missing shop_id reads as 0.
        shop_id = getArguments().getInt("shop_id");
        service_code = getArguments().getString("service_code");
        webSocket = SessionManager.getInstance(getActivity(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_online_shop_history, container, false);
        txt_info = view.findViewById(R.id.txt_info);
        // The shared layout's retry button has no use here.
        view.findViewById(R.id.btn_retry).setVisibility(View.GONE);
        listview = view.findViewById(R.id.listview);
        listview.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new GameShopAdapter();
        listview.setAdapter(adapter);
        listview.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Only tickets open, the rows GameShopAdapter gives a chevron; the QR image for
                // this device is asked first.
                GameShopItem item = adapter.getItem(position);
                if ("ticket".equals(item.getItemType())) {
                    // Only one ticket waits at a time. A second ticket tap before the reply
                    // replaces it, so the next QR reply is applied to the later ticket.
                    ticket = item;
                    webSocket.getTicketQrcode(service_code, item.getId());
                }
            }
        }));

        // Sent from onCreateView, so each time the view is rebuilt the history is asked for again,
        // into a new adapter.
        webSocket.getPurchaseHistory(service_code, shop_id);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The session holds a single listener, so this fragment takes it back whenever it returns
        // to the front.
        webSocket.setListener(this);
    }

    private void openTicket(GameShopItem item) {
        Intent intent = new Intent(getActivity(), ViewTicketActivity.class);
        // The item carries the QR image set just before, so the ticket screen gets everything in
        // the extra.
        intent.putExtra("item", item);
        startActivity(intent);
    }

    @Override
    public void beforeSendMessage() {
        // Every callback checks isAdded, since replies can arrive after the fragment has left its
        // activity and getActivity() is null. The host must be a BaseChildActivity for the cast.
        if (isAdded()) {
            ((BaseChildActivity) getActivity()).setProgressWheelVisibility(true);
        }
    }

    @Override
    public void onResultAvailable(String result) {
        if (isAdded()) {
            ((BaseChildActivity) getActivity()).setProgressWheelVisibility(false);
            // result names which reply arrived. The data itself is taken from the cache that reply
            // filled.
            if (result.equals("generic_online_shop_purchase_history")) {
                ArrayList<GameShopItem> items = GameShopItemCache.getGameShopItems();
                for (int i = 0; i < items.size(); i++) {
                    // Items are appended to what the adapter already holds. A new adapter is made
                    // for each view, so a view starts empty.
                    adapter.addItem(items.get(i));
                }
                txt_info.setText(R.string.no_data);
                // Example: a reply with 3 items hides the no-data text and shows the list. With 0
                // items, only the text shows.
                txt_info.setVisibility(adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
                listview.setVisibility(adapter.getItemCount() > 0 ? View.VISIBLE : View.GONE);
            } else if (result.equals("generic_online_shop_ticket_qrcode") && ticket != null) {
                ticket.setTicketQrcode(GenericTicketQrcodeCache.getQrcode().getImage());
                openTicket(ticket);
                // Cleared so a later QR reply does not open the same ticket again.
                ticket = null;
            }
        }
    }

    @Override
    public void onError(String message, String source) {
        if (isAdded()) {
            ((BaseChildActivity) getActivity()).setProgressWheelVisibility(false);
            // For the "not saved" message only the progress wheel is hidden, and no toast is
            // shown.
            if (!"not saved".equals(message)) {
                ToastHelper.showErrorToast(getActivity(), message);
            }
        }
    }

    @Override
    public void onLogin() {
    }

    @Override
    public void onLogout() {
        if (isAdded()) {
            // Logout drops the connection and blanks the stored token and username before going to
            // the login screen.
            SessionManager.getInstance(getActivity()).disconnect();
            SharedPreferences prefs = ((BaseApp) getActivity().getApplication()).getPrefs();
            prefs.edit().putString("token", "").apply();
            prefs.edit().putString("username", "").apply();

            Intent intent = new Intent(getActivity().getBaseContext(), LoginActivity.class);
            intent.putExtra("from_login", "main");
            // FLAG_ACTIVITY_CLEAR_TOP closes the activities above an existing LoginActivity in the
            // task, and finish() below removes this screen too, so Back cannot return here.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            getActivity().finish();
        }
    }

    @Override
    public void onGeneralNotifyAvailable(String text) {
        if (isAdded()) {
            ToastHelper.showToast(getActivity(), text);
        }
    }
}
