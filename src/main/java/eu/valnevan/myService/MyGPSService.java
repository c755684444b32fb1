/*
 * Tracks the driver's position by registering a listener with the GPS and network location
 * providers. The manager, listener, context and preferences are static and set in onStartCommand,
 * so the static updateRequests and removeUpdates can be called from elsewhere but do nothing until
 * the service has started. Each start removes the old listener's updates before making a new one.
 * GPS updates need the fine location permission; without it a toast shows, the splash screen opens
 * and no provider is requested. While the order status is 4, network updates are not requested.
 */
package eu.valnevan.myService;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import eu.valnevan.activities.TaxiSpalashActivity;
import eu.valnevan.utils.Constant;
import eu.valnevan.utils.Log;
import eu.valnevan.utils.MyPreferences;

public class MyGPSService extends Service {

    /**
     * Static so the static methods can reach them; each start command replaces the listener and
     * manager.
     */
    private static MyLocationListener locListener;
    private static LocationManager locManager;
    private static Context context;
    private static MyPreferences myPreferences;
    private Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static void updateRequests() {
        Log.i("GPS Service", "Updates Requested...");

        // Both must exist, which is true only after onStartCommand has run.
        if (locManager != null && locListener != null) {
            boolean isGPSProviderEnabled = locManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean isNwProviderEnabled = locManager
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (isGPSProviderEnabled) {
                // Returning here also skips the network provider, so a missing permission means no
                // updates from any provider.
                if (ActivityCompat.checkSelfPermission(context,
                        Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(context, "Location Permission Denied",
                            Toast.LENGTH_SHORT).show();
                    Intent i = new Intent(context, TaxiSpalashActivity.class);
                    // Started from the service, outside any activity's task.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);
                    return;
                }
                locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        Constant.minTimeForGpsUpdates,
                        Constant.minDistanceForGpsUpdates, locListener);
            }
            if (isNwProviderEnabled) {
                // While the order status is 4, only GPS fixes are used; if GPS is disabled at that
                // point, no updates are requested at all.
                if (myPreferences.getOrderStatus() != 4)
                    locManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                            Constant.minTimeForGpsUpdates,
                            Constant.minDistanceForGpsUpdates, locListener);
            }

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // A repeated start replaces the listener, so the old one stops getting fixes.
        removeUpdates();
        this.handler = new Handler();
        locListener = new MyLocationListener(this);
        myPreferences = new MyPreferences(this);
        locManager = (LocationManager) this
                .getSystemService(Context.LOCATION_SERVICE);
        updateRequests();
        return START_STICKY;
    }

    public static void removeUpdates() {
        Log.i("GPS Service", "Updates Removed...");

        if (locManager != null && locListener != null) {
            locManager.removeUpdates(locListener);
        }
    }

    @Override
    public void onDestroy() {
        // Stops delivery to the listener; the static fields keep their values after the service is
        // gone.
        removeUpdates();
        Log.i("GPS Service", "On Destroy");
        super.onDestroy();
    }

}
