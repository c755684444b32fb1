/*
 * Reacts to location provider changes while the foreground service runs. If the GPS dialog is not
 * shown, it restarts location updates through MyGPSService, writes the provider states to the trip
 * log during an order in status 4, and shows the GPS dialog when GPS is off and the hire flag is
 * set. If the dialog is already shown, it only hides it once GPS is back on.
 */
package eu.valnevan.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.text.TextUtils;

import eu.valnevan.myService.ForegroundService;
import eu.valnevan.myService.MyGPSService;
import eu.valnevan.utils.Constant;
import eu.valnevan.utils.Helper;
import eu.valnevan.utils.MyPreferences;

import java.text.DateFormat;
import java.util.Date;

public class GpsReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (ForegroundService.IS_SERVICE_RUNNING) {
                if (TextUtils.equals(intent.getAction(), "android.location.PROVIDERS_CHANGED")) {
                    boolean gpsEnabled = false;
                    boolean networkEnabled = false;

                    LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

                    if (locationManager != null) {
                        gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    } else {
                        // Without a location service nothing can be checked, so the broadcast is
                        // ignored.
                        return;
                    }
                    if (!Helper.GPS_DIALOG_SHOWN) {

                        try {
                            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                            // Location updates are removed and requested again so they follow the
                            // new provider settings.
                            MyGPSService.removeUpdates();
                            MyGPSService.updateRequests();

                            MyPreferences myPreferences = new MyPreferences(context);

                            // Only an order in status 4 gets a log record, filed under its trip id
                            // with the last known coordinates and time.
                            if (myPreferences.getOrderStatus() == 4) {
                                DateFormat df = DateFormat.getDateTimeInstance();
                                Date date = new Date();
                                String data = "----- LOCATION SETTINGS CHANGED -----\nGps Enabled : " + gpsEnabled;
                                data += "\nNetwork Enabled : " + networkEnabled;

                                data += "\nCurrent Location : " + Constant.LATITUDE_VALUE + "," + Constant.LONGITUDE_VALUE;
                                data += "\nCurrent Time : " + df.format(date);
                                Helper.writeDataToFile(data, myPreferences.getOrderInfo().getTripId());
                            }


                            if (!gpsEnabled) {
                                if (new MyPreferences(context).getIsHireme()) {
                                    Helper.showDialogForGPS(context);
                                }
                            }
                        } catch (Exception e) {
                            // Errors in this branch are printed and the broadcast ends without
                            // further action.
                            e.printStackTrace();
                        }

                    } else {
                        if (gpsEnabled) {
                            Helper.hideGpsDialog();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
