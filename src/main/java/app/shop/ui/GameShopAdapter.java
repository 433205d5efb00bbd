/*
 * Shows game shop purchases in a RecyclerView, one row per GameShopItem held in the public items
 * list. Callers add rows through addItem, which skips items whose id is already present and
 * appends the rest at the end. Each bind fills the row from its item: an image fetched with Ion
 * from the server base URL plus the item's image path, the name, the amount with a coins label, a
 * relative date and an Obtained or Pending status. A chevron shows only for the ticket item type,
 * and bound holders are marked not recyclable.
 */
package app.shop.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.util.LocalizedText;
import app.util.DateFormatter;
import app.util.ServerUrl;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kh.com.sabay.wallet.R;
import kh.com.sabay.wallet.models.gameshop.GameShopItem;

public class GameShopAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public ArrayList<GameShopItem> items = new ArrayList<>();

    public GameShopAdapter() {
        this(new ArrayList<GameShopItem>());
    }

    /**
     * The given list is stored by reference, not copied, so the caller's later changes to it
     * appear here, though the view learns of them only through a notify call.
     */
    public GameShopAdapter(ArrayList<GameShopItem> items) {
        this.items = items;
    }

    public List<GameShopItem> getItems()
    {
        return items;
    }

    public GameShopItem getItem(int pos) {
        return items.get(pos);
    }

    /**
     * Starts an asynchronous bitmap load and returns at once, and the bitmap is set on the view
     * when the load completes. On a load error the view keeps whatever image it had, and a null
     * view skips the request.
     */
    public void loadImage(String url, final AppCompatImageView imageView, Context context) {
        if (imageView != null) {
            Ion.with(context).load(url).asBitmap().setCallback(new FutureCallback<Bitmap>() {
                @Override
                public void onCompleted(Exception e, Bitmap bitmap) {
                    if (e == null) {
                        imageView.setImageBitmap(bitmap);
                    }
                }
            });
        }
    }

    public static class GameShopViewHolder extends RecyclerView.ViewHolder {

        public AppCompatImageView image;
        public AppCompatTextView name;
        public AppCompatTextView amount;
        public AppCompatTextView date;
        public AppCompatTextView status;
        public AppCompatImageView chevron;
        public Context context;

        public GameShopViewHolder(View itemView) {
            super(itemView);
            context = itemView.getContext();
            image = itemView.findViewById(R.id.imvItem);
            name = itemView.findViewById(R.id.tvItemName);
            amount = itemView.findViewById(R.id.tvPoint);
            date = itemView.findViewById(R.id.tvDate);
            status = itemView.findViewById(R.id.tvStatus);
            chevron = itemView.findViewById(R.id.imvChevronRight);
        }
    }

    /**
     * Duplicates are judged by id with Objects.equals, so two items with null ids also count as
     * the same, and a duplicate is dropped silently. For a list of three items, a new one lands at
     * index 3 and row 3 is announced as inserted. Any exception in the scan or insertion is
     * printed rather than thrown.
     */
    public void addItem(GameShopItem item) {
        try {
            for (int i = 0; i < items.size(); i++) {
                if (Objects.equals(items.get(i).getId(), item.getId())) {
                    return;
                }
            }

            items.add(items.size(), item);
            notifyItemInserted(items.size() - 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof GameShopViewHolder) {
            GameShopItem item = items.get(position);
            String name = items.get(position).getItemName();
            String url = ServerUrl.value + items.get(position).getImage();
            String strDate = "";
            try {

                // If the item date cannot be parsed, the catch below shows the raw date instead,
                // and the chevron visibility is not set during this bind.
                strDate = DateFormatter.formatRelativeDate(items.get(position).getDate());
                if (org.apache.commons.lang3.StringUtils.equals(item.getItemType(), "ticket")) {
                    ((GameShopViewHolder) holder).chevron.setVisibility(View.VISIBLE);
                } else {
                    ((GameShopViewHolder) holder).chevron.setVisibility(View.GONE);
                }

            } catch (ParseException e) {
                e.printStackTrace();
                // The fallback text is the unparsed date put into the purchase_history_date
                // format, then passed through the relative date localizer.
                String r = String.format(((GameShopViewHolder) holder).context.getString(R.string.purchase_history_date), items.get(position).getDate());
                strDate = LocalizedText.localizeRelativeDate(((GameShopViewHolder) holder).context, r);
            }
            loadImage(url, ((GameShopViewHolder) holder).image, ((GameShopViewHolder) holder).context);
            ((GameShopViewHolder) holder).name.setText(name);
            ((GameShopViewHolder) holder).amount.setText(item.getAmount() + " " + ((GameShopViewHolder) holder).context.getString(R.string.coins));
            ((GameShopViewHolder) holder).date.setText(strDate);
            ((GameShopViewHolder) holder).status.setText(items.get(position).getGivenStatus() == 1 ? "Obtained" : "Pending");

            // Keeps RecyclerView from reusing this holder for another position.
            holder.setIsRecyclable(false);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View inflatedView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.partial_gear_shop_item, parent, false);

        return new GameShopViewHolder(inflatedView);
    }
}
