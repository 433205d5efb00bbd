/*
 * Shows a purchased game shop item's ticket QR code, decoded from a Base64 string carried in the
 * item extra, sized to fill the height below the toolbar. The image is sized only after the
 * toolbar has been laid out, because its height is needed to work out the space left. Without an
 * item, the activity closes at once.
 */
package kh.com.sabay.wallet.activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.widget.AppCompatImageView;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import app.util.DeviceUtils;

import kh.com.sabay.wallet.R;
import kh.com.sabay.wallet.models.gameshop.GameShopItem;

public class ViewTicketActivity extends BaseChildActivity {

    public GameShopItem gameShopItem;

    /**
     * Width-to-height ratio for the ticket image, about two thirds.
     */
    public static double RATIO_IMAGE() {
        return 0.6666666666666666;
    }

    public View viewTicket;
    public AppCompatImageView mImageView;

    @Override
    public int getLayoutResource() {
        return R.layout.activity_imageview;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        assignValues(savedInstanceState);
    }

    private void assignValues(Bundle savedInstanceState) {
        if (getIntent().getExtras() != null) {
            // Expects a GameShopItem under the item extra; if there are no extras it stays null
            // and the screen closes below.
            this.gameShopItem = (GameShopItem) getIntent().getExtras().get("item");
        }
        viewTicket =  findViewById(R.id.viewTicket);
        mImageView = (AppCompatImageView) findViewById(R.id.imv);

        if (gameShopItem != null) {
            setTitle(gameShopItem.getItemName());
            String qrcodeBase64 = gameShopItem.getTicketQrcode();
            // If the decoded bytes do not form an image, the bitmap is null and the image view is
            // left empty.
            byte[] qrcodeBytes = Base64.decode(qrcodeBase64, Base64.DEFAULT);
            final Bitmap bitmap = BitmapFactory.decodeByteArray(qrcodeBytes, 0, qrcodeBytes.length);

            if (bitmap != null) {
                // Before layout the toolbar's measured height is still zero, so sizing waits for
                // the first global layout pass.
                getToolbarView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        int height = getToolbarView().getMeasuredHeight();

                        // Removed on the first call, so the size is set once and not on every
                        // later layout.
                        getToolbarView().getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mImageView.getLayoutParams();
                        DisplayMetrics metrics = DeviceUtils.getDisplayMetrics(ViewTicketActivity.this);
                        // Available height is the screen height minus the toolbar and padding_5.
                        // For example, a 1920 px screen with a 150 px toolbar and 10 px padding
                        // leaves 1760, and 1760 times the ratio truncates to a width of 1173.
                        int deviceHeight = metrics.heightPixels - (height + getResources().getDimensionPixelOffset(R.dimen.padding_5));

                        params.width = (int) (deviceHeight * RATIO_IMAGE());
                        params.height = deviceHeight;

                        mImageView.setLayoutParams(params);
                        mImageView.postInvalidate();
                        mImageView.setImageBitmap(bitmap);
                    }
                });

            }
        } else {
            // With no item there is nothing to show, so the screen closes.
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
