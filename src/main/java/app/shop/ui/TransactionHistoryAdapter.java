/*
 * Lists wallet transactions in a RecyclerView, drawing entries marked dummy as loading rows (type
 * 0) and the others as transaction rows (type 1). Each transaction row gets alternating shading, a
 * relative date and a coin amount. Its type string then picks a row kind, which decides the
 * description text and what the shared gold view shows: a gold amount, a status from
 * setStatusText, or nothing. The caller fills the list with addItem and empties it with clear or
 * removeItem.
 */
package app.shop.ui;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.DateFormatter;
import app.util.LocalizedText;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import kh.com.sabay.wallet.R;
import kh.com.sabay.wallet.models.History;

public class TransactionHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * This list is public and is changed directly by the methods below, and each change made
     * through this class is followed by a notify call.
     */
    public ArrayList<History> items = new ArrayList<>();
    public Context context;

    public TransactionHistoryAdapter(Context context) {
        this.context = context;
    }

    public History getItem(int pos) {
        return items.get(pos);
    }

    public void clear() {
        this.items.clear();
        notifyDataSetChanged();
    }

    /**
     * The position must be between 0 and size inclusive, or ArrayList throws
     * IndexOutOfBoundsException. Only the inserted row is announced.
     */
    public void addItem(History history, int position) {
        items.add(position, history);
        notifyItemInserted(position);
    }

    /**
     * A status of 1 gives the success text, and any other value, including 0 or a negative number,
     * gives the waiting text. The chosen word is then wrapped in history_row_status and set on the
     * given view.
     */
    public final void setStatusText(TextView textView, int status) {
        String statusString = "";
        if (status == 1) {
            statusString = context.getString(R.string.history_status_success);
        } else {
            statusString = context.getString(R.string.history_status_waiting);
        }

        statusString = String.format(context.getString(R.string.history_row_status),
                statusString);

        textView.setText(statusString);
    }

    public static class TransactionViewHolder extends RecyclerView.ViewHolder {


        public LinearLayout container;
        public TextView date;
        public TextView coin;
        public TextView description;
        public TextView gold;

        public TransactionViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.item_container);
            description = itemView.findViewById(R.id.txt_description);
            date = itemView.findViewById(R.id.txt_date);
            coin = itemView.findViewById(R.id.txt_coin);
            gold = itemView.findViewById(R.id.txt_gold);
        }
    }

    public static class TransactionLoadingViewHolder extends RecyclerView.ViewHolder {


        public TransactionLoadingViewHolder(View itemView) {
            super(itemView);
        }
    }

    public List<History> getItems() {
        return items;
    }

    /**
     * Refreshes the whole list, so the shading of every row is recomputed after the removal.
     */
    public void removeItem(int position) {
        items.remove(position);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Dummy entries give type 0, which onCreateViewHolder turns into a loading row.
        if (!items.get(position).isDummy()) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof TransactionViewHolder) {

            // Position 0 gives 1 and a white row, and position 1 gives 0 and a grey row.
            int odd = (position + 1) % 2;
            if (odd == 0) {
                int gray = ContextCompat.getColor(context, R.color.grey);
                ((TransactionViewHolder) holder).container.setBackgroundColor(gray);
            } else {
                ((TransactionViewHolder) holder).container.setBackgroundColor(Color.WHITE);
            }

            // This stays null when the date fails to parse, so the date view shows no text.
            String displayDate = null;
            try {
                String r = String.format(context.getString(R.string.purchase_history_date), DateFormatter.formatRelativeDate(items.get(position).getDate()));
                displayDate = LocalizedText.localizeRelativeDate(context, r);

            } catch (ParseException e) {
                e.printStackTrace();
            }


            ((TransactionViewHolder) holder).date.setText(displayDate);

            // Strips a trailing ".0", so an amount printed as "5.0" shows as "5".
            String coin = String.valueOf(items.get(position).getAmount());
            // The pattern removes only a dot followed by a single zero at the very end: 10.0
            // becomes 10, while 2.50 and 7 stay as they are.
            if (!TextUtils.isEmpty(coin)) {
                coin = coin.replaceAll("\\.0$", "");
            }

            coin = String.format(context.getString(R.string.history_row_coin),
                    coin);
            ((TransactionViewHolder) holder).coin.setText(coin);

            String description = "";
            // Unknown types stay at -1 and leave the row's texts untouched
            int rowType = -1;
            // This first switch maps the type string to a number, and the next one chooses the
            // texts. A null type throws NullPointerException here, because switching on a String
            // dereferences it.
            switch (items.get(position).getType()) {
                case "reload":
                    rowType = 0;
                    break;
                case "gold":
                    rowType = 1;
                    break;
                case "coin":
                    rowType = 2;
                    break;
                case "game":
                    rowType = 3;
                    break;
                case "onlineshop":
                    rowType = 4;
                    break;
                case "wallet":
                    rowType = 5;
                    break;

            }
            switch (rowType) {
                case 0:
                    // Reload rows show the cashier id as the description, and the gold view is
                    // reused for the status below.
                    description = String.format(context.getString(R.string.history_row_cashier),
                            items.get(position).getCashier_id());
                    ((TransactionViewHolder) holder).description.setText(description);
                    break;
                // Gold type rows show the cashier id like reload rows but get no status, so the
                // gold view is hidden.
                case 1:
                    description = String.format(context.getString(R.string.history_row_cashier),
                            items.get(position).getCashier_id());
                    ((TransactionViewHolder) holder).description.setText(description);
                    ((TransactionViewHolder) holder).gold.setVisibility(View.GONE);
                    break;
                case 2:
                    description = String.format(context.getString(R.string.history_row_reseller),
                            items.get(position).getReseller_id());
                    ((TransactionViewHolder) holder).description.setText(description);
                    ((TransactionViewHolder) holder).gold.setVisibility(View.GONE);
                    break;
                // The game kind fills the gold view and shows it.
                case 3:
                    // The service code passes through convertSimpleText before it is formatted,
                    // and the gold amount then goes into the history_row_gold format.
                    description = String.format(context.getString(R.string.history_row_game),
                            LocalizedText.convertSimpleText(items.get(position).getService_code()));
                    ((TransactionViewHolder) holder).description.setText(description);

                    description = String.format(context.getString(R.string.history_row_gold),
                            items.get(position).getGold());
                    ((TransactionViewHolder) holder).gold.setText(description);
                    ((TransactionViewHolder) holder).gold.setVisibility(View.VISIBLE);
                    break;
                // Online shop rows show the converted item name with no format wrapper.
                case 4:
                    ((TransactionViewHolder) holder).description.setText(LocalizedText.convertSimpleText(items.get(position).getName()));
                    break;
                // Wallet rows show the converted service code in the merchant format.
                case 5:
                    description = String.format(context.getString(R.string.history_row_merchant),
                            LocalizedText.convertSimpleText(items.get(position).getService_code()));
                    ((TransactionViewHolder) holder).description.setText(description);
                    break;
            }
            // Kinds 0, 4 and 5 reuse the gold view to show the status text.
            if (rowType == 0 || rowType == 4 || rowType == 5) {
                ((TransactionViewHolder) holder).gold.setVisibility(View.VISIBLE);
                // This runs after the description switch, so these kinds always end with the gold
                // view visible and holding the status text.
                setStatusText(((TransactionViewHolder) holder).gold,
                        items.get(position).getStatus());
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 0 comes only from dummy entries.
        if (viewType == 0) {
            View inflatedView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.loading_item, parent, false);
            return new TransactionLoadingViewHolder(inflatedView);
        } else {
            View inflatedView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.service_history_list_item, parent, false);
            return new TransactionViewHolder(inflatedView);
        }
    }
}
