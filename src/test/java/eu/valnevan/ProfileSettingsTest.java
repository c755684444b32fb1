/*
 * Checks the profile and settings screens opened from the drawer: the profile shows driver 7's
 * stored details and photo, and settings show the app version, change the day and night order
 * radius and the language, and reject radius values outside the limits. Changes are confirmed both
 * by reading driver 7 back from the server through serverDriver and by reopening the screen, which
 * loads the values anew.
 */
package eu.valnevan;

import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import eu.valnevan.activities.SlidingMain;
import eu.valnevan.driver.R;
import eu.valnevan.utils.MyPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J19 profile and J20 settings (language, order radius, version).
 */
public class ProfileSettingsTest extends HostTestBase {

    // Opens a drawer item and returns its screen's view
    private static View open(SlidingMain main, int item) throws InterruptedException {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        // Drawer screens are added under the tag "other"; waiting for it covers the moment before
        // the fragment is added.
        waitFor("the screen", () -> main.getFragmentManager().findFragmentByTag("other") != null);
        return main.getFragmentManager().findFragmentByTag("other").getView();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static JsonObject serverDriver() throws Exception {
        // The server's record of driver 7, used to check what the app sent.
        return operator("../api/getAppData", "driver_id", "7").getAsJsonObject("driver");
    }

    @Test
    public void profileShowsStoredDriver() throws Exception {
        View profile = open(logIn(), R.id.nav_accout);
        assertEquals("Anna Berger", text(profile, R.id.driver_name));
        assertEquals("anna.berger@example.com", text(profile, R.id.email));
        assertEquals("0664 1234567", text(profile, R.id.pro_driver_no));
        assertEquals("W-TX-20417", text(profile, R.id.pro_license_no));
        assertEquals("Standard", text(profile, R.id.pro_taxi_type));
        assertEquals("Full time", text(profile, R.id.pro_driver_category));
        assertEquals("ANNA7", text(profile, R.id.pro_reference_code));
        assertEquals("4.6", text(profile, R.id.pro_ratingtext));
        // the photo comes from the stand-in server's uploads (a 4-pixel image)
        ImageView photo = profile.findViewById(R.id.pro_driver_img);
        // Each poll advances the main looper by 100 ms so delayed main-thread work of the photo
        // load can run; the loaded image is 4 pixels wide.
        waitFor("the photo", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return photo.getDrawable().getIntrinsicWidth() == 4;
        });
    }

    @Test
    public void settingsSendRadiusAndLanguage() throws Exception {
        SlidingMain main = logIn();
        View settings = open(main, R.id.nav_settings);
        assertEquals("Version 1.0", text(settings, R.id.textAppVersion));
        EditText day = settings.findViewById(R.id.etRadiusDayS);
        EditText night = settings.findViewById(R.id.etRadiusNightS);
        // Driver 7 starts with radii of 5 by day and 8 by night.
        assertEquals("5", day.getText().toString());
        assertEquals("8", night.getText().toString());
        day.setText("3");
        night.setText("7");
        settings.findViewById(R.id.btnUpdateRadiusS).performClick();
        waitFor("the radius update", () -> "Updated successfully".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("3", serverDriver().get("dist_day").getAsString());
        assertEquals("7", serverDriver().get("dist_night").getAsString());
        main.onBackPressed();
        // Reopening loads the radius anew, so it shows the stored 3 and 7.
        settings = open(main, R.id.nav_settings);
        assertEquals("3", text(settings, R.id.etRadiusDayS));
        assertEquals("7", text(settings, R.id.etRadiusNightS));

        // Language radios are found by their language-code tags.
        assertTrue(((RadioButton) settings.findViewWithTag("en")).isChecked());
        settings.findViewWithTag("de").performClick();
        waitFor("the language change", () -> "Language changed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("de", serverDriver().get("lang").getAsString());
        assertEquals("de", new MyPreferences(app).getDefaultLanguage());
        // The change reaches the server, the preferences and the app's locale.
        assertEquals("de", app.getResources().getConfiguration().locale.getLanguage());
    }

    @Test
    public void settingsCheckTheStoredLanguageWrittenInCapitals() throws Exception {
        SlidingMain main = logIn();
        // Stored in capitals after login; the settings screen must still check the "de" radio, so
        // the match ignores case.
        new MyPreferences(app).setDefaultLanguage("DE");
        View settings = open(main, R.id.nav_settings);
        assertTrue(((RadioButton) settings.findViewWithTag("de")).isChecked());
    }

    @Test
    public void radiusOutsideLimitsIsRefused() throws Exception {
        SlidingMain main = logIn();
        View settings = open(main, R.id.nav_settings);
        EditText day = settings.findViewById(R.id.etRadiusDayS);
        EditText night = settings.findViewById(R.id.etRadiusNightS);
        night.setText("12");
        // Typing 12 is refused as it is entered, before any button press, and the field is
        // cleared.
        assertEquals("The maximum is 10.0", ShadowToast.getTextOfLatestToast());
        assertEquals("", night.getText().toString());
        day.setText("0");
        night.setText("7");
        settings.findViewById(R.id.btnUpdateRadiusS).performClick();
        // With 0 by day, the update ends in the server-error toast.
        waitFor("the refusal", () -> main.getString(R.string.error_server_text).equals(ShadowToast.getTextOfLatestToast()));
        // Neither value is stored: the server keeps 5, and a reopened screen shows 5 and 8.
        assertEquals("5", serverDriver().get("dist_day").getAsString());
        main.onBackPressed();
        settings = open(main, R.id.nav_settings);
        assertEquals("5", text(settings, R.id.etRadiusDayS));
        assertEquals("8", text(settings, R.id.etRadiusNightS));
    }
}
