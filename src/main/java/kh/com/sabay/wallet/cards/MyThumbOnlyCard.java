package kh.com.sabay.wallet.cards;

import a.b.j.e.b_2;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import b.g.a.c0.f_2;
import b.g.b.a0.d_2;
import b.g.b.a0.o;
import b.g.b.j;

import kh.com.sabay.wallet.R;

public class MyThumbOnlyCard extends LinearLayout {

    public TextView titleView;
    public ImageView imageView;

    public int filterColor;

    public Context context;
    public MyThumbOnlyCard(Context context) {
        this(context, null);
        this.context = context;
    }

    public MyThumbOnlyCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.mythumbonlycard, this, true);

        filterColor = ContextCompat.getColor(context, R.color.filter_black);
        titleView = (TextView) findViewById(R.id.title_card);
        imageView = (ImageView) findViewById(R.id.image_card);
    }

    public void setAmount(String title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    public void setImage(String url) {
        if (imageView != null) {
            o<d_2> loadBuilder = j.c(context);
            loadBuilder.a(url);
            ((d_2) loadBuilder).a()
                    .b(new f_2<Bitmap>() {
                        @Override
                        public void onCompleted(Exception e, Bitmap result) {
                            if (e == null) {
                                imageView.setImageBitmap(result);
                                b_2 palette = b_2.a(result).a();
                                imageView.setBackgroundColor(palette.a(filterColor));
                            }
                        }
                    });
        }
    }
}
