/*
 * Shows 20 items in a plain two-column grid through PromotionAdapter. Each time the view is
 * created, onCreateView rebuilds the items field, which lives as long as the fragment.
 */
package kh.com.sabay.wallet.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.shop.ui.PromotionAdapter;

import java.util.ArrayList;

import kh.com.sabay.wallet.R;
import kh.com.sabay.wallet.models.Item;

public class TopUpFragment extends Fragment {

    public ArrayList<Item> items =  new ArrayList<>();

    @Override

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_top_up, container, false);

        // The list is a field that outlives the view, so it is emptied before the 20 sample
        // items go in again.
        items.clear();
        for(int i = 0; i < 20; i++){
            // The items are labelled "hello 0" to "hello 19" and all share the same image address.
            Item item = new Item("hello "+i,"http://images.example/wp-content/uploads/2012/07/Clan-Creation.png");
            items.add(item);
        }
        RecyclerView listView = view.findViewById(R.id.listview);
        listView.setHasFixedSize(true);
        // There is no span lookup here, so every item takes one of the two columns, and the 20
        // items fill 10 rows.
        listView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        listView.setAdapter(new PromotionAdapter(items));
        return view;
    }

}
