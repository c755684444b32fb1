/*
 * Checks the main screen's shell after login: the drawer header filled by the login-status check,
 * each drawer item swapping the fragment in frame_container and the toolbar title, and the
 * online/offline switch in the drawer. Switch results are compared with the server's copy of
 * driver 7, fetched through the operator endpoint by serverDriver.
 */
package eu.valnevan;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import eu.valnevan.activities.SlidingMain;
import eu.valnevan.driver.R;
import eu.valnevan.fragments.FutureRequests;
import eu.valnevan.fragments.History;
import eu.valnevan.fragments.HistoryPayments;
import eu.valnevan.fragments.HomeMapActivity;
import eu.valnevan.fragments.MyProfile;
import eu.valnevan.fragments.Settings;
import eu.valnevan.myService.ForegroundService;
import eu.valnevan.utils.MyPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J3 main shell (drawer header and items) and J4 online/offline (the drawer switch).
 */
public class MainShellTest extends HostTestBase {

    private static JsonObject serverDriver() throws Exception {
        // Reads driver 7 as the server holds it, so tests check what the app sent rather than what
        // it displays.
        return operator("../api/getAppData", "driver_id", "7").getAsJsonObject("driver");
    }

    private static Fragment shown(SlidingMain main) {
        // Runs pending main-looper work, such as fragment transactions, before the container is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return main.getFragmentManager().findFragmentById(R.id.frame_container);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void drawerShowsDriverAndOpensEachScreen() throws Exception {
        SlidingMain main = logIn();
        NavigationView nav = main.findViewById(R.id.nav_view);
        View header = nav.getHeaderView(0);
        // The rating fills once the login-status reply is in, so its text signals that the header
        // has been filled.
        waitFor("the login status", () -> text(header, R.id.drawer_header_rating_text).length() > 0);
        assertEquals("Anna Berger", text(header, R.id.drawer_customer_name));
        assertEquals("anna.berger@example.com", text(header, R.id.drawer_customer_email));
        assertEquals("4.6", text(header, R.id.drawer_header_rating_text));
        assertEquals("100%", text(header, R.id.drawer_acceptacne_value));
        // An acceptance of 100% is shown in Color.GREEN.
        assertEquals(Color.GREEN, ((TextView) header.findViewById(R.id.drawer_acceptacne_value)).getCurrentTextColor());
        assertTrue(nav.getMenu().findItem(R.id.nav_future_orders).isVisible());

        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // items and screens are parallel arrays: items[i] must open screens[i].
        int[] items = {R.id.nav_accout, R.id.nav_trip_history, R.id.nav_payment_history, R.id.nav_future_orders, R.id.nav_settings};
        Class<?>[] screens = {MyProfile.class, History.class, HistoryPayments.class, FutureRequests.class, Settings.class};
        for (int i = 0; i < items.length; i++) {
            nav.getMenu().performIdentifierAction(items[i], 0);
            assertEquals(screens[i], shown(main).getClass());
            assertEquals(nav.getMenu().findItem(items[i]).getTitle(), toolbar.getTitle());
            // Back from each drawer screen returns to the home map with the home item checked.
            main.onBackPressed();
            assertEquals(HomeMapActivity.class, shown(main).getClass());
            assertTrue(nav.getMenu().findItem(R.id.nav_home).isChecked());
        }
        // Choosing home straight from another screen, without back, also brings back the home map
        // and the app name as title.
        nav.getMenu().performIdentifierAction(R.id.nav_accout, 0);
        nav.getMenu().performIdentifierAction(R.id.nav_home, 0);
        assertEquals(HomeMapActivity.class, shown(main).getClass());
        assertEquals(main.getString(R.string.app_name), toolbar.getTitle());
    }

    @Test
    public void switchTakesDriverOnlineAndOffline() throws Exception {
        SlidingMain main = logIn();
        View banner = main.getFragmentManager().findFragmentByTag("home").getView().findViewById(R.id.tvShowStatus);
        View switchView = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.switch_for_booked).getActionView();
        RadioButton online = switchView.findViewById(R.id.rbOnline);
        RadioButton offline = switchView.findViewById(R.id.rbOffline);
        // A fresh login starts offline with the status banner visible.
        assertTrue(offline.isChecked());
        assertEquals(View.VISIBLE, banner.getVisibility());

        online.performClick();
        waitFor("going online", () -> banner.getVisibility() == View.GONE);
        // Going online sets the server's available flag to "1" and the hire-me preference to true.
        assertEquals("1", serverDriver().get("available").getAsString());
        assertTrue(new MyPreferences(main).getIsHireme());
        Intent started;
        // Other services may be started too, so started intents are popped until the foreground
        // service's one comes up.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!started.getComponent().getClassName().equals(ForegroundService.class.getName()));

        // Robolectric only records startService, so the service is built from the captured intent;
        // destroyed in finally.
        ServiceController<ForegroundService> service = Robolectric.buildService(ForegroundService.class, started).create().startCommand(0, 1);
        try {
            offline.performClick();
            waitFor("going offline", () -> banner.getVisibility() == View.VISIBLE);
            assertEquals("0", serverDriver().get("available").getAsString());
            assertEquals(ForegroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        } finally {
            service.destroy();
        }
    }

    @Test
    public void refusedSwitchKeepsDriverOffline() throws Exception {
        SlidingMain main = logIn();
        View switchView = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.switch_for_booked).getActionView();
        // Clears earlier starts so the later assertNull sees only what this switch does.
        shadowOf(app).clearStartedServices();
        // An account the server no longer knows: it refuses the change.
        new MyPreferences(main).setDriverId("8");
        RadioButton online = switchView.findViewById(R.id.rbOnline);
        online.performClick();
        // The radio group going back to offline shows the refusal in the UI.
        waitFor("the switch to fall back", () -> ((RadioButton) switchView.findViewById(R.id.rbOffline)).isChecked());
        assertFalse(new MyPreferences(main).getIsHireme());
        // Driver 7 on the server stays unavailable, since the request went out for id "8".
        assertEquals("0", serverDriver().get("available").getAsString());
        // No foreground service was started for the refused change.
        assertNull(shadowOf(app).getNextStartedService());
        View banner = main.getFragmentManager().findFragmentByTag("home").getView().findViewById(R.id.tvShowStatus);
        assertEquals(View.VISIBLE, banner.getVisibility());
    }
}
