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
import android.widget.Toast;

import b.f.c.l;
import b.g.a.c0.f_2;
import b.g.b.a0.d_2;
import b.g.b.a0.o;
import b.g.b.j;

import kh.com.sabay.wallet.R;

public class MyThumbTextCard extends LinearLayout {

    public ImageView thumbView;
    public TextView titleView;

    public int filterColor;

    public Context context;


    public MyThumbTextCard(Context context) {
        this(context, null);
    }

    public MyThumbTextCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        filterColor = ContextCompat.getColor(context, R.color.filter_black);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.mythumbtextcard, this, true);

        thumbView = (ImageView) findViewById(R.id.card_thumb);
        titleView = (TextView) findViewById(R.id.card_title);
    }

    public void setTitle(String title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    public void setThumbUrl(String url) {
        if (thumbView != null) {
            o<d_2> loadBuilder = j.c(context);
            loadBuilder.a(url);
            ((d_2) loadBuilder).a()
                    .b(new f_2<Bitmap>() {
                        @Override
                        public void onCompleted(Exception e, Bitmap result) {
                            if (e == null) {
                                thumbView.setImageBitmap(result);
                                b_2 palette = b_2.a(result).a();
                                titleView.setBackgroundColor(palette.a(filterColor));
                            }
                        }
                    });
        }
    }

    public void setupYouTube(String video_id) {

        String result = "https://www.googleapis.com/youtube/v3/videos?" +
                "part=snippet&" +
                "id=" + video_id + "&" +
                "key=" + "YOUR_YOUTUBE_API_KEY";

        o<d_2> loadBuilder = j.c(context);
        loadBuilder.a(result);
        ((d_2) loadBuilder).b()
                .b(new f_2<l>() {
                    @Override
                    public void onCompleted(Exception e, l result) {
                        if (e == null) {
                            try {
                                l data = result.b("items").get(0).b().c("snippet");
                                String thumb_url = data.c("thumbnails").c("high").a("url").d();
                                setThumbUrl(thumb_url);
                                String title = data.a("title").d();
                                setTitle(title);
                            } catch (NullPointerException npe) {
                                npe.printStackTrace();
                            }
                        } else {
                            Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }
}
