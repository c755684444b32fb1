/*
 * Reports network connectivity: the receiver passes each connectivity broadcast to one static
 * listener as a connected flag, and isConnected checks the current state on demand through the
 * application context.
 */
package eu.valnevan.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import eu.valnevan.driver.MyApplication;

public class ConnectivityReceiver extends BroadcastReceiver {
    /**
     * A single static slot: setting it replaces the previous listener, and while null the
     * broadcasts are ignored.
     */
    public static ConnectivityReceiverListener connectivityReceiverListener;


    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null)
            return;
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
        if (connectivityReceiverListener != null) {
        connectivityReceiverListener.onNetworkConnectionChange(isConnected);
        }
    }



    /**
     * Uses the application instance, so it works without a receiver context; returns false when
     * the connectivity service is missing.
     */
    public static boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) MyApplication.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public interface ConnectivityReceiverListener {
        void onNetworkConnectionChange(boolean isConnected);
    }

}
