/*
 * Replaces a static field of Typeface, chosen by name, with a custom typeface through reflection,
 * so code that reads that field afterwards gets the custom font.
 */
package app.util;

import android.content.Context;
import android.graphics.Typeface;

import java.lang.reflect.Field;

public final class TypefaceUtil {
    public static void setFontFromAsset(Context context, String typefaceFieldToOverride, String assetPath) {
        // Loads the typeface from the app's assets, then swaps it into the field.
        overrideTypeface(typefaceFieldToOverride, Typeface.createFromAsset(context.getAssets(), assetPath));
    }

    public static void overrideTypeface(String typefaceFieldToOverride, Typeface customTypeface) {
        try {
            // getDeclaredField finds only fields declared directly on Typeface, not inherited
            // ones.
            Field customFontField = Typeface.class.getDeclaredField(typefaceFieldToOverride);
            customFontField.setAccessible(true);
            // The null target works only for a static field; an instance field name makes set
            // throw NullPointerException, which is not caught.
            customFontField.set(null, customTypeface);
        } catch (final NoSuchFieldException nfe) {
            // A missing field name is printed and ignored, and the caller gets no signal.
            nfe.printStackTrace();
        } catch (final IllegalAccessException iae) {
            iae.printStackTrace();
        }
    }
}
