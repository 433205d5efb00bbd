/*
 * Builds a two-column grid of 20 items shown through PromotionAdapter, where the first cell spans
 * both columns. Each time the view is created, onCreateView refills the items field, sets up the
 * grid layout with its span rule and hands the list to the adapter.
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

public class PromotionFragment extends Fragment {

    public ArrayList<Item> items =  new ArrayList<>();
    @Override

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_promotion, container, false);

        // The list is a field that outlives the view, so it is emptied before the 20 entries go
        // in again.
        items.clear();
        // Labels run from "hello 0" to "hello 19", and every item uses the same image address.
        for(int i = 0; i < 20; i++){
            Item item = new Item("hello "+i,"http://images.example/wp-content/uploads/2012/07/Clan-Creation.png");
            items.add(item);
        }
        RecyclerView listView = view.findViewById(R.id.gridview);
        listView.setHasFixedSize(true);
        // Each row holds two spans. With the lookup below, position 0 takes both spans and every
        // later position takes one. So the rows are 0 alone, then 1 and 2, then 3 and 4, up to 19,
        // making 11 rows in all.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 2);
        // The first item spans the whole row
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int i) {
                if (i == 0) {
                    return 2;
                } else {
                    return 1;
                }
            }
        });
        listView.setLayoutManager(gridLayoutManager);
        listView.setAdapter(new PromotionAdapter(items));
        return view;
    }
}
