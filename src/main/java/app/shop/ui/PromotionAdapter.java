package app.shop.ui;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import kh.com.sabay.wallet.R;
import kh.com.sabay.wallet.cards.MyThumbOnlyCard;
import kh.com.sabay.wallet.models.Item;

/**
 * Binds each Item's title into a card. Only the grid layout is ever created, because
 * getItemViewType is not overridden and RecyclerView's default type is 0; type 1 would pick the
 * loading layout.
 */
public class PromotionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public ArrayList<Item> items = new ArrayList<>();
    public PromotionAdapter(ArrayList<Item> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof PromotionViewHolder) {
            ((PromotionViewHolder) holder).card.setTitle(items.get(position).getTitle());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // With the default view type of 0, this branch never runs.
        if (viewType == 1) {
            View inflatedView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.loading_item, parent, false);
            return new PromotionLoadingViewHolder(inflatedView);
        } else {
            View inflatedView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.promotion_grid_item, parent, false);
            return new PromotionViewHolder(inflatedView);
        }
    }

    public static class PromotionViewHolder extends RecyclerView.ViewHolder {


        public MyThumbOnlyCard card;

        public PromotionViewHolder(View itemView) {
            super(itemView);
            card = itemView.findViewById(R.id.card_amount);
        }
    }

    public static class PromotionLoadingViewHolder extends RecyclerView.ViewHolder {


        public PromotionLoadingViewHolder(View itemView) {
            super(itemView);
        }
    }
}
