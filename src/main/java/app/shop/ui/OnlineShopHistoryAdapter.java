/*
 * Lists online shop purchases in a RecyclerView with two row kinds, chosen by the purchase code. A
 * code equal to NO_TRANSCRIPTION gives view type 1, which inflates a row that shows a decoded
 * image. Any other code gives type 0, a text row that shows the code. Both kinds show a formatted
 * name and a date on rows shaded alternately white and grey. Callers insert with addItem and empty
 * the list with clear, and both refresh the whole list.
 */
package app.shop.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.DateFormatter;
import app.util.ImageCodec;
import app.util.LocalizedText;

import java.text.ParseException;
import java.util.ArrayList;

import kh.com.sabay.wallet.R;
import kh.com.sabay.wallet.models.OnlineShopHistory;

public class OnlineShopHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public ArrayList<OnlineShopHistory> items = new ArrayList<>();
    public Context context;

    public OnlineShopHistoryAdapter(Context context) {
        this.context = context;
    }

    public static class CodeViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout container;
        public TextView name;
        public TextView date;
        public ImageView image;

        public CodeViewHolder(View itemView) {
            super(itemView);

            container = itemView.findViewById(R.id.item_container);
            name = itemView.findViewById(R.id.txt_name);
            image = itemView.findViewById(R.id.img_code);
            date = itemView.findViewById(R.id.txt_date);
        }
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout container;
        public TextView name;
        public TextView date;
        public TextView code;

        public ItemViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.item_container);
            name = itemView.findViewById(R.id.txt_name);
            code = itemView.findViewById(R.id.txt_code);
            date = itemView.findViewById(R.id.txt_date);
        }
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * The position must be between 0 and size inclusive, or ArrayList throws
     * IndexOutOfBoundsException. The whole list is refreshed, not just the new row.
     */
    public void addItem(OnlineShopHistory history, int position) {
        items.add(position, history);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every item needs a non-null code, because equals is called on it.
        if (items.get(position).getCode().equals("NO_TRANSCRIPTION")) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ItemViewHolder) {

            // Position 0 gives 1 and a white row, and position 1 gives 0 and a grey row.
            int odd = (position + 1) % 2;
            if (odd == 0) {
                int gray = ContextCompat.getColor(context, R.color.grey);
                ((ItemViewHolder) holder).container.setBackgroundColor(gray);
            } else {
                ((ItemViewHolder) holder).container.setBackgroundColor(Color.WHITE);
            }

            // The name variable holds the formatted text, and the marker check further down
            // searches this formatted string, not the raw item name.
            String name = String.format(context.getString(R.string.purchase_history_name), items.get(position).getName());
            ((ItemViewHolder) holder).name.setText(name);

            String code = items.get(position).getCode();
            // For code {"username": "abc", "serial": "123"} this yields abc and 123, with or without
            // a space after each colon. A code without two comma-separated fields that each
            // contain a colon is shown as a plain code.
            if (code.contains("{") && code.contains("}") && code.matches("(?s)[^,]*:[^,]*,[^,]*:.*")) {

                // The code is an object-like text; take the values of its first two fields
                String[] listCode = code.split(",");
                // After splitting on colons, index 1 is the text after the first colon. A value
                // that itself holds a colon is cut at that colon before the trimming below.
                String[] usernameDirty = listCode[0].split(":");
                String[] serialDirty = listCode[1].split(":");

                // After trim, substring drops the first and last characters, and then any
                // remaining double quotes are removed. For the serial field, the part after the
                // colon trims to "123"}, cutting one character from each end leaves 123", and
                // removing quotes leaves 123. A value part shorter than two characters after
                // trimming makes substring throw StringIndexOutOfBoundsException.
                String username = usernameDirty[1].trim().substring(1, usernameDirty[1].trim().length() - 1).replace("\"", "");
                String serial = serialDirty[1].trim().substring(1, serialDirty[1].trim().length() - 1).replace("\"", "");

                // Both values fill a two-argument format. The next step swaps in a different
                // two-argument format when the lowercased, trimmed name contains the marker text
                // checked there.
                code = String.format(context.getString(R.string.purchase_history_garena), username, serial);

                if (name.toLowerCase().trim().contains("offgamer")) {
                    code = String.format(context.getString(R.string.purchase_history_offgamer), username, serial);
                }
            } else {
                // A code without the object shape is shown whole inside the purchase_history_code
                // format.
                code = String.format(context.getString(R.string.purchase_history_code), items.get(position).getCode());
            }

            ((ItemViewHolder) holder).code.setText(code);

            // This stays null if the date fails to parse, so the date view is set with null and
            // shows no text.
            String displayDate = null;
            try {
                String r = String.format(context.getString(R.string.purchase_history_date), DateFormatter
                        .formatRelativeDate(items.get(position).getDate()));

                displayDate = LocalizedText.localizeRelativeDate(context, r);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            ((ItemViewHolder) holder).date.setText(displayDate);
        } else if (holder instanceof CodeViewHolder) {
            int odd = (position + 1) % 2;
            if (odd == 0) {
                int gray = ContextCompat.getColor(context, R.color.grey);
                ((CodeViewHolder) holder).container.setBackgroundColor(gray);
            } else {
                ((CodeViewHolder) holder).container.setBackgroundColor(Color.WHITE);
            }

            String name = String.format(context.getString(R.string.purchase_history_name), items.get(position).getName());
            ((CodeViewHolder) holder).name.setText(name);

            // Code rows do not parse the date. The raw date goes into the format and then to the
            // localizer.
            String displayDate = LocalizedText.localizeRelativeDate(context, String.format(context.getString(R.string.purchase_history_date), items.get(position).getDate()));
            ((CodeViewHolder) holder).date.setText(displayDate);

            // A null result from decoding falls back to the blank drawable.
            Bitmap bitmap = ImageCodec.decodeImage(items.get(position).getImage_file());
            if (bitmap != null) {
                ((CodeViewHolder) holder).image.setImageBitmap(bitmap);
            } else {
                ((CodeViewHolder) holder).image.setImageResource(R.drawable.blank);
            }
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 1 matches the NO_TRANSCRIPTION code from getItemViewType.
        if (viewType == 1) {
            View inflatedView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.online_shop_history_list_code_item, parent, false);
            return new CodeViewHolder(inflatedView);
        } else {
            View inflatedView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.online_shop_history_list_item, parent, false);
            return new ItemViewHolder(inflatedView);
        }
    }
}
