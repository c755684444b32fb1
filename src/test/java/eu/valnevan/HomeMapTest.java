/*
 * Checks the home map after login. With a last known GPS location, the map must hold one driver
 * marker and one four-point zone, and its controls must act on the map and on the shared follow
 * flag. The test reaches the GoogleMap and its marker and polygon lists through reflection with
 * field. Given a null object, field reads the static mMap of HomeMapActivity.
 */
package eu.valnevan;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

import eu.valnevan.activities.SlidingMain;
import eu.valnevan.driver.R;
import eu.valnevan.fragments.HomeMapActivity;
import eu.valnevan.utils.Constant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeMapTest extends HostTestBase {

    @Test
    public void homeMapShowsDriverZonesAndControls() throws Exception {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.2082);
        fix.setLongitude(16.3738);
        fix.setAccuracy(10);
        // A last known fix lets the map place the driver before any location update arrives.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        SlidingMain main = home();
        GoogleMap map = map();
        List<Marker> markers = field(map, "markers");
        assertEquals(1, markers.size());
        assertEquals(48.2082, markers.get(0).getPosition().latitude, 1e-9);
        List<Polygon> zones = field(map, "polygons");
        assertEquals(1, zones.size());
        assertEquals(4, zones.get(0).getPoints().size());
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvShowStatus).getVisibility());

        // A touch on the map stops following the driver and brings up the zoom controls.
        main.findViewById(R.id.map_relative_layout).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // The touch at 10,10 lies above the bottom offset, so MapWrapperLayout clears
        // updatePosition and shows the zoom layout.
        assertFalse(Constant.updatePosition);
        assertEquals(View.VISIBLE, main.findViewById(R.id.layZoomMap).getVisibility());
        main.findViewById(R.id.trafficButton).performClick();
        assertTrue(map.isTrafficEnabled());
        main.findViewById(R.id.imgZoonInMap).performClick();
        assertEquals(16, map.getCameraPosition().zoom, 0);
        // Setting the shared latitude first lets the current-location click show both that the
        // camera moves there and that following resumes.
        Constant.LATITUDE_VALUE = 48.19;
        main.findViewById(R.id.currentLocation).performClick();
        assertTrue(Constant.updatePosition);
        assertEquals(48.19, map.getCameraPosition().target.latitude, 1e-9);

        ImageView icon = main.findViewById(R.id.tool_icon);
        ((View) icon.getParent()).performClick();
        // The toast comes from a network check, so the test waits for it before checking the icon.
        waitFor("ping", () -> main.getString(R.string.msg_connected_to_network).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(R.drawable.ic_network_connected, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    private SlidingMain home() throws Exception {
        SlidingMain main = logIn();
        // map() stays null until the screen has set the static map field.
        waitFor("map", () -> map() != null);
        return main;
    }

    private static GoogleMap map() {
        try {
            // A null object makes field read a static field of HomeMapActivity.
            return field(null, "mMap");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object o, String name) throws Exception {
        // getDeclaredField searches only the named class, not its superclasses.
        Field f = (o == null ? HomeMapActivity.class : o.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }
}
