/*
 * Drives the app's background services under Robolectric against the local test server. The tests
 * cover the online foreground service and its poll, the GPS service's upload, trip log and
 * listener handling, and the ring service's player handling. Each test first sets the shared state
 * in Constant and MyPreferences that the services read, then steps the main looper through
 * waitFor. The broadcast helper sends a system action and drains the looper. The fix helper feeds
 * one GPS location, waits until the app has stored it, then destroys that service instance so the
 * next call starts a fresh one.
 */
package eu.valnevan;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import eu.valnevan.activities.LoginActivity;
import eu.valnevan.activities.OrderActivity;
import eu.valnevan.bean.OrderDetailsBean;
import eu.valnevan.driver.MyApplication;
import eu.valnevan.driver.R;
import eu.valnevan.myService.AudioPlayerSvc;
import eu.valnevan.myService.ForegroundService;
import eu.valnevan.myService.MyGPSService;
import eu.valnevan.utils.Constant;
import eu.valnevan.utils.Helper;
import eu.valnevan.utils.MyPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BackgroundTest extends HostTestBase {

    @Test
    public void onlineServicePollsTracksAndWatchesGps() throws Exception {
        MyPreferences prefs = new MyPreferences(app);
        prefs.setDriverId("7");
        prefs.setIsHireme(true);
        // With both screen flags false, no main or order screen counts as open, which is the case
        // where the service's poll itself has to open the order screen.
        Constant.IS_OPEN_MAIN_ACTIVITY = false;
        Constant.IS_OPEN_ORDER_ACTIVITY = false;
        // The operator call creates an offer for driver 7. Its trip id is what the later asserts
        // and the upload check look up.
        String trip = operator("offer", "driver_id", "7").get("trip_id").getAsString();

        // the server not reached for long: the no-internet dialog, until a poll gets an answer
        Helper.checkNoNetDialog(launch(LoginActivity.class));
        // The no-net dialog is kept before the service starts, so the later isShowing check can
        // show that a successful poll closed it.
        AlertDialog noNet = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.no_net_dialog_msg), shadowOf(noNet).getMessage());

        // online with the main screen closed: ongoing notification, and the poll opens the offer
        ServiceController<ForegroundService> online = Robolectric.buildService(ForegroundService.class).create().startCommand(0, 1);
        Notification note = shadowOf(online.get()).getLastForegroundNotification();
        // The ongoing flag keeps the notification from being swiped away while the driver is
        // online.
        assertTrue((note.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(app.getString(R.string.you_are_online), shadowOf(note).getContentTitle());
        Intent[] started = new Intent[1];
        // The array cell lets the lambda keep the intent it consumed, since getNextStartedActivity
        // removes the intent from the queue.
        waitFor("order screen", () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(OrderActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals(trip, prefs.getOrderInfo().getTripId());
        assertFalse(noNet.isShowing());

        // a GPS fix is kept and, with an order, sent to the server
        fix(Robolectric.buildService(MyGPSService.class).create().startCommand(0, 1), 48.2101);
        // The server is queried until the driver's last latitude equals the fix exactly. The
        // lambda can't throw checked exceptions, so they are wrapped.
        waitFor("location upload", () -> {
            try {
                return api("checkTripStatus", "driver_id", "7", "trip_id", trip)
                        .getAsJsonObject("recent_request").get("last_lat").getAsDouble() == 48.2101;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });

        // GPS switched off while online: the dialog asks to turn it on and leads back to the order
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Disabling the provider in the shadow is followed by the providers-changed broadcast, so
        // that the app's receiver reacts.
        broadcast(LocationManager.PROVIDERS_CHANGED_ACTION);
        AlertDialog gpsDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.msg_enable_gps), shadowOf(gpsDialog).getMessage());
        gpsDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click's effects are posted to the main looper, so the looper is drained before the
        // started activity is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(OrderActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // connectivity changes reach the listener while the service runs, and no longer once it stops
        Boolean[] heard = new Boolean[1];
        MyApplication.getInstance().setConnectivityListener(connected -> heard[0] = connected);
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
        assertEquals(Boolean.TRUE, heard[0]);
        // Resetting to null lets the second broadcast show that nothing is delivered once the
        // service has been destroyed.
        heard[0] = null;
        online.destroy();
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
        assertNull(heard[0]);
        // Clearing the listener keeps this lambda from reaching later tests through the
        // application instance.
        MyApplication.getInstance().setConnectivityListener(null);
    }

    @Test
    public void tripLogAfterRestartIsCompleteAndUploaded() throws Exception {
        // a process that skipped the splash: the folder it made earlier exists, the setting is unset
        File folder = new File(app.getExternalFilesDir(null), "Dist");
        // mkdirs returns false when the folder already exists, so isDirectory covers that case.
        assertTrue(folder.mkdirs() || folder.isDirectory());
        Constant.CHILD_FOLDER = "";
        Constant.MY_ID = "7";
        MyPreferences prefs = new MyPreferences(app);
        prefs.setDriverId("7");
        prefs.setOrderInfo(new Gson().fromJson(operator("offer", "driver_id", "7").get("recent_request"), OrderDetailsBean.class));
        String trip = prefs.getOrderInfo().getTripId();
        Helper.startFile(app, trip, "\nPick Location : 48.2132,16.3738");
        prefs.setOrderStatus(4);

        // on board: a fix, then the GPS service starts afresh (as after a restart) and takes the next
        fix(Robolectric.buildService(MyGPSService.class).create().startCommand(0, 1), 48.2000);
        // A second service instance, created after the first was destroyed, must append to the
        // same log file rather than start a new one.
        fix(Robolectric.buildService(MyGPSService.class).create().startCommand(0, 1), 48.2010);
        File log = new File(folder, trip + "_7.txt");
        String text = new String(Files.readAllBytes(log.toPath()));
        assertTrue(text.startsWith("-------ACCEPTED TRIP " + trip));
        // Splitting on the marker gives one more piece than there are occurrences, so two fixes
        // must give exactly two From Start Distance lines.
        assertEquals(2, text.split("From Start Distance").length - 1);

        Helper.uploadTripFiles();
        // A successful upload shows up as the local log file being deleted.
        waitFor("upload", () -> !log.exists());
    }

    @Test
    public void gpsServiceStartedAgainKeepsOneListenerAndStaysSticky() {
        ServiceController<MyGPSService> gps = Robolectric.buildService(MyGPSService.class).create().startCommand(0, 1);
        // Start ids 2 to 4 repeat the start on the same instance, and each call must still return
        // START_STICKY.
        for (int startId = 2; startId <= 4; startId++) {
            assertEquals(Service.START_STICKY, gps.get().onStartCommand(new Intent(), 0, startId));
        }
        // Exactly one GPS listener after four starts shows that repeated starts don't register
        // again.
        assertEquals(1, shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        gps.destroy();
    }

    @Test
    public void ringStartedAgainReleasesTheOldPlayer() {
        List<MediaPlayer> players = new ArrayList<>();
        // An empty media info lets the shadow prepare any data source, and the create listener
        // records each player the service makes.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ServiceController<AudioPlayerSvc> ring = Robolectric.buildService(AudioPlayerSvc.class, new Intent())
                .create().startCommand(0, 1).startCommand(0, 2);
        // Two starts must create two players: the first has reached END, meaning it was released,
        // and only the second plays.
        assertEquals(2, players.size());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(1)).getState());
        ring.destroy();
    }

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        // Draining the looper runs the receivers the broadcast reached before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void fix(ServiceController<MyGPSService> gps, double latitude) throws Exception {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        // Only the latitude varies between calls, since it is the value the waits compare.
        fix.setLongitude(16.37);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Waits until the app's shared latitude equals the simulated value before the service is
        // destroyed.
        waitFor("fix", () -> Constant.LATITUDE_VALUE == latitude);
        gps.destroy();
    }

}
