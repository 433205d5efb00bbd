/*
 * Card view with a thumbnail, a status circle icon, a title, an amount and an action button, all
 * looked up from one inflated layout and exposed both as public fields and as getters. Each setter
 * checks its view for null first, so a layout without that id just ignores the call. setThumbUrl
 * loads the thumbnail with Ion and colors the whole card background, not the image, with the
 * picture's vibrant Palette color. The fallback is the filter color resolved in the constructor.
 * setCircleAmount and setCircleSold swap the circle icon between two drawables.
 */
package kh.com.sabay.wallet.cards;

import android.support.v7.graphics.Palette;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import kh.com.sabay.wallet.R;

public class MyThumbTextButtonCard extends LinearLayout {

    public ImageView thumbView,circleView;
    public TextView titleView;
    public TextView amountView;
    public Button button;
    public LinearLayout backgroundLayout;

    public int filterColor;

    public Context context;


    public MyThumbTextButtonCard(Context context) {
        this(context, null);
    }

    public MyThumbTextButtonCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Resolved before inflation and used only as the Palette fallback in setThumbUrl.
        filterColor = ContextCompat.getColor(context, R.color.filter_black);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.mythumbtextbuttoncard, this, true);

        thumbView = (ImageView) findViewById(R.id.card_thumb);
        circleView = (ImageView) findViewById(R.id.circle);
        titleView = (TextView) findViewById(R.id.title);
        amountView = (TextView) findViewById(R.id.amount);
        button = (Button) findViewById(R.id.card_button);
        backgroundLayout = (LinearLayout) findViewById(R.id.card_background);
    }

    public ImageView getThumbView() {
        return thumbView;
    }

    public TextView getTitleView() {
        return titleView;
    }

    public TextView getAmountView(){
        return amountView;
    }

    public ImageView getCircleView() {
        return circleView;
    }

    public Button getButton() {
        return button;
    }

    public void setTitle(String title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    public void setAmount(String amount) {
        if (amountView != null) {
            amountView.setText(amount);
        }


    }

    /**
     * Shows the amount marker in the circle; setCircleSold replaces it with the sold marker, so
     * the last call wins.
     */
    public void setCircleAmount(){
        if (circleView != null){
            circleView.setImageDrawable(getResources().getDrawable(R.drawable.circle_amount));
        }
    }
    public void setCircleSold(){
        if (circleView != null){
            circleView.setImageResource(R.drawable.sold);
        }
    }

    /**
     * The argument is a color resource id, not an ARGB value: it is resolved through
     * ContextCompat, so passing an already resolved color would be looked up as an id.
     */
    public void setTextAmountClicked(int color){
        if (amountView != null){
            amountView.setTextColor(ContextCompat.getColor(context, color));
        }
    }

    public void setButtonText(String title) {
        if (button != null) {
            button.setText(title);
        }
    }

    /**
     * Resolves the string resource with the view's own context and delegates to the String
     * overload, so the same null check applies.
     */
    public void setButtonText(int resId) {
        setButtonText(getContext().getString(resId));
    }

    public void setThumbUrl(String url) {
        if (thumbView != null) {
            Ion.with(context).load(url).asBitmap()
                    .setCallback(new FutureCallback<Bitmap>() {
                        @Override
                        public void onCompleted(Exception e, Bitmap result) {
                            // On success the thumbnail shows the bitmap and backgroundLayout, the
                            // card's container, takes the vibrant color; on error both stay
                            // unchanged.
                            if (e == null) {
                                thumbView.setImageBitmap(result);
                                Palette palette = Palette.from(result).generate();
                                backgroundLayout.setBackgroundColor(palette.getVibrantColor(filterColor));
                            }
                        }
                    });
        }
    }
}
