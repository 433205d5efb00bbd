// Stands in for com.fivehundredpx.android.blur.BlurringView (500px-android-blur, which no registry
// serves). It draws a blurred copy of the part of the given view that lies under it, with the
// overlay colour filled on top.
package com.fivehundredpx.android.blur;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class BlurringView extends View {

    /**
     * The copy is drawn at 1/DOWNSAMPLE of the size, blurred over RADIUS pixels of that size, and
     * scaled back up with filtering.
     */
    private static final int DOWNSAMPLE = 8;
    private static final int RADIUS = 2;

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private View blurredView;
    private int overlayColor;

    public BlurringView(Context context) {
        super(context);
    }

    public BlurringView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBlurredView(View blurredView) {
        this.blurredView = blurredView;
    }

    public void setOverlayColor(int color) {
        overlayColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (blurredView == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        int w = Math.max(1, getWidth() / DOWNSAMPLE);
        int h = Math.max(1, getHeight() / DOWNSAMPLE);
        Bitmap small = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        int[] mine = new int[2];
        int[] theirs = new int[2];
        getLocationInWindow(mine);
        blurredView.getLocationInWindow(theirs);
        Canvas smallCanvas = new Canvas(small);
        smallCanvas.scale((float) w / getWidth(), (float) h / getHeight());
        smallCanvas.translate(theirs[0] - mine[0], theirs[1] - mine[1]);
        blurredView.draw(smallCanvas);
        blur(small);

        canvas.save();
        canvas.scale((float) getWidth() / w, (float) getHeight() / h);
        canvas.drawBitmap(small, 0, 0, paint);
        canvas.restore();
        canvas.drawColor(overlayColor);
        small.recycle();
    }

    /**
     * A box blur, first along the rows, then along the columns.
     */
    private static void blur(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        int[] rows = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        blurLines(pixels, rows, w, h, 1, w);
        blurLines(rows, pixels, h, w, w, 1);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    /**
     * Each pixel of the lines becomes the mean of itself and its RADIUS neighbours on either side
     * that lie on the line. step is the distance between two pixels of a line, lineStep the distance
     * between the starts of two lines.
     */
    private static void blurLines(int[] in, int[] out, int length, int lines, int step, int lineStep) {
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                for (int k = Math.max(0, i - RADIUS); k <= Math.min(length - 1, i + RADIUS); k++) {
                    int p = in[start + k * step];
                    a += p >>> 24;
                    r += (p >> 16) & 0xff;
                    g += (p >> 8) & 0xff;
                    b += p & 0xff;
                    n++;
                }
                out[start + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
    }
}
