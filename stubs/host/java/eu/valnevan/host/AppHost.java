package eu.valnevan.host;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import eu.valnevan.activities.TaxiSpalashActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for an Android device: starts the app's launcher activity, TaxiSpalashActivity, under
 * Robolectric against the stand-in server, does the device's part (permissions granted, GPS on,
 * a device id), follows the screens the app opens and prints the one that comes up: its activity
 * and visible texts. Lines read from the input type into a view or tap it, as the user would.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(AppHost.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * The device's part: permissions granted, GPS on, a device id, the manifest's providers, a
     * key store.
     */
    public static void prepareDevice(Application app) {
        AndroidKeyStoreStandIn.install();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        ShadowSettings.setCanDrawOverlays(true);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "host-device");
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Picasso's provider gives Picasso.get() its context.
        Robolectric.setupContentProvider(PicassoProvider.class, "eu.valnevan.driver.com.squareup.picasso");
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        prepareDevice(app);
        Activity activity = follow(app, Robolectric.buildActivity(TaxiSpalashActivity.class).setup().get());
        // Relays the user's typing and taps: "type <view id> <text>" or "click <view id>".
        System.out.println("Commands: type <view id> <text> | click <view id>");
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = input.readLine()) != null && !line.trim().isEmpty()) {
            String[] words = line.trim().split(" ", 3);
            View view = activity.findViewById(activity.getResources().getIdentifier(words[1], "id", activity.getPackageName()));
            if (view == null) {
                System.out.println("No view " + words[1]);
                continue;
            }
            if (words[0].equals("type")) {
                ((TextView) view).setText(words.length > 2 ? words[2] : "");
            } else {
                view.performClick();
                activity = follow(app, activity);
            }
        }
    }

    /**
     * Follows each screen the app opens until none opens for three seconds, then prints the last.
     */
    private static Activity follow(Application app, Activity activity) throws Exception {
        long quietUntil = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < quietUntil) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                activity = Robolectric.buildActivity(screen, next).setup().get();
                quietUntil = System.currentTimeMillis() + 3000;
            }
            Thread.sleep(50);
        }
        System.out.println("Screen: " + activity.getClass().getName());
        printTexts(activity.getWindow().getDecorView());
        return activity;
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (text != null && text.length() > 0) {
                System.out.println("  " + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
