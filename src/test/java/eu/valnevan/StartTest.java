package eu.valnevan;

import android.view.View;

import org.junit.Test;

import eu.valnevan.activities.LoginActivity;
import eu.valnevan.activities.TaxiSpalashActivity;
import eu.valnevan.driver.R;

import static org.junit.Assert.assertEquals;

public class StartTest extends HostTestBase {

    @Test
    public void splashWithNoDriverOpensLogin() throws Exception {
        launch(TaxiSpalashActivity.class);
        LoginActivity login = nextActivity(LoginActivity.class);
        assertEquals(View.VISIBLE, login.findViewById(R.id.etUserName).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.etPassword).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.btnLogin).getVisibility());
    }
}
