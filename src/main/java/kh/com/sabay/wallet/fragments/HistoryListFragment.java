/*
 * Lists the wallet's history categories with a title and icon per row. Tapping a row opens the
 * screen for that category: GameShopActivity for the "gameshop" type and HistoryActivity for all
 * others, each given the row's type and title as extras.
 */
package kh.com.sabay.wallet.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import app.shop.ui.HistoryListAdapter;

import org.apache.commons.lang3.StringUtils;

import kh.com.sabay.wallet.R;
import kh.com.sabay.wallet.activities.GameShopActivity;
import kh.com.sabay.wallet.activities.HistoryActivity;

public class HistoryListFragment extends Fragment {

    /**
     * Icons are matched to rows by index, so their order must follow the history_title array.
     */
    public int[] icons = {R.drawable.ic_wallet, R.drawable.ic_cart, R.drawable.ic_joystick, R.drawable.ic_refresh, R.drawable.ic_coin1,R.drawable.ic_gold1, R.drawable.ic_arrow, R.mipmap.ic_event_ticket, R.drawable.ic_log};

    public HistoryListFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_history_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ListView lv_history = view.findViewById(R.id.lv_history);
        String[] titles = getActivity().getResources().getStringArray(R.array.history_title);
        HistoryListAdapter adapter = new HistoryListAdapter(getActivity(), titles, icons);
        lv_history.setAdapter(adapter);
        lv_history.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The type and title are read from parallel arrays at the tapped row's index, so
                // history_type and history_title must list categories in the same order.
                String type = getActivity().getResources().getStringArray(R.array.history_type)[position];
                String title = getActivity().getResources().getStringArray(R.array.history_title)[position];

                Intent intent = new Intent(getActivity(),
                        (StringUtils.equals(type, "gameshop") ? GameShopActivity.class : HistoryActivity.class));
                intent.putExtra("type", type);
                intent.putExtra("title", title);
                startActivity(intent);

            }
        });
    }
}
