/*
 * Reads device details from the platform: the OS release string, the telephony device ID and a
 * readable manufacturer-plus-model name. getDeviceId needs READ_PHONE_STATE on API 23 and later,
 * and it returns a fixed fifteen-zero string when the context is null or the ID cannot be read.
 */
package app.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import kh.com.sabay.wallet.activities.MainActivity;

public class DeviceInfo {

    /**
     * Operating System version
     */
    public static String getOsRelease() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceId(Context context) {
        if (context != null) {
            final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // On API 23 and later, only an Activity context gets the permission check; any other
            // context falls through to the zero string.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (context instanceof Activity) {
                    Activity activity = (Activity) context;
                    if (activity.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED) {
                        if (activity instanceof MainActivity) {
                            // The grant arrives later, through the activity's permission result
                            // callback with request code 550, so this call still returns zeros.
                            activity.requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 550);
                        } else {
                            // Any other activity is closed when the permission is missing.
                            activity.finish();
                        }
                        return "000000000000000";
                    }
                    return telephonyManager.getDeviceId();
                }
            } else
                return telephonyManager.getDeviceId();
        }
        return "000000000000000";
    }

    /**
     * device name android
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // startsWith is case-sensitive. For example, manufacturer "acme" with model "acme x1"
        // gives "Acme X1", while model "x1" gives "Acme x1", with the model text left as is.
        if (model.startsWith(manufacturer)) {
            return org.apache.commons.lang3.text.WordUtils.capitalize(model);
        } else {
            return org.apache.commons.lang3.text.WordUtils.capitalize(manufacturer) + " " + model;
        }
    }


}
