/*
 * Exercises pre-orders: an operator-created pre-order arrives as a push and opens a dialog, the
 * dialog leads to PreOrdersDetails where it can be accepted, and accepted ones appear in the
 * future-orders screen with cancel and call actions. A finished details screen's result is handed
 * back by returnResult; list waits for a tab's list to hold a given number of laid-out rows;
 * markers reads the details map's markers by reflection. Dialog timeouts are tested by advancing
 * the main looper's clock instead of waiting in real time.
 */
package eu.valnevan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ListFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.List;

import eu.valnevan.activities.PreOrdersDetails;
import eu.valnevan.activities.SlidingMain;
import eu.valnevan.driver.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PreOrderTest extends HostTestBase {

    /**
     * Addresses the app is expected to show for the pickup and destination coordinates used in the
     * first test.
     */
    private static final String WESTBAHNHOF = "Westbahnhof, 1150 Wien, Austria";
    private static final String AIRPORT = "Vienna International Airport, 1300 Schwechat, Austria";

    @Test
    public void preOrderPushShowsDialogWhoseDetailsAcceptIt() throws Exception {
        // The device's fix: near Stephansplatz, about 3 km from the pickup
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.2082);
        fix.setLongitude(16.3738);
        fix.setAccuracy(10);
        // The location is fed to the LocationManager before login, so the dialog has a device
        // position to measure the pickup distance from.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        SlidingMain main = logIn();
        // Pickup 48.1966, 16.3378 and destination 48.1103, 16.5697 are expected to show as
        // WESTBAHNHOF and AIRPORT and give the 19.7 km trip distance checked below.
        JsonObject reply = operator("preorder", "pick_latitude", "48.1966", "pick_longitude", "16.3378",
                "dest_latitude", "48.1103", "dest_longitude", "16.5697");
        push(reply.getAsJsonObject("push"));

        AlertDialog dialog = latestDialog();
        TextView distance = dialog.findViewById(R.id.tvDistanceFR);
        // The distance is filled in after the dialog shows, so it is awaited.
        waitFor("distance to the pickup", () -> distance.getText().length() > 0);
        // Shown to one decimal with a " km" suffix.
        assertEquals("3.0 km", distance.getText().toString());
        assertEquals(WESTBAHNHOF, ((TextView) dialog.findViewById(R.id.tvPickLocationFR)).getText().toString());
        assertEquals(AIRPORT, ((TextView) dialog.findViewById(R.id.tvDestLocationFR)).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PreOrdersDetails details = nextActivity(PreOrdersDetails.class);
        TextView tripDistance = details.findViewById(R.id.txtDistancePO);
        waitFor("trip distance", () -> tripDistance.getText().length() > 0);
        // Pickup to destination, in the same one-decimal format.
        assertEquals("19.7 km", tripDistance.getText().toString());
        List<Marker> markers = markers(details);
        // Markers are placed pickup first, then destination.
        assertEquals(2, markers.size());
        assertEquals(new LatLng(48.1966, 16.3378), markers.get(0).getPosition());
        assertEquals(new LatLng(48.1103, 16.5697), markers.get(1).getPosition());

        details.findViewById(R.id.txtAcceptPO).performClick();
        // Accepting asks for confirmation first; the details screen finishes after that.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("accepted", details::isFinishing);
        returnResult(main, details);
        // Once the result is back, the main screen toasts success and the accepted list holds the
        // new order.
        assertEquals(main.getString(R.string.request_accept_success), ShadowToast.getTextOfLatestToast());
        ListView mine = list(main, R.string.accepted_text, 1);
        assertEquals(WESTBAHNHOF, ((TextView) mine.getChildAt(0).findViewById(R.id.txtPickLocMO)).getText().toString());
    }

    @Test
    public void futureOrdersAcceptFromPendingThenCancelAndCall() throws Exception {
        // Pickup times one and two hours ahead fix the rows' order; only the second order has a
        // phone number.
        String first = operator("preorder", "pickup_time", inHours(1)).get("trip_id").getAsString();
        operator("preorder", "phone_number", "+43 1 5550123", "pickup_time", inHours(2));
        // Accepted for driver 7 on the server before login, so it starts in the accepted tab while
        // the other stays pending.
        api("acceptFutureRequest", "driver_id", "7", "trip_id", first);
        SlidingMain main = logIn();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_future_orders, 0);
        list(main, R.string.accepted_text, 1);

        TabLayout tabs = main.findViewById(R.id.tabLayouHistory);
        // Tab 1 holds the pending list.
        tabs.getTabAt(1).select();
        ListView pending = list(main, R.string.pending_text, 1);
        pending.getChildAt(0).findViewById(R.id.btnMorePO).performClick();
        PreOrdersDetails details = nextActivity(PreOrdersDetails.class);
        details.findViewById(R.id.fabAcceptPO).performClick();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("accepted", details::isFinishing);
        returnResult(main, details);
        // Accepting from pending switches the screen back to the accepted tab at position 0.
        waitFor("first tab", () -> tabs.getSelectedTabPosition() == 0);

        // Own pre-orders by pickup time: the first has no phone, the second has one
        ListView mine = list(main, R.string.accepted_text, 2);
        assertEquals(View.GONE, mine.getChildAt(0).findViewById(R.id.btnCallMO).getVisibility());
        View row = mine.getChildAt(0);
        row.findViewById(R.id.pre_order_show_layout).performClick();
        row.findViewById(R.id.btnDeleteMO).performClick();
        // Cancelling asks for confirmation; the list then drops to one row.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("one left", () -> mine.getAdapter().getCount() == 1);
        assertEquals(main.getString(R.string.trip_cancelled), ShadowToast.getTextOfLatestToast());
        // The cancelled trip comes back first in driverGetFutureOrders for driver 7.
        assertEquals(first, api("driverGetFutureOrders", "driver_id", "7").getAsJsonArray("result")
                .get(0).getAsJsonObject().get("trip_id").getAsString());

        View call = mine.getChildAt(0).findViewById(R.id.btnCallMO);
        // Row 0 is now the second order, which has a phone, so its call button shows.
        assertEquals(View.VISIBLE, call.getVisibility());
        call.performClick();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Drains the looper so the dial intent started after the confirmation is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The number goes into the tel: URI as entered, spaces included.
        assertEquals("tel:+43 1 5550123", dial.getData().toString());
    }

    @Test
    public void preOrderDialogTimesOutAndTakenPreOrderStaysOpen() throws Exception {
        logIn();
        // No destination coordinates are given, only a pickup.
        JsonObject reply = operator("preorder", "pick_latitude", "48.1966", "pick_longitude", "16.3378");
        push(reply.getAsJsonObject("push"));
        AlertDialog ignored = latestDialog();
        // Advancing the main looper by 25 s lets the dialog's timeout run; by then an unanswered
        // dialog is closed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        assertFalse(ignored.isShowing());

        // The same push a second time still opens a dialog.
        push(reply.getAsJsonObject("push"));
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PreOrdersDetails details = nextActivity(PreOrdersDetails.class);
        // No destination: only the pickup on the map, no distance
        waitFor("map", () -> markers(details).size() == 1);
        // Without a destination the distance reads "N/A" and the destination shows the not-set
        // text.
        assertEquals("N/A", ((TextView) details.findViewById(R.id.txtDistancePO)).getText().toString());
        assertEquals(details.getString(R.string.notset_text), ((TextView) details.findViewById(R.id.txtDestLocPO)).getText().toString());

        // Accepting on the server first means the app's own accept finds the pre-order already
        // taken.
        api("acceptFutureRequest", "driver_id", "7", "trip_id", reply.get("trip_id").getAsString());
        details.findViewById(R.id.txtAcceptPO).performClick();
        AlertDialog confirm = latestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A new dialog replacing confirm is the server's answer.
        waitFor("server's answer", () -> ShadowAlertDialog.getLatestAlertDialog() != confirm);
        assertEquals("This pre-order was taken or cancelled",
                shadowOf(latestDialog()).getMessage().toString());
        // The refusal leaves the details screen open.
        assertFalse(details.isFinishing());
    }

    @Test
    public void secondPreOrderDialogOutlastsTheFirstOnesTimeout() throws Exception {
        logIn();
        push(operator("preorder").getAsJsonObject("push"));
        AlertDialog first = latestDialog();
        // 10 s into the first dialog's time, a second pre-order arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        push(operator("preorder").getAsJsonObject("push"));
        waitFor("second dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != first);
        AlertDialog second = latestDialog();
        // The second push closes the first dialog.
        assertFalse(first.isShowing());
        // 20 more seconds puts it 30 s after the first push, past the 25 s that closed a dialog
        // above, yet the second dialog stays, so the first one's timer does not close it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertTrue(second.isShowing());
    }

    @Test
    public void leavingFutureOrdersReleasesItsReceiver() throws Exception {
        SlidingMain main = logIn();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_future_orders, 0);
        // Waits until the tab layout exists, so the future-orders screen is in place before it is
        // left.
        waitFor("future orders", () -> main.findViewById(R.id.tabLayouHistory) != null);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // After switching to settings, no receiver is left for FUTURE_ACCEPTED.
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent("FUTURE_ACCEPTED")).isEmpty());
    }

    private static AlertDialog latestDialog() throws InterruptedException {
        // Both conditions are needed: the latest dialog may exist but already be dismissed, like a
        // timed-out one.
        waitFor("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    // The system's part: hands the finished screen's result to the screen that started it
    private static void returnResult(Activity caller, Activity finished) {
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
    }

    // The list of the tab shown under the given title, once it holds count rows
    private static ListView list(SlidingMain main, int tab, int count) throws InterruptedException {
        // One-element array, so the lambda can hand the found fragment back out.
        ListFragment[] fragment = new ListFragment[1];
        waitFor(main.getString(tab) + " rows", () -> {
            Fragment host = main.getFragmentManager().findFragmentByTag("other");
            // Tabs are child fragments of the "other" fragment, tagged with their title string.
            fragment[0] = host == null ? null : (ListFragment) host.getChildFragmentManager().findFragmentByTag(main.getString(tab));
            // Waiting for child views too makes getChildAt(0) usable by callers.
            return fragment[0] != null && fragment[0].getView() != null
                    && fragment[0].getListAdapter().getCount() == count && fragment[0].getListView().getChildCount() > 0;
        });
        return fragment[0].getListView();
    }

    @SuppressWarnings("unchecked")
    private static List<Marker> markers(PreOrdersDetails details) {
        try {
            // mMap is null until the details screen has its map, and that case yields an empty
            // list.
            Field map = PreOrdersDetails.class.getDeclaredField("mMap");
            map.setAccessible(true);
            Field markers = GoogleMap.class.getDeclaredField("markers");
            markers.setAccessible(true);
            return map.get(details) == null ? Collections.emptyList() : (List<Marker>) markers.get(map.get(details));
        } catch (ReflectiveOperationException e) {
            // Turns a reflection failure into a test failure.
            throw new AssertionError(e);
        }
    }

    private static String inHours(int hours) {
        // For example 10:15 UTC plus 1 hour gives the time part 11:15:00 after the date, in the
        // format used for pickup_time.
        return LocalDateTime.now(ZoneOffset.UTC).plusHours(hours).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

}
