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

public class LoginTest extends HostTestBase {

    @Test
    public void loginOpensMainScreen() throws Exception {
        LoginActivity login = launch(LoginActivity.class);
        ((EditText) login.findViewById(R.id.etUserName)).setText(USER);
        ((EditText) login.findViewById(R.id.etPassword)).setText(PASSWORD);
        login.findViewById(R.id.btnLogin).performClick();
        nextActivity(TaxiSpalashActivity.class);
        SlidingMain main = nextActivity(SlidingMain.class);
        assertEquals("7", new MyPreferences(main).getDriverId());
    }
}
