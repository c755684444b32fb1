/*
 * Checks how a promotion push (push_type 103) is handled in two cases. With a driver logged in and
 * the main screen up, the push opens the Promotions screen, fills it from the payload and loads
 * the image from the server. With a driver id stored and the app's process reported as cached, the
 * same push instead becomes a notification under id 103. That notification carries the picture,
 * and its tap intent carries the payload's fields. The second test also shows that a push leaves
 * no notification while no driver id is stored.
 */
package eu.valnevan;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;

import java.time.Duration;
import java.util.Collections;

import eu.valnevan.activities.LoginActivity;
import eu.valnevan.activities.Promotions;
import eu.valnevan.activities.SlidingMain;
import eu.valnevan.activities.TaxiSpalashActivity;
import eu.valnevan.driver.R;
import eu.valnevan.utils.MyPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * J21 promotions: a promotion push opens Promotions (app in front) or posts a notification.
 */
public class PromotionTest extends HostTestBase {

    /**
     * The payload both tests push; title, message and image are the values the assertions compare,
     * and the notification is looked up under the same number 103.
     */
    private static final String PROMOTION = "{\"push_type\":\"103\",\"title\":\"Winter bonus\","
            + "\"message\":\"Double points all week\",\"image\":\"winter.png\",\"promo\":\"WINTER\"}";

    @Test
    public void promotionPushOpensPromotions() throws Exception {
        // Logs in through the real login form, so the splash and main screens come up before the
        // push is sent; Promotions is expected only once SlidingMain is in front.
        LoginActivity login = launch(LoginActivity.class);
        ((EditText) login.findViewById(R.id.etUserName)).setText(USER);
        ((EditText) login.findViewById(R.id.etPassword)).setText(PASSWORD);
        login.findViewById(R.id.btnLogin).performClick();
        nextActivity(TaxiSpalashActivity.class);
        nextActivity(SlidingMain.class);

        push(PROMOTION);
        Promotions promotion = nextActivity(Promotions.class);
        assertEquals("Winter bonus", ((TextView) promotion.findViewById(R.id.promotion_title)).getText().toString());
        assertEquals("Double points all week", ((TextView) promotion.findViewById(R.id.promotion_message)).getText().toString());
        // the image comes from the stand-in server's uploads (a 4-pixel image)
        ImageView image = promotion.findViewById(R.id.promotion_img);
        // Each check advances the main looper by 100 ms first, so the image load can finish; an
        // intrinsic width of 4 confirms the server's image was decoded into the view.
        waitFor("the image", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return image.getDrawable() != null && image.getDrawable().getIntrinsicWidth() == 4;
        });
    }

    @Test
    public void promotionPushInBackgroundPostsNotification() {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        push(PROMOTION);
        // No driver id has been stored yet, so this push must leave no notification under id 103.
        assertNull("no driver logged in: pushes are dropped", shadowOf(notifications).getNotification(103));

        // A stored driver id plus a single process reported as IMPORTANCE_CACHED puts the app in
        // the background, so the push takes the notification path instead of starting Promotions.
        new MyPreferences(app).setDriverId("7");
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        push(PROMOTION);
        Notification notification = shadowOf(notifications).getNotification(103);
        assertEquals("Winter bonus", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(4, ((Bitmap) notification.extras.getParcelable(Notification.EXTRA_PICTURE)).getWidth());
        // The saved intent behind the notification must open Promotions with the same title,
        // message and image name the foreground path shows.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Promotions.class.getName(), opens.getComponent().getClassName());
        assertEquals("Winter bonus", opens.getStringExtra("title"));
        assertEquals("Double points all week", opens.getStringExtra("message"));
        assertEquals("winter.png", opens.getStringExtra("image"));
    }
}
