/*
 * Lists log history entries in a RecyclerView, drawing entries marked dummy as a loading row and
 * the rest as detail rows. getItemViewType maps a dummy entry to type 0 and any other entry to
 * type 1, and onCreateViewHolder inflates the loading layout or the detail layout to match, so
 * binding only fills LogViewHolder rows. The caller fills the list through addItem and empties it
 * with clear or removeItem. Rows are shaded alternately white and grey, and each field is wrapped
 * in its own string format.
 */
package app.shop.ui;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.LocalizedText;

import java.util.ArrayList;
import java.util.List;

import kh.com.sabay.wallet.R;
import kh.com.sabay.wallet.models.LogHistory;

public class LogHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public ArrayList<LogHistory> items = new ArrayList<>();
    public Context context;

    public LogHistoryAdapter(Context context) {
        this.context = context;
    }

    public LogHistory getItem(int pos) {
        return items.get(pos);
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * The position must be between 0 and size inclusive, or ArrayList throws
     * IndexOutOfBoundsException. A position of 0 puts the entry on top, and size appends it.
     */
    public void addItem(LogHistory history, int position) {
        items.add(position, history);
        notifyItemInserted(position);
    }

    public static class LogViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout container;
        public TextView date;
        public TextView log;
        public TextView service;
        public TextView account;
        public TextView ip;

        public LogViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.item_container);
            log = itemView.findViewById(R.id.txt_log);
            date = itemView.findViewById(R.id.txt_date);
            service = itemView.findViewById(R.id.txt_service);
            account = itemView.findViewById(R.id.txt_account);
            ip = itemView.findViewById(R.id.txt_ip);
        }
    }

    public static class LogLoadingViewHolder extends RecyclerView.ViewHolder {
        public LogLoadingViewHolder(View itemView) {
            super(itemView);
        }
    }

    public List<LogHistory> getItems() {
        return items;
    }

    /**
     * Refreshes the whole list rather than one row, so every visible row is rebound and its
     * shading recomputed.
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
        if (!items.get(position).isDummy()) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof LogViewHolder) {

            // Position 0 gives (0+1)%2 = 1 and a white row, and position 1 gives 0 and a grey row,
            // so rows alternate starting with white.
            int odd = (position + 1) % 2;
            if (odd == 0) {
                int gray = ContextCompat.getColor(context, R.color.grey);
                ((LogViewHolder) holder).container.setBackgroundColor(gray);
            } else {
                ((LogViewHolder) holder).container.setBackgroundColor(Color.WHITE);
            }

            // The timestamp goes straight to the localizer without being parsed here, and the
            // result is then put into the history_row_date format.
            String displayDate = LocalizedText.localizeRelativeDate(context, items.get(position).getTimestamp());
            displayDate = String.format(context.getString(R.string.history_row_date),
                    displayDate);
            ((LogViewHolder) holder).date.setText(displayDate);

            // If a getter returns a null object, String.valueOf yields the text null rather than
            // throwing, and the same holds for the service, account and IP below.
            String log = String.valueOf(items.get(position).getKey());
            log = String.format(context.getString(R.string.history_row_log),
                    log);
            ((LogViewHolder) holder).log.setText(log);

            String service = String.valueOf(items.get(position).getService());
            service = String.format(context.getString(R.string.history_row_service),
                    service);
            ((LogViewHolder) holder).service.setText(service);

            // The login name is shown through the history_row_game format.
            String account = String.valueOf(items.get(position).getLogin_name());
            account = String.format(context.getString(R.string.history_row_game),
                    account);
            ((LogViewHolder) holder).account.setText(account);

            String ip = String.valueOf(items.get(position).getIp());
            ip = String.format(context.getString(R.string.history_row_ip),
                    ip);
            ((LogViewHolder) holder).ip.setText(ip);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 0 comes only from dummy entries.
        if (viewType == 0) {
            View inflatedView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.loading_item, parent, false);
            return new LogLoadingViewHolder(inflatedView);
        } else {
            View inflatedView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.log_history_list_item, parent, false);
            return new LogViewHolder(inflatedView);
        }
    }
}
