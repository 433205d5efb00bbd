/*
 * Keeps one process-wide FingerprintHelper. The first start builds the helper, which sets up the
 * key and shows the dialog; later starts only show the dialog again, still tied to the first
 * Activity.
 */
package app.util;

import android.app.Activity;

public class FingerprintSession {

    public static FingerprintSession instance;

    public FingerprintHelper helper;

    public static FingerprintSession getInstance() {
        if (instance == null) {
            instance = new FingerprintSession();
        }
        return instance;
    }

    public void clear() {
        instance = null;
    }

    public void start(Activity activity) {
        if (helper == null) {
            helper = new FingerprintHelper(activity);
        } else {
            helper.showAuthenticationDialog();
        }
    }

    public FingerprintHelper getHelper() {
        return helper;
    }
}
