package eu.valnevan.utils;

import android.app.NotificationManager;
import android.location.Location;
import android.view.View;

import eu.valnevan.bean.FutureBean;
import eu.valnevan.bean.GoogleKeyBean;
import eu.valnevan.bean.PrefsBean;
import eu.valnevan.bean.TaxiTypeBean;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide state shared by the screens and services: the last location, open-screen flags,
 * flags that replay a broadcast on resume, cached server data and GPS update intervals.
 */
public class Constant {

    public static NotificationManager mNotificationManager;

    // Last known position of the driver.
    public static double LATITUDE_VALUE = 0.0;
    public static double LONGITUDE_VALUE = 0.0;
    public static Location CURRENT_LOCATION;

    // Driver id used to name and upload the trip log files.
    public static String MY_ID = "";
    public static String CHILD_FOLDER = "";

    // Country settings of the driver.
    public static String CURRENCY = "";
    public static String DISTANCE_UNIT = "";
    public static DecimalFormat DEC_FORMAT = new DecimalFormat("#.##");

    // Data loaded from the server; PREFS stays null until the first load.
    public static PrefsBean PREFS;
    public static final List<TaxiTypeBean> TAXI_TYPES = new ArrayList<>();
    public static final List<GoogleKeyBean> GOOGLE_KEYS = new ArrayList<>();
    public static FutureBean FUTURE_REQUEST;

    public static int ORDER_STATUS = 0;
    public static String CANCEL_ALERT = "";

    // Minutes without a server answer before the no-internet dialog shows.
    public static double NO_NET_DIALOG_SHOW_DELAY = 2.0;

    public static long minTimeForGpsUpdates = 5000L;
    public static float minDistanceForGpsUpdates = 30f;

    // Zoom controls of the open map, and whether the camera follows the driver.
    public static View ZOOM_LAYOUT;
    public static boolean updatePosition = true;

    public static boolean IS_OPEN_MAIN_ACTIVITY = false;
    public static boolean IS_OPEN_ORDER_ACTIVITY = false;
    public static boolean IS_FUTURE_DETAIL_ACCEPT = false;
    public static boolean CANCEL_ALERT_SHOWN = false;
    public static boolean CANCEL_DISPATCH_ALERT_SHOWN = false;
    public static boolean SHOW_RATING_DIALOG = false;

    // Set when a push arrived while its screen was closed; the screen replays it on resume.
    public static boolean NOTIFY_FUTURE_REQUEST = false;
    public static boolean NOTIFY_ORDER_CANCEL = false;
    public static boolean NOTIFY_CUSTOMER_ONBOARD = false;
    public static boolean NOTIFY_DRIVER_LOGOUT = false;
    public static boolean NOTIFY_DISPATCHER_CANCEL_REQUESt = false;
    public static boolean NOTIFY_CUSTOMER_UPDATE_DESTINATION = false;
    public static boolean NOTIFY_UPDATE_ARRIVE_RANGE = false;
}
