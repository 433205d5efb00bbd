/*
 * Lists payment lines in a RecyclerView. Each row shows an item's name, quantity and price on a
 * background that alternates between two colors. The adapter keeps the list passed to its
 * constructor and reads it on every bind.
 */
package app.shop.ui;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import kh.com.sabay.wallet.R;
import kh.com.sabay.wallet.models.PaymentItem;

public class PaymentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public Context context;
    public ArrayList<PaymentItem> items= new ArrayList<>();

    public PaymentAdapter(Context context, ArrayList<PaymentItem> items) {
        // Keeps the caller's list itself, not a copy, so the list from the field initializer is
        // discarded.
        this.items=items;
        this.context=context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Quantity and price are numbers, so they go through String.valueOf. TextView.setText with
        // an int would treat the value as a string resource id.
        if (holder instanceof PaymentViewHolder) {
            // alternate row background
            int color;
            // position+1 is even for odd positions. So rows 1, 3 and 5 get grey, and rows 0, 2 and
            // 4 get the light card background.
            if((position+1)%2==0)
                color= ContextCompat.getColor(context,R.color.grey);
            else
                color= ContextCompat.getColor(context,R.color.cardview_light_background);

            ((PaymentViewHolder) holder).container.setBackgroundColor(color);
            ((PaymentViewHolder) holder).nameText.setText(items.get(position).getName());
            ((PaymentViewHolder) holder).quantityText.setText(String.valueOf(items.get(position).getQuantity()));
            ((PaymentViewHolder) holder).priceText.setText(String.valueOf(items.get(position).getPrice()));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.payment_item, parent, false);

        return new PaymentViewHolder(itemView);
    }

    public static class PaymentViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout container;
        public TextView nameText, quantityText, priceText;

        public PaymentViewHolder(View itemView) {
            super(itemView);
            // The payment_item layout must hold a LinearLayout item_container and the TextViews
            // txt_name, txt_quantity and txt_price.
            container = itemView.findViewById(R.id.item_container);
            nameText = itemView.findViewById(R.id.txt_name);
            quantityText = itemView.findViewById(R.id.txt_quantity);
            priceText = itemView.findViewById(R.id.txt_price);

        }
    }
}
