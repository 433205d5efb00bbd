/*
 * Draws a bitmap clipped to an oval that fills the drawable's bounds, using a BitmapShader on an
 * anti-aliased paint. The constructor centre-crops non-square images to a square and reports that
 * square as the intrinsic size. onBoundsChange stores the rectangle that draw later fills, and
 * that rectangle starts empty, so nothing shows until bounds are set.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;

public class CircleDrawable extends Drawable {
    /**
     * Keeps the bitmap as passed in, even when the shader uses a cropped copy.
     */
    public final Bitmap bitmap;
    public final RectF bounds;
    public final Paint paint;

    /**
     * diameter is assigned only for non-square input and stays 0 for square bitmaps; width and
     * height become the square's side after cropping.
     */
    public int diameter, width, height;


    public CircleDrawable(Bitmap b) {
        bitmap = b;
        bounds = new RectF();
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        // Non-square bitmaps are centre-cropped to a square whose side is the shorter one, e.g.
        // 400x300 becomes 300x300.
        if (width != height) {
            diameter = width > height ? height : width;
            width = diameter;
            height = diameter;
            // Only the local b is replaced, so the shader below gets the crop while the bitmap
            // field keeps the original.
            b = ThumbnailUtils.extractThumbnail(bitmap, width, height);
        }
        // The shader has no local matrix, so the image is not scaled to the bounds; CLAMP repeats
        // the edge pixels wherever the oval reaches past the image.
        paint.setShader(new BitmapShader(b, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
    }

    @Override
    public void draw(Canvas canvas) {
        // The oval is inscribed in the last bounds, so it is a circle only when those bounds are
        // square.
        canvas.drawOval(bounds, paint);
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getOpacity() {
        // Translucent because pixels outside the oval are left untouched.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // Copied into the RectF that draw reads.
        this.bounds.set(bounds);
    }

    @Override
    public void setAlpha(int alpha) {
        // Redraws only when the alpha really changes.
        if (paint.getAlpha() != alpha) {
            paint.setAlpha(alpha);
            invalidateSelf();
        }
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    @Override
    public void setDither(boolean dither) {
        paint.setDither(dither);
        invalidateSelf();
    }

    @Override
    public void setFilterBitmap(boolean filter) {
        paint.setFilterBitmap(filter);
        invalidateSelf();
    }

}
