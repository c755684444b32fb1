/*
 * Checks login from the driver's side through the HostTestBase helpers: a correct user and
 * password lead through the splash screen to the main screen and store driver id "7", a language
 * set for the driver on the server is applied on login, and an empty field or a wrong password
 * leaves nobody logged in.
 */
package eu.valnevan;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import eu.valnevan.activities.LoginActivity;
import eu.valnevan.activities.SlidingMain;
import eu.valnevan.activities.TaxiSpalashActivity;
import eu.valnevan.driver.R;
import eu.valnevan.utils.MyPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends HostTestBase {

    @Test
    public void loginOpensMainScreen() throws Exception {
        LoginActivity login = launch(LoginActivity.class);
        ((EditText) login.findViewById(R.id.etUserName)).setText(USER);
        ((EditText) login.findViewById(R.id.etPassword)).setText(PASSWORD);
        login.findViewById(R.id.btnLogin).performClick();
        // The splash screen comes between login and the main screen, so it is taken first.
        nextActivity(TaxiSpalashActivity.class);
        SlidingMain main = nextActivity(SlidingMain.class);
        assertEquals("7", new MyPreferences(main).getDriverId());
    }

    @Test
    public void loginAppliesTheDriversLanguage() throws Exception {
        // Sets driver 7's language to German on the server before login, so the app can only get
        // it through logging in.
        api("driverUpdateLanguage", "driver_id", "7", "language", "de");
        logIn();
        assertEquals("de", new MyPreferences(app).getDefaultLanguage());
        assertEquals("de", app.getResources().getConfiguration().locale.getLanguage());
    }

    @Test
    public void emptyFieldOrWrongPasswordLogsNobodyIn() throws Exception {
        LoginActivity login = launch(LoginActivity.class);
        ((EditText) login.findViewById(R.id.etUserName)).setText(USER);
        login.findViewById(R.id.btnLogin).performClick();
        // With the password left empty, the check ends in the empty-fields toast.
        assertEquals(login.getString(R.string.empty_fields_msg), ShadowToast.getTextOfLatestToast());

        ((EditText) login.findViewById(R.id.etPassword)).setText("wrong");
        login.findViewById(R.id.btnLogin).performClick();
        // The wrong password needs a server round trip, so the refusal toast is awaited rather
        // than asserted at once.
        waitFor("refusal", () -> "Wrong username or password".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", new MyPreferences(app).getDriverId());
        // No activity was started, so the app stayed on the login screen.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
