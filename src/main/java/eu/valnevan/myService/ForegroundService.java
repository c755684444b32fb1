/*
 * Keeps the driver app running as a foreground service with an ongoing notification and a Timer
 * that polls on a background thread. While no order is active and the main screen is closed, each
 * tick posts the driver's location, and a reply carrying a request stores the order and opens the
 * order screen. While the order status is 4, each tick rewrites the notification with distance and
 * minutes since boarding. Broadcast receivers open the order screen on a request broadcast and
 * open the main screen and stop the service on logout. Static context, preferences and
 * IS_SERVICE_RUNNING let the static updateNotification work only between onStartCommand and
 * onDestroy.
 */
package eu.valnevan.myService;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import eu.valnevan.activities.OrderActivity;
import eu.valnevan.activities.SlidingMain;
import eu.valnevan.driver.R;
import eu.valnevan.receivers.ConnectivityReceiver;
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
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ForegroundService extends Service {
    private static final String LOG_TAG = "ForegroundService";
    /**
     * Set in onStartCommand and cleared in onDestroy; updateNotification does nothing while it is
     * false.
     */
    public static boolean IS_SERVICE_RUNNING = false;
    /**
     * Static so the static updateNotification can build intents; it is set in onCreate.
     */
    private static Context context;

    @SuppressLint("StaticFieldLeak")
    private static MyPreferences myPreferences;
    private final MyBrodCastClass myBroadCast = new MyBrodCastClass();
    private final ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();
    /**
     * Formats with at most two decimals, so 5.0 prints "5" and 3.456 prints "3.46".
     */
    private final DecimalFormat df = new DecimalFormat("#0.##");
    private Timer timerOrderCheck;
    /**
     * Created when the service is constructed, on the main thread, so messages sent from the Timer
     * thread run their UI work there; what 1 opens the main screen and stops the service.
     */
    private final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    openMainAndStopService();
                    break;
                }
                case 2:
                    Helper.showToast(context, R.string.error_server_text);
                    break;
            }
        }
    };

    @Override
    public void onCreate() {
        context = this;
        myPreferences = new MyPreferences(context);
        // Stored in the shared Constant so updateNotification can post without a service instance.
        Constant.mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        super.onCreate();
    }

    @SuppressLint("InlinedApi")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        IS_SERVICE_RUNNING = true;
        try {
            myPreferences = new MyPreferences(context);
            Log.i("ValneVanDriver", LOG_TAG + ": Received Start Foreground Intent ");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Enters the foreground before the timer starts, so the first tick, which runs at once,
        // can already update notification 101.
        showNotification();
        updatePositionTimer();
        Helper.registerAppReceiver(this, myBroadCast, new IntentFilter("broadcast_request"));
        Helper.registerAppReceiver(this, myBroadCast, new IntentFilter("fromC2DM_LOGOUT"));
        registerReceiver(connectivityReceiver, new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION));
        // START_STICKY asks the system to restart the service after it is killed; the intent is
        // not read, so a null restart intent is fine.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // ///////////////// BROADCAST RECEIVER FOR REQUEST AND LOGOUT //////////////////////
    class MyBrodCastClass extends BroadcastReceiver {

        @SuppressWarnings("static-access")
        @Override
        public void onReceive(Context context, Intent intent) {
            // An action-less intent is ignored, which also keeps the string switch away from null.
            if (intent.getAction() == null)
                return;
            String action = intent.getAction();

            switch (action) {

                case "broadcast_request": {
                    Log.v("ValneVanDriver", "ForegroundService BROADCAST_FOR_REQUEST ");
                    // Only opens the order screen when the shared flag says it is not already
                    // open.
                    if (!Constant.IS_OPEN_ORDER_ACTIVITY) {
                        Intent in = new Intent(context, OrderActivity.class);
                        in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(in);
                    }
                    break;
                }
                case "fromC2DM_LOGOUT":
                    // Logout is handled only while the main screen is closed; the flag in Constant
                    // is set before the main screen is started.
                    if (!Constant.IS_OPEN_MAIN_ACTIVITY) {
                        Constant.NOTIFY_DRIVER_LOGOUT = true;
                        openMainAndStopService();
                    }
                    break;
            }
        }
    }

    private void showNotification() {
        try {
            Intent notificationIntent;
            // An order status of -1 means no order in progress throughout this service, so the tap
            // opens the main screen; any other status opens the order screen.
            if (myPreferences.getOrderStatus() != -1) {
                notificationIntent = new Intent(context,
                        OrderActivity.class);
            } else {
                notificationIntent = new Intent(context, SlidingMain.class);
            }
            PendingIntent pendingIntent = PendingIntent.getActivity(context,
                    0, notificationIntent, 0);
            // The title reflects the hire-me setting at start; later changes come only through
            // updateNotification.
            String title = myPreferences.getIsHireme() ? getString(R.string.you_are_online) : getString(R.string.you_are_offline);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "updates");
            builder.setContentTitle(title);
            builder.setSmallIcon(R.mipmap.ic_launcher);
            builder.setOnlyAlertOnce(true);
            builder.setContentIntent(pendingIntent);
            builder.setOngoing(true);
            builder.setSound(null);
            Notification notification = builder.build();

            // Id 101 is the same id updateNotification uses, so its notify calls replace this
            // notification rather than adding one.
            startForeground(101, notification);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces notification 101 with a new title and text; it is called from the Timer thread
     * while the status is 4.
     */
    public static void updateNotification(String title, String desc) {
        if (!IS_SERVICE_RUNNING) {
            return;
        }
        try {
            Intent notificationIntent = new Intent(context,
                    SlidingMain.class);
            if (myPreferences.getOrderStatus() != -1) {
                notificationIntent = new Intent(context,
                        OrderActivity.class);
            }
            PendingIntent pendingIntent = PendingIntent.getActivity(context,
                    0, notificationIntent, 0);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "updates");
            builder.setContentTitle(title);
            builder.setContentText(desc);
            builder.setSmallIcon(R.mipmap.ic_launcher);
            builder.setSound(null);
            builder.setOngoing(true);
            builder.setPriority(Notification.PRIORITY_MIN);
            builder.setOnlyAlertOnce(true);
            builder.setContentIntent(pendingIntent);
            Notification notification = builder.build();

            // Null before any onCreate has run, in which case nothing is posted.
            if (Constant.mNotificationManager != null) {
                Constant.mNotificationManager.notify(101, notification);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        IS_SERVICE_RUNNING = false;
        // The timer is cancelled first so no tick can update the notification after the service
        // leaves the foreground.
        stopTimer();
        ForegroundService.this.stopForeground(true);
        super.onDestroy();
        Log.i("ValneVanDriver", LOG_TAG + ": In onDestroy");
        // unregisterReceiver throws for a receiver that is not registered, as when the service is
        // destroyed before any start command; the catch lets onDestroy finish.
        try {
            unregisterReceiver(myBroadCast);
            unregisterReceiver(connectivityReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Nulling the field marks that no schedule is running, which updatePositionTimer also checks.
     */
    private void stopTimer() {
        if (timerOrderCheck != null) {
            timerOrderCheck.cancel();
            timerOrderCheck.purge();
            timerOrderCheck = null;
        }
    }

    /**
     * Replaces any running timer so only one polling schedule exists. The first tick runs at once,
     * then every 20,000 ms when hire-me is on or 120,000 ms when it is off; the period is fixed
     * when scheduled, so a later hire-me change applies only on the next start command.
     */
    private void updatePositionTimer() {
        try {
            if (timerOrderCheck != null) {
                timerOrderCheck.cancel();
                timerOrderCheck.purge();
                timerOrderCheck = null;
            }
            timerOrderCheck = new Timer();
            timerOrderCheck.schedule(new TimerTask() {
                @Override
                public void run() {
                    // An empty driver id means nobody is logged in, so the handler opens the main
                    // screen and stops the service on the main thread.
                    if (TextUtils.isEmpty(myPreferences.getDriverId())) {
                        handler.sendEmptyMessage(1);
                        return;
                    }

                    if (myPreferences.getOrderStatus() == -1
                            && !Constant.IS_OPEN_MAIN_ACTIVITY)
                        updateDriverLocation();
                    // Example: distance 5000 with conversion 1000 gives 5, and an onboard time
                    // 1,800,000 ms ago gives 1,800,000 / 60,000 = 30 minutes, so the text shows
                    // "5" in the stored unit and "30".
                    if (myPreferences.getOrderStatus() == 4) {
                        double distance = myPreferences.getDistance();
                        distance = distance / myPreferences.getDistanceConv();
                        long timeTaken = System.currentTimeMillis() - myPreferences.getOnBoardTime();
                        timeTaken = timeTaken / (1000 * 60);
                        String distanceText = getString(R.string.distance_val_new, df.format(distance), myPreferences.getDistanceUnit());
                        String txtTime = getString(R.string.time_val, df.format(timeTaken));
                        updateNotification(getString(R.string.onboard_text),
                                getString(R.string.onboard_travelled_msg, distanceText, txtTime));
                    }

                }
            }, 0, myPreferences.getIsHireme() ? 20 * 1000
                    : 120 * 1000);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Exception", "checkForOrder...." + e.toString());
        }
    }

    /**
     * <p>
     * method to update location to server
     * <p/>
     * <p>
     * at the same time server will respond with the
     * current request from a user, if any
     * </p>
     * </p>
     */

    private void updateDriverLocation() {
        // Sends the last position held in Constant, which other code keeps current; the reply may
        // carry a pending request.
        Map<String, String> params = new HashMap<>();
        params.put("longitude", String.valueOf(Constant.LONGITUDE_VALUE));
        params.put("latitude", String.valueOf(Constant.LATITUDE_VALUE));
        params.put("driver_id", myPreferences.getDriverId());
        ApiInterface apiService = ApiClient.getApiClient().create(ApiInterface.class);
        Call<UpdateLocationResponse> call = apiService.driverCheckNewOrder(params);
        call.enqueue(new Callback<UpdateLocationResponse>() {
            @Override
            public void onResponse(Call<UpdateLocationResponse> call, Response<UpdateLocationResponse> response) {
                // The body is null on an HTTP error; checkRequest treats that case as a server
                // error.
                UpdateLocationResponse serverResponse = response.body();
                checkRequest(serverResponse);
            }

            @Override
            public void onFailure(Call<UpdateLocationResponse> call, Throwable t) {
                t.printStackTrace();
                Helper.showToast(context, R.string.error_server_text);
                Helper.checkNoNetDialog(context);
            }
        });
    }

    /**
     * On success 1 it records the update time and hides the no-network dialog. A request is acted
     * on only when the order screen is closed: order info is stored, and if no local order is
     * active and the server status is 3 or more, trip progress is restored from the server,
     * keeping any arrival time already stored. The status is then saved and the order screen
     * opened, so a status 4 order resumed this way has its onboard time and distance for the
     * notification.
     */
    private void checkRequest(UpdateLocationResponse serverResponse) {
        if (serverResponse != null) {
            if (serverResponse.getSuccess() == 1) {
                myPreferences.setLastServerUpdateTime(System.currentTimeMillis());
                Helper.hideNoInternetConnectionDialog();
                if (serverResponse.getIsRequest() && !Constant.IS_OPEN_ORDER_ACTIVITY) {
                    myPreferences.setOrderInfo(serverResponse.getRecentRequest());
                    if (myPreferences.getOrderStatus() == -1
                            && serverResponse.getStatus() >= 3) {
                        if (myPreferences.getArrivedTime() == 0)
                            myPreferences.setArrivedTime(serverResponse.getRecentRequest().getArrivalTimeMillis());
                        myPreferences.setOldLocation(serverResponse.getRecentRequest().getLastLocation());
                        myPreferences.setDistance(serverResponse.getRecentRequest().getDistance());
                        myPreferences.setLastUpdateTime(serverResponse.getRecentRequest().getLastUpdTimeMillis());
                        myPreferences.setOnBoardTime(serverResponse.getRecentRequest().getOnboardTimeMillis());
                    }
                    myPreferences.setOrderStatus(serverResponse.getStatus());
                    Intent in = new Intent(ForegroundService.this, OrderActivity.class);
                    in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(in);
                }
            } else {
                // Any success value other than 1 only runs the no-network check, with no toast.
                Helper.checkNoNetDialog(ForegroundService.this);
            }
        } else {
            Helper.showToast(context, R.string.error_server_text);
            Helper.checkNoNetDialog(ForegroundService.this);
        }

    }

    /**
     * NEW_TASK is needed because the activity is started from a service, outside any activity's
     * task.
     */
    private void openMainAndStopService() {
        Intent startMain = new Intent(context, SlidingMain.class);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
        Helper.stopForegroundService(context);
    }

}
