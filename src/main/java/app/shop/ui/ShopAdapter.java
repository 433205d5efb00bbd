/*
 * Shows online shops as a grid of cards, each titled with the shop name and showing an icon loaded
 * from the server. Shops are appended one at a time through addShop, which skips any whose code is
 * already listed. getShop and getShops hand the live list to callers.
 */
package app.shop.ui;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kh.com.sabay.wallet.R;
import kh.com.sabay.wallet.cards.MyThumbTextCard;
import kh.com.sabay.wallet.models.OnlineShop;
import app.util.ServerUrl;

public class ShopAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public ArrayList<OnlineShop> shops = new ArrayList<>();

    public ShopAdapter() {
        this(new ArrayList<OnlineShop>());
    }

    public ShopAdapter(ArrayList<OnlineShop> shops) {
        this.shops = shops;
    }

    public List<OnlineShop> getShops() {
        return shops;
    }

    public OnlineShop getShop(int position) {
        return shops.get(position);
    }

    public void addShop(OnlineShop shop) {
        // Codes are compared with Objects.equals, so two shops with null codes count as the same
        // and the second is dropped. The scan is linear in the list size.
        try {
            // skip shops whose code is already listed
            for (int i = 0; i < shops.size(); i++)
                if (Objects.equals(shops.get(i).getCode(), shop.getCode()))
                    return;
            // Appends at the end and then announces only that one insertion. For example, with
            // three shops the new one lands at index 3 and notifyItemInserted(3) is called.
            shops.add(shops.size(), shop);
            notifyItemInserted(shops.size() - 1);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return shops.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ShopViewHolder) {
            String title = shops.get(position).getName();
            // The icon URL is ServerUrl.value with the shop's icon path appended.
            String url = ServerUrl.value + shops.get(position).getIcon();

            ((ShopViewHolder) holder).card.clearDisappearingChildren();
            ((ShopViewHolder) holder).card.setTitle(title);
            ((ShopViewHolder) holder).card.setThumbUrl(url);

            // Each bound holder is marked not recyclable, so RecyclerView does not reuse it for
            // other rows.
            holder.setIsRecyclable(false);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.online_shop_grid_item, parent, false);

        return new ShopViewHolder(itemView);
    }

    public static class ShopViewHolder extends RecyclerView.ViewHolder {
        public MyThumbTextCard card;

        public ShopViewHolder(View itemView) {
            super(itemView);
            card = itemView.findViewById(R.id.card);
        }
    }

}
