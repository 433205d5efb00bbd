/*
 * Checks that Google Play services can be used on the device and starts RegistrationIntentService
 * only when it can. A problem the user can resolve shows the library's error dialog. A problem the
 * user cannot resolve is logged and the activity is finished.
 */
package app.util;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import kh.com.sabay.wallet.services.RegistrationIntentService;

public class PlayServicesUtil {

    /**
     * Check that Google Play services is available
     */
    public static boolean checkPlayServices(Activity activity) {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(activity);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                // Request code 9000 identifies this dialog's result in the activity.
                googleAPI.getErrorDialog(activity, result, 9000).show();
            } else {
                LogUtil.logError("PlayServicesUtil", "This device is not supported.");
                activity.finish();
            }
            // Both failure branches return false; showing the dialog does not change the result.
            return false;
        }
        return true;
    }

    /**
     * Start registration service
     */
    public static void startRegistrationService(Activity activity) {
        // The service is not started when the check fails, so it needs a later call after the user
        // resolves the error.
        if (checkPlayServices(activity)) {
            Intent intent = new Intent(activity, RegistrationIntentService.class);
            activity.startService(intent);
        }
    }

}
