/*
 * Static helpers for a driver app: Android UI feedback (toasts, a single shared progress dialog, a
 * no-network alert with sound, a GPS prompt), service start and stop, map geometry (polygon
 * centre, text markers, destination point, point-in-zone test), conversions between the server
 * timezone and the device timezone, and per-trip text logs uploaded through Retrofit. State is
 * kept in static fields, so every caller shares the same dialogs, audio player and current log
 * path. Trip logging runs in order: startFile names the file and writes a header, writeDataToFile
 * appends entries to that same file, and uploadTripFiles clears the name and sends every .txt file
 * in the log folder. The taxi type lookups read the shared Constant.TAXI_TYPES list, which
 * loadTaxiTypesFromDB fills from the local store.
 */
package eu.valnevan.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import eu.valnevan.activities.OrderActivity;
import eu.valnevan.activities.SlidingMain;
import eu.valnevan.activities.TaxiSpalashActivity;
import eu.valnevan.bean.LocationBean;
import eu.valnevan.bean.TaxiTypeBean;
import eu.valnevan.bean.ZoneBean;
import eu.valnevan.db.LocalStoreHelper;
import eu.valnevan.driver.MyApplication;
import eu.valnevan.driver.R;
import eu.valnevan.myService.ForegroundService;
import eu.valnevan.rest.ApiClient;
import eu.valnevan.rest.ApiInterface;
import eu.valnevan.rest.response.ServerResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Holds only static state and helpers, apart from getPolygonCenter and addText, which need an
 * instance.
 */
public class Helper {

    /**
     * Request code handed to the Play Services error dialog, so the activity's result callback can
     * tell which request came back.
     */
    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 2345;
    /**
     * Set to true once the GPS dialog is shown, and back to false when its button is pressed or
     * hideGpsDialog dismisses it; other code can read it to avoid stacking prompts.
     */
    public static boolean GPS_DIALOG_SHOWN = false;
    /**
     * The one progress dialog shared by all callers; showProgressDialog replaces it and
     * hideProgressDialog clears it.
     */
    private static ProgressDialog progressDialog;
    /**
     * Plays the alert sound for the no-network dialog; it is created on first use and then reused.
     */
    private static AudioPlayer audioPlayer;
    /**
     * Each reference is non-null only while its dialog is considered open, which keeps a second
     * copy from being built.
     */
    private static AlertDialog noInternetDialog, gpsDialog;
    /**
     * Absolute path of the current trip log; the empty string means no trip file is open yet.
     */
    private static String fileName = "";

    public static int dpToPx(Context context, int value) {
        // Scales by horizontal dpi over the default 160 dpi: with xdpi 320, a value of 10 becomes
        // round(10 * 2.0) = 20.
        return Math.round(value * (context.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Returns the plain average of the vertices, not an area-weighted centroid: (0,0), (0,2),
     * (2,2), (2,0) gives (1,1). An empty array divides 0 by 0 and yields NaN coordinates.
     */
    public LatLng getPolygonCenter(LocationBean[] poly) {
        double[] centroid = {0.0, 0.0};

        for (LocationBean point : poly) {
            centroid[0] += point.getLocationLatitude();
            centroid[1] += point.getLocationLongitude();
        }

        centroid[0] = centroid[0] / poly.length;
        centroid[1] = centroid[1] / poly.length;

        return new LatLng(centroid[0], centroid[1]);
    }

    /**
     * Returns null without touching the map when the context, location or text is null or the font
     * size is not positive.
     */
    public Marker addText(Context context, GoogleMap map, LatLng location, String text, int padding, int fontSize) {
        if (context == null || location == null || text == null || fontSize <= 0) {
            return null;
        }

        TextView textView = new TextView(context);
        textView.setText(text);
        // TextView measures this size in scaled pixels, so the text follows the user's font scale.
        textView.setTextSize(fontSize);
        Paint paintText = textView.getPaint();
        Rect boundsText = new Rect();
        // Measures the exact ink bounds of the text; the bitmap is sized from these bounds plus
        // padding.
        paintText.getTextBounds(text, 0, textView.length(), boundsText);
        paintText.setTextAlign(Paint.Align.CENTER);
        Bitmap.Config conf = Bitmap.Config.ARGB_8888;
        // Padding is added on every side: bounds of 100 x 20 with padding 4 give a 108 x 28
        // bitmap.
        Bitmap bmpText = Bitmap.createBitmap(boundsText.width() + 2 * padding, boundsText.height() + 2 * padding, conf);
        Canvas canvasText = new Canvas(bmpText);
        paintText.setColor(Color.BLACK);
        // With centre alignment, x is the middle of the bitmap; the baseline sits padding plus the
        // descent (bounds.bottom) above the bottom edge, so descenders stay inside.
        canvasText.drawText(text, canvasText.getWidth() / 2.0f, canvasText.getHeight() - padding - boundsText.bottom, paintText);

        MarkerOptions markerOptions = new MarkerOptions()
                .position(location)
                .icon(BitmapDescriptorFactory.fromBitmap(bmpText))
                .anchor(0.5f, 1);

        return map.addMarker(markerOptions);
    }

    /**
     * Any value other than 1 gives the end of day: ("X", 1) gives "X 00:00:00", and ("X", 0) gives
     * "X 23:59:59".
     */
    public static String appendTime(String date, int startOfDay) {
        if (startOfDay == 1)
            return date + " 00:00:00";
        else
            return date + " 23:59:59";
    }

    /**
     * Turns a device-local "yyyy-MM-dd HH:mm:ss" string into server wall time; on any failure the
     * input comes back unchanged.
     */
    public static String getServerTime(String date) {
        try {
            String timezone = "UTC";
            try {
                // The server timezone comes from preferences, and UTC is kept if reading it fails;
                // an unknown ID makes TimeZone.getTimeZone fall back to GMT.
                timezone = Constant.PREFS.getServerTimezone();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Parsed in the device timezone, so the instant equals the local wall time minus the
            // local offset.
            Date localDate = dateFormat.parse(date);
            TimeZone fromTimezone = TimeZone.getDefault();
            TimeZone toTimezone = TimeZone.getTimeZone(timezone);

            Calendar fromCal = Calendar.getInstance();
            fromCal.setTimeZone(fromTimezone);
            fromCal.setTime(localDate);
            // Removing the local raw offset and then adding the server offset means that, once
            // formatted in the device zone again, the wall time is shifted by (server minus
            // local): 12:00:00 at +02:00 with a UTC server gives 10:00:00.
            fromCal.add(Calendar.MILLISECOND, -1 * fromTimezone.getRawOffset());
            // The DST checks use the shifted instant, so near a DST change the result can be off
            // by the DST amount.
            if (fromTimezone.inDaylightTime(fromCal.getTime())) {
                fromCal.add(Calendar.MILLISECOND, -1 * fromCal.getTimeZone().getDSTSavings());
            }
            fromCal.add(Calendar.MILLISECOND, toTimezone.getRawOffset());
            if (toTimezone.inDaylightTime(fromCal.getTime())) {
                fromCal.add(Calendar.MILLISECOND, toTimezone.getDSTSavings());
            }
            return dateFormat.format(fromCal.getTime());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * The reverse of getServerTime: server wall time in, device wall time out, with the same
     * raw-offset-then-DST steps; 10:00:00 on a UTC server becomes 12:00:00 on a +02:00 device.
     */
    public static String convertTimeToLocal(String date) {
        try {
            String timezone = "UTC";
            try {
                timezone = Constant.PREFS.getServerTimezone();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // The parse again uses the device zone; the setTimeZone call just below changes
            // neither the instant nor how sdf formats.
            Date serverDate = sdf.parse(date);
            TimeZone tz = TimeZone.getTimeZone(timezone);
            TimeZone local = TimeZone.getDefault();
            Calendar cal = Calendar.getInstance();
            cal.setTimeZone(tz);
            cal.setTime(serverDate);
            // Net shift is local minus server offset; the DST steps only add or remove the savings
            // when the shifted instant falls in daylight time.
            cal.add(Calendar.MILLISECOND, -1 * tz.getRawOffset());
            if (tz.inDaylightTime(cal.getTime())) {
                cal.add(Calendar.MILLISECOND, -1 * cal.getTimeZone().getDSTSavings());
            }
            cal.add(Calendar.MILLISECOND, local.getRawOffset());
            if (local.inDaylightTime(cal.getTime())) {
                cal.add(Calendar.MILLISECOND, local.getDSTSavings());
            }
            return sdf.format(cal.getTime());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Same conversion as convertTimeToLocal, but keeps only the 12-hour time with an AM/PM marker,
     * so 10:00:00 at UTC becomes "12:00 PM" on a +02:00 device.
     */
    public static String convertDateTimeToLocalTime(String date) {
        try {
            String timezone = "UTC";
            try {
                timezone = Constant.PREFS.getServerTimezone();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date serverDate = sdf.parse(date);
            TimeZone tz = TimeZone.getTimeZone(timezone);
            TimeZone local = TimeZone.getDefault();
            Calendar cal = Calendar.getInstance();
            cal.setTimeZone(tz);
            cal.setTime(serverDate);
            cal.add(Calendar.MILLISECOND, -1 * tz.getRawOffset());
            if (tz.inDaylightTime(cal.getTime())) {
                cal.add(Calendar.MILLISECOND, -1 * cal.getTimeZone().getDSTSavings());
            }
            cal.add(Calendar.MILLISECOND, local.getRawOffset());
            if (local.inDaylightTime(cal.getTime())) {
                cal.add(Calendar.MILLISECOND, local.getDSTSavings());
            }
            SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");
            return timeFormat.format(cal.getTime());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Same conversion as convertTimeToLocal, but keeps only the date, so a shift across midnight
     * moves the day: 23:30:00 at UTC becomes the next day on a +02:00 device.
     */
    public static String convertDateTimeToLocalDate(String date) {
        try {
            String timezone = "UTC";
            try {
                timezone = Constant.PREFS.getServerTimezone();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date serverDate = sdf.parse(date);
            TimeZone tz = TimeZone.getTimeZone(timezone);
            TimeZone local = TimeZone.getDefault();
            Calendar cal = Calendar.getInstance();
            cal.setTimeZone(tz);
            cal.setTime(serverDate);
            cal.add(Calendar.MILLISECOND, -1 * tz.getRawOffset());
            if (tz.inDaylightTime(cal.getTime())) {
                cal.add(Calendar.MILLISECOND, -1 * cal.getTimeZone().getDSTSavings());
            }
            cal.add(Calendar.MILLISECOND, local.getRawOffset());
            if (local.inDaylightTime(cal.getTime())) {
                cal.add(Calendar.MILLISECOND, local.getDSTSavings());
            }
            SimpleDateFormat dateOnlyFormat = new SimpleDateFormat("yyyy-MM-dd");
            return dateOnlyFormat.format(cal.getTime());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Same conversion with a 12-hour output that keeps the date; only ParseException is caught
     * here, so other exceptions reach the caller.
     */
    public static String convertTimeToLocal12Hrs(String date) {
        try {
            String timezone = "UTC";
            try {
                timezone = Constant.PREFS.getServerTimezone();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm a");
            Date serverDate = sdf.parse(date);
            TimeZone tz = TimeZone.getTimeZone(timezone);
            TimeZone local = TimeZone.getDefault();
            Calendar cal = Calendar.getInstance();
            cal.setTimeZone(tz);
            cal.setTime(serverDate);
            cal.add(Calendar.MILLISECOND, -1 * tz.getRawOffset());
            if (tz.inDaylightTime(cal.getTime())) {
                cal.add(Calendar.MILLISECOND, -1 * cal.getTimeZone().getDSTSavings());
            }
            cal.add(Calendar.MILLISECOND, local.getRawOffset());
            if (local.inDaylightTime(cal.getTime())) {
                cal.add(Calendar.MILLISECOND, local.getDSTSavings());
            }
            return outputFormat.format(cal.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Builds text such as "1" + day_text + "2" + hours_text + "5" + minutes_text for an event 1
     * day, 2 hours and 5 minutes ahead; the event string is read in the device timezone.
     */
    public static String timeDifferenceFromNow(String eventTime, Context context) {
        long days = 0, hours = 0, minutes = 0;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date eventDate = sdf.parse(eventTime);
            Date now = new Date();
            // A past event gives a negative difference, and TimeUnit truncates toward zero, so
            // each part comes out negative and takes the plural text.
            long timeDiff = eventDate.getTime() - now.getTime();
            days = TimeUnit.MILLISECONDS.toDays(timeDiff);
            hours = TimeUnit.MILLISECONDS.toHours(timeDiff) - TimeUnit.DAYS.toHours(days);
            // Minutes left over within the current hour: 125 minutes in total minus 2 whole hours
            // gives 5.
            minutes = TimeUnit.MILLISECONDS.toMinutes(timeDiff) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(timeDiff));

        } catch (ParseException e) {
            e.printStackTrace();
        }
        // A parse failure leaves all three counts at 0, so the result is just "0" plus the minutes
        // text.
        String value = "";
        if (days != 0) {
            if (days == 1)
                value = days + context.getString(R.string.day_text);
            else
                value = days + context.getString(R.string.days_text);
        }

        if (hours != 0) {
            if (hours == 1)
                value = value + hours + context.getString(R.string.hour_text);
            else
                value = value + hours + context.getString(R.string.hours_text);
        }

        // Minutes are always appended, even when zero; days and hours are left out when zero.
        if (minutes == 1)
            value = value + minutes + context.getString(R.string.minute_text);
        else
            value = value + minutes + context.getString(R.string.minutes_text);

        return value;
    }

    /**
     * Formats today shifted by days (which may be negative) with the given pattern; DAY_OF_YEAR
     * addition rolls over into the next or previous year.
     */
    public static String getCalculatedDate(String dateFormat, int days) {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat s = new SimpleDateFormat(dateFormat);
        cal.add(Calendar.DAY_OF_YEAR, days);
        return s.format(new Date(cal.getTimeInMillis()));
    }

    /**
     * Returns a Calendar set to now, shifted by the given number of days, keeping the current time
     * of day.
     */
    public static Calendar getCalculatedDate(int days) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, days);
        return cal;
    }

    /**
     * Exceptions from Toast are swallowed, so a failed toast never breaks the caller.
     */
    public static void showToast(Context context, String str) {
        try {
            Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showToast(Context context, int resId) {
        showToast(context, context.getString(resId));
    }

    public static void showProgressDialog(Context context) {
        showProgressDialog(context, R.string.please_wait, 0);
    }

    public static void showProgressDialog(Context context, int txtId) {
        showProgressDialog(context, txtId, 0);
    }

    /**
     * Any earlier dialog is dismissed first, so only one progress dialog exists at a time. A
     * titleId of 0 means no title, and the dialog cannot be cancelled by the user.
     */
    public static void showProgressDialog(Context context, int txtId, int titleId) {
        hideProgressDialog();
        try {
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(context.getString(txtId));
            if (titleId != 0) {
                progressDialog.setTitle(context.getString(titleId));
            }
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void hideProgressDialog() {
        try {
            // Loops until the dialog reports it is no longer showing, then drops the reference so
            // the next show builds a fresh dialog.
            while (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any exception from show is ignored, so a dialog that can't be shown simply doesn't appear.
     */
    public static void showAlert(AlertDialog dialog) {
        try {
            dialog.show();
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * Builds a one-button dialog titled with the app name; the OK button has no listener beyond
     * the default dismiss.
     */
    public static void showAlert(Context context, String message) {
        try {
            new AlertDialog.Builder(context)
                    .setTitle(R.string.app_name)
                    .setMessage(message)
                    .setPositiveButton(R.string.ok_text, null)
                    .show();
        } catch (Exception e) {
            // ignored
        }
    }

    public static void showAlert(Context context, int resId) {
        showAlert(context, context.getString(resId));
    }

    /**
     * Matches by fully qualified class name among the services ActivityManager reports; any
     * exception counts as not running.
     */
    private static boolean isServiceRunning(Context context, String serviceName) {
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager != null) {
                for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                    if (service.service.getClassName().equals(serviceName)) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Exception e) {
            // ignored
        }
        return false;
    }

    /**
     * Starts the service only when it is not already listed as running, so calling this repeatedly
     * sends at most one start while the service is up.
     */
    public static void startService(Context context, Class serviceClass) {
        if (!Helper.isServiceRunning(context, serviceClass.getName())) {
            Intent service = new Intent();
            service.setClass(context, serviceClass);
            context.startService(service);
        }
    }

    /**
     * Only this app's broadcasts reach the receiver: from Android 13 through RECEIVER_NOT_EXPORTED,
     * before that through a signature permission that only this app holds.
     */
    public static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // The permission name is derived from the package name, and the null scheduler
            // delivers broadcasts on the main thread.
            context.registerReceiver(receiver, filter, context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    /**
     * Sends a stop only when the service is listed as running.
     */
    public static void stopService(Context context, Class serviceClass) {
        if (Helper.isServiceRunning(context, serviceClass.getName())) {
            Intent service = new Intent();
            service.setClass(context, serviceClass);
            context.stopService(service);
        }
    }

    /**
     * Loads only when the shared list is empty, so repeated calls don't add duplicates;
     * getTaxiType reads this list.
     */
    public static void loadTaxiTypesFromDB(Context context) {
        try {
            if (Constant.TAXI_TYPES.size() == 0) {
                List<TaxiTypeBean> taxiTypes = LocalStoreHelper.getInstance(context).fetchTaxiTypeData();
                Constant.TAXI_TYPES.addAll(taxiTypes);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Acts only when the app is in the hire-me state and the last server update is at least
     * NO_NET_DIALOG_SHOW_DELAY minutes old.
     */
    public static void checkNoNetDialog(Context context) {
        try {
            MyPreferences pref = new MyPreferences(context);
            long diff = System.currentTimeMillis() - pref.getLastServerUpdateTime();
            // Milliseconds are converted to minutes: a gap of 150000 ms gives 2.5, which passes a
            // delay of 2.0.
            double elapsedTime = diff / 60000.0;

            if (elapsedTime >= Constant.NO_NET_DIALOG_SHOW_DELAY && pref.getIsHireme()) {
                // An Activity context can host the dialog; any other context opens SlidingMain in
                // a new task instead.
                if (context instanceof Activity) {
                    showNoInternetConnectionDialog(context);
                } else {
                    Intent startMain = new Intent(context, SlidingMain.class);
                    startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(startMain);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the dialog only when none is open, then shows it and starts the background sound,
     * which the OK button or hideNoInternetConnectionDialog stops.
     */
    private static void showNoInternetConnectionDialog(Context context) {
        try {
            if (noInternetDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(context.getString(R.string.app_name));
                builder.setMessage(context.getString(R.string.no_net_dialog_msg));
                builder.setPositiveButton(R.string.ok_text, (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                    noInternetDialog = null;
                    // After the user acknowledges, the delay drops to 0, so the next check shows
                    // the dialog again as soon as updates are still stale;
                    // hideNoInternetConnectionDialog restores 2.0.
                    Constant.NO_NET_DIALOG_SHOW_DELAY = 0.0;
                    if (audioPlayer != null) {
                        try {
                            audioPlayer.stop();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
                try {
                    noInternetDialog = builder.create();
                    noInternetDialog.show();
                    if (audioPlayer == null) {
                        audioPlayer = new AudioPlayer();
                    }
                    audioPlayer.play(context, R.raw.noti_background, true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Called when the connection is back: resets the delay to 2 minutes, closes the dialog if open
     * and stops the sound.
     */
    public static void hideNoInternetConnectionDialog() {
        Constant.NO_NET_DIALOG_SHOW_DELAY = 2.0;
        if (noInternetDialog != null) {
            noInternetDialog.dismiss();
            noInternetDialog = null;
        }
        if (audioPlayer != null) {
            audioPlayer.stop();
        }
    }

    /**
     * Starts a trip log: it always replaces fileName with tripId_MY_ID.txt in the log folder and
     * appends a header with provider states, the caller's data, the accept location and time, and
     * pickup details.
     */
    public static void startFile(Context context, String tripId, String data) {
        try {
            String strLine = "-------ACCEPTED TRIP " + tripId + "---------";

            MyPreferences pref = new MyPreferences(context);

            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            boolean gpsEnabled = false, networkEnabled = false;

            if (lm != null) {
                // Records whether the GPS and network location providers are enabled when the trip
                // is accepted.
                gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                strLine += "\n\t LOCATION SETTINGS ";
                strLine += "\nGps Enabled : " + gpsEnabled;
                strLine += "\nNetwork Enabled : " + networkEnabled;
            }

            if (TextUtils.isEmpty(Constant.CHILD_FOLDER)) {
                // When no folder is set yet, logs default to a "Dist" folder under the app's
                // external files directory.
                Constant.CHILD_FOLDER = MyApplication.getInstance().getExternalFilesDir(null) + File.separator + "Dist";
            }
            Helper.fileName = tripId + "_" + Constant.MY_ID + ".txt";
            Helper.fileName = new File(Constant.CHILD_FOLDER, fileName).getAbsolutePath();

            strLine += data;
            strLine += "\nAccept Location : " + Constant.LATITUDE_VALUE + "," + Constant.LONGITUDE_VALUE;

            DateFormat dateFormat = DateFormat.getDateTimeInstance();
            Date date = new Date();
            strLine += "\nAccept Time : " + dateFormat.format(date);
            strLine += "\nPickup Distance : " + pref.getPickupDistance();

            int pickupTime = 0;
            try {
                double time = Double.parseDouble(pref.getEstimatedPickupTime());
                // The stored estimate is divided by 60 and truncated: "150" gives 2.5, written as
                // 2. A value that can't be parsed leaves 0.
                pickupTime = (int) (time / 60.0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            strLine += "\nPickup Time : " + pickupTime;

            byte[] bytes = strLine.getBytes();
            // Append mode keeps any earlier content if a file with the same trip and driver
            // already exists.
            try (FileOutputStream out = new FileOutputStream(Helper.fileName, true)) {
                out.write(bytes);
                out.flush();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Once fileName is set, every later call appends to that same file, whatever tripId is passed,
     * until uploadTripFiles ends it. Files are always opened in append mode, so earlier entries are
     * kept.
     */
    public static void writeDataToFile(String data, String tripId) {
        try {
            if (TextUtils.isEmpty(Constant.CHILD_FOLDER)) {
                Constant.CHILD_FOLDER = MyApplication.getInstance().getExternalFilesDir(null) + File.separator + "Dist";
            }

            // The file is named only when none is open, so an entry for a different trip still
            // goes to the open trip's file.
            if (fileName.equals("")) {
                fileName = tripId + "_" + Constant.MY_ID + ".txt";
                fileName = new File(Constant.CHILD_FOLDER, fileName).getAbsolutePath();
            }

            StringBuilder mylogs = new StringBuilder();
            // The blank line separates entries; each entry is followed by its write time in the
            // device's default date-time format.
            mylogs.append("\n\n" + data);
            DateFormat dateFormat = DateFormat.getDateTimeInstance();
            Date date = new Date();
            mylogs.append("\nUpdateTime : " + dateFormat.format(date));
            byte[] bytes = mylogs.toString().getBytes();

            try (FileOutputStream out = new FileOutputStream(fileName, true)) {
                out.write(bytes);
                out.flush();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void uploadTripFiles() {
        // The trip's file is ended: the next trip's log starts under its own name.
        fileName = "";
        try {
            File destination = new File(Constant.CHILD_FOLDER);
            ArrayList<String> fileList = new ArrayList<>();

            if (destination.isDirectory()) {
                String[] files = destination.list();
                if (files != null && files.length > 0) {
                    for (String file : files) {
                        // Only .txt files are sent, so any other file in the folder is left alone.
                        if (file.endsWith(".txt"))
                            fileList.add(file);
                    }
                }
            }
            Log.i("FilesUpload", "Text Files Count : " + fileList.size());

            if (fileList.size() > 0) {
                for (int i = 0; i < fileList.size(); i++) {
                    final File tripFile = new File(Constant.CHILD_FOLDER, fileList.get(i));
                    // Each file goes up as a multipart part named "file", along with its name and
                    // the driver ID as plain-text fields.
                    RequestBody requestFile = RequestBody.create(MediaType.parse("text/*"), tripFile);
                    MultipartBody.Part body = MultipartBody.Part.createFormData("file", tripFile.getName(), requestFile);
                    RequestBody fileNameBody = RequestBody.create(MediaType.parse("text/plain"), tripFile.getName());
                    RequestBody driverId = RequestBody.create(MediaType.parse("text/plain"), Constant.MY_ID);

                    Call<ServerResponse> call = ApiClient.getFileClient().create(ApiInterface.class).uploadFile(body, fileNameBody, driverId);
                    // The calls run asynchronously and in parallel; the loop does not wait for any
                    // of them to finish.
                    call.enqueue(new Callback<ServerResponse>() {
                        @Override
                        public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                            ServerResponse serverResponse = response.body();
                            if (serverResponse != null && serverResponse.getSuccess() == 1) {
                                // The local file is deleted only when the server reports success
                                // 1; otherwise it stays and is sent again on the next call.
                                tripFile.delete();
                            }
                            // The shared progress dialog is hidden after each response, whatever
                            // its outcome.
                            hideProgressDialog();
                        }

                        @Override
                        public void onFailure(Call<ServerResponse> call, Throwable t) {
                            t.printStackTrace();
                        }
                    });
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds a non-cancellable prompt; its button reopens OrderActivity when an order status is
     * stored (any value but -1), otherwise SlidingMain, clearing the task.
     */
    public static void showDialogForGPS(Context context) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppTheme_MaterialDialogTheme);
            builder.setTitle(R.string.app_name);
            builder.setMessage(R.string.msg_enable_gps);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.turn_on_text, (dialogInterface, i) -> {
                Intent gpsIntent;
                MyPreferences pref = new MyPreferences(context);
                if (pref.getOrderStatus() != -1) {
                    gpsIntent = new Intent(context, OrderActivity.class);
                } else {
                    gpsIntent = new Intent(context, SlidingMain.class);
                }
                gpsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(gpsIntent);
                GPS_DIALOG_SHOWN = false;
            });
            gpsDialog = builder.create();

            Window window = gpsDialog.getWindow();
            // Without a window nothing is shown, and GPS_DIALOG_SHOWN keeps its previous value.
            if (window == null) return;

            WindowManager.LayoutParams layoutParams = window.getAttributes();

            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.copyFrom(layoutParams);

            float widthDp = 280f;
            // Converts 280 dp to pixels with the display metrics, so the dialog has the same
            // physical width on any screen density.
            params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, widthDp, context.getResources().getDisplayMetrics());
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
            // The system alert window type lets the dialog appear above other apps, not only on
            // the given context's activity.
            window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            gpsDialog.show();
            GPS_DIALOG_SHOWN = true;

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Does nothing unless the dialog is showing; in that case the reference is kept.
     */
    public static void hideGpsDialog() {
        if (gpsDialog != null && gpsDialog.isShowing()) {
            GPS_DIALOG_SHOWN = false;
            gpsDialog.dismiss();
            gpsDialog = null;
        }
    }

    /**
     * Fire and forget: the response is not acted on.
     */
    public static void sendMessage(String driverId, String customerId, String tripId, String type) {
        // The four values go to the server as a map under these field names.
        Map<String, String> params = new HashMap<>();
        params.put("type", type);
        params.put("customer_id", customerId);
        params.put("driver_id", driverId);
        params.put("trip_id", tripId);
        Call<ServerResponse> call = ApiClient.getApiClient().create(ApiInterface.class).sendMessage(params);
        call.enqueue(new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }

    /**
     * Great-circle destination on a sphere of radius 6371 km. distanceKm is in km and brng is in degrees
     * with 0 meaning north. From (0, 0), bearing 90 and 111.19 km (1° of arc) gives about (0, 1).
     * The result longitude is not wrapped here.
     */
    public static LatLng getDestinationPoint(LatLng source, double brng, double distanceKm) {
        double radius = 6371.0;
        double bearing = Math.toRadians(brng);
        double latitude = Math.toRadians(source.latitude);
        double longitude = Math.toRadians(source.longitude);
        // Standard spherical formula; asin keeps the latitude within -90 to 90 degrees.
        double lat2 = Math.asin(Math.sin(latitude) * Math.cos(distanceKm / radius) + Math.cos(latitude) * Math.sin(distanceKm / radius) * Math.cos(bearing));
        double lon2 = longitude + Math.atan2(Math.sin(bearing) * Math.sin(distanceKm / radius) * Math.cos(latitude), Math.cos(distanceKm / radius) - Math.sin(latitude) * Math.sin(lat2));

        // A NaN input, such as a NaN bearing or distance, gives NaN coordinates, and then null is
        // returned instead of an invalid LatLng.
        if (Double.isNaN(lat2) || Double.isNaN(lon2)) {
            return null;
        }
        return new LatLng(Math.toDegrees(lat2), Math.toDegrees(lon2));
    }

    /**
     * Relies on the service's own static flag instead of querying ActivityManager as startService
     * does.
     */
    public static void startForeGroundService(Context context) {
        if (!ForegroundService.IS_SERVICE_RUNNING) {
            context.startService(new Intent(context, ForegroundService.class));
        }
    }

    public static void stopForegroundService(Context context) {
        if (ForegroundService.IS_SERVICE_RUNNING) {
            context.stopService(new Intent(context, ForegroundService.class));
        }
    }

    @SuppressLint("HardwareIds")
    public static String getUniqueID(Context context) {
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            new AlertDialog.Builder(context)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.permission_request_msg)
                    .setPositiveButton(R.string.ok_text, (dialog, which) -> {
                        ((Activity) context).finish();
                        context.startActivity(new Intent(context, TaxiSpalashActivity.class));
                    })
                    .show();
            return "";
        }
        // The telephony device ID is used when present; otherwise the secure ANDROID_ID is
        // returned.
        return tm.getDeviceId() != null ? tm.getDeviceId() : Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Returns true only when Play Services is available. A resolvable problem shows the library's
     * non-cancellable dialog, which needs an Activity context; any other problem shows a toast
     * with the library's error text.
     */
    public static boolean checkPlayServices(Context context) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                Dialog dialog = apiAvailability.getErrorDialog((Activity) context, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST);
                dialog.setCancelable(false);
                dialog.show();
            } else {
                showToast(context, apiAvailability.getErrorString(resultCode));
            }
            return false;
        }
        return true;
    }

    /**
     * Logs the zone ID and returns true when the point is inside the zone's polygon.
     */
    public static boolean checkInZone(ZoneBean zoneBean, double latitude, double longitude) {
        boolean isInZone = Helper.pointInPolygon(zoneBean.getLocations(), latitude, longitude);
        if (isInZone) {
            Log.i("Zone Id: ", "" + zoneBean.getZoneId());
            return true;
        }
        return false;
    }

    // Ray casting: counts polygon edges crossed along the latitude axis at the given longitude.
    private static boolean pointInPolygon(LocationBean[] polygon, double latitude, double longitude) {
        boolean result = false;
        // j trails i by one vertex, starting at the last, so each edge from vertex j to vertex i
        // is checked once, including the closing edge. An empty polygon skips the loop and returns
        // false.
        int j = polygon.length - 1;
        for (int i = 0; i < polygon.length; i++) {
            // Exactly one endpoint lies below the longitude, so the two longitudes differ and the
            // division below cannot be by zero.
            if ((polygon[i].getLocationLongitude() < longitude && polygon[j].getLocationLongitude() >= longitude)
                    || (polygon[j].getLocationLongitude() < longitude && polygon[i].getLocationLongitude() >= longitude)) {

                // Interpolates the edge's latitude at this longitude and toggles when it lies
                // below the point. For the square (0,0), (0,2), (2,2), (2,0) and the point (1,1),
                // only the lower edge, at latitude 0, counts, so the result is true.
                if (polygon[i].getLocationLatitude() + (longitude - polygon[i].getLocationLongitude()) /
                        (polygon[j].getLocationLongitude() - polygon[i].getLocationLongitude())
                        * (polygon[j].getLocationLatitude() - polygon[i].getLocationLatitude()) < latitude) {
                    result = !result;
                }
            }
            j = i;
        }
        return result;
    }

    /**
     * Returns the list index of the matching type, or -1 when none matches; each stored ID is
     * parsed as an int for the comparison.
     */
    public static int getTaxiType(int typeId) {
        for (int i = 0; i < Constant.TAXI_TYPES.size(); i++) {
            if (typeId == Integer.parseInt(Constant.TAXI_TYPES.get(i).getId()))
                return i;
        }
        return -1;
    }

    /**
     * The argument must parse as an int; when no type matches, an empty TaxiTypeBean is returned
     * instead of null.
     */
    public static TaxiTypeBean getTaxiType(String taxiType) {
        int typeId = Integer.parseInt(taxiType);

        for (int i = 0; i < Constant.TAXI_TYPES.size(); i++) {
            if (typeId == Integer.parseInt(Constant.TAXI_TYPES.get(i).getId()))
                return Constant.TAXI_TYPES.get(i);
        }
        return new TaxiTypeBean();
    }

}
