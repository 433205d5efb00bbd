/*
 * Shows the items of one online shop as a grid of selectable cards. The current pick is kept in
 * shared fields (sku, cardType, itemId, price, priceTitle), and the host fragment reads them
 * through the getters. When no row is selected, binding makes the first eligible row it draws the
 * selection. A click moves the selection with setSelectedPosition, which rebinds both the old and
 * the new row. Each selection sends the fragment the price text and a buy or fail state, which
 * depends on the user's coins, the stock and whether the card type is a telco one.
 */
package app.shop.ui;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import kh.com.sabay.wallet.R;
import kh.com.sabay.wallet.cards.MyThumbTextButtonCard;
import kh.com.sabay.wallet.fragments.OnlineShopItemFragment;
import kh.com.sabay.wallet.models.OnlineShopItem;
import app.wallet.cache.UserSessionCache;

public class OnlineShopItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public ArrayList<OnlineShopItem> items = new ArrayList<>();
    public Context context;
    /**
     * Index of the selected row, or NO_POSITION (-1) while nothing is picked.
     */
    public int selectedPosition = RecyclerView.NO_POSITION;
    public int quantity;
    public String cardType;
    public String sku;
    public int price;
    public String priceTitle;
    public int itemId;
    public OnlineShopItemFragment fragment;

    public OnlineShopItemAdapter(Context context, OnlineShopItemFragment fragment) {
        // Delegates with a fresh empty list, then sets starting values. The three-argument
        // constructor leaves these at Java defaults (null strings, zero).
        this(context, new ArrayList<OnlineShopItem>(), fragment);
        this.context = context;
        cardType = "";
        sku = "";
        quantity = 1;
        itemId = 0;

    }

    public OnlineShopItemAdapter(Context context, ArrayList<OnlineShopItem> items, OnlineShopItemFragment fragment) {
        this.context = context;
        this.items = items;
        this.fragment = fragment;
    }

    public void clearItems() {
        items.clear();
        // A new list starts without a selection; the first eligible row bound becomes it.
        selectedPosition = RecyclerView.NO_POSITION;
        sku = "";
        cardType = "";
        itemId = 0;
        price = 0;
        notifyDataSetChanged();
    }

    /**
     * Inserts at the given index, so position must lie between 0 and the current size. Every row
     * is then rebound.
     */
    public void addItem(OnlineShopItem item, int position) {
        items.add(position, item);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    /**
     * True when the row's card type exactly matches one of five fixed telco names. The match is
     * case-sensitive, and ShopItemPagerAdapter checks the same names.
     */
    public final boolean isTelcoItem(int position) {
        return (items.get(position).getCard_type().equals("smart") || items.get(position).getCard_type().equals("cellcard")
                || items.get(position).getCard_type().equals("qb") || items.get(position).getCard_type().equals("seatel") || items.get(position).getCard_type().equals("metfone"));
    }

    public String getSku() {
        return sku;
    }

    public int getPrice() {
        return price;
    }

    public String getPriceTitle() {
        return priceTitle;
    }

    public String getCardType() {
        return cardType;
    }

    public int getItemId() {
        return itemId;
    }

    public int getQuantity() {
        return quantity;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        quantity = 1;

        if (holder instanceof ItemViewHolder) {
            // A title starting with usd in any case is rewritten with the unit last, and then USD
            // is swapped for the localized string. For example, "USD 5" becomes " 5 USD" (the
            // leading space stays) and then the localized form.
            String priceTitle = items.get(position).getPrice_title();
            if (!TextUtils.isEmpty(priceTitle)) {
                if (priceTitle.trim().toLowerCase().startsWith("usd")) {
                    String amount = priceTitle.trim().toLowerCase().replace("usd", "");
                    priceTitle = amount + " USD";
                }
                priceTitle = priceTitle.replace("USD", context.getString(R.string.usd));
            }
            ((ItemViewHolder) holder).card.setAmount(priceTitle);
            // Rows with a stock total of zero or more can be picked, and so can telco rows. A
            // total of exactly 0 is selectable, but showPurchaseState shows it as sold. Rows with
            // a negative total lose their click listener below.
            if (items.get(position).getTotal() >= 0 || isTelcoItem(position)) {
                final String purchaseText = String.format(context.getString(R.string.purchase_buy), items.get(position).getValue());

                try {
                    // Only the selected row (or the one about to be) sets price. If the value is
                    // not an integer, price keeps whatever it held before.
                    if (selectedPosition == RecyclerView.NO_POSITION || selectedPosition == position) price = Integer.parseInt(items.get(position).getValue());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                if (selectedPosition == RecyclerView.NO_POSITION) {
                    // nothing selected yet: select this item
                    sku = items.get(position).getSku();
                    cardType = items.get(position).getCard_type();
                    itemId = items.get(position).getId();
                    this.priceTitle = items.get(position).getPrice_title();
                    selectedPosition = position;

                    ((ItemViewHolder) holder).card.setCircleSold();
                    ((ItemViewHolder) holder).card.setTextAmountClicked(android.R.color.white);

                    fragment.setPrice(context.getResources().getString(R.string.price) + " : " + purchaseText);

                    showPurchaseState(position);

                } else if (selectedPosition != position) {
                    ((ItemViewHolder) holder).card.setCircleAmount();
                    ((ItemViewHolder) holder).card.setTextAmountClicked(R.color.mdtp_light_gray);

                } else {
                    ((ItemViewHolder) holder).card.setCircleSold();
                    ((ItemViewHolder) holder).card.setTextAmountClicked(android.R.color.white);

                    showPurchaseState(position);
                }

                ((ItemViewHolder) holder).card.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Moving the selection first makes the old and new rows rebind with their
                        // new styling. The fields below then describe the clicked item.
                        setSelectedPosition(position);
                        sku = items.get(position).getSku();
                        cardType = items.get(position).getCard_type();
                        itemId = items.get(position).getId();
                        OnlineShopItemAdapter.this.priceTitle = items.get(position).getPrice_title();
                        fragment.setPrice(context.getResources().getString(R.string.price) + " : " + purchaseText);

                        try {
                            // Parsed again because price may still hold another row's value. If
                            // parsing fails, the earlier value stays and drives the coin check.
                            price = Integer.parseInt(items.get(position).getValue());
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }

                        // The coin check comes first, so an item that is both unaffordable and
                        // sold out shows not_enough_coin. When neither check fails, the available
                        // state comes from showPurchaseState as the clicked row is rebound.
                        if (UserSessionCache.getHeaderInfo().coin < price) {
                            fragment.setPurchaseFail(context.getResources().getString(R.string.not_enough_coin), ContextCompat.getDrawable(context, R.drawable.btn_disable));

                        } else if (items.get(position).getTotal() <= 0) {
                            fragment.setPurchaseFail(context.getResources().getString(R.string.purchase_sold), ContextCompat.getDrawable(context, R.drawable.btn_disable));
                        }
                    }

                });
            } else {
                // A recycled row must not keep the listener and styling of an item bound before.
                ((ItemViewHolder) holder).card.setOnClickListener(null);
                ((ItemViewHolder) holder).card.setCircleAmount();
                ((ItemViewHolder) holder).card.setTextAmountClicked(R.color.mdtp_light_gray);
            }
        }
    }

    /**
     * Uses the current price field to decide the fragment's buy state. Too few coins wins first;
     * otherwise stock above zero or a telco type means available, and anything else means sold.
     * Example: coin 100 and price 150 give not_enough_coin whatever the stock.
     */
    public final void showPurchaseState(int position) {
        if (UserSessionCache.getHeaderInfo().coin < price) {
            fragment.setPurchaseFail(context.getResources().getString(R.string.not_enough_coin), ContextCompat.getDrawable(context, R.drawable.btn_disable));

        } else {
            if (items.get(position).getTotal() > 0 || isTelcoItem(position))
                fragment.setPurchaseAvailable(context.getResources().getString(R.string.purchase), ContextCompat.getDrawable(context, R.drawable.btn_material));
            else {
                fragment.setPurchaseFail(context.getResources().getString(R.string.purchase_sold), ContextCompat.getDrawable(context, R.drawable.btn_disable));
            }

        }
    }

    /**
     * Notifies both rows so each rebinds with its selected or unselected styling. When there was
     * no prior selection, prevSelected is -1 and the >= 0 check skips it.
     */
    public final void setSelectedPosition(int position) {
        int prevSelected = selectedPosition;
        selectedPosition = position;
        if (prevSelected >= 0) notifyItemChanged(prevSelected);
        if (position >= 0) notifyItemChanged(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.online_shop_grid_sub_item, parent, false);

        return new ItemViewHolder(itemView);
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public MyThumbTextButtonCard card;

        public ItemViewHolder(View itemView) {
            super(itemView);
            card = itemView.findViewById(R.id.card);
        }
    }

    public interface SelectionListener {
    }

}
