/*
 * Base fragment offering runtime-permission helpers and network status callbacks.
 * checkNeedPermission comes first: on Android M and later it requests whichever listed permissions
 * are still denied and returns false. When the host delivers the result,
 * checkPermissionAfterRequest chooses between a permanent-denial dialog, a short toast, or
 * success. Between onStart and onStop a receiver listens for the local "NETWORK" broadcast and
 * calls onRetryData or onNoInternet, which subclasses override. isFirst is set to true on every
 * start for subclasses to read.
 */
package kh.com.sabay.wallet.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import app.util.DialogHelper;

import java.util.HashSet;
import java.util.Set;

import kh.com.sabay.wallet.R;

public class BaseFragment extends Fragment {

    /**
     * Set to true in every onStart; nothing in this class clears it.
     */
    public boolean isFirst;

    /**
     * Implementations return true when they handled the back press themselves.
     */
    public interface OnBackPressedListener {
        boolean onBackPressed();
    }

    /**
     * Returns true when nothing needs to be requested, including below Android M where permissions
     * are granted at install; false means a system request is now showing and the caller should
     * wait for the result with the same code.
     */
    public boolean checkNeedPermission(String[] permission, int code) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // A set, so a permission listed twice is requested once; the order of the requested
            // array is not kept.
            Set<String> needed = new HashSet<>();

            for (String each : permission) {
                int result = ContextCompat.checkSelfPermission(getActivity(), each);
                if (result == PackageManager.PERMISSION_DENIED) {
                    needed.add(each);
                }
            }

            if (needed.size() > 0) {
                // We need to ask for a permission
                String[] arrNeeded = needed.toArray(new String[needed.size()]);

                ActivityCompat.requestPermissions(getActivity(), arrNeeded, code);
                return false;
            }
        }

        return true;
    }

    /**
     * Only the request codes 550 and the two login button codes are checked, on M and later, with
     * the fragment attached; any other case returns true without looking at the permissions.
     */
    public boolean checkPermissionAfterRequest(int code, String[] permission, String extra_msg) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && isAdded() && (code == 550 || code == LoginFragment.FB_BTN_REQUEST_CODE || code == LoginFragment.PHONE_BTN_REQUEST_CODE)) {
            boolean is_forever_denied = false;
            boolean is_single_denied = false;

            // Only the first denied permission decides the outcome
            for (String each : permission) {
                int result = ContextCompat.checkSelfPermission(getActivity(), each);
                if (result != PackageManager.PERMISSION_GRANTED) {
                    // After a denial, a false rationale flag means the user chose not to be asked
                    // again, so only the settings dialog can change it.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), each)) {
                        is_forever_denied = true;
                        break;
                    }
                    is_single_denied = true;
                    break;
                }
            }

            // A permanent denial shows the dialog with extra_msg; a one-time denial only shows a
            // toast, so a later checkNeedPermission prompts again.
            if (is_forever_denied) {
                // Forever Denied
                DialogHelper.showPermissionDenied(getActivity(), extra_msg, false, false);
                return false;
            } else if (is_single_denied) {
                // Single Denied
                Toast.makeText(getActivity(), getResources().getString(R.string.permission_denied), Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        return true;
    }

    /**
     * Called when the network connection is available again.
     */
    public void onRetryData() {

    }

    /**
     * Called when the network connection is lost.
     */
    public void onNoInternet() {

    }

    /**
     * receiver for internet connection
     */
    public BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the extras without a null check; a broadcast without "network_status" reads as
            // false and triggers onNoInternet.
            Bundle extra = intent.getExtras();

            boolean isConnected = extra.getBoolean("network_status");
            if (isConnected) {
                onRetryData();
            } else {
                onNoInternet();
            }

        }
    };

    @Override
    public void onStart() {
        super.onStart();
        isFirst = true;
        // Registered in onStart and removed in onStop, so the network callbacks only arrive while
        // the fragment is started; the two calls must stay paired.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, new IntentFilter("NETWORK"));
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
    }
}
