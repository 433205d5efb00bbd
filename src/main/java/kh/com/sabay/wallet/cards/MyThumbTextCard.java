/*
 * Card view showing a thumbnail with a title, filled either directly or from a YouTube video id.
 * setupYouTube asks the YouTube Data API videos endpoint for the video's snippet. It then passes
 * the high thumbnail URL to setThumbUrl and the video title to setTitle, so the image request
 * starts only after the first reply arrives. setThumbUrl gives the title a background in the
 * image's vibrant Palette color, falling back to the filter color resolved at construction.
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
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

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
        // Fallback for getVibrantColor in setThumbUrl when the image has no vibrant swatch.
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
            Ion.with(context).load(url).asBitmap()
                    .setCallback(new FutureCallback<Bitmap>() {
                        @Override
                        public void onCompleted(Exception e, Bitmap result) {
                            if (e == null) {
                                thumbView.setImageBitmap(result);
                                Palette palette = Palette.from(result).generate();
                                // The tint goes on the title view, so the caption's color matches
                                // the loaded picture.
                                titleView.setBackgroundColor(palette.getVibrantColor(filterColor));
                            }
                        }
                    });
        }
    }

    /**
     * The id is joined into the query string as given, and the title and thumbnail only change
     * after the reply is parsed.
     */
    public void setupYouTube(String video_id) {

        // part=snippet limits the reply to the snippet section, which holds both the title and the
        // thumbnail URLs read below.
        String url = "https://www.googleapis.com/youtube/v3/videos?" +
                "part=snippet&" +
                "id=" + video_id + "&" +
                "key=" + "YOUR_YOUTUBE_API_KEY";

        Ion.with(context).load(url).asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (e == null) {
                            try {
                                // Expects items[0].snippet; an empty items array for an unknown id
                                // throws IndexOutOfBoundsException, and a missing member gives
                                // null, both caught below so the card keeps its old content.
                                JsonObject data = result.getAsJsonArray("items").get(0).getAsJsonObject().getAsJsonObject("snippet");
                                String thumb_url = data.getAsJsonObject("thumbnails").getAsJsonObject("high").get("url").getAsString();
                                // The thumbnail load is started first, but the title is set at
                                // once while the image still downloads in its own request.
                                setThumbUrl(thumb_url);
                                String title = data.get("title").getAsString();
                                setTitle(title);
                            } catch (NullPointerException | IndexOutOfBoundsException npe) {
                                npe.printStackTrace();
                            }
                        } else {
                            // A failed request shows the exception text to the user as a short
                            // toast.
                            Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }
}
