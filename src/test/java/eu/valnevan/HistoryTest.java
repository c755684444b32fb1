/*
 * Checks the trip and payment history screens end to end. Each test first builds history on the
 * server through operator and api calls (offers, acceptances, payments, cancels), then logs in and
 * opens a screen from the drawer with open. rows waits until a list's adapter and its laid-out
 * children both reach the expected count. texts joins the visible texts of a row depth-first, so
 * the asserted strings follow layout order and skip hidden views. Amounts sent as 12.5 are
 * expected back with a decimal comma, as 12,5.
 */
package eu.valnevan;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.ZoneOffset;

import eu.valnevan.activities.DailyOrderHistory;
import eu.valnevan.activities.PaymentDetails;
import eu.valnevan.activities.SlidingMain;
import eu.valnevan.driver.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HistoryTest extends HostTestBase {

    private static final String WESTBAHNHOF = "Westbahnhof, 1150 Wien, Austria";

    @Test
    public void tripHistoryShowsLoginsCompletedMissedAndCancelled() throws Exception {
        // One completed cash trip with a fare of 12.5 and 15 received.
        finishedTrip("12.5", "15");
        String rejected = offer();
        // The response sent here is the one the missed tab later lists as Rejected.
        api("driverTripAcceptanceResponse", "driver_id", "7", "trip_id", rejected, "responce", "3");
        String cancelled = offer();
        api("driverTripAcceptanceResponse", "driver_id", "7", "trip_id", cancelled, "responce", "1");
        api("driverArrived", "driver_id", "7", "trip_id", cancelled);
        // The customer cancels after the driver has arrived, and the cancels tab is expected to
        // show the trip with an EUR +5 entry.
        operator("cancel", "trip_id", cancelled, "by", "customer");
        // The server groups trips by its (UTC) day; the app shows a cancel's time in the device's zone
        String today = LocalDate.now(ZoneOffset.UTC).toString();
        SlidingMain main = logIn();
        TabLayout tabs = open(main, R.id.nav_trip_history);

        ListView logins = rows(main, R.id.listViewCompleted, 1);
        assertTrue(texts(logins.getChildAt(0)).endsWith(" Logged in"));
        assertEquals("Total login time: 0:00", texts(main.findViewById(R.id.tot_login_time_tv)));

        tabs.getTabAt(1).select();
        ListView completed = rows(main, R.id.listViewCompleted, 1);
        // The row shows the date, one trip, the 12,5 fare and the 15 received.
        assertEquals(today + " 1 12,5 15", texts(completed.getChildAt(0)));
        // Clicking a day starts a new activity with that day's trips, which nextActivity brings
        // up.
        completed.performItemClick(completed.getChildAt(0), 0, 0);
        DailyOrderHistory day = nextActivity(DailyOrderHistory.class);
        assertEquals(today + " (1)", day.getSupportActionBar().getTitle().toString());
        ListView trips = rows(day, R.id.daily_order_list, 1);
        assertTrue(texts(trips.getChildAt(0)).startsWith(WESTBAHNHOF));
        assertEquals("12,5", texts(trips.getChildAt(0).findViewById(R.id.order_fare_dr)));

        tabs.getTabAt(2).select();
        ListView missed = rows(main, R.id.listViewMissed, 1);
        // Three offers were made and one was turned down, and 2 of 3 rounds to the 67% shown.
        assertEquals(today + " 1 3 67%", texts(missed.getChildAt(0)));
        missed.performItemClick(missed.getChildAt(0), 0, 0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The details dialog lists all three offers, and row 1 (the second offer made) must be the
        // rejected one.
        ListView offers = rows(dialog.getWindow().getDecorView(), R.id.listViewMissedDetails, 3);
        assertTrue(texts(offers.getChildAt(1)).matches(rejected + " .* Rejected"));

        tabs.getTabAt(3).select();
        ListView cancels = rows(main, R.id.listViewCancelled, 1);
        // The device-local date is used here because the app shows a cancel's time in the device's
        // zone.
        assertTrue(texts(cancels.getChildAt(0)).matches(LocalDate.now() + " .* Customer EUR +5"));
    }

    @Test
    public void paymentHistoryShowsCycleTipsAndEarnings() throws Exception {
        String trip = finishedTrip("12.5", "15");
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        SlidingMain main = logIn();
        TabLayout tabs = open(main, R.id.nav_payment_history);

        // The seed's cycles: days 1-15 and 16 to the month's end, of the server's (UTC) day
        tabs.getTabAt(1).select();
        waitFor("cycle", () -> main.findViewById(R.id.valCycleEG) != null);
        // Cycle index 0 covers days 1 to 15 and index 1 the rest of the month, so on day 20 the
        // test picks 1.
        int cycle = today.getDayOfMonth() <= 15 ? 0 : 1;
        chooseCycle(main, today, cycle);
        waitFor("figures", () -> main.findViewById(R.id.layoutTitlesEG).getVisibility() == View.VISIBLE);
        // The Details button text is stripped so that only the summary figures are compared.
        assertEquals("1 EUR 12,5 EUR 10 EUR 15 EUR 0 EUR 0 EUR -47,5", texts(main.findViewById(R.id.layoutTitlesEG)).replace(" Details", ""));
        main.findViewById(R.id.btnShowDetailsEG).performClick();
        PaymentDetails details = nextActivity(PaymentDetails.class);
        assertEquals(today + " 12,5 10 15 -47,5", texts(rows(details, R.id.listViewPaymentDetails, 1).getChildAt(0)));

        // The other cycle of the month holds no trips
        chooseCycle(main, today, 1 - cycle);
        waitFor("no records", () -> main.findViewById(R.id.txtEmptyEG).getVisibility() == View.VISIBLE);
        // An empty cycle is reported both by the empty-text view and by a toast.
        assertEquals(main.getString(R.string.no_records_found_msg), ShadowToast.getTextOfLatestToast());

        tabs.getTabAt(2).select();
        ListView tips = rows(main, R.id.listViewCompleted, 1);
        // The tip is 2.50, the 15 received minus the 12.5 fare.
        assertTrue(texts(tips.getChildAt(0)).endsWith(trip + " 2.50"));
        assertEquals("Tips today: EUR  2.50", texts(main.findViewById(R.id.tot_penalty_tv)));

        // Earnings run from 16 days back up to yesterday on the device's calendar
        operator("backdate", "trip_id", trip, "days", "1");
        tabs.getTabAt(0).select();
        ListView earnings = rows(main, R.id.listViewEarnings, 1);
        // The range bounds use the device calendar, while the row date below uses the server's UTC
        // day.
        assertEquals(LocalDate.now().minusDays(16) + " " + LocalDate.now().minusDays(1),
                texts(main.findViewById(R.id.valStartDateGty)) + " " + texts(main.findViewById(R.id.valEndDateGty)));
        assertEquals(today.minusDays(1) + " 12,5 10 15 -47,5", texts(earnings.getChildAt(0)));
    }

    @Test
    public void penaltiesTabShowsTheFeeOfAGivenBackPreOrder() throws Exception {
        // A pre-order that the driver accepts and then gives back is expected to bring the 5.00
        // fee checked below.
        String trip = operator("preorder").get("trip_id").getAsString();
        api("acceptFutureRequest", "driver_id", "7", "trip_id", trip);
        api("cancelFutureRequest", "driver_id", "7", "trip_id", trip);
        SlidingMain main = logIn();
        TabLayout tabs = open(main, R.id.nav_payment_history);
        // The tab's label is checked before it is selected, so a reordered tab strip fails here
        // instead of reading the wrong list.
        assertEquals(main.getString(R.string.penalties_text), tabs.getTabAt(3).getText().toString());
        tabs.getTabAt(3).select();
        ListView penalties = rows(main, R.id.listViewCompleted, 1);
        assertTrue(texts(penalties.getChildAt(0)).endsWith(trip + " 5.00"));
        assertEquals("Total: EUR  5.00", texts(main.findViewById(R.id.tot_penalty_tv)));
    }

    @Test
    public void leavingPaymentHistoryEndsItsTabs() throws Exception {
        SlidingMain main = logIn();
        open(main, R.id.nav_payment_history);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        // Draining the looper lets the switch to settings finish before the fragment lookup.
        shadowOf(Looper.getMainLooper()).idle();
        // The earnings tab's fragment is looked up by its title, and null means leaving the screen
        // removed it.
        assertNull(main.getFragmentManager().findFragmentByTag(main.getString(R.string.earnings_text)));
    }

    // Opens a history screen from the drawer menu
    private static TabLayout open(SlidingMain main, int menuItem) throws InterruptedException {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(menuItem, 0);
        // The tab layout exists only once the history screen has been added to the activity.
        waitFor("tabs", () -> main.findViewById(R.id.tabLayouHistory) != null);
        return main.findViewById(R.id.tabLayouHistory);
    }

    // Chooses the year and month of the day, then the cycle, and loads them
    private static void chooseCycle(SlidingMain main, LocalDate day, int cycle) throws InterruptedException {
        main.findViewById(R.id.valYearEG).performClick();
        // Year items count up from 2017, so each year after it adds one to the index, and months
        // count from 0 for January.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(day.getYear() - 2017);
        main.findViewById(R.id.valMonthEG).performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(day.getMonthValue() - 1);
        main.findViewById(R.id.valCycleEG).performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(cycle);
        main.findViewById(R.id.imgRefreshEG).performClick();
        // The looper is drained so the refresh's work starts before callers begin waiting.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // A ride offered, accepted and driven to its cash payment through the app's API calls
    private static String finishedTrip(String total, String received) throws Exception {
        String trip = offer();
        // The steps follow the order of the app's own calls: accept, arrive, board, then pay, with
        // pay_method 1 as the cash payment.
        api("driverTripAcceptanceResponse", "driver_id", "7", "trip_id", trip, "responce", "1");
        api("driverArrived", "driver_id", "7", "trip_id", trip);
        api("driverOnBoard", "driver_id", "7", "trip_id", trip);
        api("driverSubmitPayment", "driver_id", "7", "trip_id", trip, "pay_method", "1", "total", total,
                "received", received);
        return trip;
    }

    private static String offer() throws Exception {
        // Every offer uses the same pick-up and destination for driver 7, so each daily row starts
        // with the same pick-up text.
        return operator("offer", "driver_id", "7", "pick_latitude", "48.1966", "pick_longitude", "16.3378",
                "dest_latitude", "48.1103", "dest_longitude", "16.5697").get("trip_id").getAsString();
    }

    // The list with the given id under root (a screen or a view), once it shows count rows
    private static ListView rows(Object root, int id, int count) throws InterruptedException {
        ListView[] list = new ListView[1];
        waitFor(count + " rows", () -> {
            // root may be a View, such as a dialog's decor view, or an Activity, and both provide
            // findViewById.
            list[0] = root instanceof View ? ((View) root).findViewById(id) : ((android.app.Activity) root).findViewById(id);
            // Requiring the child count as well waits for layout, because callers use getChildAt
            // on the rows right away.
            return list[0] != null && list[0].getAdapter().getCount() == count && list[0].getChildCount() == count;
        });
        return list[0];
    }

    // The visible texts of a view and its children, joined by spaces
    private static String texts(View view) {
        // Hidden views contribute nothing, so the comparisons cover only what is shown.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString().trim();
        }
        StringBuilder texts = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = texts(((ViewGroup) view).getChildAt(i));
            // A space goes in only between two non-empty parts, so the parts a, empty and b join
            // as a b.
            texts.append(texts.length() > 0 && !text.isEmpty() ? " " : "").append(text);
        }
        return texts.toString();
    }

}
