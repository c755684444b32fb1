/*
 * Checks where the splash screen leads depending on the stored state. With no driver it opens
 * login. For a logged-in driver it opens the main screen, after taxi types, service zones, keys
 * and billing cycles have been stored locally. With a stored order status it opens the order
 * screen. A last test checks that a refused data request is sent again when the network returns,
 * counting one toast per refusal.
 */
package eu.valnevan;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import eu.valnevan.activities.LoginActivity;
import eu.valnevan.activities.OrderActivity;
import eu.valnevan.activities.SlidingMain;
import eu.valnevan.activities.TaxiSpalashActivity;
import eu.valnevan.db.LocalStoreHelper;
import eu.valnevan.driver.R;
import eu.valnevan.utils.MyPreferences;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends HostTestBase {

    @Test
    public void splashWithNoDriverOpensLogin() throws Exception {
        launch(TaxiSpalashActivity.class);
        LoginActivity login = nextActivity(LoginActivity.class);
        assertEquals(View.VISIBLE, login.findViewById(R.id.etUserName).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.etPassword).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.btnLogin).getVisibility());
    }

    @Test
    public void splashWithDriverLoadsAppDataAndOpensMain() throws Exception {
        logInWithoutStarting();
        launch(TaxiSpalashActivity.class);
        nextActivity(SlidingMain.class);
        LocalStoreHelper store = LocalStoreHelper.getInstance(app);
        // The local store must hold what the server returned: 2 taxi types, 1 service zone, 1 key
        // entry and 2 billing cycles.
        assertEquals(2, store.fetchTaxiTypeData().size());
        assertEquals(1, store.fetchServiceZoneData().size());
        assertEquals(1, store.fetchGoogleKeysData().size());
        assertEquals(2, store.fetchBillingCycles().size());
    }

    @Test
    public void splashWithOrderInProgressOpensOrder() throws Exception {
        logInWithoutStarting();
        // A stored order status of 2 makes the splash start OrderActivity instead of the main
        // screen.
        new MyPreferences(app).setOrderStatus(2);
        launch(TaxiSpalashActivity.class);
        Intent[] started = new Intent[1];
        waitFor("next screen", () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(OrderActivity.class.getName(), started[0].getComponent().getClassName());
    }

    @Test
    public void refusedAppDataIsAskedForAgainOnReconnect() throws Exception {
        new MyPreferences(app).setDriverId("70");   // a driver the server doesn't know
        TaxiSpalashActivity splash = launch(TaxiSpalashActivity.class);
        waitFor("refusal", () -> ShadowToast.shownToastCount() == 1);
        // Reports the network as back; the splash should repeat the request, which the server
        // refuses again, giving the second toast.
        splash.onNetworkConnectionChange(true);
        waitFor("second request", () -> ShadowToast.shownToastCount() == 2);
    }

    // Logs the driver in and drops the screen the login starts, as if the app were closed then.
    private void logInWithoutStarting() throws Exception {
        LoginActivity login = launch(LoginActivity.class);
        ((EditText) login.findViewById(R.id.etUserName)).setText(USER);
        ((EditText) login.findViewById(R.id.etPassword)).setText(PASSWORD);
        login.findViewById(R.id.btnLogin).performClick();
        // Taking the started intent off the queue without launching it leaves the app logged in
        // but with no screen open.
        waitFor("login", () -> shadowOf(app).getNextStartedActivity() != null);
    }
}
