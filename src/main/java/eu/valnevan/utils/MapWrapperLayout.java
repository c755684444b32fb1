package eu.valnevan.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.GoogleMap;

/**
 * Wraps a map. A touch on the map above the bottom offset stops the camera from following the
 * driver and shows the zoom controls (Constant.ZOOM_LAYOUT), which hide again a few seconds after
 * the last use.
 */
public class MapWrapperLayout extends RelativeLayout {

    private static final long ZOOM_HIDE_DELAY = 5000;
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final Runnable hideZoom = () -> {
        if (Constant.ZOOM_LAYOUT != null) {
            Constant.ZOOM_LAYOUT.setVisibility(View.GONE);
        }
    };
    private GoogleMap map;
    private int bottomOffsetPixels;

    public MapWrapperLayout(Context context) {
        super(context);
    }

    public MapWrapperLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapWrapperLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Touches are watched from here on; the bottom strip of bottomOffsetPixels is left to the
     * controls that lie over the map there.
     */
    public void init(GoogleMap map, int bottomOffsetPixels) {
        this.map = map;
        this.bottomOffsetPixels = bottomOffsetPixels;
    }

    /**
     * (Re)arms the delay after which the zoom controls hide.
     */
    public static void startTimer() {
        handler.removeCallbacks(hideZoom);
        handler.postDelayed(hideZoom, ZOOM_HIDE_DELAY);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (map != null && ev.getAction() == MotionEvent.ACTION_DOWN && ev.getY() < getHeight() - bottomOffsetPixels) {
            Constant.updatePosition = false;
            if (Constant.ZOOM_LAYOUT != null) {
                Constant.ZOOM_LAYOUT.setVisibility(View.VISIBLE);
            }
            startTimer();
        }
        return super.dispatchTouchEvent(ev);
    }
}
