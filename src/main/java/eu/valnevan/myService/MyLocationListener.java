/*
 * Tracks the device location for a driver, stores each usable fix in shared fields on Constant,
 * and during an order in status 4 adds up the distance driven from GPS fixes. Each accepted fix
 * can trigger a location upload to the server, limited to one every 10 seconds while distance is
 * being tracked. The saved previous location, first location, distance, stop times and last update
 * time live in MyPreferences, so calculateDistance and onLocationChanged share that state. The
 * server reply can broadcast a cancel event or refresh the stored order's available credit.
 */
package eu.valnevan.myService;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;

import eu.valnevan.bean.OrderDetailsBean;
import eu.valnevan.driver.R;
import eu.valnevan.rest.ApiClient;
import eu.valnevan.rest.ApiInterface;
import eu.valnevan.rest.response.UpdateLocationResponse;
import eu.valnevan.utils.Constant;
import eu.valnevan.utils.Helper;
import eu.valnevan.utils.Log;
import eu.valnevan.utils.MyPreferences;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class MyLocationListener implements LocationListener {
    private final Context context;
    private OrderDetailsBean orderDetailsBean = null;
    /**
     * Formats numbers with at most two decimals, for the trip log text only.
     */
    private final DecimalFormat df = new DecimalFormat("#0.##");
    private final MyPreferences myPreferences;
    private Location startLocation, prevLocation;
    /**
     * Log text for one fix: calculateDistance resets it and writeDataToFile appends to it and
     * writes it out.
     */
    private String data = "";

    MyLocationListener(Context context) {
        this.context = context;
        myPreferences = new MyPreferences(context);
    }

    @Override
    public void onLocationChanged(Location loc) {
        eu.valnevan.utils.Log.e("LOC: ", "UPDATED--- " + loc.toString());
        try {
            // Fixes with no accuracy value, or an accuracy radius of 500 m or more, are dropped
            // before any shared state changes.
            if (!loc.hasAccuracy() || loc.getAccuracy() >= 500) {
                return;
            }
            Constant.CURRENT_LOCATION = loc;
            Constant.LATITUDE_VALUE = loc.getLatitude();
            Constant.LONGITUDE_VALUE = loc.getLongitude();
            // The field keeps its last value when no order is stored, so it can still hold an
            // older order.
            if (myPreferences.getOrderInfo() != null) {
                orderDetailsBean = myPreferences.getOrderInfo();
            }
            // Distance is added for every GPS fix in status 4, before the throttle, so a fix that
            // is not uploaded still counts toward the total.
            if (myPreferences.getOrderStatus() == 4 && loc.getProvider().equals(LocationManager.GPS_PROVIDER)) {
                calculateDistance(loc);
                // A zero time means no earlier upload: it is stamped and the fix is sent.
                // Otherwise a fix less than 10 s after the last upload is not sent.
                if (myPreferences.getLastUpdateTime() == 0) {
                    myPreferences.setLastUpdateTime(System.currentTimeMillis());
                } else if ((System.currentTimeMillis() - myPreferences.getLastUpdateTime()) < 10 * 1000) {
                    return;
                }
            }

            // Every fix that gets this far restamps the time, also outside status 4, and
            // calculateDistance measures its time gap from this stamp.
            myPreferences.setLastUpdateTime(System.currentTimeMillis());
            String tripId = "";
            String customerId = "";
            // With status -1 the trip id stays empty, so the check below stops the upload.
            if (myPreferences.getOrderStatus() != -1) {
                if (orderDetailsBean != null) {
                    tripId = orderDetailsBean.getTripId();
                    customerId = orderDetailsBean.getCustomerId();
                }
            }
            if (TextUtils.isEmpty(tripId)) {
                return;
            }
            final Map<String, String> param = new HashMap<>();
            param.put("longitude", String.valueOf(Constant.LONGITUDE_VALUE));
            param.put("latitude", String.valueOf(Constant.LATITUDE_VALUE));
            param.put("driver_id", myPreferences.getDriverId());
            param.put("trip_id", tripId);
            param.put("customer_id", customerId);
            // Sends the running total kept in preferences, not the distance of this fix.
            param.put("distance", "" + myPreferences.getDistance());
            ApiInterface apiService = ApiClient.getApiClient().create(ApiInterface.class);
            Call<UpdateLocationResponse> call = apiService.driverUpdateLocation(param);
            call.enqueue(new Callback<UpdateLocationResponse>() {
                @Override
                public void onResponse(Call<UpdateLocationResponse> call, Response<UpdateLocationResponse> response) {
                    // The body is null when there is no parsed reply, and then nothing is done.
                    UpdateLocationResponse bean = response.body();
                    if (bean != null) {
                        if (bean.getSuccess() == 1) {
                            myPreferences.setLastServerUpdateTime(System.currentTimeMillis());
                            Helper.hideNoInternetConnectionDialog();
                        }
                        // Reloaded because other code may have changed the stored order since the
                        // request was sent.
                        orderDetailsBean = myPreferences.getOrderInfo();
                        if (myPreferences.getOrderInfo() != null) {
                            // Status 6 and 7 broadcast a cancel event and return before the credit
                            // update. If that alert is already shown, the code falls through and
                            // updates the credit.
                            if (bean.getStatus() == 6) {
                                if (!Constant.CANCEL_ALERT_SHOWN) {
                                    Constant.CANCEL_ALERT = "1";
                                    Intent cancelIntent = new Intent();
                                    cancelIntent.setAction("fromC2DM_Cancel");
                                    context.sendBroadcast(cancelIntent);
                                    return;
                                }
                            } else if (bean.getStatus() == 7) {
                                if (!Constant.CANCEL_DISPATCH_ALERT_SHOWN) {
                                    Intent cancelIntent = new Intent();
                                    cancelIntent.setAction("fromC2DM_DispatcherCancel");
                                    context.sendBroadcast(cancelIntent);
                                    return;
                                }
                            }

                            // Copies the credit from the reply into the stored order and saves it
                            // back.
                            if (orderDetailsBean != null) {
                                orderDetailsBean.setAvailableCredit(bean.getCredit());
                                myPreferences.setOrderInfo(orderDetailsBean);
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<UpdateLocationResponse> call, Throwable t) {
                    t.printStackTrace();
                    Helper.showToast(context, (R.string.error_server_text));
                }
            });
        } catch (Exception e) {
            // Any exception before the request is queued is logged and the fix is dropped.
            e.printStackTrace();
            eu.valnevan.utils.Log.e("Location Exception", e.toString());
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
        // Both provider callbacks remove and then request updates again through MyGPSService, so
        // the listening restarts with the new set of providers.
        Helper.showToast(context, "Enabled: " + provider);
        MyGPSService.removeUpdates();
        MyGPSService.updateRequests();
    }

    @Override
    public void onProviderDisabled(String provider) {
        Helper.showToast(context, "Disabled: " + provider);
        MyGPSService.removeUpdates();
        MyGPSService.updateRequests();
    }


    /**
     * Adds the distance between the saved previous fix and this one to the stored total. Under 2
     * m/s it opens a stop, and on moving again it adds that stop's length to the stopped time. A
     * jump over 300 m is limited to the distance the average speed would give. The first fix only
     * becomes the start and previous location.
     */
    private void calculateDistance(Location loc) {
        try {
            data = "\tNew Location Received\n";
            Constant.MY_ID = myPreferences.getDriverId();
            double speed = 0;
            double ds = 0;
            long tDiff = 0;
            // Read from preferences rather than the field, so the chain of fixes carries over when
            // a new listener is made.
            prevLocation = myPreferences.getOldLocation();
            if (prevLocation != null) {
                if (startLocation == null) {
                    startLocation = myPreferences.getFirstLocation();
                }
                ds = prevLocation.distanceTo(loc);


                if (ds < 0) {
                    ds = 1;
                }
                data += "Raw distance: " + df.format(ds);

                Log.i("Distance", "Distance: " + ds);

                tDiff = 0;
                // Seconds since the last upload stamp, which the 10 s throttle leaves unchanged
                // for skipped fixes. Example: last upload 25 s ago gives 25.
                if (myPreferences.getLastUpdateTime() != 0) {
                    tDiff = (System.currentTimeMillis() - myPreferences.getLastUpdateTime()) / 1000; // seconds;
                }
                if (loc.hasSpeed()) {
                    speed = loc.getSpeed();
                } else {
                    data += "\n No Speed...";
                }

                // When the fix has no speed, speed stays 0 and the fix counts as stopped. Example:
                // a stop opened at t and closed at t+30000 ms adds 30000 ms to the stopped time.
                if (speed >= 2) {

                    if (myPreferences.getCurrentStopTime() != 0) {

                        long stopDiff = System.currentTimeMillis() - myPreferences.getCurrentStopTime();
                        long totalStop = myPreferences.getStoppedTime();

                        totalStop += stopDiff;
                        myPreferences.setStoppedTime(totalStop);
                        myPreferences.setCurrentStopTime(0);
                    }
                } else {

                    if (myPreferences.getCurrentStopTime() == 0) {
                        myPreferences.setCurrentStopTime(System.currentTimeMillis());
                    }

                }
                // on a jump of more than 300 m, use the distance from the average speed if it is smaller

                if (ds > 300 && myPreferences.getLastUpdateTime() > 0) {
                    data += "\nDistance more then 300 --- Calculating avg distance";

                    //	duration in sec - stoppedTime in ms			=>	motion duration in seconds
                    long motionTime = (myPreferences.getLastUpdateTime() - myPreferences.getOnBoardTime()) / 1000 - myPreferences.getStoppedTime() / 1000;
                    // Motion time is the seconds from on board time to the last update, minus
                    // stopped seconds. Example: 600 s minus 120000 ms stopped gives 480 s; 2400 m
                    // total gives 5 m/s; tDiff 20 gives 100 m expected; a raw 450 m gives
                    // difference -350, so ds becomes 100.
                    if (motionTime > 0) {
                        double averageDistance = myPreferences.getDistance() / motionTime; // m/s

                        data += "\nOld Average distance : " + df.format(averageDistance);
                        data += "\nCurrent Average distance : " + tDiff + "s * " + averageDistance + "m = ";

                        averageDistance = averageDistance * tDiff;

                        data += df.format(averageDistance);

                        double difference = averageDistance - ds;

                        data += "\nDifference : " + df.format(difference);

                        if (difference < 0) {
                            data += "\nTaking avg distance instead of calculated : " + df.format(averageDistance);
                            ds = averageDistance;
                        } else {
                            data += "\nTaking calculated distance instead of average : " + df.format(ds);
                        }

                    }

                }

                // Only a positive distance is added to the total.
                if (ds > 0) {
                    myPreferences.setDistance(myPreferences.getDistance() + ds);
                }
            } else {
                // No previous fix: this one becomes the start and nothing is added.
                startLocation = loc;
                myPreferences.setFirstLocation(loc);
            }

            // Logged before prevLocation is replaced, so the report shows this step's old location
            // and raw distance.
            writeDataToFile(loc);
            prevLocation = loc;
            myPreferences.setOldLocation(loc);
        } catch (Exception e) {
            e.printStackTrace();
            Helper.showToast(context, e.toString());
        }

    }

    /**
     * Appends speed, new and old fix, step distance, total and distance from the start to the log
     * text, then writes it under the trip id of the held order.
     */
    private void writeDataToFile(Location loc) {
        String fixDetails = "";
        try {
            fixDetails = "\nCurrent Speed : \t" + df.format(loc.getSpeed());
            fixDetails += " m/sec";
            fixDetails += "\nNew Location : \t" + loc.toString();
            if (prevLocation != null) {
                fixDetails += "\nOld Location : \t" + prevLocation.toString();
                fixDetails += "\nCurrent Distance : \t" + df.format(prevLocation.distanceTo(loc));
                fixDetails += "meters";
            }
            fixDetails += "\nTotal Distance : \t" + df.format(myPreferences.getDistance());
            fixDetails += " meters";
            if (startLocation != null) {
                fixDetails += "\nFrom Start Distance : \t" + df.format(startLocation.distanceTo(loc));
                fixDetails += " meters";
            }

        } catch (Exception e) {
            e.printStackTrace();
            fixDetails += e.toString();
        }
        // Any exception text is kept in the log line instead of stopping the write.
        data += fixDetails;

        Helper.writeDataToFile(data, orderDetailsBean.getTripId());
    }


}
