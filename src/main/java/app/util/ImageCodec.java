/*
 * Converts between Base64 text and Android Bitmaps, logging each conversion under the "ImageCodec"
 * tag.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class ImageCodec {

    public static final String tag = "ImageCodec";

    public static Bitmap decodeImage(String imageStr) {
        LogUtil.logDebug(tag, "decoding image");
        try {
            // Malformed Base64 throws IllegalArgumentException and yields null; valid Base64 that
            // is not a decodable image also gives null from BitmapFactory.
            byte[] decodeByte = Base64.decode(imageStr, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(decodeByte, 0, decodeByte.length);
        } catch(IllegalArgumentException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Encode Bitmap to Base64
     * @param bitmap image to be encoded.
     * @return String in base64 format
     */
    public static String encodeImage(Bitmap bitmap) {
        LogUtil.logDebug(tag, "encoding image");
        if (bitmap != null) {
            ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
            // JPEG at quality 100 drops any alpha channel; Base64.DEFAULT output contains line
            // breaks, which decodeImage's DEFAULT mode accepts.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOS);
            String base64 = Base64.encodeToString(byteArrayOS.toByteArray(), Base64.DEFAULT);
            LogUtil.logDebug(tag, base64);
            return base64;
        }
        return "";
    }
}
