package app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkChecker {

    public Context context;

    public NetworkChecker(Context context) {
        this.context = context;
    }

    /**
     * First checks if device is connected to a known type of network,
     * if yes then checks if the actual connection is possible.
     * @return true if connection is possible.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) (context != null ? context.getSystemService(Context.CONNECTIVITY_SERVICE) : null);
        NetworkInfo networkInfo = cm != null ? cm.getActiveNetworkInfo() : null;
        // if no network is available networkInfo will be null, otherwise check if we are connected
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }
}
