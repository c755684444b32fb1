package eu.valnevan;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import eu.valnevan.activities.LoginActivity;
import eu.valnevan.activities.SlidingMain;
import eu.valnevan.activities.TaxiSpalashActivity;
import eu.valnevan.db.LocalStoreHelper;
import eu.valnevan.driver.R;
import eu.valnevan.firebase.MyFirebaseMessagingService;
import eu.valnevan.host.AppHost;
import eu.valnevan.server.StandInServer;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app in its host (Robolectric) against the stand-in server, started once in-process on
 * the port the app's settings name and reset to its seed before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTestBase {

    protected static final String USER = "anna.berger";
    protected static final String PASSWORD = "vienna123";
    private static StandInServer server;
    protected Application app;
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void startHost() throws Exception {
        if (server == null) {
            server = StandInServer.start(8085);
        }
        server.reset();
        app = RuntimeEnvironment.getApplication();
        AppHost.prepareDevice(app);
    }

    /**
     * Ends the screens a test brought up, so their timers and receivers stop, and forgets the
     * store that the last test's app opened.
     */
    @After
    public void stopHost() throws Exception {
        for (int i = screens.size() - 1; i >= 0; i--) {
            try {
                screens.get(i).pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished by the app
            }
        }
        Field instance = LocalStoreHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Brings a screen up as the system would.
     */
    protected <T extends Activity> T launch(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
        screens.add(controller);
        return controller.setup().get();
    }

    protected <T extends Activity> T launch(Class<T> screen) {
        return launch(screen, new Intent(app, screen));
    }

    /**
     * Runs the main looper until the condition holds; fails after twenty seconds (slow machines).
     */
    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("Timed out waiting for " + what);
    }

    /**
     * Waits for the next activity the app starts and brings it up as the system would.
     */
    protected <T extends Activity> T nextActivity(Class<T> expected) throws InterruptedException {
        Intent[] started = new Intent[1];
        waitFor(expected.getSimpleName(), () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertNotNull(started[0].getComponent());
        if (!started[0].getComponent().getClassName().equals(expected.getName())) {
            fail("Started " + started[0].getComponent().getClassName() + " instead of " + expected.getName());
        }
        return launch(expected, started[0]);
    }

    /**
     * Logs the seed driver in on the login screen and follows the app to its main screen.
     */
    protected SlidingMain logIn() throws Exception {
        LoginActivity login = launch(LoginActivity.class);
        ((EditText) login.findViewById(R.id.etUserName)).setText(USER);
        ((EditText) login.findViewById(R.id.etPassword)).setText(PASSWORD);
        login.findViewById(R.id.btnLogin).performClick();
        nextActivity(TaxiSpalashActivity.class);
        return nextActivity(SlidingMain.class);
    }

    /**
     * Delivers a push payload as the push host does: one data key holding {"payload": ...}.
     */
    protected static void push(Object payload) {
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(Collections.singletonMap("data", "{\"payload\":" + payload + "}")));
    }

    /**
     * Calls an operator endpoint of the stand-in server, as the passenger and dispatch apps do.
     */
    protected static JsonObject operator(String path, String... keysAndValues) {
        return post("operator/" + path, keysAndValues);
    }

    /**
     * Calls the backend API directly, as another device of the driver would.
     */
    protected static JsonObject api(String method, String... keysAndValues) {
        return post("api/" + method, keysAndValues);
    }

    private static JsonObject post(String path, String... keysAndValues) {
        FormBody.Builder form = new FormBody.Builder();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            form.add(keysAndValues[i], keysAndValues[i + 1]);
        }
        Request request = new Request.Builder().url("http://localhost:8085/" + path).post(form.build()).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return JsonParser.parseString(response.body().string()).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
