/*
 * Reacts to connectivity broadcasts: when the network is up it asks the session manager to retry
 * sending. It then rebroadcasts the state locally as a NETWORK intent with a boolean
 * network_status extra.
 */
package kh.com.sabay.wallet.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import app.wallet.session.SessionManager;
import app.util.LogUtil;
import app.util.NetworkChecker;

public class NetworkStatus extends BroadcastReceiver {

    public static final String simpleName = NetworkStatus.class.getSimpleName();
    public SessionManager sessionManager;
    public LocalBroadcastManager broadcastManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.logDebug(simpleName, "Network Changed");
        sessionManager = SessionManager.getInstance(context);
        NetworkChecker networkChecker = new NetworkChecker(context);
        if(networkChecker.isNetworkAvailable()){
            sessionManager.retrySend();
        }

        // Notify local listeners of the current connectivity state
        broadcastManager = LocalBroadcastManager.getInstance(context);
        Intent networkIntent = new Intent("NETWORK");
        // Availability is checked again here, so this value can differ from the one that triggered
        // retrySend if connectivity changed in between.
        networkIntent.putExtra("network_status", networkChecker.isNetworkAvailable());
        broadcastManager.sendBroadcast(networkIntent);
    }
}
