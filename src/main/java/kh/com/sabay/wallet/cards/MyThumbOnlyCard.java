/*
 * Card view that inflates a layout holding a title and an image and fills them on demand. setTitle
 * writes text straight away, while setImage fetches a bitmap from a URL with Ion and, when it
 * arrives, shows it and paints the image's background with the picture's vibrant Palette color.
 * The fallback color is read from a resource once in the constructor, so both setters depend on
 * construction having finished.
 */
package kh.com.sabay.wallet.cards;

import android.support.v7.graphics.Palette;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import kh.com.sabay.wallet.R;

public class MyThumbOnlyCard extends LinearLayout {

    public TextView titleView;
    public ImageView imageView;

    public int filterColor;

    public Context context;
    public MyThumbOnlyCard(Context context) {
        this(context, null);
        // Stores the same context the two-argument constructor has already saved.
        this.context = context;
    }

    public MyThumbOnlyCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.mythumbonlycard, this, true);

        // Used as the default for getVibrantColor when Palette finds no vibrant swatch in the
        // loaded picture.
        filterColor = ContextCompat.getColor(context, R.color.filter_black);
        titleView = (TextView) findViewById(R.id.title_card);
        imageView = (ImageView) findViewById(R.id.image_card);
    }

    public void setTitle(String title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Returns at once; the image appears later in the Ion callback, so a second call with another
     * URL can race the first.
     */
    public void setImage(String url) {
        if (imageView != null) {
            Ion.with(context).load(url).asBitmap()
                    .setCallback(new FutureCallback<Bitmap>() {
                        @Override
                        public void onCompleted(Exception e, Bitmap result) {
                            // A failed load leaves the previous image and background as they were,
                            // and nothing is shown to the user.
                            if (e == null) {
                                imageView.setImageBitmap(result);
                                Palette palette = Palette.from(result).generate();
                                imageView.setBackgroundColor(palette.getVibrantColor(filterColor));
                            }
                        }
                    });
        }
    }
}
