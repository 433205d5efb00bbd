/*
 * Shows a list of strings in a RecyclerView, one card per string, and hands each string to the
 * card's setupYouTube when its row is bound. Callers fill or empty the public items list through
 * addItem and clearItems, and both of these redraw the whole list.
 */
package app.shop.ui;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import kh.com.sabay.wallet.R;
import kh.com.sabay.wallet.cards.MyThumbTextCard;

public class HelpAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public ArrayList<String> items = new ArrayList<>();

    public String getItem(int position) {
        return items.get(position);
    }

    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * Appends the item at the end and then rebinds every row through notifyDataSetChanged.
     * clearItems does the same after emptying the list.
     */
    public void addItem(String item) {
        items.add(item);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HelpViewHolder) {
            ((HelpViewHolder) holder).card.setupYouTube(items.get(position));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.help_list_item, parent, false);

        return new HelpViewHolder(itemView);
    }

    public static class HelpViewHolder extends RecyclerView.ViewHolder {
        public MyThumbTextCard card;

        public HelpViewHolder(View itemView) {
            super(itemView);
            // The help_list_item layout must contain a MyThumbTextCard with id card. The holder
            // keeps it, so binding does not have to look it up again.
            card = itemView.findViewById(R.id.card);
        }
    }
}
