/*
 * Drives the app through a full ride against the test server: log in, receive an offer, accept,
 * reach the pickup through simulated GPS fixes, arrive, start the trip, end it and collect
 * payment, plus cancel, range, coming-out and destination events on the way. Tests build on the
 * private step helpers, which chain in order (loggedIn, offer, accepted, arrive, onBoard,
 * paymentDialog, paidInCash, paid) and keep the current trip id in a field. What the app sent is
 * confirmed by reading the server back through checkTripStatus and driverCompletedTripsDetail.
 * Fixes go through the app's own MyGPSService, started once per test.
 */
package eu.valnevan;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Locale;

import eu.valnevan.activities.Destination;
import eu.valnevan.activities.OrderActivity;
import eu.valnevan.activities.SlidingMain;
import eu.valnevan.activities.TaxiSpalashActivity;
import eu.valnevan.driver.R;
import eu.valnevan.myService.MyGPSService;
import eu.valnevan.utils.Constant;
import eu.valnevan.utils.MyPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The ride (J7-J13): offer, drive to the pickup, arrive, destination, trip, payment and the
 * events the customer and the dispatcher send on the way. The driver starts at the seed
 * position; the default pickup is about 340 m away, inside the 500 m arrive range.
 */
public class RideTest extends HostTestBase {

    /**
     * Driver's first fix after login; to the default pickup 48.2100,16.3700 it is 0.0018° of
     * latitude (about 200 m) and 0.0038° of longitude (about 280 m at this latitude), so about 340
     * m, shown as 0.3 km.
     */
    private static final double LAT = 48.2082, LNG = 16.3738;
    /**
     * Trip id of the ride under test; offer() sets it, the polled-offer test sets it by hand, and
     * status() and the operator calls read it.
     */
    private String trip;
    /**
     * Time of the last simulated fix in ms; fix() adds 20 s per fix so the location times keep
     * increasing.
     */
    private long fixTime;
    /**
     * Tells fix() whether MyGPSService is already created and started in this test.
     */
    private boolean gpsRunning;

    @Before
    public void noLoginYet() {
        // Clears the static login status so loggedIn() waits for this test's login to fill it
        // again.
        Constant.PREFS = null;
        fixTime = 0;
        gpsRunning = false;
    }

    // ------------------------------------------------------------------ J7 ride offer

    @Test
    public void pushedOfferShowsPickupAndAcceptLeadsToPickup() throws Exception {
        // With the pickup about 340 m away, the offer reads 0.3 km and 1 min; accepting sets
        // server status 2 and swaps the offer details for the arrive and navigate controls.
        OrderActivity order = offer();
        waitFor("distance and time", () -> text(order, R.id.txtTimeOrder).length() > 0);
        assertEquals("Stephansplatz, 1010 Wien, Austria", text(order, R.id.txtPickupLocOrder));
        assertEquals("Standard", text(order, R.id.txtTaxiType));
        assertEquals("0.3 km", text(order, R.id.txtDistanceOrder) + " " + text(order, R.id.txtDistanceUnit));
        assertEquals("1 min away", text(order, R.id.txtTimeOrder));

        order.findViewById(R.id.btnAcceptOrder).performClick();
        waitFor("arrive button", () -> visible(order, R.id.LayoutDriverArrived));
        assertFalse(visible(order, R.id.layoutForPickupDetails));
        assertTrue(visible(order, R.id.navigateButton));
        assertEquals(2, status());
    }

    @Test
    public void polledOfferRejectedGoesBackToMain() throws Exception {
        // The offer is created on the server before login, so the main screen has to find it by
        // polling; offer() is not used, so the trip id is kept by hand.
        trip = operator("offer", "driver_id", "7").get("trip_id").getAsString();
        loggedIn();
        OrderActivity order = nextActivity(OrderActivity.class);
        waitFor("offer", () -> visible(order, R.id.layoutForPickupDetails));
        order.findViewById(R.id.btnRejectOrder).performClick();
        // Rejecting is expected to set the trip's server status to -1.
        waitFor("rejection", () -> status() == -1);

        // The main screen comes back and polls the next offer; rejected too, it is logged under its own trip
        trip = operator("offer", "driver_id", "7").get("trip_id").getAsString();
        nextActivity(SlidingMain.class);
        OrderActivity second = nextActivity(OrderActivity.class);
        waitFor("offer", () -> visible(second, R.id.layoutForPickupDetails));
        second.findViewById(R.id.btnRejectOrder).performClick();
        nextActivity(SlidingMain.class);
        // The log upload is named from the trip id and driver id (trip + "_7.txt"), so only the
        // second trip's log matches; the wait passes once it contains "Order Rejected".
        waitFor("trip log", () -> {
            for (JsonElement upload : operator("uploads").getAsJsonArray("result")) {
                if (upload.getAsJsonObject().get("file_name").getAsString().equals(trip + "_7.txt")) {
                    return upload.getAsJsonObject().get("content").getAsString().contains("Order Rejected");
                }
            }
            return false;
        });
    }

    // ------------------------------------------------------------------ J8 to pickup

    @Test
    public void toPickupNavigatesCallsAndShowsOrderInfo() throws Exception {
        // The phone +43 664 1111111 is expected on the dial intent as 0664 1111111, with the
        // country code replaced by a leading 0.
        OrderActivity order = accepted("first_name", "Eva", "phone_number", "+43 664 1111111", "comments", "Door 3");
        // Registers a Maps activity for the navigation intent, so the package manager resolves the
        // navigate button's intent to that package.
        ResolveInfo maps = new ResolveInfo();
        maps.activityInfo = new ActivityInfo();
        maps.activityInfo.packageName = "com.google.android.apps.maps";
        maps.activityInfo.name = "MapsActivity";
        Intent navigation = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=48.21,16.37"))
                .setPackage("com.google.android.apps.maps");
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(navigation, maps);

        order.findViewById(R.id.navigateButton).performClick();
        // The intents carry the pickup as 48.21,16.37, the form's 48.2100,16.3700 without trailing
        // zeros.
        assertEquals("google.navigation:q=48.21,16.37", started().getDataString());
        order.findViewById(R.id.navigateButtonWaze).performClick();
        assertEquals("https://waze.com/ul?ll=48.21,16.37&navigate=yes", started().getDataString());
        shadowOf(order).clickMenuItem(R.id.home_call_customer);
        Intent dial = started();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0664 1111111", dial.getDataString());

        shadowOf(order).clickMenuItem(R.id.home_info_order);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Eva", text(info, R.id.valCustomerName));
        assertEquals(trip, text(info, R.id.txtTripId));
        assertEquals("Cash", text(info, R.id.txtPayMethod));
        assertEquals("Door 3", text(info, R.id.txtNotes));
        // No destination has been set yet, so the drop-off row is hidden.
        assertFalse(info.findViewById(R.id.txtDropLocValue).isShown());
    }

    // ------------------------------------------------------------------ J9 arrived / no-show

    @Test
    public void arrivesOnlyInsideRangeAndNoShowAfterWaiting() throws Exception {
        // This pickup at 48.2150 lies 0.0068° (about 760 m) north of the start, outside the arrive
        // range, so arriving is refused and the alert has no visible OK button.
        OrderActivity order = accepted("pick_latitude", "48.2150", "pick_longitude", "16.3738");
        order.findViewById(R.id.btnDriverArrived).performClick();
        AlertDialog far = alert();
        assertEquals(app.getString(R.string.far_from_pickup_message), message(far));
        assertFalse(far.getButton(DialogInterface.BUTTON_POSITIVE).isShown());
        far.dismiss();

        // At 48.2140 the driver is 0.001° (about 110 m) from the pickup, inside the range.
        fix(48.2140, LNG);
        arrive(order);
        assertEquals(3, status());
        assertFalse(visible(order, R.id.btnNoShow));
        // Advancing the main looper by 5 minutes of waiting time is what makes the no-show button
        // appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertTrue(visible(order, R.id.btnNoShow));
        order.findViewById(R.id.btnNoShow).performClick();
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        nextActivity(SlidingMain.class);
        // A confirmed no-show ends the ride with server status 8.
        assertEquals(8, status());
    }

    // ------------------------------------------------------------------ J10 set destination

    @Test
    public void destinationPickedOnTheMapIsSentToTheServer() throws Exception {
        OrderActivity order = accepted();
        arrive(order);
        assertTrue(visible(order, R.id.btnSetDestination));
        order.findViewById(R.id.btnSetDestination).performClick();
        // Set destination starts Destination for a result with the pickup in its extras; the test
        // launches Destination from that same intent.
        Intent request = shadowOf(order).getNextStartedActivityForResult().intent;
        assertEquals(48.21, request.getDoubleExtra("pick_lat", 0), 1e-9);
        Destination destination = launch(Destination.class, request);
        // the driver pans the map to Karlsplatz
        ((SupportMapFragment) destination.getSupportFragmentManager().findFragmentById(R.id.destMap))
                .getMapAsync(map -> map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(48.2006, 16.3695))));
        EditText search = destination.findViewById(R.id.place_autocomplete_search_input);
        // The address of the new map centre shows up as the search field's hint, and the menu item
        // is used only after it is there.
        waitFor("address", () -> "Karlsplatz, 1040 Wien, Austria".equals(String.valueOf(search.getHint())));
        shadowOf(destination).clickMenuItem(R.id.tool_set_destinaion);
        // Hands Destination's result code and intent to the order screen as the result for the
        // original request.
        shadowOf(order).receiveResult(request, shadowOf(destination).getResultCode(), shadowOf(destination).getResultIntent());

        waitFor("destination sent", () -> app.getString(R.string.order_dest_upd_msg).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(visible(order, R.id.btnSetDestination));
        // The server keeps the chosen address in the recent request's dest_location.
        assertEquals("Karlsplatz, 1040 Wien, Austria", order(trip).get("dest_location").getAsString());
    }

    // ------------------------------------------------------------------ J11 trip

    @Test
    public void tripShowsLiveDistanceAndFareAndUploadsTheDistance() throws Exception {
        OrderActivity order = onBoard();
        assertEquals(4, status());
        assertTrue(visible(order, R.id.btnEndTrip));
        // Four fixes from 48.2100 to 48.2160 in 0.002° steps: 3 × about 222 m ≈ 0.67 km, shown as
        // 0.7 km with a fare of EUR 4.73.
        for (int i = 0; i <= 3; i++) {
            fix(48.2100 + 0.002 * i, 16.3700);
        }
        waitFor("trip figures", () -> text(order, R.id.tv_trip_distance).equals("Distance: 0.7 km"));
        assertEquals("Fare: EUR 4.73", text(order, R.id.tv_trip_fare));
        // fixes on board are sent at most every 10 s
        Thread.sleep(10000);
        fix(48.2180, 16.3700);
        // The move to 48.2180 adds another 222 m, so the uploaded distance should reach about 889
        // m, past the 880 m checked.
        waitFor("distance upload", () -> order(trip).get("distance").getAsDouble() > 880);
    }

    @Test
    public void drivingOffAfterArrivingRemindsToStartTheTrip() throws Exception {
        OrderActivity order = accepted();
        arrive(order);
        // A fix 0.003° (about 330 m) north of the start, with the trip not yet started, brings up
        // the start-trip reminder; confirming it puts the ride on board (status 4).
        fix(LAT + 0.003, LNG);
        AlertDialog reminder = alert();
        assertEquals(app.getString(R.string.start_trip_reminder_message_text), message(reminder));
        reminder.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("on board", () -> status() == 4);
        assertTrue(visible(order, R.id.btnEndTrip));
    }

    // ------------------------------------------------------------------ J12 end trip and payment

    @Test
    public void cashPaymentEndsTheTripAndTheCustomerIsRated() throws Exception {
        // Ending the trip at once gives the minimum fare EUR 6; receiving 4 is refused with a
        // message, while 10 is accepted and later recorded as received.
        Dialog pay = paymentDialog(onBoard());
        assertEquals("EUR 6", text(pay, R.id.valFarePC));
        assertEquals("Enter the amount received (at least EUR 6)", text(pay, R.id.receivedAmtMsg));
        ((EditText) pay.findViewById(R.id.etReceivedPC)).setText("4");
        pay.findViewById(R.id.submitAmountPC).performClick();
        AlertDialog less = alert();
        assertEquals(app.getString(R.string.pay_rec_less_msg, "EUR 6"), message(less));
        less.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        ((EditText) pay.findViewById(R.id.etReceivedPC)).setText("10");
        pay.findViewById(R.id.submitAmountPC).performClick();
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SlidingMain main = paid(6, 10);

        // The home map asks for the customer's rating until stars are given
        AlertDialog[] rating = new AlertDialog[1];
        // The rating dialog is recognised by its rating bar, so another alert cannot pass the
        // wait; the array lets the lambda hand the dialog out.
        waitFor("rating dialog", () -> (rating[0] = ShadowAlertDialog.getLatestAlertDialog()) != null
                && rating[0].isShowing() && rating[0].findViewById(R.id.current_trip_rating_bar) != null);
        // Submitting without stars gives a toast and a new rating dialog instead of a rating.
        rating[0].getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.rate_customer_text), ShadowToast.getTextOfLatestToast());
        AlertDialog again = alert();
        assertTrue(again != rating[0]);
        ((RatingBar) again.findViewById(R.id.current_trip_rating_bar)).setRating(4);
        ((EditText) again.findViewById(R.id.current_trip_comments)).setText("Friendly");
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("rated", () -> main.getString(R.string.customer_rated_successfully).equals(ShadowToast.getTextOfLatestToast()));
        // Once rated, the stored request is cleared and the server's daily record holds rating 4.
        assertNull(new MyPreferences(app).getRequestBean());
        assertEquals("4", completedToday().get("ratings").getAsString());
    }

    /**
     * Only the second discount applies: 6 − 2.5 = 3.5 falls below its min_fare of 4.5, so the fare
     * shown and charged is 4.5.
     */
    @Test
    public void discountForThePickupAreaLowersTheFareToItsMinimum() throws Exception {
        // The first discount's pickup area lies 4 km away; the second one's holds the pickup
        paidInCash(onBoard("discounts", "[{\"id\":\"4\",\"discount\":3,\"platitude\":48.2460,\"plongitude\":16.3700,\"prange\":500},"
                + "{\"id\":\"5\",\"discount\":2.5,\"platitude\":48.2105,\"plongitude\":16.3700,\"prange\":500,\"min_fare\":4.5}]"), "4.5");
    }

    @Test
    public void promoCodeTakesItsPercentageOffTheFare() throws Exception {
        // 10 % of the minimum fare 6 is 0.6, under the max_disc cap of 2, so the fare becomes 6 −
        // 0.6 = 5.4.
        paidInCash(onBoard("promo", "{\"type\":3,\"amount\":10,\"max_disc\":2}"), "5.4");
    }

    @Test
    public void declinedCardFallsBackToCash() throws Exception {
        // Pay method 2 takes the card path; the decline message names the customer and the fare,
        // and the next alert asks for the cash amount instead.
        Dialog pay = paymentDialog(onBoard("pay_method", "2", "first_name", "Eva"));
        assertEquals(app.getString(R.string.card_payment_msg), text(pay, R.id.txtReceiveMsgPC));
        pay.findViewById(R.id.submitAmountPC).performClick();
        AlertDialog declined = alert();
        assertEquals("The card of Eva was declined for 6.00 EUR. Please collect the fare in cash.", message(declined));
        declined.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        AlertDialog cash = alert();
        ((EditText) cash.findViewById(R.id.etReceivedPC)).setText("6");
        cash.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        paid(6, 6);
    }

    /**
     * An Austrian driver's phone formats decimals with a comma; the fare must still be worked
     * out and sent as a number.
     */
    @Test
    @Config(qualifiers = "de-rAT")
    public void paymentWorksWithCommaDecimals() throws Exception {
        OrderActivity order = onBoard();
        // Nine fixes from 48.2100 to 48.2260 make 8 × about 222 m ≈ 1.78 km, for which the fare
        // comes to 6.29, above the minimum of 6.
        for (int i = 0; i <= 8; i++) {
            fix(48.2100 + 0.002 * i, 16.3700);
        }
        paidInCash(order, "6.29");
    }

    // ------------------------------------------------------------------ J13 trip events

    @Test
    public void customerCancelPushEndsTheRide() throws Exception {
        OrderActivity order = accepted();
        arrive(order);
        // The operator's reply holds the push the customer's cancel produces; after the alert is
        // confirmed the stored order info must be gone.
        push(operator("cancel", "trip_id", trip, "by", "customer").getAsJsonObject("push"));
        AlertDialog cancelled = alert();
        assertEquals(app.getString(R.string.customer_cancel_trip), message(cancelled));
        cancelled.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        nextActivity(SlidingMain.class);
        assertNull(new MyPreferences(app).getOrderInfo());
    }

    @Test
    public void dispatcherCancelIsSeenByTheLocationUpload() throws Exception {
        accepted();
        // No push is delivered here, so the fix that follows is the only way the app can learn of
        // the dispatcher's cancel, through the location upload.
        operator("cancel", "trip_id", trip, "by", "dispatcher");
        fix(48.2090, LNG);
        AlertDialog cancelled = alert();
        assertEquals(app.getString(R.string.dispatcher_cancel_trip), message(cancelled));
        cancelled.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        nextActivity(SlidingMain.class);
    }

    @Test
    public void reopenedAppLearnsOfACancelFromTheTripStatus() throws Exception {
        onBoard();
        operator("cancel", "trip_id", trip, "by", "customer");
        // Launching the splash again while on board resumes OrderActivity, which has to read the
        // cancelled status from the server.
        launch(TaxiSpalashActivity.class);
        nextActivity(OrderActivity.class);
        AlertDialog cancelled = alert();
        assertEquals(app.getString(R.string.order_cancelled_cust), message(cancelled));
        cancelled.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        nextActivity(SlidingMain.class);
    }

    @Test
    public void rangeComingOutAndDestinationPushesUpdateTheRide() throws Exception {
        // The pickup is about 760 m away; the range push widens the arrive range to 1000 m, so
        // arriving succeeds from the starting position.
        OrderActivity order = accepted("pick_latitude", "48.2150", "pick_longitude", "16.3738");
        push(operator("range", "trip_id", trip, "range", "1000").getAsJsonObject("push"));
        dismiss(R.string.arrive_range_updated);
        arrive(order);

        push(operator("comingout", "trip_id", trip).getAsJsonObject("push"));
        dismiss(R.string.customer_coming_out);

        order.findViewById(R.id.btnStartTrip).performClick();
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("on board", () -> visible(order, R.id.btnEndTrip));
        // After the destination push, Waze targets the new point; 16.3760 appears as 16.376
        // because the double is printed without trailing zeros.
        push(operator("destination", "trip_id", trip, "dest_latitude", "48.1852", "dest_longitude", "16.3760").getAsJsonObject("push"));
        dismiss(R.string.destination_updated);
        order.findViewById(R.id.navigateButtonWaze).performClick();
        assertEquals("https://waze.com/ul?ll=48.1852,16.376&navigate=yes", started().getDataString());
    }

    // ------------------------------------------------------------------ steps of a ride

    private void loggedIn() throws Exception {
        // Constant.PREFS is filled by the login; the first fix then places the driver at LAT, LNG.
        logIn();
        waitFor("login status", () -> Constant.PREFS != null);
        fix(LAT, LNG);
    }

    /** Logs in and pushes an offer (pickup 48.2100,16.3700 unless given) to the driver. */
    private OrderActivity offer(String... fields) throws Exception {
        loggedIn();
        // The six default entries come first and the caller's key/value pairs follow; two extra
        // fields, for example, give an eight-entry form.
        String[] form = new String[fields.length + 6];
        System.arraycopy(new String[]{"driver_id", "7", "pick_latitude", "48.2100", "pick_longitude", "16.3700"}, 0, form, 0, 6);
        System.arraycopy(fields, 0, form, 6, fields.length);
        JsonObject reply = operator("offer", form);
        trip = reply.get("trip_id").getAsString();
        push(reply.getAsJsonObject("push"));
        return nextActivity(OrderActivity.class);
    }

    private OrderActivity accepted(String... fields) throws Exception {
        OrderActivity order = offer(fields);
        waitFor("offer", () -> visible(order, R.id.btnAcceptOrder));
        order.findViewById(R.id.btnAcceptOrder).performClick();
        waitFor("accepted", () -> visible(order, R.id.LayoutDriverArrived));
        return order;
    }

    private void arrive(OrderActivity order) throws Exception {
        order.findViewById(R.id.btnDriverArrived).performClick();
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("arrived", () -> visible(order, R.id.btnStartTrip));
    }

    private OrderActivity onBoard(String... fields) throws Exception {
        OrderActivity order = accepted(fields);
        arrive(order);
        order.findViewById(R.id.btnStartTrip).performClick();
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("on board", () -> visible(order, R.id.btnEndTrip));
        return order;
    }

    /** Ends the trip right away (minimum fare) and returns the payment dialog. */
    private Dialog paymentDialog(OrderActivity order) throws Exception {
        order.findViewById(R.id.btnEndTrip).performClick();
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Dialog[] pay = new Dialog[1];
        // Waits for a showing dialog that contains the submit button, so the end-trip confirmation
        // or a progress dialog is not taken for it.
        waitFor("payment dialog", () -> (pay[0] = ShadowDialog.getLatestDialog()) != null && pay[0].isShowing()
                && pay[0].findViewById(R.id.submitAmountPC) != null);
        return pay[0];
    }

    /** Takes 10 in cash for the fare shown (EUR fare). */
    private void paidInCash(OrderActivity order, String fare) throws Exception {
        Dialog pay = paymentDialog(order);
        assertEquals("EUR " + fare, text(pay, R.id.valFarePC));
        ((EditText) pay.findViewById(R.id.etReceivedPC)).setText("10");
        pay.findViewById(R.id.submitAmountPC).performClick();
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The cash handed over is always 10, so the received total checked is 10.
        paid(Double.parseDouble(fare), 10);
    }

    /** The server's answer is shown; OK leads back to the main screen; the server holds the payment. */
    private SlidingMain paid(double total, double received) throws Exception {
        // The progress dialog shown while the payment is sent must be gone before the answer alert
        // is read.
        waitFor("payment answer", () -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals(5, status());
        AlertDialog done = alert();
        // Locale.US keeps the expected amount written with a dot, even under the de-AT
        // configuration.
        assertEquals(String.format(Locale.US, "Payment of %.2f EUR recorded. Thank you!", total), message(done));
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SlidingMain main = nextActivity(SlidingMain.class);
        JsonObject day = completedToday();
        assertEquals(total, day.get("amount").getAsDouble(), 0);
        assertEquals(received, day.get("received").getAsDouble(), 0);
        return main;
    }

    private static JsonObject completedToday() {
        // Asks the server for today's completed trips, by the UTC date, and reads the first entry.
        return api("driverCompletedTripsDetail", "driver_id", "7", "date", LocalDate.now(ZoneOffset.UTC).toString())
                .getAsJsonArray("result").get(0).getAsJsonObject();
    }

    // ------------------------------------------------------------------ the device's and the server's part

    /** A GPS fix, through the location service the app runs. */
    private void fix(double lat, double lng) throws Exception {
        // Creates and starts the GPS service only on the first fix of a test; later fixes reuse
        // it.
        if (!gpsRunning) {
            Robolectric.buildService(MyGPSService.class).create().startCommand(0, 1);
            gpsRunning = true;
        }
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(10);
        // Each fix comes 20 s after the last, on both clocks: fixTime in ms, and the same value ×
        // 1,000,000 as elapsed-realtime nanoseconds.
        fix.setTime(fixTime += 20000);
        fix.setElapsedRealtimeNanos(fixTime * 1000000L);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // The wait ends once the app has copied the fix into Constant.LATITUDE_VALUE and
        // LONGITUDE_VALUE; exact comparison works because the same doubles are passed through.
        waitFor("fix", () -> Constant.LATITUDE_VALUE == lat && Constant.LONGITUDE_VALUE == lng);
    }

    private int status() {
        // Status values these tests expect: -1 rejected, 2 accepted, 3 arrived, 4 on board, 5
        // paid, 8 no-show.
        return api("checkTripStatus", "driver_id", "7", "trip_id", trip).get("status").getAsInt();
    }

    private static JsonObject order(String trip) {
        return api("checkTripStatus", "driver_id", "7", "trip_id", trip).getAsJsonObject("recent_request");
    }

    private Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    private static AlertDialog alert() throws Exception {
        AlertDialog[] shown = new AlertDialog[1];
        // Only a dialog that is still showing counts, so an alert dismissed earlier does not end
        // the wait.
        waitFor("alert", () -> (shown[0] = ShadowAlertDialog.getLatestAlertDialog()) != null && shown[0].isShowing());
        return shown[0];
    }

    private void dismiss(int messageId) throws Exception {
        AlertDialog shown = alert();
        assertEquals(app.getString(messageId), message(shown));
        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    private static boolean visible(OrderActivity order, int id) {
        return order.findViewById(id).isShown();
    }

    private static String text(OrderActivity order, int id) {
        return ((TextView) order.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
