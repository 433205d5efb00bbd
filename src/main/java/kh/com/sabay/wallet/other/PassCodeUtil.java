/*
 * Loads the native library "passcode" when the class initializes; genPassCode runs in native code.
 */
package kh.com.sabay.wallet.other;

import android.content.Context;

public final class PassCodeUtil {

    static {
        System.loadLibrary("passcode");
    }

    public static native String genPassCode(Context context);
}
