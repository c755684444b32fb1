/*
 * Covers the ways a driver's session ends: the drawer's logout with its confirmation dialog, an
 * operator's logout noticed by the login-status check on the next start or by the order poll, and
 * a logout push. Each path is expected to land on the login screen with the driver id cleared, and
 * the operator's ones also show MESSAGE. The private helpers build on each other: submitLogin
 * fills and sends the form, logIn follows it through the splash to the main screen, loggedIn waits
 * for the status check, and logOut goes through the drawer.
 */
package eu.valnevan;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import eu.valnevan.activities.LoginActivity;
import eu.valnevan.activities.SlidingMain;
import eu.valnevan.activities.TaxiSpalashActivity;
import eu.valnevan.driver.R;
import eu.valnevan.myService.ForegroundService;
import eu.valnevan.utils.MyPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LogoutTest extends HostTestBase {

    /**
     * Text the operator sends with each logout; assertLogoutMessage expects it on the login
     * screen.
     */
    private static final String MESSAGE = "Your shift was ended by dispatch";

    @Test
    public void drawerLogoutKeepsCredentialsOnlyWithRememberMe() throws Exception {
        // Without remember-me the form comes back empty, no logout message shows and the driver id
        // is cleared.
        LoginActivity login = logOut(logIn(false));
        assertEquals("", text(login, R.id.etUserName));
        assertEquals(View.GONE, login.findViewById(R.id.txtLogoutMsg).getVisibility());
        assertEquals("", new MyPreferences(app).getDriverId());

        login = logOut(logIn(true));
        assertEquals(USER, text(login, R.id.etUserName));
        assertEquals(PASSWORD, text(login, R.id.etPassword));
        // The remembered password is not kept as plain text.
        String stored = PreferenceManager.getDefaultSharedPreferences(app).getString("password", "");
        // Fails both when nothing is stored and when the password appears inside the stored
        // string.
        assertFalse(stored.isEmpty() || stored.contains(PASSWORD));
        assertTrue(((CheckBox) login.findViewById(R.id.chkRememberMe)).isChecked());
        assertEquals(View.GONE, login.findViewById(R.id.txtLogoutMsg).getVisibility());
    }

    @Test
    public void refusedLoginStatusLogsOutOnNextStartAndStopsTheServices() throws Exception {
        loggedIn(logIn(false));
        // The driver is online: the foreground service runs.
        ServiceController<ForegroundService> online = Robolectric.buildService(ForegroundService.class).create().startCommand(0, 1);
        try {
            operator("logout", "driver_id", "7", "message", MESSAGE);
            launch(TaxiSpalashActivity.class);
            nextActivity(SlidingMain.class);
            // The splash goes to the main screen first, and the status check there then sends the
            // driver to login.
            assertLogoutMessage(nextActivity(LoginActivity.class));
            // The stop request Robolectric recorded must name the foreground service.
            assertEquals(ForegroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        } finally {
            online.destroy();
        }
    }

    @Test
    public void orderPollAnswering2LogsOut() throws Exception {
        SlidingMain main = loggedIn(logIn(false));
        operator("logout", "driver_id", "7", "message", MESSAGE);
        // Going online restarts the order poll at once.
        main.findViewById(R.id.rbOnline).performClick();
        assertLogoutMessage(nextActivity(LoginActivity.class));
    }

    @Test
    public void logoutPushEndsOnlyThatSession() throws Exception {
        // App closed after login: the next start shows the message, and the next login holds.
        submitLogin(false);
        // Waiting only until some activity has started leaves the main screen unopened, as if the
        // app were closed right after login.
        waitFor("login", () -> shadowOf(app).getNextStartedActivity() != null);
        // The push arrives while no main screen is open.
        push();
        launch(TaxiSpalashActivity.class);
        assertLogoutMessage(nextActivity(LoginActivity.class));
        loggedIn(logIn(false));
        // The earlier push does not end this new login: nothing else starts and the driver id
        // stays "7".
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("7", new MyPreferences(app).getDriverId());

        // Main screen open: back to the login screen at once.
        push();
        assertLogoutMessage(nextActivity(LoginActivity.class));
    }

    private void push() throws Exception {
        // Asks the operator to log driver 7 out and delivers the "push" object from its reply as a
        // received push.
        push(operator("logout", "driver_id", "7", "message", MESSAGE).getAsJsonObject("push"));
    }

    private void submitLogin(boolean rememberMe) {
        LoginActivity login = launch(LoginActivity.class);
        ((EditText) login.findViewById(R.id.etUserName)).setText(USER);
        ((EditText) login.findViewById(R.id.etPassword)).setText(PASSWORD);
        ((CheckBox) login.findViewById(R.id.chkRememberMe)).setChecked(rememberMe);
        login.findViewById(R.id.btnLogin).performClick();
    }

    private SlidingMain logIn(boolean rememberMe) throws Exception {
        submitLogin(rememberMe);
        // Login passes through the splash screen before the main screen.
        nextActivity(TaxiSpalashActivity.class);
        return nextActivity(SlidingMain.class);
    }

    // Waits until the login-status check has answered (it fills the drawer's rating).
    private static SlidingMain loggedIn(SlidingMain main) throws Exception {
        TextView rating = main.findViewById(R.id.drawer_header_rating_text);
        waitFor("login status", () -> rating.getText().length() > 0);
        return main;
    }

    private LoginActivity logOut(SlidingMain main) throws Exception {
        loggedIn(main);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_logout, 0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return nextActivity(LoginActivity.class);
    }

    private void assertLogoutMessage(LoginActivity login) {
        TextView message = login.findViewById(R.id.txtLogoutMsg);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(MESSAGE, message.getText().toString());
        // Every path checked here also clears the stored driver id.
        assertEquals("", new MyPreferences(app).getDriverId());
    }

    private static String text(LoginActivity login, int id) {
        return ((EditText) login.findViewById(id)).getText().toString();
    }
}
