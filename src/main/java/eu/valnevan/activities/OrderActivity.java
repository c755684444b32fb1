/*
 * Runs a driver's screen for one ride order, from the incoming request through acceptance, arrival
 * at pickup and the trip itself to fare collection. The order's progress is kept in MyPreferences
 * as an integer status: values below 2 come before acceptance, 2 follows accept, 3 follows arrival
 * and 4 means on board. This lets onResume rebuild the screen after a restart by asking the server
 * through checkRequestStatus. Timer threads and Retrofit callbacks post String tokens to
 * MyHandler, which switches on the token to change the UI on the main thread, and a separate timer
 * retries arrival and onboard updates that failed. Push events arrive as broadcasts handled by
 * MyBrodCastClass, and the paths that end an order go through goToFirstScreen, which clears the
 * order state and restarts SlidingMain.
 */
package eu.valnevan.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.stream.MalformedJsonException;

import eu.valnevan.bean.CountryBean;
import eu.valnevan.bean.DiscountBean;
import eu.valnevan.bean.OrderDetailsBean;
import eu.valnevan.bean.PromoBean;
import eu.valnevan.bean.TaxiTypeBean;
import eu.valnevan.bean.ZoneBean;
import eu.valnevan.db.LocalStoreHelper;
import eu.valnevan.driver.MyApplication;
import eu.valnevan.driver.R;
import eu.valnevan.myService.AudioPlayerSvc;
import eu.valnevan.myService.ForegroundService;
import eu.valnevan.myService.MyGPSService;
import eu.valnevan.receivers.ConnectivityReceiver;
import eu.valnevan.rest.ApiClient;
import eu.valnevan.rest.ApiInterface;
import eu.valnevan.rest.ServerConnection;
import eu.valnevan.rest.response.ServerResponse;
import eu.valnevan.rest.response.TripStatusResponse;
import eu.valnevan.rest.response.UpdateLocationResponse;
import eu.valnevan.utils.AudioPlayer;
import eu.valnevan.utils.Constant;
import eu.valnevan.utils.GMapV2GetRouteDirection;
import eu.valnevan.utils.Helper;
import eu.valnevan.utils.Log;
import eu.valnevan.utils.MapWrapperLayout;
import eu.valnevan.utils.MyPreferences;

import io.michaelrocks.libphonenumber.android.NumberParseException;
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;
import org.w3c.dom.Document;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements the map callback for onMapReady, the connectivity listener registered in onResume,
 * and the GoogleApiClient callbacks, which are used only to run the location settings check in
 * onConnected. Timer tasks reach the UI by posting tokens to myHandler, and AsyncTasks reach it
 * through onPostExecute.
 */
public class OrderActivity extends AppCompatActivity implements OnMapReadyCallback, ConnectivityReceiver.ConnectivityReceiverListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Request code for the Destination screen. onActivityResult matches the literal 107, so a
     * change here has to be made there too.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private final int destRequestCode;
    /**
     * Both markers are held so UpdatePosition can move them in place on every tick. updateMarkers
     * and GetRouteTask remove and re-add them, because mMap.clear() drops every marker along with
     * the route line.
     */
    private Marker driverMarker = null;
    private Marker customerMarker = null;
    /**
     * The icons are built once in onMapReady, or lazily in UpdatePosition. startTrip replaces
     * passengerIcon with the home icon once a destination is known, so from then on the second
     * marker marks the drop-off.
     */
    private BitmapDescriptor taxiIcon = null;
    private BitmapDescriptor passengerIcon = null;
    /**
     * fromPosition is rebuilt from Constant's latitude and longitude before every redraw.
     * toPosition is the pickup point until startTrip switches it to a valid destination. While it
     * is null, only the driver marker is drawn and the camera zooms to level 15 instead of fitting
     * two points.
     */
    private LatLng fromPosition;
    private LatLng toPosition;
    private MarkerOptions markerOptions;
    /**
     * Fetches the directions document in GetRouteTask's background step. Its status and polyline
     * points are then read on the main thread.
     */
    private GMapV2GetRouteDirection v2GetRouteDirection;
    /**
     * Created in the constructor on the main thread, so handleMessage runs there. Every message
     * posted to it carries a String token in msg.obj.
     */
    private final MyHandler myHandler;
    /**
     * Fires UpdatePosition through myHandler 1.5 s after start and then every 6 s. onPause cancels
     * it, and onResume recreates it when an order is accepted.
     */
    private Timer timerCurrentPosition;
    /**
     * Periodic route redraw started by timerDrawRoute. startTrip cancels it when the order has no
     * usable destination.
     */
    private Timer timerRoute;
    /**
     * One receiver instance is registered for six push actions in onCreate. The single
     * unregisterReceiver call in onDestroy removes all of its filters.
     */
    private final MyBrodCastClass myBroadCast = new MyBrodCastClass();
    /**
     * Retry timer for failed arrival or onboard updates, null when no retry is scheduled.
     * UpdatePosition uses the null check so it does not start a second one.
     */
    private Timer timerPendingStatus = null;
    /**
     * No-show countdown built in MyHandler's contacting branch. startTrip cancels it so the
     * no-show button cannot come back once the passenger is on board.
     */
    private CountDownTimer noshow_btn_timer = null;
    /**
     * Written by GetRouteTask on its background thread and read in onPostExecute after that thread
     * has finished.
     */
    private Document document;
    /**
     * The current order, loaded from the MyPreferences cache or from server responses. Most
     * handlers read it directly, so it has to be set before the order buttons become visible.
     */
    private OrderDetailsBean orderDetailsBean;
    private Context context = null;
    /**
     * Holds the latest payment-result or card-failure dialog so goToFirstScreen can dismiss it
     * before restarting.
     */
    private AlertDialog myAlert;
    /**
     * Non-null while the start-trip reminder is open or after Start was chosen in it.
     * UpdatePosition only builds a new reminder when this is null, and the reminder's Cancel
     * button resets it so a later move can show it again.
     */
    private AlertDialog startTripDialog;
    private MyPreferences myPreferences;
    private Dialog orderDetailsAlert;
    /**
     * True while the payment dialog is open. In this state checkRequestStatus returns at once, so
     * a status refresh from a reconnect or resume does not rebuild the trip UI under the dialog.
     * The dialog's dismiss listener clears it.
     */
    private boolean inPayment = false;
    /**
     * Set only by acceptOrder. It shows the call-customer menu item and lets the 6 s position
     * timer run. It also decides whether the max zoom of 16 is applied and whether GetRouteTask
     * refits the camera around both markers.
     */
    private boolean inAcceptedRequest = false;
    /**
     * Copied from the cached order when the payment dialog opens. For cash and card, the size of a
     * negative value is added to the receivable. For pay method 3, the value is subtracted from
     * what is collected.
     */
    private double customer_credit = 0.0;
    /**
     * distance and time are the driver-to-pickup estimates shown on the request panel. pDistance
     * and pTime are also stored in MyPreferences and sent with the accept call.
     * getDistanceDuration's callback overwrites all four.
     */
    private String distance = "0";
    private String pDistance = "0";
    private String pTime = "0";
    private String time = "0";
    /**
     * Sent unchanged as pick_time_difference with every payment submission.
     */
    private String pick_time_difference = "0";
    /**
     * Server message from a refused accept. It is stored before the reject token is posted, so
     * MyHandler can show it in its dialog.
     */
    private String orderResponse = "";
    private GoogleMap mMap;
    private Button reject_req;
    private Button end_trip;
    private Button start_trip;
    private LinearLayout set_destination;
    private LinearLayout no_show;
    private CountDownTimer cancelBtnCountdown;
    private LinearLayout layout_pick_details;
    private LinearLayout layout_driver_arrived;
    private LinearLayout layoutStartEndTrip;
    private LinearLayout distTimeLayout;
    private TextView tripDistanceTextView;
    private TextView tripTimeTextView;
    private TextView tripFareTextView;
    private ImageView networkStateIcon;
    private ProgressBar networkStateProgress;
    private LocalStoreHelper localStoreHelper;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Holds the pending settings check started in onConnected until its callback runs.
     */
    private PendingResult<LocationSettingsResult> result;
    private LocationRequest mLocationRequest;
    /**
     * Counts minutes while the order waits at pickup or is on board. It is registered for the
     * system time tick in onCreate.
     */
    private BroadcastReceiver dateTimeUpdateBroadCast;
    /**
     * Labels indexed by the pay method value minus one, so method "1" shows the first entry. A
     * value outside the array throws inside the dialog builders' try blocks, and that dialog is
     * then not shown.
     */
    private String[] payMethods;
    /**
     * Plays the looping start-trip reminder sound. Either reminder button stops it, and so does
     * onDestroy.
     */
    private AudioPlayer audioPlayer;

    /**
     * Both fields are final, so they are assigned here. Because the activity is constructed on the
     * main thread, the handler is bound to the main looper.
     */
    public OrderActivity() {
        destRequestCode = 107;
        myHandler = new MyHandler();
    }

    /**
     * Does all static setup: the currency format, the maps library, the permission gate, the
     * location client, broadcast receivers and button handlers. Nothing here loads the order;
     * onResume does that. The handlers below therefore assume orderDetailsBean is filled in before
     * their buttons become visible.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);

        // Stored so lambdas, anonymous callbacks and the inner classes share one Context.
        // onDestroy also checks it before unregistering.
        context = this;

        mMap = null;

        myPreferences = new MyPreferences(context);

        localStoreHelper = LocalStoreHelper.getInstance(context);

        // Global flag showing this screen is open; onDestroy clears it.
        Constant.IS_OPEN_ORDER_ACTIVITY = true;

        v2GetRouteDirection = new GMapV2GetRouteDirection();

        // Currency symbol put in front of every displayed fare and sent, trimmed, with payments.
        Constant.CURRENCY = myPreferences.getPriceUnit();

        // Setup decimal format
        int decimal;
        // The number of decimals comes from the stored country's decimal_offset. A missing country
        // or a non-numeric value throws, and the count falls back to 0.
        try {
            decimal = Integer.parseInt(localStoreHelper.fetchDataInfo().getCountry().getCurrency("decimal_offset", "0"));
        } catch (Exception e) {
            e.printStackTrace();
            decimal = 0;
        }
        // Builds '#' plus one optional digit per decimal. Offset 2 gives "#.##", which prints
        // 7.126 as "7.13" and 7.1 as "7.1". Offset 0 gives "#", which rounds 7.6 to "8".
        StringBuilder b = new StringBuilder("#");
        if (decimal > 0) {
            b.append(".");
            for (int i = 0; i < decimal; i++) b.append("#");
        }
        // '.' decimals: the amounts are parsed back and sent to the server as numbers
        Constant.DEC_FORMAT = new DecimalFormat(b.toString(), DecimalFormatSymbols.getInstance(Locale.US));

        getSupportActionBar().setTitle(R.string.app_name);

        // Initialises the maps library before BitmapDescriptorFactory is used for the marker
        // icons.
        MapsInitializer.initialize(context);

        // Clears the crash-restart counter once the last recorded restart time is more than 30 000
        // ms in the past.
        if ((System.currentTimeMillis() - myPreferences.getCrashRestartTime()) > 30000) {
            myPreferences.setCrashRestartCount(0);
        }

        // Loads taxi types from the local database so Helper.getTaxiType can price the trip. The
        // order and payment dialogs load them again before use.
        Helper.loadTaxiTypesFromDB(context);

        // Without fine location the screen closes before the location client, receivers or buttons
        // are set up. onStart's null check and onDestroy's try blocks cope with the fields left
        // unset.
        if (ActivityCompat.checkSelfPermission(OrderActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Helper.showToast(context, R.string.permission_request_msg);
            finish();
            return;
        }

        // Connected in onStart and disconnected in onDestroy. Its only use is the settings check
        // in onConnected.
        mGoogleApiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
        // The settings check in onConnected asks for what GPS tracking needs
        mLocationRequest = LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // Stored statically so onResume and the broadcast receiver can clear notifications.
        Constant.mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        audioPlayer = new AudioPlayer();

        payMethods = getResources().getStringArray(R.array.pay_method);

        // UI elements
        layout_pick_details = (LinearLayout) findViewById(R.id.layoutForPickupDetails);
        layoutStartEndTrip = (LinearLayout) findViewById(R.id.LayoutStartEndTrip);
        layout_driver_arrived = (LinearLayout) findViewById(R.id.LayoutDriverArrived);
        distTimeLayout = (LinearLayout) findViewById(R.id.trip_dist_time_layout);
        Constant.ZOOM_LAYOUT = findViewById(R.id.layZoomMap);

        Button acceptButton = (Button) findViewById(R.id.btnAcceptOrder);
        reject_req = (Button) findViewById(R.id.btnRejectOrder);

        Button currentLocationButton = (Button) findViewById(R.id.currentLocation);
        Button navigateButton = (Button) findViewById(R.id.navigateButton);
        Button navigateWazeButton = (Button) findViewById(R.id.navigateButtonWaze);
        Button trafficButton = (Button) findViewById(R.id.trafficButton);

        start_trip = (Button) findViewById(R.id.btnStartTrip);

        set_destination = (LinearLayout) findViewById(R.id.btnSetDestination);
        end_trip = (Button) findViewById(R.id.btnEndTrip);
        no_show = (LinearLayout) findViewById(R.id.btnNoShow);

        tripDistanceTextView = (TextView) findViewById(R.id.tv_trip_distance);
        tripTimeTextView = (TextView) findViewById(R.id.tv_trip_time);
        tripFareTextView = (TextView) findViewById(R.id.tv_trip_fare);

        Button driverArrivedButton = (Button) findViewById(R.id.btnDriverArrived);

        ImageView zoomInView = (ImageView) findViewById(R.id.imgZoonInMap);
        ImageView zoomOutView = (ImageView) findViewById(R.id.imgZoonOutMap);

        // UI Elements visibility
        navigateButton.setVisibility(View.GONE);
        navigateWazeButton.setVisibility(View.GONE);
        distTimeLayout.setVisibility(View.GONE);
        layoutStartEndTrip.setVisibility(View.GONE);
        layout_driver_arrived.setVisibility(View.GONE);
        layout_pick_details.setVisibility(View.GONE);

        // Each push action gets its own filter on the same receiver. onResume re-sends these same
        // actions for flags that were raised while the screen was not visible.
        context.registerReceiver(myBroadCast, new IntentFilter("fromC2DM_Cancel"));
        context.registerReceiver(myBroadCast, new IntentFilter("fromC2DM_DispatcherCancel"));
        context.registerReceiver(myBroadCast, new IntentFilter("fromC2DM_coming_out"));
        context.registerReceiver(myBroadCast, new IntentFilter("fromC2DM_creditpayment"));
        context.registerReceiver(myBroadCast, new IntentFilter("fromC2DM_updateDest"));
        context.registerReceiver(myBroadCast, new IntentFilter("fromC2DM_updateRange"));
        // ACTION_TIME_TICK arrives once a minute while this activity exists. At status 3 the
        // arrival counter grows, at status 4 the trip counter grows, and other statuses leave both
        // unchanged. goToFirstScreen resets both to 0.
        dateTimeUpdateBroadCast = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (TextUtils.equals(intent.getAction(), Intent.ACTION_TIME_TICK)) {
                    if (myPreferences.getOrderStatus() == 3) {
                        myPreferences.setArrivalTimeTick(myPreferences.getArrivalTimeTick() + 1);
                        Log.i("Arrive Tick: ", "" + myPreferences.getArrivalTimeTick());
                    } else if (myPreferences.getOrderStatus() == 4) {
                        myPreferences.setTripTimeTick(myPreferences.getTripTimeTick() + 1);
                        Log.i("Trip Tick: ", "" + myPreferences.getTripTimeTick());
                    }
                }

            }
        };
        context.registerReceiver(dateTimeUpdateBroadCast, new IntentFilter(Intent.ACTION_TIME_TICK));

        setUpMapIfNeeded();

        // Accepting first logs the pickup and destination to the trip file, zeroes the trip
        // distance and stops AudioPlayerSvc. It then posts responce=1 with the driver's position
        // and the pickup estimates saved by getDistanceDuration. Success 1 posts the accept token
        // to MyHandler, which moves the order to status 2. Any other success value stores the
        // server message and posts the reject token.
        acceptButton.setOnClickListener(v -> {
            String writeString = "\nPick Location : " + orderDetailsBean.getPickLatitude() + "," + orderDetailsBean.getPickLongitude() + " --- " + orderDetailsBean.getPickUpLocation();
            writeString += "\nDest Location : " + orderDetailsBean.getDestLatitude() + "," + orderDetailsBean.getDestLongitude() + " --- " + orderDetailsBean.getDropOffLocation();
            Helper.startFile(context, orderDetailsBean.getTripId(), writeString);

            myPreferences.setDistance(0D);

            try {
                Helper.stopService(context, AudioPlayerSvc.class);

                Map<String, String> map = new HashMap<>();
                map.put("driver_id", myPreferences.getDriverId());
                map.put("customer_id", orderDetailsBean.getCustomerId());
                map.put("responce", "1");
                map.put("trip_id", orderDetailsBean.getTripId());
                map.put("latitude", "" + Constant.LATITUDE_VALUE);
                map.put("longitude", "" + Constant.LONGITUDE_VALUE);
                map.put("pick_distance", myPreferences.getPickupDistance());
                map.put("pick_time", myPreferences.getEstimatedPickupTime());

                ApiInterface apiService = ApiClient.getApiClient().create(ApiInterface.class);
                Helper.showProgressDialog(OrderActivity.this.context);
                Call<ServerResponse> call = apiService.driverTripAcceptanceResponse(map);
                call.enqueue(new Callback<ServerResponse>() {
                    @Override
                    public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                        Helper.hideProgressDialog();
                        ServerResponse serverResponse = response.body();
                        if (response.isSuccessful() && serverResponse != null) {
                            Message msg = Message.obtain();
                            if (serverResponse.getSuccess() == 1) {
                                msg.obj = "server_resp_accept_after_acc_req";
                                myHandler.sendMessage(msg);

                                // onResponse runs on the main thread, so this flag is already
                                // saved when MyHandler handles the token queued just above.
                                myPreferences.setCalculateAcceptMoving(true);
                            } else {
                                orderResponse = serverResponse.getMessage();
                                msg.obj = "server_resp_reject_after_acc_req";
                                myHandler.sendMessage(msg);
                            }
                        } else {
                            // An HTTP error or an empty body leaves the request panel in place, so
                            // the driver can press Accept again.
                            Helper.showToast(context, R.string.error_server_text);
                        }
                    }

                    @Override
                    public void onFailure(Call<ServerResponse> call, Throwable t) {
                        t.printStackTrace();
                        checkNetwork(t);
                    }
                });
            } catch (Exception e) {
                Log.i("", e.toString());
            }
        });

        reject_req.setOnClickListener(v -> rejectOrder());

        // Turns camera following back on. UpdatePosition and updateMarkers only animate the camera
        // while Constant.updatePosition is true.
        currentLocationButton.setOnClickListener(v -> {
            Constant.updatePosition = true;
            mMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(Constant.LATITUDE_VALUE, Constant.LONGITUDE_VALUE)));
        });

        trafficButton.setOnClickListener(v -> mMap.setTrafficEnabled(!mMap.isTrafficEnabled()));

        // Navigates to the pickup while status is 3 or lower and to the destination after that. A
        // destination latitude of 0 counts as no destination set. The intent is pinned to the
        // Google Maps app; when that app is missing, the store app is tried, then the store web
        // page.
        navigateButton.setOnClickListener(v -> {
            Uri uri;
            if (myPreferences.getOrderStatus() <= 3) {
                uri = Uri.parse("google.navigation:q=" + orderDetailsBean.getPickLatitude() + "," + orderDetailsBean.getPickLongitude());
            } else {
                if (orderDetailsBean.getDestLatitude() == 0) {
                    Helper.showToast(context, getString(R.string.add_destination_to_navigate));
                    return;
                }
                uri = Uri.parse("google.navigation:q=" + orderDetailsBean.getDestLatitude() + "," + orderDetailsBean.getDestLongitude());
            }
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, uri);
            mapIntent.setPackage("com.google.android.apps.maps");
            if (mapIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(mapIntent);
            } else {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.maps")));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.maps")));
                }
            }
        });

        // Uses the same target choice as the Maps button but sends it as a Waze link with a plain
        // VIEW intent, so whichever handler accepts the link opens it.
        navigateWazeButton.setOnClickListener(v -> {
            Uri uri;
            if (myPreferences.getOrderStatus() <= 3) {
                uri = Uri.parse("https://waze.com/ul?ll=" + orderDetailsBean.getPickLatitude() + "," + orderDetailsBean.getPickLongitude() + "&navigate=yes");
            } else {
                if (orderDetailsBean.getDestLatitude() == 0) {
                    Helper.showToast(context, getString(R.string.add_destination_to_navigate));
                    return;
                }
                uri = Uri.parse("https://waze.com/ul?ll=" + orderDetailsBean.getDestLatitude() + "," + orderDetailsBean.getDestLongitude() + "&navigate=yes");
            }
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        });

        zoomInView.setOnClickListener(v -> {
            mMap.animateCamera(CameraUpdateFactory.zoomIn());
            MapWrapperLayout.startTimer();
        });

        zoomOutView.setOnClickListener(v -> {
            mMap.animateCamera(CameraUpdateFactory.zoomOut());
            MapWrapperLayout.startTimer();
        });

        // Distances are in metres from Location.distanceTo. The dialog defaults to the
        // far-from-pickup message with only Cancel, and Yes is added only inside the arrive
        // radius. With a 100 m radius, 80 m away offers Yes and 150 m away does not. The click and
        // the distance are logged either way.
        driverArrivedButton.setOnClickListener(v -> {
            AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
            builder1.setTitle(R.string.app_name);

            Location currentLocation = new Location("mLocation");
            currentLocation.setLatitude(Constant.LATITUDE_VALUE);
            currentLocation.setLongitude(Constant.LONGITUDE_VALUE);

            Location pickupLocation = new Location("pickLocation");
            pickupLocation.setLatitude(orderDetailsBean.getPickLatitude());
            pickupLocation.setLongitude(orderDetailsBean.getPickLongitude());

            double arriveDistance = currentLocation.distanceTo(pickupLocation);

            builder1.setMessage(R.string.far_from_pickup_message);

            if ((arriveDistance <= myPreferences.getArriveRadius())) {
                builder1.setMessage(R.string.confirm_arrive_msg);
                builder1.setPositiveButton(R.string.yes_text, (dialog, id) -> driverArrived());
            }

            builder1.setNegativeButton(R.string.cancel_text, null);
            builder1.show();

            String updateValue = "'Arrived' Clicked";
            updateValue += "\nCurrent Location: " + currentLocation.toString();
            updateValue += "\nPickup  Distance: " + arriveDistance + " meters";
            updateValue += "\nPickup  Radius  : " + myPreferences.getArriveRadius() + " meters";
            Helper.writeDataToFile(updateValue, orderDetailsBean.getTripId());
        });

        // Start is confirmed first. startTripBtnClick then zeroes the meter and reports the
        // onboard event.
        start_trip.setOnClickListener(v -> new AlertDialog.Builder(context).setTitle(R.string.confirm_text).setMessage(R.string.start_trip_msg).setPositiveButton(R.string.yes_text, (dialog, which) -> startTripBtnClick()).setNegativeButton(R.string.no_text, null).show());

        // The result returns to onActivityResult under destRequestCode, which stores the chosen
        // point and posts it to the server.
        set_destination.setOnClickListener(v -> {
            Intent intent = new Intent(OrderActivity.this, Destination.class);
            intent.putExtra("pick_lat", orderDetailsBean.getPickLatitude());
            intent.putExtra("pick_lng", orderDetailsBean.getPickLongitude());
            intent.putExtra("pick_loc", orderDetailsBean.getPickUpLocation());
            startActivityForResult(intent, destRequestCode);
        });

        // The payment dialog opens only after the unload confirmation, which cannot be dismissed
        // by tapping outside it.
        end_trip.setOnClickListener(v -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.app_name);

            View view = getLayoutInflater().inflate(R.layout.dialog_confirm_unload, null);
            builder.setView(view);

            builder.setCancelable(false).setPositiveButton(R.string.yes_text, (dialog, id) -> paymentDialogViewer()).setNegativeButton(R.string.no_text, null);

            builder.show();
        });

        // The no-show cancellation is confirmed before cancelOrder posts it.
        no_show.setOnClickListener(v -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.app_name);

            builder.setMessage(R.string.driver_cancle_confirm).setCancelable(false).setPositiveButton(R.string.yes_text, (dialog, id) -> cancelOrder()).setNegativeButton(R.string.no_text, null);

            AlertDialog alert = builder.create();
            alert.show();
        });

        Helper.checkPlayServices(context);

        try {
            // Fills the routing key list from the database only when it is empty, so keys already
            // loaded are kept. GetRouteTask repeats the same check on its background thread.
            if (Constant.GOOGLE_KEYS.size() == 0) {
                Constant.GOOGLE_KEYS.clear();
                Constant.GOOGLE_KEYS.addAll(localStoreHelper.fetchGoogleKeysData());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Connecting here triggers onConnected, so the location settings are checked on every start.
     * The foreground service is started each time as well.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }

        Helper.startForeGroundService(context);
    }

    /**
     * Replays pending push events, then restores or loads the order. Flags raised while this
     * screen was hidden are turned back into the broadcasts MyBrodCastClass handles, and each flag
     * is cleared once sent.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Sets the shared driver id and marks the screen active; the timer tasks and
        // UpdatePosition check this state.
        Constant.MY_ID = myPreferences.getDriverId();
        myPreferences.setActivityState(true);

        try {
            if (Constant.PREFS == null) {
                Constant.PREFS = localStoreHelper.fetchPreferences();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            Constant.mNotificationManager.cancelAll();
        } catch (Exception ignored) {

        }

        // A customer cancellation ends the order, so the restore steps below are skipped.
        if (Constant.NOTIFY_ORDER_CANCEL) {
            Intent intent = new Intent();
            intent.setAction("fromC2DM_Cancel");
            sendBroadcast(intent);
            Constant.NOTIFY_ORDER_CANCEL = false;
            return;
        }

        if (Constant.NOTIFY_CUSTOMER_ONBOARD) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("fromC2DM_coming_out");
            sendBroadcast(broadcastIntent);
            Constant.NOTIFY_CUSTOMER_ONBOARD = false;
        }

        if (Constant.NOTIFY_DISPATCHER_CANCEL_REQUESt) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("fromC2DM_DispatcherCancel");
            sendBroadcast(broadcastIntent);
            Constant.NOTIFY_DISPATCHER_CANCEL_REQUESt = false;
        }

        if (Constant.NOTIFY_CUSTOMER_UPDATE_DESTINATION) {
            Intent intent = new Intent();
            intent.setAction("fromC2DM_updateDest");
            sendBroadcast(intent);
            Constant.NOTIFY_CUSTOMER_UPDATE_DESTINATION = false;
        }

        if (Constant.NOTIFY_UPDATE_ARRIVE_RANGE) {
            Intent intent = new Intent();
            intent.setAction("fromC2DM_updateRange");
            sendBroadcast(intent);
            Constant.NOTIFY_UPDATE_ARRIVE_RANGE = false;
        }

        // onPause cancels the position timer, so this restarts it for an order that was accepted
        // before the pause.
        if (inAcceptedRequest) {
            UpdateCurrentPositionTimer();
        }

        // Statuses below 2 mean no accepted order. GPS gets the 50 m / 5000 ms thresholds, and a
        // request cached in MyPreferences is shown again, or else the server is asked for one.
        // From status 2 on, checkRequestStatus rebuilds the order from the server unless the
        // has-destination flag is set.
        if (myPreferences.getOrderStatus() < 2) {
            Log.v("OnResume", "No Order");

            Constant.minDistanceForGpsUpdates = 50f;
            Constant.minTimeForGpsUpdates = 5000L;

            if (myPreferences.getOrderInfo() != null) {
                orderDetailsBean = myPreferences.getOrderInfo();
                showRequest();
            } else {
                getRequestDetails();
            }
        } else {
            Log.v("OnResume", "Restoring Order");
            if (!myPreferences.getHasDestination()) checkRequestStatus();
        }

        // Connectivity changes reach onNetworkConnectionChange while this screen is active.
        MyApplication.getInstance().setConnectivityListener(this);

        // Asked on every resume until overlay drawing is granted.
        checkOverlayPermission();
    }

    /**
     * Marks the screen inactive so UpdatePosition and the timer tasks skip their work, and stops
     * the 6 s position timer. The route timer cancels itself on its next run while inactive. The
     * pending-status retry keeps running.
     */
    @Override
    public void onPause() {
        super.onPause();
        myPreferences.setActivityState(false);

        try {
            if (timerCurrentPosition != null) {
                timerCurrentPosition.cancel();
                timerCurrentPosition.purge();
                timerCurrentPosition = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Releases what onCreate and onStart acquired. The receivers are unregistered in their own
     * try, so if unregistering throws (for example when onCreate returned before registering
     * them), the audio is still stopped.
     */
    @Override
    public void onDestroy() {

        try {
            if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                mGoogleApiClient.disconnect();
            }

            if (timerPendingStatus != null) {
                timerPendingStatus.cancel();
                timerPendingStatus = null;
            }

            if (context != null) {
                try {
                    unregisterReceiver(myBroadCast);
                    unregisterReceiver(dateTimeUpdateBroadCast);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                Helper.stopService(context, AudioPlayerSvc.class);

                if (audioPlayer != null)
                    audioPlayer.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cleared after cleanup and before super.onDestroy, even if cleanup threw.
        Constant.IS_OPEN_ORDER_ACTIVITY = false;
        super.onDestroy();
    }

    /**
     * Back is swallowed, so this screen stays until an order-ending path or finish() closes it.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Runs again on each invalidateOptionsMenu call, which is how the call item appears after
     * acceptance. networkStateIcon and networkStateProgress are assigned only here, once the menu
     * is built.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home, menu);
        menu.findItem(R.id.home_call_customer).setVisible(inAcceptedRequest);
        View networkIconAction = menu.findItem(R.id.home_network_state).getActionView();
        networkStateIcon = (ImageView) networkIconAction.findViewById(R.id.tool_icon);
        networkStateProgress = (ProgressBar) networkIconAction.findViewById(R.id.tool_progress_bar);
        // Tapping the network icon runs a fresh reachability check.
        networkIconAction.setOnClickListener(v -> new PingNetwork().execute());
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.home_call_customer:
                makeCall();
                break;

            case R.id.home_info_order:
                orderDialogViewer();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Request codes: 107 comes from Destination, 1231 from the GPS settings screen opened by
     * setUpMap, and 199 from the settings resolution dialog in onConnected. 1234 comes from the
     * overlay permission screen, and its result is not used.
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Case destination request code
            case 107:
                switch (resultCode) {
                    case RESULT_OK:
                        // The chosen point is written into the current order before
                        // updateCustomerDestination posts it. A result without extras keeps the
                        // old destination.
                        Bundle extras = data.getExtras();

                        if (extras != null) {
                            orderDetailsBean.setDestLatitude(extras.getDouble("dest_lat"));
                            orderDetailsBean.setDestLongitude(extras.getDouble("dest_lng"));
                            orderDetailsBean.setDropOffLocation(extras.getString("dest_loc"));
                            updateCustomerDestination();
                        } else {
                            Helper.showToast(context, R.string.error_server_text);
                        }
                        break;
                }
                break;
            case 1231:
                // Re-runs setUpMap, which checks the GPS provider again and reopens the settings
                // if it is still off.
                setUpMap();
                break;

            case 199: // location settings identifier
                switch (resultCode) {
                    case RESULT_OK:
                        // nothing to do right now
                        break;

                    case RESULT_CANCELED:
                        Helper.showToast(this, "Location not enabled, user cancelled.");
                        break;
                }
                break;

            case 1234: // identifier for showing over lays
                break;

        }
    }

    /**
     * A connection only shows that a network exists, so PingNetwork checks whether it is actually
     * reachable. Losing the connection switches the icon at once.
     */
    @Override
    public void onNetworkConnectionChange(boolean isConnected) {
        // Checking connection state
        if (isConnected) {
            new PingNetwork().execute();
        } else {
            networkStateIcon.setImageResource(R.drawable.ic_network_disconnected);
        }
    }

    /**
     * Configures the map once getMapAsync returns it. The permission is checked again because
     * setMyLocationEnabled needs it; without it the screen closes and the splash screen opens.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            try {
                Helper.showToast(context, R.string.permission_request_msg);
                finish();
                startActivity(new Intent(context, TaxiSpalashActivity.class));
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return;
        }
        mMap.setMyLocationEnabled(true);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        mMap.getUiSettings().setCompassEnabled(true);
        mMap.getUiSettings().setAllGesturesEnabled(true);
        ((MapWrapperLayout) findViewById(R.id.map_relative_layout)).init(mMap, Helper.dpToPx(context, 59));
        // The icons are kept across map callbacks; each is built only while still null.
        taxiIcon = (taxiIcon == null) ? BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_taxi) : taxiIcon;
        passengerIcon = (passengerIcon == null) ? BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_passeneger) : passengerIcon;
        if (mMap != null) {
            setUpMap();
        }
        // Before acceptance the markers are drawn here. After acceptance, MyHandler's accept
        // branch calls updateMarkers itself.
        if (!inAcceptedRequest) {
            updateMarkers();
        }
    }

    /**
     * Checks whether the device location settings meet the high-accuracy request built in
     * onCreate. SUCCESS needs no action. RESOLUTION_REQUIRED shows the system dialog, whose answer
     * returns with request code 199. SETTINGS_CHANGE_UNAVAILABLE closes the screen with the
     * permission message.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Ask whether the location settings meet the request
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);
        builder.setAlwaysShow(true);

        result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
        result.setResultCallback(settingsResult -> {
            final Status status = settingsResult.getStatus();
            switch (status.getStatusCode()) {
                case LocationSettingsStatusCodes.SUCCESS:
                    // All location settings are satisfied. The client can initialize location requests here.
                    break;
                case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                    // Location settings are not satisfied, but this can be fixed by showing the user a dialog.
                    try {
                        // Show the dialog by calling startResolutionForResult(), and check the result in onActivityResult().
                        status.startResolutionForResult(OrderActivity.this, 199);
                    } catch (IntentSender.SendIntentException e) {

                        //failed to show
                    }
                    break;
                case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                    // Location settings are not satisfied. However, we have no way to fix the settings so we won't show the dialog.
                    Helper.showToast(context, R.string.permission_request_msg);
                    finish();
                    break;
                default:
                    break;
            }
        });
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Requests the map only while mMap is null; onMapReady stores it. Below Lollipop, a missing
     * fragment recreates the activity instead.
     */
    private void setUpMapIfNeeded() {

        if (mMap == null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                MapFragment mapFragment = ((MapFragment) getFragmentManager().findFragmentById(R.id.mapMain));
                if (mapFragment != null) {
                    mapFragment.getMapAsync(this);
                } else {
                    recreate();
                }
            } else {
                MapFragment mapFragment = ((MapFragment) getFragmentManager().findFragmentById(R.id.mapMain));
                mapFragment.getMapAsync(this);
            }
        }
    }

    /**
     * Needs the GPS provider on. When it is off, the system location settings open under code 1231
     * and onActivityResult calls back here. Otherwise the camera jumps to the stored driver
     * position at zoom 15, any old driver marker is replaced with a fresh one, and the GPS service
     * starts.
     */
    private void setUpMap() {
        LocationManager service = (LocationManager) context.getSystemService(LOCATION_SERVICE);
        boolean enabled = service != null && service.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (!enabled) {
            startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), 1231);
            return;
        }

        LatLng currentLatLng = new LatLng(Constant.LATITUDE_VALUE, Constant.LONGITUDE_VALUE);
        mMap.moveCamera(CameraUpdateFactory.newLatLng(currentLatLng));
        mMap.moveCamera(CameraUpdateFactory.zoomTo(15));

        if (driverMarker != null) {
            driverMarker.remove();
            driverMarker = null;
        }
        driverMarker = mMap.addMarker(new MarkerOptions().position(new LatLng(Constant.LATITUDE_VALUE, Constant.LONGITUDE_VALUE)).icon(taxiIcon).title(getString(R.string.you_are_here_text)));

        // starting gps service
        Helper.startService(context, MyGPSService.class);
    }

    /**
     * Runs on the main thread for each "position" token, every 6 s after acceptance, and only
     * while the map exists and the screen is active. It moves the markers, follows with the camera
     * when allowed, then does per-status work. At status 3 it watches for the driver leaving the
     * arrival point; at status 4 it refreshes the live distance, time and fare. Exceptions are
     * logged, so one bad tick does not stop later ones.
     */
    private void UpdatePosition() {
        try {
            if (mMap != null && myPreferences.getActivityState()) {
                fromPosition = new LatLng(Constant.LATITUDE_VALUE, Constant.LONGITUDE_VALUE);
                taxiIcon = (taxiIcon == null) ? BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_taxi) : taxiIcon;
                // With no target, the camera centres on the driver at zoom 15; with a target, it
                // fits both points further down instead.
                if (Constant.updatePosition && toPosition == null) {
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(fromPosition, 15));
                }
                if (driverMarker != null) {
                    driverMarker.setPosition(fromPosition);
                } else {
                    driverMarker = mMap.addMarker(new MarkerOptions().position(fromPosition).icon(taxiIcon).title(getString(R.string.you_are_here_text)));
                }

                if (toPosition != null) {
                    if (customerMarker != null) {
                        customerMarker.setPosition(toPosition);
                    } else {
                        markerOptions = new MarkerOptions().icon(passengerIcon).position(toPosition);
                        customerMarker = mMap.addMarker(markerOptions);
                    }
                    // Fits both points with 200 px padding on every tick while following is on.
                    if (Constant.updatePosition) {
                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                        builder.include(fromPosition);
                        builder.include(toPosition);
                        mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 200));
                    }
                    if (!inAcceptedRequest) {
                        mMap.setMaxZoomPreference(16);
                    }
                } else {
                    // Without a target, the customer marker is removed so a stale pickup is not
                    // left on the map.
                    mMap.animateCamera(CameraUpdateFactory.zoomTo(15));
                    if (customerMarker != null) {
                        customerMarker.remove();
                        customerMarker = null;
                    }
                }
                // Detects a driver who drives off after arriving without pressing Start.
                // driverArrived saves the arrival point and sets the range to 250 m. If the driver
                // is now 300 m away, the first-move time is recorded once, 300 is saved as the
                // arrive distance and the reminder opens. Cancelling it raises the range to 500 m,
                // so the next reminder waits for more than 500 m.
                if (myPreferences.getOrderStatus() == 3) {
                    ForegroundService.updateNotification(getString(R.string.arriver_for_pickup), "");

                    Location currentLocation = new Location("abc");
                    currentLocation.setLatitude(Constant.LATITUDE_VALUE);
                    currentLocation.setLongitude(Constant.LONGITUDE_VALUE);

                    if (myPreferences.getArriveLocation() != null) {
                        double myDistance = myPreferences.getArriveLocation().distanceTo(currentLocation);

                        if (myDistance > myPreferences.getRangeForStartTripDialog()) {
                            if (myPreferences.getFirstMoveTime() == 0) {
                                myPreferences.setFirstMoveTime(System.currentTimeMillis());
                            }

                            myPreferences.setArriveDistance(myDistance);

                            if (startTripDialog == null) {
                                showStartTripDialog();
                            }
                        }
                    }
                } else if (myPreferences.getOrderStatus() == 4) {
                    // Live meter. The stored distance is divided by the unit conversion, so 5400 /
                    // 1000 gives 5.4. Minutes are whole minutes since boarding, so 125 000 ms
                    // counts as 2.
                    DecimalFormat one_decimal_format = new DecimalFormat("#.#");
                    // Distance traveled
                    double tripDistance = myPreferences.getDistance() / myPreferences.getDistanceConv();

                    // Minutes traveled
                    long millis = System.currentTimeMillis() - myPreferences.getOnBoardTime();
                    long mins = millis / 60 / 1000;

                    String distance = formatDistance(one_decimal_format.format(tripDistance), myPreferences.getDistanceUnit());
                    String duration = getString(R.string.time_val, mins);
                    tripDistanceTextView.setText(getString(R.string.trip_distance, distance));
                    tripTimeTextView.setText(getString(R.string.trip_time, duration));

                    ForegroundService.updateNotification(getString(R.string.onboard_text), getString(R.string.onboard_travelled_msg, distance, duration));

                    // Trip fare estimation
                    TaxiTypeBean taxiTypeBean = Helper.getTaxiType(orderDetailsBean.getTaxiType());

                    // This is only an estimate: base fare (future base for future orders) plus
                    // per-distance and per-minute charges. For example, 3 + 1.2 × 5.4 + 0.3 × 2 =
                    // 10.08. Waiting, zone charges, the minimum fare and discounts are applied
                    // only in paymentDialogViewer.
                    double base_fare;
                    if (orderDetailsBean.getIsFuture().equals("1")) {
                        base_fare = taxiTypeBean.getFutureBase();
                    } else {
                        base_fare = taxiTypeBean.getBaseFare();
                    }

                    double fare = base_fare + (taxiTypeBean.getPerKm() * tripDistance) + (taxiTypeBean.getPerMin() * mins);
                    tripFareTextView.setText(getString(R.string.trip_fare, Constant.CURRENCY, Constant.DEC_FORMAT.format(fare)));
                }

                // Restarts the retry timer when an arrival or onboard update is still pending, for
                // example after the activity was recreated.
                if (myPreferences.getPendingUpdateStatus() != 0) {
                    if (timerPendingStatus == null) UpdatePendingStatusTimer();
                }

                if (!ServerConnection.isConnectingToInternet(context)) {
                    networkStateIcon.setImageResource(R.drawable.ic_network_disconnected);
                }

                if (!ServerConnection.isConnectingToInternet(context)) {
                    networkStateIcon.setImageResource(R.drawable.ic_network_disconnected);
                }
            }
        } catch (Exception e) {
            Log.e("UpdatePosition", "Exception Occurred");
            e.printStackTrace();
        }
    }

    /**
     * Replaces any running position timer with a new one that first runs after 1.5 s and then
     * every 6 s. The task runs on the Timer thread, so it only posts a token and leaves the map
     * work to UpdatePosition on the main thread.
     */
    private void UpdateCurrentPositionTimer() {
        try {
            if (timerCurrentPosition != null) {
                timerCurrentPosition.cancel();
                timerCurrentPosition.purge();
                timerCurrentPosition = null;
            }
            timerCurrentPosition = new Timer();
            timerCurrentPosition.schedule(new TimerTask() {

                @Override
                public void run() {

                    if (myPreferences.getActivityState() && inAcceptedRequest) {
                        Message msg = Message.obtain();
                        msg.obj = "position";
                        myHandler.sendMessage(msg);
                    }
                }
            }, 1500, 6000);
        } catch (Exception e) {
            Log.e("Exception", "Update Position...." + e.toString());
        }
    }

    /**
     * Main-thread dispatcher keyed on the String in msg.obj. Besides tokens from timers and
     * callbacks, branches post tokens to themselves to chain steps. The accept branch leads to
     * contacting for statuses 3 and 4, and success_order_status replays accept for statuses 2 to
     * 4.
     */
    class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Generic failure: hides any progress dialog and asks the driver to check the network.
            if (msg.obj.toString().equals("error")) {
                Helper.hideProgressDialog();
                Helper.showToast(context, R.string.check_network);

            } else if (msg.obj.toString().equals("server_resp_accept_after_acc_req")) {
                //set state to accepted
                if (myPreferences.getOrderStatus() < 2) {
                    // Status only moves forward here. A new accept becomes 2, while an order
                    // restored at 3 or 4 keeps its status.
                    myPreferences.setOrderStatus(2);
                }

                Helper.stopService(context, AudioPlayerSvc.class);

                findViewById(R.id.navigateButton).setVisibility(View.VISIBLE);
                findViewById(R.id.navigateButtonWaze).setVisibility(View.VISIBLE);

                // acceptOrder switches the GPS frequency, hides the request panel and starts the
                // position timer before the target is chosen below.
                acceptOrder();

                myPreferences.isAcceptedCustomerRequest(true);
                fromPosition = new LatLng(Constant.LATITUDE_VALUE, Constant.LONGITUDE_VALUE);

                // The pickup is the target only before boarding. At status 4 the contacting branch
                // calls startTrip, which sets the destination instead.
                if (myPreferences.getOrderStatus() == 2 || myPreferences.getOrderStatus() == 3) {
                    try {
                        toPosition = new LatLng(orderDetailsBean.getPickLatitude(), orderDetailsBean.getPickLongitude());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                //invalidate menu
                invalidateOptionsMenu();
                Helper.hideProgressDialog();

                // The contacting token is queued, so it runs after this branch ends and after
                // updateMarkers below.
                if (myPreferences.getOrderStatus() == 3 || myPreferences.getOrderStatus() == 4) {
                    Message msg1 = Message.obtain();
                    msg1.obj = "contacting";
                    myHandler.sendMessage(msg1);
                }
                updateMarkers();

            } else if (msg.obj.toString().equals("server_resp_reject_after_acc_req")) {
                // The server refused the accept. Its message is logged and shown, and OK leaves
                // the order.
                Helper.writeDataToFile("Order Cancelled... Can not accept...." + orderResponse, orderDetailsBean.getTripId());

                Helper.hideProgressDialog();

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.app_name);
                builder.setMessage(orderResponse).setCancelable(false).setPositiveButton(R.string.ok_text, (dialog, id) -> {
                    //call to go to first screen
                    goToFirstScreen();
                });
                AlertDialog alert = builder.create();
                Helper.showAlert(alert);

            } else if (msg.obj.equals("contacting")) {
                //set state to arrived
                if (myPreferences.getOrderStatus() < 3) {
                    myPreferences.setOrderStatus(3);
                }
                // Rebuilds the arrived and onboard controls from scratch: everything is hidden
                // first, then shown again by status.
                no_show.setVisibility(View.GONE);
                end_trip.setVisibility(View.GONE);
                layout_driver_arrived.setVisibility(View.GONE);

                layoutStartEndTrip.setVisibility(View.VISIBLE);

                // The set-destination button appears only while the order has no drop-off text.
                if (TextUtils.isEmpty(orderDetailsBean.getDropOffLocation())) {
                    set_destination.setVisibility(View.VISIBLE);
                } else {
                    set_destination.setVisibility(View.GONE);
                }

                if (myPreferences.getOrderStatus() == 3) {
                    // When restoring, the local arrival time is taken from the order's server
                    // arrival time if none was recorded.
                    if (myPreferences.getArrivedTime() == 0L) {
                        myPreferences.setArrivedTime(orderDetailsBean.getArrivalTimeMillis());
                    }

                    start_trip.setVisibility(View.VISIBLE);

                    // Once the no-show wait has passed, the saved flag shows the button at once,
                    // even after a restart.
                    if (myPreferences.getCancelActivated()) {
                        no_show.setVisibility(View.VISIBLE);
                    } else {
                        // The no-show wait is in minutes, 10 unless the stored preferences give
                        // one. A remaining time of 0 means it has to be computed. With 10 minutes
                        // (600 000 ms) and arrival 4 minutes ago, 360 000 ms remain. Arrival more
                        // than 10 minutes ago gives 0, and the button appears immediately.
                        long noshowMinutes = 10L;
                        try {
                            if (Constant.PREFS != null) {
                                noshowMinutes = Constant.PREFS.getDriverNoshowTime();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        final long noshowMillis = noshowMinutes * 60 * 1000;
                        if (myPreferences.getNoshowRemainingTime() == 0) {
                            if (myPreferences.getArrivedTime() != 0L) {
                                long sinceArrival = System.currentTimeMillis() - myPreferences.getArrivedTime();
                                if (sinceArrival <= noshowMillis)
                                    myPreferences.setNoshowRemainingTime(noshowMillis - sinceArrival);
                                else myPreferences.setNoshowRemainingTime(0L);
                            } else {
                                myPreferences.setNoshowRemainingTime(noshowMillis);
                            }
                        }

                        if (myPreferences.getNoshowRemainingTime() != 0L) {// if time is not zero then start timer
                            // A timer from an earlier resume is replaced, not left running
                            if (noshow_btn_timer != null) {
                                noshow_btn_timer.cancel();
                            }
                            // Ticks every 10 s and saves the remaining time, so after a restart
                            // the countdown resumes from the last saved value rather than starting
                            // over.
                            noshow_btn_timer = new CountDownTimer(myPreferences.getNoshowRemainingTime(), 10000) {
                                @Override
                                public void onTick(long millisUntilFinished) {
                                    myPreferences.setNoshowRemainingTime(millisUntilFinished);
                                    Log.v("ValneVanDriver", "Noshow Left: " + millisUntilFinished);
                                }

                                @Override
                                public void onFinish() {
                                    // The button is shown only if the order is still waiting at
                                    // pickup when the time runs out.
                                    if (myPreferences.getOrderStatus() == 3) {
                                        myPreferences.setCancelActivated(true);
                                        no_show.setVisibility(View.VISIBLE);
                                    } else {
                                        myPreferences.setCancelActivated(false);
                                        no_show.setVisibility(View.GONE);
                                    }

                                    noshow_btn_timer = null;
                                }
                            }.start();
                        } else {
                            if (myPreferences.getOrderStatus() == 3) {
                                myPreferences.setCancelActivated(true);
                                no_show.setVisibility(View.VISIBLE);
                            } else {
                                myPreferences.setCancelActivated(false);
                                no_show.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                // A restored onboard order rebuilds the trip UI through startTrip.
                if (myPreferences.getOrderStatus() == 4) {
                    Log.v("Order status ", "Onboard");
                    startTrip();
                }
                invalidateOptionsMenu();

            } else if (msg.obj.equals("success_order_status")) {
                // Status 1 shows the request panel again. Statuses 2 to 4 replay the accept
                // branch, which chains into contacting for 3 and 4.
                Log.i("ValneVanDriver", "Status: " + myPreferences.getOrderStatus());
                if (myPreferences.getOrderStatus() == 1) {
                    showRequest();
                } else if (myPreferences.getOrderStatus() > 1 && myPreferences.getOrderStatus() < 5) {
                    Message msg1 = Message.obtain();
                    msg1.obj = "server_resp_accept_after_acc_req";
                    myHandler.sendMessage(msg1);
                }
            } else if (msg.obj.equals("failure_order_status")) {
                String order_status_msg;
                // The message depends on the server status that checkRequestStatus stored in
                // Constant.ORDER_STATUS. 7, 6 and 5 have their own texts; any other value gets the
                // general cancelled text.
                if (Constant.ORDER_STATUS == 7) {
                    order_status_msg = getResources().getString(R.string.order_cancelled_disp);
                } else if (Constant.ORDER_STATUS == 6) {
                    order_status_msg = getResources().getString(R.string.order_cancelled_cust);
                } else if (Constant.ORDER_STATUS == 5) {
                    //trip completed
                    order_status_msg = getResources().getString(R.string.trip_has_completed);
                } else {
                    order_status_msg = getResources().getString(R.string.trip_cancelled);
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.app_name);
                builder.setMessage(order_status_msg).setCancelable(false).setPositiveButton(R.string.ok_text, (dialog, id) -> {
                    //call to go to first screen
                    goToFirstScreen();
                });
                AlertDialog alert = builder.create();
                Helper.showAlert(alert);

            } else if (msg.obj.equals("noshow_success")) {
                goToFirstScreen();
            } else if (msg.obj.equals("route")) {
                // Starts a fresh route request and redraws the markers at once. GetRouteTask
                // clears the map and redraws them again when its result arrives.
                new GetRouteTask().execute();
                updateMarkers();
            } else if (msg.obj.equals("position")) {
                UpdatePosition();
            }
        }
    }

    /**
     * Ends the order and returns to the main screen. The first block finishes the trip log and
     * uploads trip files. It also resets the order preferences, puts GPS back to casual frequency,
     * dismisses dialogs and stops the foreground service. The second block clears the order flags
     * and restarts. Each block has its own catch, and restart is tried again on failure, so a
     * cleanup error does not stop the restart.
     */
    private void goToFirstScreen() {
        if (orderDetailsBean != null)
            Helper.writeDataToFile("--------- END FILE --------", orderDetailsBean.getTripId());

        Helper.uploadTripFiles();

        Helper.stopService(context, AudioPlayerSvc.class);

        try {

            myPreferences.resetOrderPreferences();
            changeFrequencyOfLocationUpdates("casual");
            if (orderDetailsAlert != null) {
                orderDetailsAlert.dismiss();
            }
            if (myAlert != null) {
                myAlert.dismiss();
            }

            if (cancelBtnCountdown != null) {
                cancelBtnCountdown.cancel();
                cancelBtnCountdown = null;
            }

            Helper.stopForegroundService(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            myPreferences.isAcceptedCustomerRequest(false);
            myPreferences.setCheckForNewRequest(true);
            myPreferences.setHasDestination(false);
            myPreferences.setOrderInfo(null);
            myPreferences.setCancelActivated(false);
            myPreferences.setArrivalTimeTick(0);
            myPreferences.setTripTimeTick(0);

            // Refresh activity
            restart();
        } catch (Exception ex) {
            ex.printStackTrace();

            try {
                restart();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * CLEAR_TASK with NEW_TASK makes SlidingMain the only activity in a new task, so Back cannot
     * return to this order.
     */
    private void restart() {
        finish();

        Intent i = new Intent(context, SlidingMain.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    /**
     * Switches the screen into accepted mode. From status -1 it moves to 2 and sends a message to
     * the customer through Helper.sendMessage. At status 2 it only switches GPS to the to-customer
     * thresholds. At 3 or 4 the GPS mode is left unchanged. The position timer starts even if a
     * step above throws.
     */
    private void acceptOrder() {
        try {
            inAcceptedRequest = true;
            if (myPreferences.getOrderStatus() == -1) {
                myPreferences.setOrderStatus(2);
                changeFrequencyOfLocationUpdates("tocustomer");
                Helper.sendMessage(myPreferences.getDriverId(), orderDetailsBean.getCustomerId(), orderDetailsBean.getTripId(), "1");
            } else if (myPreferences.getOrderStatus() == 2) {
                changeFrequencyOfLocationUpdates("tocustomer");
            }
            // Stops new-request checks and enables the cancel and coming-out checks while this
            // order runs.
            myPreferences.setCheckForNewRequest(false);
            resetChecks();
            myPreferences.setCheckForCancel(true);

            // The arrived button belongs only to status 2; later statuses use the start and end
            // controls.
            if (myPreferences.getOrderStatus() == 2) {
                layout_driver_arrived.setVisibility(View.VISIBLE);
            }
            layout_pick_details.setVisibility(View.GONE);

        } catch (Exception e) {
            e.printStackTrace();
        }
        UpdateCurrentPositionTimer();
    }

    /**
     * Sends responce=3 for the request. Any successful HTTP response with a body leaves the order,
     * whatever its success value. An error response keeps the panel so the driver can retry.
     */
    private void rejectOrder() {
        try {
            Helper.writeDataToFile("Order Rejected ... ", orderDetailsBean.getTripId());

            Map<String, String> map = new HashMap<>();
            map.put("driver_id", myPreferences.getDriverId());
            map.put("customer_id", orderDetailsBean.getCustomerId());
            map.put("responce", "3");
            map.put("trip_id", orderDetailsBean.getTripId());

            ApiInterface apiService = ApiClient.getApiClient().create(ApiInterface.class);

            Helper.showProgressDialog(OrderActivity.this.context);
            Call<ServerResponse> call = apiService.driverTripAcceptanceResponse(map);

            call.enqueue(new Callback<ServerResponse>() {
                @Override
                public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                    ServerResponse serverResponse = response.body();
                    if (response.isSuccessful() && serverResponse != null) {
                        //Go to first screen
                        goToFirstScreen();
                    } else {
                        Helper.showToast(context, R.string.error_server_text);
                    }
                    Helper.hideProgressDialog();
                }

                @Override
                public void onFailure(Call<ServerResponse> call, Throwable t) {
                    t.printStackTrace();
                    checkNetwork(t);
                }
            });

        } catch (Exception e) {
            Log.e("Reject", e.toString());
        }
    }

    /**
     * Marks arrival without waiting for the server: the status becomes 3 and the contacting token
     * is posted straight away. If the call fails or returns a success value other than 1 or 3,
     * pending status 2 starts the retry timer. Success 3 shows the server message and leaves the
     * order after OK.
     */
    private void driverArrived() {

        try {
            // Saved so a retry sends the point where the driver arrived, not where the driver is
            // at retry time.
            myPreferences.setDriverArrivedPosition(Constant.LATITUDE_VALUE, Constant.LONGITUDE_VALUE);

            Map<String, String> updates = new HashMap<>();
            updates.put("driver_id", myPreferences.getDriverId());
            updates.put("trip_id", orderDetailsBean.getTripId());
            updates.put("latitude", "" + Constant.LATITUDE_VALUE);
            updates.put("longitude", "" + Constant.LONGITUDE_VALUE);

            ApiInterface apiInterface = ApiClient.getApiClient().create(ApiInterface.class);
            Helper.showProgressDialog(context);
            Call<ServerResponse> responseCall = apiInterface.driverArrived(updates);
            responseCall.enqueue(new Callback<ServerResponse>() {
                @Override
                public void onResponse(@NonNull Call<ServerResponse> call, @NonNull Response<ServerResponse> response) {
                    ServerResponse responseData = response.body();
                    String dataString = "";
                    if (response.isSuccessful() && responseData != null) {

                        dataString = "Arrived Response " + responseData.toString();

                        if (responseData.getSuccess() == 3) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle(R.string.app_name);
                            builder.setMessage(responseData.getMessage()).setCancelable(false).setPositiveButton(R.string.ok_text, (dialog, id) -> goToFirstScreen());
                            AlertDialog alert = builder.create();
                            Helper.showAlert(alert);
                            dataString += "\nOrder Cancelled";
                        } else if (responseData.getSuccess() != 1) {
                            myPreferences.setPendingUpdateStatus(2);
                            UpdatePendingStatusTimer();

                            Helper.showToast(context, R.string.error_server_text);
                            dataString += "\nUpdating on server failed... Timer started";
                        }
                    } else {
                        myPreferences.setPendingUpdateStatus(2);
                        UpdatePendingStatusTimer();

                        Helper.showToast(context, R.string.error_server_text);
                        dataString = "Arrived Response " + "\nUpdating on server failed... Timer started";
                    }

                    Helper.hideProgressDialog();
                    Helper.writeDataToFile(dataString, orderDetailsBean.getTripId());
                }

                @Override
                public void onFailure(@NonNull Call<ServerResponse> call, @NonNull Throwable t) {
                    t.printStackTrace();
                    myPreferences.setPendingUpdateStatus(2);
                    UpdatePendingStatusTimer();
                    checkNetwork(t);
                    Helper.writeDataToFile("Arrived Response " + "\nUpdating on server failed... Timer started", orderDetailsBean.getTripId());
                }
            });

            // Initial distance the driver may move from the arrival point before UpdatePosition
            // shows the start-trip reminder.
            myPreferences.setRangeForStartTripDialog(250);

            Location arrivLocation = new Location("arrLoc");
            arrivLocation.setLatitude(Constant.LATITUDE_VALUE);
            arrivLocation.setLongitude(Constant.LONGITUDE_VALUE);
            myPreferences.setArriveLocation(arrivLocation);
            // The arrival time starts the no-show countdown and the pickup waiting charge.
            myPreferences.setArrivedTime(System.currentTimeMillis());
            myPreferences.setOrderStatus(3);
            Message msg = Message.obtain();
            msg.obj = "contacting";
            myHandler.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports a no-show with the current status and position. Only success 1 leaves the order;
     * other answers keep the screen so the driver can retry.
     */
    private void cancelOrder() {
        try {
            Map<String, String> dataForServer = new HashMap<>();
            dataForServer.put("driver_id", myPreferences.getDriverId());
            dataForServer.put("trip_id", orderDetailsBean.getTripId());
            dataForServer.put("status", "" + myPreferences.getOrderStatus());
            dataForServer.put("comments", "");
            dataForServer.put("latitude", "" + Constant.LATITUDE_VALUE);
            dataForServer.put("longitude", "" + Constant.LONGITUDE_VALUE);

            ApiInterface apiService = ApiClient.getApiClient().create(ApiInterface.class);

            Helper.showProgressDialog(OrderActivity.this.context);
            Call<ServerResponse> call = apiService.driverCancelTripNoShow(dataForServer);
            call.enqueue(new Callback<ServerResponse>() {
                @Override
                public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                    Helper.hideProgressDialog();
                    String logText = "Cancel Order For No Show ... \nNo Show Response ";
                    try {
                        ServerResponse serverResponse = response.body();
                        if (response.isSuccessful() && serverResponse != null) {
                            logText += serverResponse.toString();

                            if (serverResponse.getSuccess() == 1) {
                                goToFirstScreen();
                            }
                        } else {
                            Helper.showToast(context, R.string.error_server_text);
                            logText += "Error in server...." + response.toString();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Helper.writeDataToFile(logText, orderDetailsBean.getTripId());
                }

                @Override
                public void onFailure(Call<ServerResponse> call, Throwable t) {
                    t.printStackTrace();
                    checkNetwork(t);
                    Helper.writeDataToFile("Cancel Order For No Show ... \nNo Show Response --- " + "Error in server...." + t.getMessage(), orderDetailsBean.getTripId());
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the meter at zero by resetting the distance, onboard time, stop mark and accumulated
     * stopped time before startTrip, which keeps a non-zero onboard time. The onboard call is then
     * sent. A failure, or a success value other than 1 or 3, records pending status 3 for
     * UpdateTripStarted to retry. Success 3 shows the server message and leaves the order after
     * OK.
     */
    private void startTripBtnClick() {
        myPreferences.setDistance(0D);

        Location onBoardLocation = new Location("myloc");
        onBoardLocation.setLatitude(Constant.LATITUDE_VALUE);
        onBoardLocation.setLongitude(Constant.LONGITUDE_VALUE);
        Helper.writeDataToFile("\tSTARTING TRIP" + "\nOnboard Location: " + onBoardLocation.toString(), orderDetailsBean.getTripId());

        //Initializing values
        myPreferences.setOnBoardTime(System.currentTimeMillis());
        myPreferences.setCurrentStopTime(System.currentTimeMillis());
        myPreferences.setStoppedTime(0L);

        startTrip();

        Map<String, String> onBoardParams = new HashMap<>();
        onBoardParams.put("driver_id", myPreferences.getDriverId());
        onBoardParams.put("trip_id", orderDetailsBean.getTripId());
        onBoardParams.put("latitude", "" + Constant.LATITUDE_VALUE);
        onBoardParams.put("longitude", "" + Constant.LONGITUDE_VALUE);

        ApiInterface apiInterface = ApiClient.getApiClient().create(ApiInterface.class);
        Helper.showProgressDialog(context);
        Call<ServerResponse> responseCall = apiInterface.driverOnBoard(onBoardParams);
        responseCall.enqueue(new Callback<ServerResponse>() {
            @Override
            public void onResponse(@NonNull Call<ServerResponse> call, @NonNull Response<ServerResponse> response) {
                ServerResponse responseData = response.body();
                String sMsg = "Onboard on server success.";
                if (response.isSuccessful() && responseData != null) {

                    if (responseData.getSuccess() == 3) {//mean order has been cancelled

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(R.string.app_name);
                        builder.setMessage(responseData.getMessage()).setCancelable(false).setPositiveButton(R.string.ok_text, (dialog, id) ->
                                goToFirstScreen());
                        AlertDialog alert = builder.create();
                        Helper.showAlert(alert);
                        sMsg = "Onboard on server failed. Trip cancelled.";
                    } else if (responseData.getSuccess() != 1) {
                        myPreferences.setPendingUpdateStatus(3);
                        UpdatePendingStatusTimer();

                        Helper.showToast(context, R.string.error_server_text);
                        sMsg = "Onboard on server failed. Timer started";
                    }
                } else {
                    myPreferences.setPendingUpdateStatus(3);
                    UpdatePendingStatusTimer();
                    Helper.showToast(context, R.string.error_server_text);
                    sMsg = "Onboard on server failed. Timer started";
                }

                Helper.writeDataToFile(sMsg, orderDetailsBean.getTripId());
                Helper.hideProgressDialog();
            }

            @Override
            public void onFailure(@NonNull Call<ServerResponse> call, @NonNull Throwable t) {
                t.printStackTrace();
                myPreferences.setPendingUpdateStatus(3);
                UpdatePendingStatusTimer();
                checkNetwork(t);
                Helper.writeDataToFile("\nOnboard on server failed. Timer started", orderDetailsBean.getTripId());
            }
        });
    }

    /**
     * Puts the screen into onboard mode. It is used by the Start path and when restoring an order
     * at status 4. The no-show countdown is cancelled first, so its finish cannot show the button
     * during the trip.
     */
    private void startTrip() {
        if (noshow_btn_timer != null) {
            try {
                noshow_btn_timer.cancel();
                noshow_btn_timer = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            myPreferences.setOrderStatus(4);
            // A zero onboard time means a restore without a local start. The server's onboard time
            // is used if it has one, else now, so trip minutes keep counting from the original
            // boarding.
            if (myPreferences.getOnBoardTime() == 0) {
                long onboardTime = orderDetailsBean.getOnboardTimeMillis();
                if (onboardTime == 0) {
                    myPreferences.setOnBoardTime(System.currentTimeMillis());
                } else {
                    myPreferences.setOnBoardTime(onboardTime);
                }

                // The stop mark starts now for the in-trip waiting count.
                myPreferences.setCurrentStopTime(System.currentTimeMillis());
            }

            myPreferences.setCheckForComingOut(false);
            start_trip.setVisibility(View.GONE);
            end_trip.setVisibility(View.VISIBLE);
            layout_driver_arrived.setVisibility(View.GONE);
            if (orderDetailsBean.getDestLatitude() != 0)
                set_destination.setVisibility(View.GONE);
            distTimeLayout.setVisibility(View.VISIBLE);

            // Placeholder values until the next position tick fills in the live meter.
            tripDistanceTextView.setText(getString(R.string.trip_distance, "0 km"));
            tripTimeTextView.setText(getString(R.string.trip_time, "0 min"));
            tripFareTextView.setText(getString(R.string.trip_fare, Constant.CURRENCY, "0"));

            myPreferences.setCancelActivated(false);
            if (noshow_btn_timer != null) {
                noshow_btn_timer.cancel();
                noshow_btn_timer = null;
            }
            no_show.setVisibility(View.GONE);
            layoutStartEndTrip.setVisibility(View.VISIBLE);

            //change frequency of updates
            changeFrequencyOfLocationUpdates("onboard");

            //invalidate menu
            invalidateOptionsMenu();

            // A destination needs both coordinates non-zero; then the target marker becomes the
            // home icon at the destination. Otherwise toPosition stays as it was and the periodic
            // route redraw is stopped.
            boolean isDestinationValid = false;
            try {
                if (orderDetailsBean.getDestLatitude() != 0 && orderDetailsBean.getDestLongitude() != 0) {
                    passengerIcon = BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_home);
                    fromPosition = new LatLng(Constant.LATITUDE_VALUE, Constant.LONGITUDE_VALUE);
                    toPosition = new LatLng(orderDetailsBean.getDestLatitude(), orderDetailsBean.getDestLongitude());
                    isDestinationValid = true;
                }
            } catch (Exception e) {
                Log.e("Exception12", e.toString());
            }
            if (!isDestinationValid)//if destination latitude is 0 then cancel time task
            {
                if (timerRoute != null) {
                    timerRoute.cancel();
                    timerRoute = null;
                }
            }
            updateMarkers();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reminder shown when the driver leaves the arrival area without starting; it plays the
     * start-trip sound in a loop until a button is pressed. Start runs the normal start and then
     * backdates it, so a driver who left 300 m and three minutes earlier starts with both already
     * on the meter. Cancel widens the range by 250 m and clears startTripDialog so a later move
     * can show it again.
     */
    private void showStartTripDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getString(R.string.app_name));
        builder.setMessage(R.string.start_trip_reminder_message_text);
        builder.setCancelable(false);

        DialogInterface.OnClickListener listener = (dialog, which) -> {
            startTripBtnClick();

            // Applied after startTripBtnClick has reset them, so these backdated values are the
            // ones kept.
            myPreferences.setDistance(myPreferences.getArriveDistance());
            myPreferences.setOnBoardTime(myPreferences.getFirstMoveTime());

            try {
                audioPlayer.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        };

        DialogInterface.OnClickListener cancelListener = (dialog, which) -> {
            myPreferences.setRangeForStartTripDialog(myPreferences.getRangeForStartTripDialog() + 250);
            startTripDialog = null;
            try {
                audioPlayer.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        };

        builder.setPositiveButton(R.string.start_trip_text, listener);
        builder.setNegativeButton(R.string.cancel_text, cancelListener);

        audioPlayer.play(context, R.raw.start_trip, true);
        startTripDialog = builder.create();
        startTripDialog.show();
    }

    /**
     * Reports the call to the server, then opens the dialer. The number is reformatted in the
     * national format of the stored country; if parsing fails, the raw number is used. ACTION_DIAL
     * only fills in the dialer, so no call permission is needed.
     */
    private void makeCall() {
        updateStatusCall();

        String phoneNumber = orderDetailsBean.getPhoneNumber();
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.createInstance(context);
        CountryBean countryBean = LocalStoreHelper.getInstance(context).fetchDataInfo().getCountry();
        try {
            // Format the number in the national format of the configured country
            phoneNumber = phoneUtil.format(phoneUtil.parse(phoneNumber, countryBean.getIsoCode()), PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
        } catch (NumberParseException e) {
            e.printStackTrace();
        }

        Intent callIntent = new Intent(Intent.ACTION_DIAL);
        callIntent.setData(Uri.parse("tel:" + phoneNumber));
        startActivity(callIntent);
    }

    /**
     * Retry of the arrival update, using the position saved when Arrived was pressed. Success 1
     * clears the pending state and its timer only if the pending code is still 2. Failures set it
     * to 2 again and restart the timer, and success 3 leaves the order after OK.
     */
    private void UpdateDriverArrived() {
        if (orderDetailsBean == null) return;

        try {
            Helper.writeDataToFile("Updating Arrived status on server.", orderDetailsBean.getTripId());

            Map<String, String> updates = new HashMap<>();
            updates.put("driver_id", myPreferences.getDriverId());
            updates.put("trip_id", orderDetailsBean.getTripId());
            updates.put("latitude", "" + myPreferences.getDriverArrivedPosition().latitude);
            updates.put("longitude", "" + myPreferences.getDriverArrivedPosition().longitude);

            ApiInterface apiInterface = ApiClient.getApiClient().create(ApiInterface.class);
            Helper.showProgressDialog(context);
            Call<ServerResponse> responseCall = apiInterface.driverArrived(updates);
            responseCall.enqueue(new Callback<ServerResponse>() {
                @Override
                public void onResponse(@NonNull Call<ServerResponse> call, @NonNull Response<ServerResponse> response) {
                    ServerResponse responseData = response.body();
                    String dataString = "";
                    if (response.isSuccessful() && responseData != null) {
                        if (responseData.getSuccess() == 3) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle(R.string.app_name);
                            builder.setMessage(responseData.getMessage()).setCancelable(false).setPositiveButton(R.string.ok_text, (dialog, id) -> goToFirstScreen());
                            AlertDialog alert = builder.create();
                            Helper.showAlert(alert);
                            dataString = "Updating Arrived on server failed. Trip cancelled. Resp : " + responseData.toString();
                        } else if (responseData.getSuccess() != 1) {
                            myPreferences.setPendingUpdateStatus(2);
                            UpdatePendingStatusTimer();

                            Helper.showToast(context, R.string.error_server_text);
                            dataString = "Updating Arrived on server failed. Resp : " + responseData.toString();
                        } else if (responseData.getSuccess() == 1) {
                            if (myPreferences.getPendingUpdateStatus() == 2) {
                                myPreferences.setPendingUpdateStatus(0);
                                if (timerPendingStatus != null) {
                                    timerPendingStatus.cancel();
                                    timerPendingStatus.purge();
                                    timerPendingStatus = null;
                                }
                            }
                            dataString = "Updated Arrived on server successfully.";
                        }
                    } else {
                        myPreferences.setPendingUpdateStatus(2);
                        UpdatePendingStatusTimer();

                        Helper.showToast(context, R.string.error_server_text);
                        dataString = "Updating Arrived on server failed.";
                    }

                    Helper.writeDataToFile(dataString, orderDetailsBean.getTripId());
                    Helper.hideProgressDialog();
                }

                @Override
                public void onFailure(@NonNull Call<ServerResponse> call, @NonNull Throwable t) {
                    t.printStackTrace();
                    myPreferences.setPendingUpdateStatus(2);
                    UpdatePendingStatusTimer();
                    checkNetwork(t);
                    Helper.writeDataToFile("Updating Arrived on server failed.", orderDetailsBean.getTripId());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Retry of the onboard update, which sends the current position rather than the boarding
     * position. Success 1 clears the pending state and the timer. Other failures set pending 3 and
     * restart the timer, and success 3 leaves the order after OK.
     */
    private void UpdateTripStarted() {
        if (orderDetailsBean == null) return;

        Helper.writeDataToFile("Updating Onboard status on server.", orderDetailsBean.getTripId());

        try {
            Map<String, String> onBoardParams = new HashMap<>();
            onBoardParams.put("driver_id", myPreferences.getDriverId());
            onBoardParams.put("trip_id", orderDetailsBean.getTripId());
            onBoardParams.put("latitude", "" + Constant.LATITUDE_VALUE);
            onBoardParams.put("longitude", "" + Constant.LONGITUDE_VALUE);

            ApiInterface apiInterface = ApiClient.getApiClient().create(ApiInterface.class);
            Helper.showProgressDialog(context);
            Call<ServerResponse> responseCall = apiInterface.driverOnBoard(onBoardParams);
            responseCall.enqueue(new Callback<ServerResponse>() {
                @Override
                public void onResponse(@NonNull Call<ServerResponse> call, @NonNull Response<ServerResponse> response) {
                    ServerResponse responseData = response.body();
                    String sMsg;
                    if (response.isSuccessful() && responseData != null) {
                        if (responseData.getSuccess() == 3) {//mean order has been cancelled
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle(R.string.app_name);
                            builder.setMessage(responseData.getMessage()).setCancelable(false).setPositiveButton(R.string.ok_text, (dialog, id) -> goToFirstScreen());
                            AlertDialog alert = builder.create();
                            Helper.showAlert(alert);
                            sMsg = "Updating Onboard on server failed. Trip cancelled. Resp : " + responseData.toString();
                        } else if (responseData.getSuccess() != 1) {
                            myPreferences.setPendingUpdateStatus(3);
                            UpdatePendingStatusTimer();

                            Helper.showToast(context, R.string.error_server_text);
                            sMsg = "Updating Onboard on server failed. Resp : " + responseData.toString();
                        } else {
                            myPreferences.setPendingUpdateStatus(0);
                            if (timerPendingStatus != null) {
                                timerPendingStatus.cancel();
                                timerPendingStatus.purge();
                                timerPendingStatus = null;
                            }
                            sMsg = "Updated Onboard on server successfully.";
                        }
                    } else {
                        myPreferences.setPendingUpdateStatus(3);
                        UpdatePendingStatusTimer();
                        Helper.showToast(context, R.string.error_server_text);
                        sMsg = "Updating Onboard on server failed.";
                    }

                    Helper.writeDataToFile(sMsg, orderDetailsBean.getTripId());
                    Helper.hideProgressDialog();
                }

                @Override
                public void onFailure(@NonNull Call<ServerResponse> call, @NonNull Throwable t) {
                    t.printStackTrace();
                    myPreferences.setPendingUpdateStatus(3);
                    UpdatePendingStatusTimer();
                    checkNetwork(t);
                    Helper.writeDataToFile("Updating Onboard on server failed.", orderDetailsBean.getTripId());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the retry timer's thread. With an order present and a pending code, code 2 resends
     * arrival and code 3 resends onboard. With no order (status -1) or nothing pending, the timer
     * is cancelled.
     */
    private void DoPendingUpdate() {
        if (myPreferences.getOrderStatus() != -1 && myPreferences.getPendingUpdateStatus() != 0) {
            if (myPreferences.getPendingUpdateStatus() == 2) {
                UpdateDriverArrived();
            } else if (myPreferences.getPendingUpdateStatus() == 3) {
                UpdateTripStarted();
            }
        } else if (timerPendingStatus != null) {
            timerPendingStatus.cancel();
            timerPendingStatus.purge();
            timerPendingStatus = null;
        }
    }

    /**
     * Restarts GPS requests with new thresholds. Calling removeUpdates then updateRequests makes
     * MyGPSService pick up the new Constant values. "onboard" uses 0 m and 10 000 ms; "tocustomer"
     * and any other mode use 20 m and 10 000 ms.
     */
    private void changeFrequencyOfLocationUpdates(String mode) {
        try {
            Helper.startService(context, MyGPSService.class);
            if (mode.equalsIgnoreCase("onboard")) {
                MyGPSService.removeUpdates();
                Constant.minDistanceForGpsUpdates = 0f;
                Constant.minTimeForGpsUpdates = 10000L;
                MyGPSService.updateRequests();
            } else if (mode.equalsIgnoreCase("tocustomer")) {
                MyGPSService.removeUpdates();
                Constant.minDistanceForGpsUpdates = 20f;
                Constant.minTimeForGpsUpdates = 10000L;
                MyGPSService.updateRequests();
            } else {
                MyGPSService.removeUpdates();
                Constant.minDistanceForGpsUpdates = 20f;
                Constant.minTimeForGpsUpdates = 10000L;
                MyGPSService.updateRequests();
            }
        } catch (Exception e) {
            Log.e("Exception 1", "changeFrequencyOfLocationUpdates::: " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Replaces any running retry timer. The new one first runs after 15 s and then every 40 s,
     * calling DoPendingUpdate each time.
     */
    private void UpdatePendingStatusTimer() {
        try {
            if (timerPendingStatus != null) {
                timerPendingStatus.cancel();
                timerPendingStatus.purge();
                timerPendingStatus = null;
            }
            timerPendingStatus = new Timer();
            timerPendingStatus.schedule(new TimerTask() {
                @Override
                public void run() {
                    DoPendingUpdate();
                }
            }, 15000, 40000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the order details full screen. Optional rows such as drop-off and notes are hidden
     * when empty. Future orders get a suffix on the due time, and the pay method is looked up in
     * payMethods by value minus one.
     */
    private void orderDialogViewer() {
        Helper.loadTaxiTypesFromDB(context);//updating current taxi types

        orderDetailsAlert = new Dialog(context, R.style.AppTheme_NoActionBar);
        try {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
            View view = layoutInflater.inflate(R.layout.order_details, null);
            orderDetailsAlert.setContentView(view);
            TextView valCustomerName = (TextView) view.findViewById(R.id.valCustomerName);
            TextView txtPickLocValue = (TextView) view.findViewById(R.id.txtPickLocValue);
            TextView txtDropLocValue = (TextView) view.findViewById(R.id.txtDropLocValue);
            TextView txtDropLocLbl = (TextView) view.findViewById(R.id.txtDropLocLbl);
            TextView txtDueTimeVal = (TextView) view.findViewById(R.id.txtDueTimeVal);
            TextView txtNotesLbl = (TextView) view.findViewById(R.id.txtNotesLbl);
            TextView txtNotes = (TextView) view.findViewById(R.id.txtNotes);
            TextView txtPayMethod = (TextView) view.findViewById(R.id.txtPayMethod);
            TextView txtTripId = (TextView) view.findViewById(R.id.txtTripId);
            TextView txtTaxiType = (TextView) view.findViewById(R.id.txtTaxiType);


            valCustomerName.setText(orderDetailsBean.getCustomerName());
            txtPickLocValue.setText(orderDetailsBean.getPickUpLocation());
            txtDropLocValue.setText(orderDetailsBean.getDropOffLocation());
            if (TextUtils.isEmpty(orderDetailsBean.getDropOffLocation())) {
                txtDropLocValue.setVisibility(View.GONE);
                txtDropLocLbl.setVisibility(View.GONE);
            }
            // Setup due time
            if (TextUtils.equals(orderDetailsBean.getIsFuture(), "1")) {
                txtDueTimeVal.setText(String.format("%s%s", Helper.convertTimeToLocal12Hrs(orderDetailsBean.getPickUpTime()), getString(R.string.future_order)));
            } else {
                txtDueTimeVal.setText(Helper.convertTimeToLocal12Hrs(orderDetailsBean.getPickUpTime()));
            }

            if (TextUtils.isEmpty(orderDetailsBean.getComments())) {
                txtNotes.setVisibility(View.GONE);
                txtNotesLbl.setVisibility(View.GONE);
            } else {
                txtNotes.setText(orderDetailsBean.getComments());
            }
            txtPayMethod.setText(payMethods[Integer.parseInt(orderDetailsBean.getPayMethodVal()) - 1]);
            txtTripId.setText(orderDetailsBean.getTripId());
            String taxiType = orderDetailsBean.getTaxiTypeText();
            txtTaxiType.setText(taxiType);

            ImageView closeDialogButton = (ImageView) orderDetailsAlert.findViewById(R.id.ic_dismiss);
            closeDialogButton.setOnClickListener(v -> orderDetailsAlert.dismiss());

            orderDetailsAlert.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Computes the final fare and shows the collection dialog. The fare is built from the base
     * plus distance and time charges, then pickup waiting and in-trip stop charges, then the first
     * matching special zone. The minimum fare and currency rounding follow, then a location
     * discount or a promo, the order's own discount, and a floor of 0. The receivable then depends
     * on pay method and credit, and it is sent for the customer. An exception before show() leaves
     * the dialog unshown.
     */
    private void paymentDialogViewer() {

        customer_credit = myPreferences.getOrderInfo().getAvailableCredit();
        //Initialising elements
        Dialog paymentDetails;
        final TextView txt_payment_method;
        final TextView txt_fare;
        final TextInputLayout txtLayoutReceivedAmt;
        final TextView txt_credit;
        final TextView txt_receivable;
        final Button btnSubmit;

        // Show alert for payment details
        Helper.loadTaxiTypesFromDB(context);
        try {
            // Show alert for payment details
            paymentDetails = new Dialog(context, R.style.AppTheme_NoActionBar);
            paymentDetails.setTitle(R.string.payment_details);
            paymentDetails.setContentView(R.layout.dialog_payment_details);
            btnSubmit = (Button) paymentDetails.findViewById(R.id.submitAmountPC);

            final double tripDistance;
            final long tripMinutes;

            final View layTripDetails = paymentDetails.findViewById(R.id.layTripDetailsPC);
            final View txtShowDetails = paymentDetails.findViewById(R.id.txtShowDetailsPC);

            txtShowDetails.setOnClickListener(v -> {
                layTripDetails.setVisibility(View.VISIBLE);
                txtShowDetails.setVisibility(View.GONE);
            });

            final TextView txtReceiveMsg = (TextView) paymentDetails.findViewById(R.id.txtReceiveMsgPC);
            txtReceiveMsg.setText(R.string.please_receive);
            //--
            txt_credit = (TextView) paymentDetails.findViewById(R.id.valCreditPC);
            final TextView txt_credit_lbl = (TextView) paymentDetails.findViewById(R.id.labelCredtiPC);
            //Amount
            txt_fare = (TextView) paymentDetails.findViewById(R.id.valFarePC);
            txt_receivable = (TextView) paymentDetails.findViewById(R.id.txtReceivablePC);

            //--
            txt_payment_method = (TextView) paymentDetails.findViewById(R.id.valPayMethodPC);
            final TextView txtDistance = (TextView) paymentDetails.findViewById(R.id.valDistancePC);
            final TextView txtDuration = (TextView) paymentDetails.findViewById(R.id.valTimePC);
            final EditText etReceivedAmt = (EditText) paymentDetails.findViewById(R.id.etReceivedPC);
            final TextView txtReceivedAmtMsg = (TextView) paymentDetails.findViewById(R.id.receivedAmtMsg);
            txtLayoutReceivedAmt = (TextInputLayout) paymentDetails.findViewById(R.id.receiveAmtLayoutPC);
            ImageView closeDialogButton = (ImageView) paymentDetails.findViewById(R.id.dialogDismissBtn);
            //Fare calculation
            double finalFare = 0.0;

            // Uses the same meter as the live display: distance divided by the unit conversion,
            // and whole minutes since boarding.
            tripDistance = myPreferences.getDistance() / myPreferences.getDistanceConv();
            tripMinutes = (System.currentTimeMillis() - myPreferences.getOnBoardTime()) / 60 / 1000;

            String payment_logs = "Showing Payment Dialog\nDistance : " + tripDistance + "\nDuration: " + tripMinutes;

            TaxiTypeBean taxiTypeBean = Helper.getTaxiType(orderDetailsBean.getTaxiType());
            double perKm = taxiTypeBean.getPerKm(), perMin = taxiTypeBean.getPerMin();
            double minFare;
            double baseFare;
            // Future orders use their own base fare and minimum fare.
            if (TextUtils.equals(orderDetailsBean.getIsFuture(), "1")) {
                baseFare = taxiTypeBean.getFutureBase();
                minFare = taxiTypeBean.getFutureMin();
            } else {
                baseFare = taxiTypeBean.getBaseFare();
                minFare = taxiTypeBean.getMinFare();
            }
            finalFare = baseFare + (perKm * tripDistance) + (perMin * tripMinutes);
            payment_logs += "\nInitial Fare : " + finalFare;

            long waitTime;

            // For a future order, waiting starts at the later of the booked pickup time and the
            // arrival. Booked 14:00, arrived 13:50 and boarded 14:07 gives 7 minutes counted from
            // 14:00. Arrived 14:05 and boarded 14:09 gives 4 minutes counted from arrival. Other
            // orders always count from arrival.
            if (TextUtils.equals(orderDetailsBean.getIsFuture(), "1")) {
                SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                Date date = timeFormat.parse(Helper.convertTimeToLocal(orderDetailsBean.getPickUpTime()));
                long pickTimeMillis = date.getTime();
                long arriveTimeMillis = myPreferences.getArrivedTime();
                long onBoardTime = myPreferences.getOnBoardTime();

                //checking whether driver came late or not
                if (pickTimeMillis >= arriveTimeMillis) {
                    waitTime = (onBoardTime - pickTimeMillis) / 60 / 1000;
                } else {
                    waitTime = (onBoardTime - arriveTimeMillis) / 60 / 1000;
                }
            } else {
                long onboardTime = myPreferences.getOnBoardTime();
                long arrivedTime = myPreferences.getArrivedTime();
                waitTime = (onboardTime - arrivedTime) / 60 / 1000;
            }

            // Free waiting at pickup; 3 minutes when the stored preferences are missing.
            int waitingTimeFromSettings;
            try {
                waitingTimeFromSettings = Constant.PREFS.getWaitTime();
            } catch (Exception e) {
                e.printStackTrace();
                waitingTimeFromSettings = 3;
            }

            double waitingFare = 0;
            // Only minutes past the free allowance are charged, at the waiting rate divided by 60
            // per minute, rounded up. With a rate of 12 (0.2 per minute), 8 minutes waiting and 3
            // free gives 5 × 0.2 = 1.0, charged as 1. 7 minutes gives 0.8, also charged as 1.
            if (waitTime > waitingTimeFromSettings) {
                waitTime -= waitingTimeFromSettings;
                waitingFare = Math.ceil((taxiTypeBean.getWaiting() / 60.0) * waitTime);
                payment_logs += "\nInitial Waiting : " + waitTime + " mins , charges = " + waitingFare;
            }

            // Free stopped time during the trip; 10 minutes by default.
            int waitingTimeInTripFromSettings;
            try {
                waitingTimeInTripFromSettings = Constant.PREFS.getIntripWaitTime();
            } catch (Exception e) {
                e.printStackTrace();
                waitingTimeInTripFromSettings = 10;
            }
            // Adding time since last move
            if (myPreferences.getCurrentStopTime() != 0) {
                long difference = System.currentTimeMillis() - myPreferences.getCurrentStopTime();
                long stoppedTime = myPreferences.getStoppedTime() + difference;
                myPreferences.setStoppedTime(stoppedTime);
                myPreferences.setCurrentStopTime(System.currentTimeMillis());
            }

            long tripWaitingTime = myPreferences.getStoppedTime() / 60 / 1000;
            // Stopped minutes already pay perMin inside tripMinutes, so only the difference
            // between the waiting rate and perMin is added. With waiting 0.2, perMin 0.15, 14
            // stopped minutes and 10 free: 4 × 0.05 = 0.2, rounded up to 1.
            if (tripWaitingTime > waitingTimeInTripFromSettings) {
                tripWaitingTime -= waitingTimeInTripFromSettings;
                waitingFare += Math.ceil(((taxiTypeBean.getWaiting() / 60.0) - perMin) * tripWaitingTime);
                payment_logs += "\nIn Trip Waiting : " + tripWaitingTime + " mins , charges = " + waitingFare;
            }

            if (waitingFare > 0) {
                finalFare = finalFare + waitingFare;
            }

            //adding special zone charges
            double specialCharges = 0;
            try {
                // Only the first zone containing the driver's current position is charged. Its
                // title, id and charge are stored as JSON for the payment fields.
                for (ZoneBean zoneBean : localStoreHelper.fetchDataInfo().getSpecial()) {
                    if (Helper.checkInZone(zoneBean, Constant.LATITUDE_VALUE, Constant.LONGITUDE_VALUE)) {
                        specialCharges += zoneBean.getCharges();

                        JSONObject specialObjInfo = new JSONObject();
                        try {
                            specialObjInfo.put(zoneBean.getZoneTitle() + "_" + zoneBean.getZoneId(), zoneBean.getCharges());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        orderDetailsBean.setSpecialCharges(specialObjInfo.toString());

                        payment_logs += "\n\nSpecial Zone : " + specialObjInfo.toString();
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (specialCharges > 0) {
                finalFare = finalFare + specialCharges;
            }

            // Match with Min Fare
            if (finalFare < minFare) {
                // The minimum fare is applied before discounts and promos, so those can still take
                // the fare below it.
                finalFare = minFare;
            }

            // Waiting charges are stored formatted for the notify and payment calls.
            orderDetailsBean.setWaitingCharges(Constant.DEC_FORMAT.format(waitingFare));

            // Round-trips the fare through the currency format so it has the currency's decimals;
            // with "#.##", 12.3456 becomes 12.35. Parsing back works because onCreate fixed '.' as
            // the separator.
            double originalFare = Double.parseDouble(Constant.DEC_FORMAT.format(finalFare));
            finalFare = originalFare;

            payment_logs += "\n\nOriginal Fare " + originalFare;

            boolean discountApplied = false;

            // Discounts are tried in order, and the first with a non-zero amount whose area checks
            // pass is applied. A pickup point must be within its range of the order's pickup. A
            // destination point must be within its range of the driver's current position. A zero
            // latitude skips that check.
            if (orderDetailsBean.getDiscounts().size() > 0) {
                ArrayList<DiscountBean> discountBeans = orderDetailsBean.getDiscounts();
                for (int i = 0; i < discountBeans.size(); i++) {
                    DiscountBean discountBean = orderDetailsBean.getDiscounts().get(i);

                    if (discountBean.getDiscount() != 0.0) {
                        boolean pickupInBounds = true, destInBounds = true;

                        // If pick radius is specified
                        if (discountBean.getPickLat() != 0) {
                            Location discountPick = new Location("pick");
                            discountPick.setLatitude(discountBean.getPickLat());
                            discountPick.setLongitude(discountBean.getPickLong());
                            // Actual Ride start location
                            Location pickupLocation = new Location("start");
                            pickupLocation.setLatitude(orderDetailsBean.getPickLatitude());
                            pickupLocation.setLongitude(orderDetailsBean.getPickLongitude());
                            double distance = discountPick.distanceTo(pickupLocation);
                            if (distance > discountBean.getPickRange()) {
                                pickupInBounds = false;
                            }
                        }

                        if (discountBean.getDestLat() != 0) {
                            Location discountDest = new Location("dest");
                            discountDest.setLatitude(discountBean.getDestLat());
                            discountDest.setLongitude(discountBean.getDestLong());
                            // Actual ride end location
                            Location destinationLocation = new Location("end");
                            destinationLocation.setLatitude(Constant.LATITUDE_VALUE);
                            destinationLocation.setLongitude(Constant.LONGITUDE_VALUE);
                            double distance = discountDest.distanceTo(destinationLocation);
                            if (distance > discountBean.getDestRange()) {
                                destInBounds = false;
                            }
                        }

                        if (pickupInBounds && destInBounds) {
                            discountApplied = true;
                            String discountId = discountBean.getId();
                            payment_logs += "\n\nDiscount Applied --- ID:  " + discountId;
                            // Discount
                            finalFare = finalFare - discountBean.getDiscount();
                            payment_logs += "\nDiscounted Fare:";

                            // The discount's own minimum, when non-zero, floors the reduced fare.
                            if ((discountBean.getMinFare() != 0) && (finalFare < discountBean.getMinFare())) {
                                payment_logs += "(Min) ";
                                finalFare = discountBean.getMinFare();
                            }
                            orderDetailsBean.setDiscountId(discountId);
                            break;
                        }
                    }
                }
            }

            // Promo code
            if (!discountApplied && !orderDetailsBean.getPromoId().equals("0")) {
                // A promo applies only when no discount did and the promo id is not "0". Type 2
                // subtracts a fixed amount. Type 3 takes a percentage capped at the maximum: 10%
                // of 40 is 4, under a cap of 5, giving 36, while 10% of 80 is 8, capped to 5,
                // giving 75. Type 4 sets a fixed price up to a distance.
                PromoBean promoBean = orderDetailsBean.getPromo();
                if (promoBean != null) {
                    payment_logs += "\n\nPromo Applied :  " + promoBean.toString();
                    // Discount
                    if (promoBean.getType() == 2) { // Amount
                        finalFare = finalFare - promoBean.getMaxDisc();
                        // Min Fare
                        if ((promoBean.getMinFare() != 0) && (finalFare < promoBean.getMinFare())) {
                            finalFare = promoBean.getMinFare();
                        }
                    } else if (promoBean.getType() == 3) { // Percentage
                        double discount = (finalFare * promoBean.getAmount()) / 100;
                        if (discount < promoBean.getMaxDisc()) {
                            finalFare = finalFare - discount;
                        } else {
                            finalFare = finalFare - promoBean.getMaxDisc();
                        }
                        if ((promoBean.getMinFare() != 0) && (finalFare < promoBean.getMinFare())) {
                            finalFare = promoBean.getMinFare();
                        }
                    } else if (promoBean.getType() == 4) { // Portion
                        // Type 4: within the maximum distance, the fare is the promo's minimum
                        // fare. Beyond it, the extra distance is priced per unit plus a share of
                        // the trip minutes. Max 5, min 10, distance 8, 16 minutes, perKm 1.2 and
                        // perMin 0.3 give 3 × 1.2 + 10 + (16 / 8) × 3 × 0.3 = 15.4.
                        if (tripDistance <= promoBean.getMaxDistance()) {
                            finalFare = promoBean.getMinFare();
                        } else {
                            double extFare = tripDistance - promoBean.getMaxDistance();
                            finalFare = (extFare * taxiTypeBean.getPerKm()) + (promoBean.getMinFare() + ((tripMinutes / tripDistance) * extFare * taxiTypeBean.getPerMin()));
                        }
                    }

                    payment_logs += "\nDiscounted Fare :  " + finalFare;
                }
            }

            // Order discount
            if (orderDetailsBean.getDiscount() != 0) {
                // The order's own discount comes on top of any discount or promo.
                finalFare = finalFare - orderDetailsBean.getDiscount();
            }
            // Check below 0.0
            if (finalFare < 0.0) {
                finalFare = 0.0;
            }

            final String totDuration = String.valueOf(Math.round(tripMinutes));
            final String totDistance = Constant.DEC_FORMAT.format(tripDistance);
            final String totAmount = Constant.DEC_FORMAT.format(finalFare);
            final String originalAmount = Constant.DEC_FORMAT.format(originalFare);

            txtDuration.setText(getString(R.string.time_val, totDuration));
            txtDistance.setText(formatDistance(totDistance, myPreferences.getDistanceUnit()));
            double receivable;

            // Receivable by pay method. "1" adds the size of a negative credit: fare 20 with
            // credit −5 gives 25, and when nothing is due the amount field is hidden. "2" shows a
            // card message and hides the amount, but still adds a negative credit. "3" takes
            // credit off: fare 20 with credit 8 leaves 12, and credit 25 leaves 0. Any other value
            // receives 0.
            switch (orderDetailsBean.getPayMethodVal()) {
                case "1":
                    txt_credit.setVisibility(View.GONE);
                    txt_credit_lbl.setVisibility(View.GONE);
                    if (customer_credit < 0) finalFare = finalFare - customer_credit;
                    receivable = finalFare;
                    txt_receivable.setText(Constant.CURRENCY + Constant.DEC_FORMAT.format(receivable));

                    if (finalFare > 0) {
                        txtReceivedAmtMsg.setVisibility(View.VISIBLE);
                        txtReceivedAmtMsg.setText(getString(R.string.rec_amt_msg, Constant.CURRENCY, Constant.DEC_FORMAT.format(receivable)));
                    } else {
                        txtReceivedAmtMsg.setVisibility(View.GONE);
                        txtLayoutReceivedAmt.setVisibility(View.GONE);
                    }
                    break;
                case "2":
                    receivable = finalFare;
                    txt_credit.setVisibility(View.GONE);
                    txt_credit_lbl.setVisibility(View.GONE);
                    txtLayoutReceivedAmt.setVisibility(View.GONE);
                    txtReceivedAmtMsg.setVisibility(View.GONE);

                    if (customer_credit < 0) receivable = finalFare - customer_credit;
                    txt_receivable.setText(Constant.CURRENCY + Constant.DEC_FORMAT.format(receivable));
                    txtReceiveMsg.setText(R.string.card_payment_msg);
                    txt_receivable.setVisibility(View.GONE);
                    break;
                case "3":
                    receivable = finalFare;
                    if (customer_credit < receivable) {
                        receivable = receivable - customer_credit;
                    } else receivable = 0;

                    txt_credit.setVisibility(View.VISIBLE);
                    txt_credit.setText(Constant.CURRENCY + Constant.DEC_FORMAT.format(customer_credit));
                    txt_credit_lbl.setVisibility(View.VISIBLE);
                    if (receivable > 0) {
                        txtReceivedAmtMsg.setVisibility(View.VISIBLE);
                        txtReceivedAmtMsg.setText(getString(R.string.rec_amt_msg, Constant.CURRENCY, Constant.DEC_FORMAT.format(receivable)));
                    } else {
                        txtReceivedAmtMsg.setVisibility(View.GONE);
                        txtLayoutReceivedAmt.setVisibility(View.GONE);
                    }

                    txt_receivable.setText(Constant.CURRENCY + Constant.DEC_FORMAT.format(receivable));
                    break;
                default:
                    receivable = 0;
                    break;
            }

            // Rounded like the displayed amount, so the entered value is compared with what the
            // driver sees.
            double minReceivable = Double.parseDouble(Constant.DEC_FORMAT.format(receivable));

            String discountedFare = Constant.CURRENCY + totAmount;

            txt_fare.setText(discountedFare);
            txt_payment_method.setText(payMethods[Integer.parseInt(orderDetailsBean.getPayMethodVal()) - 1]);
            paymentDetails.show();
            paymentDetails.setCancelable(true);

            // Totals are stored on the order before notifyCustomerForFare and submitTripPayment
            // read them.
            orderDetailsBean.setTotDistance(totDistance);
            orderDetailsBean.setTotDuration(totDuration);
            orderDetailsBean.setTotAmount(totAmount);
            orderDetailsBean.setOrignalAmout(originalAmount);

            inPayment = true;

            // Sends the fare breakdown and the receivable before payment. The reply's credit value
            // refreshes the cached order used by the card-failure dialog.
            notifyCustomerForFare(receivable);

            payment_logs += "\n\nFare Amount : " + totAmount;
            payment_logs += "\n\nReceivable Amount : " + receivable;
            Helper.writeDataToFile(payment_logs, orderDetailsBean.getTripId());

            // Card orders with something to charge save the order with received 0 and go to
            // executeCardPayment with the rounded receivable. Otherwise the entered amount, empty
            // counting as 0, must be at least the receivable. A smaller amount shows an alert and
            // keeps the dialog open. Cash, and credit with cash received, confirm first. Card with
            // nothing due and credit with nothing received submit at once.
            btnSubmit.setOnClickListener(v -> {
                String payLogs;
                if (orderDetailsBean.getPayMethodVal().equals("2") && minReceivable > 0) {
                    //Credit card payment
                    orderDetailsBean.setReceived("0");
                    myPreferences.setRequestBean(orderDetailsBean);
                    executeCardPayment(minReceivable);
                    paymentDetails.dismiss();
                    payLogs = "Making Card Payment ... ";
                } else {
                    payLogs = "Submitting Payment ...";
                    String receivedAmt = etReceivedAmt.getText().toString();
                    if (receivedAmt.equals("")) receivedAmt = "0";

                    String receivedFare = Constant.CURRENCY + receivedAmt;
                    double receivedAmount = Double.parseDouble(receivedAmt);
                    if (receivedAmount < minReceivable) {
                        payLogs += "\nReceived Amount (" + receivedAmt + ") Less Then Receivable : " + minReceivable;
                        showLessAmountAlert(Constant.CURRENCY + Constant.DEC_FORMAT.format(minReceivable), false);
                        Helper.writeDataToFile(payLogs, orderDetailsBean.getTripId());
                        return;
                    }

                    orderDetailsBean.setReceived("" + receivedAmount);

                    AlertDialog.Builder builder;
                    switch (orderDetailsBean.getPayMethodVal()) {
                        case "1":
                            //Cash payment
                            builder = new AlertDialog.Builder(context);
                            builder.setTitle(R.string.app_name);
                            builder.setMessage(getString(R.string.payment_details_alert, txt_fare.getText(), receivedFare)).setCancelable(false).setPositiveButton(R.string.submit_text, (dialog, id) -> {
                                        //submit cash payment and unload passenger
                                        paymentDetails.dismiss();
                                        submitTripPayment("1");
                                    }
                            ).setNegativeButton(R.string.change_text, null);
                            AlertDialog alert = builder.create();
                            Helper.showAlert(alert);
                            countdownAlert(alert);
                            break;
                        case "2":
                            //credit card payment
                            paymentDetails.dismiss();
                            submitTripPayment("2");
                            break;
                        case "3":
                            // Under credit, any cash received is submitted as method 1, otherwise
                            // as method 3.
                            if (receivedAmount > 0) {
                                //Partial payment
                                builder = new AlertDialog.Builder(context);
                                builder.setTitle(R.string.app_name);
                                builder.setMessage(getString(R.string.payment_details_alert, txt_fare.getText(), receivedFare)).setCancelable(false).setPositiveButton(R.string.submit_text, (dialog, id) -> {
                                            //submit cash payment and submit as partial credit
                                            paymentDetails.dismiss();
                                            submitTripPayment("1");
                                        }
                                ).setNegativeButton(R.string.change_text, null);
                                alert = builder.create();
                                Helper.showAlert(alert);
                                countdownAlert(alert);
                            } else {
                                //NO cash payment
                                paymentDetails.dismiss();
                                submitTripPayment("3");
                            }
                            break;
                    }
                }
                Helper.writeDataToFile(payLogs, orderDetailsBean.getTripId());
            });

            // Dismiss payment dialog
            closeDialogButton.setOnClickListener(v -> {
                paymentDetails.dismiss();
                inPayment = false;
            });

            // Clears inPayment on every dismissal, including the pay-dialog timeout and successful
            // submissions.
            paymentDetails.setOnDismissListener(dialog -> inPayment = false);

            // The dialog closes itself after the configured pay-dialog timeout.
            countdownAlert(paymentDetails);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Payment Dialog", e.toString());
        }
    }

    /**
     * Posts the computed totals and the receivable so the customer sees the final fare. It reads
     * the total, duration, distance and original amount that paymentDialogViewer stores on the
     * order first.
     */
    private void notifyCustomerForFare(double receivable) {
        Map<String, String> data = new HashMap<>();
        data.put("trip_id", orderDetailsBean.getTripId());
        data.put("customer_id", orderDetailsBean.getCustomerId());
        data.put("driver_id", myPreferences.getDriverId());
        data.put("pay_method", orderDetailsBean.getPayMethodVal());
        data.put("total", orderDetailsBean.getTotAmount());
        data.put("duration", orderDetailsBean.getTotDuration());
        data.put("distance", orderDetailsBean.getTotDistance());
        data.put("received", "" + receivable);
        data.put("original", orderDetailsBean.getOrignalAmount());
        data.put("waiting_c", orderDetailsBean.getWaitingCharges());
        data.put("pickup_c", orderDetailsBean.getPickupCharges());
        data.put("special_c", orderDetailsBean.getSpecialCharges());
        data.put("latitude", "" + Constant.LATITUDE_VALUE);
        data.put("longitude", "" + Constant.LONGITUDE_VALUE);

        // Notify customer of the final fare
        ApiInterface apiService = ApiClient.getApiClient().create(ApiInterface.class);
        Call<ServerResponse> call = apiService.driverNotifyFareDetails(data);
        call.enqueue(new Callback<ServerResponse>() {
            @Override
            public void onResponse(@NonNull Call<ServerResponse> call, @NonNull Response<ServerResponse> response) {
                ServerResponse responseData = response.body();
                if (response.isSuccessful() && responseData != null) {
                    String credit = responseData.getExtra("credit");
                    // A non-empty credit value replaces the cached credit, which
                    // creditPaymentFailedActions then shows.
                    if (!credit.equals("")) {
                        orderDetailsBean.setAvailableCredit(Double.parseDouble(credit));
                        myPreferences.setOrderInfo(orderDetailsBean);
                    }
                } else {
                    Helper.showToast(context, R.string.error_server_text);
                }
            }

            @Override
            public void onFailure(@NonNull Call<ServerResponse> call, @NonNull Throwable t) {
                t.printStackTrace();
                checkNetwork(t);
            }
        });
    }

    /**
     * Fallback after a failed card charge, where the driver collects cash for what credit does not
     * cover. When the credit is smaller than the total, the receivable is the difference, for
     * example 30 − 12 = 18, rounded to the currency format. Otherwise it is 0 and the amount field
     * is hidden.
     */
    private void creditPaymentFailedActions() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.app_name).setCancelable(true);

            double receivable = 0;
            if (customer_credit < Double.parseDouble(orderDetailsBean.getTotAmount())) {
                receivable = Double.parseDouble(orderDetailsBean.getTotAmount()) - customer_credit;
                receivable = Double.parseDouble(Constant.DEC_FORMAT.format(receivable));
            }

            View view = getLayoutInflater().inflate(R.layout.re_pay_cash_dialog_layout, null);
            TextView txtFare = (TextView) view.findViewById(R.id.valFarePC);
            TextView txtCredit = (TextView) view.findViewById(R.id.valCreditPC);
            TextView txtReceivable = (TextView) view.findViewById(R.id.valReceivablePC);
            TextView receivedAmtMsg = (TextView) view.findViewById(R.id.receivedAmtMsg);
            EditText etReceivedAmt = (EditText) view.findViewById(R.id.etReceivedPC);

            txtCredit.setText(String.format("%s %s", orderDetailsBean.getCurrency(), myPreferences.getOrderInfo().getAvailableCredit()));
            txtFare.setText(String.format("%s%s", Constant.CURRENCY, orderDetailsBean.getTotAmount()));

            if (receivable > 0) {
                receivedAmtMsg.setVisibility(View.VISIBLE);
                txtReceivable.setVisibility(View.VISIBLE);

                receivedAmtMsg.setText(getString(R.string.rec_amt_msg, Constant.CURRENCY, Constant.DEC_FORMAT.format(receivable)));
                txtReceivable.setText(getString(R.string.please_receive) + " " + Constant.CURRENCY + Constant.DEC_FORMAT.format(receivable));
            } else {
                receivedAmtMsg.setVisibility(View.GONE);
                etReceivedAmt.setVisibility(View.GONE);
                txtReceivable.setVisibility(View.GONE);
            }

            builder.setView(view);
            final double finalReceivable = receivable;
            builder.setPositiveButton(R.string.submit_text, (dialog, which) -> {
                String receivedAmt = etReceivedAmt.getText().toString();
                if (receivedAmt.equals("")) receivedAmt = "0";

                double receivedAmount = Double.parseDouble(receivedAmt);

                // Too little reopens this dialog through showLessAmountAlert. The entered text
                // "0", or empty, submits as full credit (3); any other text submits as partial
                // (1).
                if (receivedAmount < finalReceivable) {
                    showLessAmountAlert(Constant.CURRENCY + Constant.DEC_FORMAT.format(finalReceivable), true);
                    return;
                }

                orderDetailsBean.setReceived("" + receivedAmount);

                // Submit payment
                String paymode;
                if (receivedAmt.equals("0")) {
                    //full credit payment
                    paymode = "3";
                } else {
                    //partial credit payment
                    paymode = "1";
                }
                submitTripPayment(paymode);
            });

            myAlert = builder.create();
            Helper.showAlert(myAlert);

            try {
                // Closes the dialog after the configured pay-dialog timeout. Without loaded
                // preferences the call throws, and the dialog stays until the driver acts.
                CountDownTimer timer = new CountDownTimer(Constant.PREFS.getPayDialogTimeout(), 5000) {

                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {
                        myAlert.dismiss();
                    }
                };
                timer.start();
            } catch (Exception e) {
                e.printStackTrace();
            }

            end_trip.setEnabled(true);
        } catch (Exception e) {
            Helper.showToast(context, R.string.please_try_again);
            Log.e("Exc Credit Pay Failed", e.toString());
        }
    }

    /**
     * With shouldRestart, OK reopens the card-failure dialog, because that AlertDialog closed when
     * its button was pressed. The main payment dialog stays open underneath, so false simply
     * returns to it.
     */
    private void showLessAmountAlert(@NonNull String minAmount, final boolean shouldRestart) {
        new AlertDialog.Builder(context).setTitle(R.string.app_name).setMessage(getString(R.string.pay_rec_less_msg, minAmount)).setPositiveButton(R.string.ok_text, (dialog, which) -> {
            dialog.dismiss();
            if (shouldRestart) creditPaymentFailedActions();
        }).setCancelable(false).show();
    }

    /**
     * Asks the server for a new request at the current position. Status 0 returns to the main
     * screen. A request that arrives while none is accepted is cached in MyPreferences, so
     * onResume can show it again without asking, and is then displayed.
     */
    private void getRequestDetails() {
        Log.i("ValneVanDriver", "Order Activity: Getting order details...");
        Map<String, String> updates = new HashMap<>();
        updates.put("longitude", String.valueOf(Constant.LONGITUDE_VALUE));
        updates.put("latitude", String.valueOf(Constant.LATITUDE_VALUE));
        updates.put("driver_id", myPreferences.getDriverId());

        ApiInterface apiInterface = ApiClient.getApiClient().create(ApiInterface.class);
        Helper.showProgressDialog(context);
        Call<UpdateLocationResponse> responseCall = apiInterface.driverCheckNewOrder(updates);
        responseCall.enqueue(new Callback<UpdateLocationResponse>() {
            @Override
            public void onResponse(@NonNull Call<UpdateLocationResponse> call, @NonNull Response<UpdateLocationResponse> response) {
                UpdateLocationResponse serverResponse = response.body();
                if (response.isSuccessful() && serverResponse != null) {

                    if (serverResponse.getStatus() == 0) {
                        goToFirstScreen();
                        return;
                    }

                    Boolean isNewOrder = serverResponse.getIsRequest();
                    if ((isNewOrder) && myPreferences.notAcceptedCustomerRequest()) {
                        orderDetailsBean = serverResponse.getRecentRequest();
                        myPreferences.setOrderInfo(orderDetailsBean);//storing order in cache
                        showRequest();
                    }
                } else {
                    Helper.showToast(context, R.string.error_server_text);
                }
                Helper.hideProgressDialog();
            }

            @Override
            public void onFailure(@NonNull Call<UpdateLocationResponse> call, @NonNull Throwable t) {
                t.printStackTrace();
                checkNetwork(t);
            }
        });
    }

    /**
     * Shows the incoming request. It starts AudioPlayerSvc, which accept, reject and
     * goToFirstScreen stop, and shows the pickup panel. It then fetches the estimates, draws the
     * route to pickup and reports code "3" through ServerConnection. A request already at status 2
     * hides Reject. An IllegalStateException leaves the order; other errors are only logged.
     */
    private void showRequest() {
        try {
            Helper.startService(context, AudioPlayerSvc.class);

            myPreferences.setCheckForNewRequest(false);

            Helper.loadTaxiTypesFromDB(context);//load current taxi types

            //show the pick up details layout
            layout_pick_details = (LinearLayout) findViewById(R.id.layoutForPickupDetails);
            layout_pick_details.setVisibility(View.VISIBLE);
            if (orderDetailsBean.getStatus() == 2) {
                reject_req.setVisibility(View.GONE);
            }

            try {
                getDistanceDuration();
            } catch (Exception e) {
                e.printStackTrace();
            }

            //Show pickup location in screen
            ((TextView) findViewById(R.id.txtPickupLocOrder)).setText(orderDetailsBean.getPickUpLocation());
            ((TextView) findViewById(R.id.txtTaxiType)).setText(orderDetailsBean.getTaxiTypeText());

            //Initializing values
            fromPosition = new LatLng(Constant.LATITUDE_VALUE, Constant.LONGITUDE_VALUE);
            toPosition = new LatLng(orderDetailsBean.getPickLatitude(), orderDetailsBean.getPickLongitude());

            //draw route from driver to pickup location
            new GetRouteTask().execute();

            //set flag to check in push notifications
            myPreferences.setCheckForCancel(true);

            //notify server that request dialog is visible
            new ServerConnection(context).notifyNotification(myPreferences.getDriverId(), orderDetailsBean.getTripId(), "3");
        } catch (Exception e) {
            Helper.writeDataToFile("Show Request Exception : " + e.toString(), orderDetailsBean.getTripId());
            e.printStackTrace();
            if (e instanceof IllegalStateException) goToFirstScreen();
        }
    }

    /**
     * Asks the server for the order's status and dispatches through MyHandler. Success 1 refreshes
     * the cached order and posts success_order_status, 0 posts failure_order_status, and anything
     * else posts error. An empty cache sends an empty order. If the request fails and the status
     * is not -1, the accept branch is replayed from cached data so the screen still rebuilds
     * offline.
     */
    private void checkRequestStatus() {
        try {
            // check for in payment
            if (inPayment) {
                return;
            }

            // retrieve local data
            orderDetailsBean = myPreferences.getOrderInfo();
            if (orderDetailsBean == null) {
                orderDetailsBean = new OrderDetailsBean();
            }

            Log.v("Restore Order", "Order Status:: " + myPreferences.getOrderStatus());

            Helper.writeDataToFile("Check Request Status --- " + "Order Status: " + myPreferences.getOrderStatus(), orderDetailsBean.getTripId());

            Map<String, String> statusUpdates = new HashMap<>();
            statusUpdates.put("driver_id", myPreferences.getDriverId());
            statusUpdates.put("trip_id", orderDetailsBean.getTripId());
            statusUpdates.put("status", "" + myPreferences.getOrderStatus());

            ApiInterface apiService = ApiClient.getApiClient().create(ApiInterface.class);

            Call<TripStatusResponse> call = apiService.checkTripStatus(statusUpdates);

            call.enqueue(new Callback<TripStatusResponse>() {
                @Override
                public void onResponse(Call<TripStatusResponse> call, Response<TripStatusResponse> response) {
                    try {
                        TripStatusResponse serverResponse = response.body();
                        String responseMsg = "Check Request Status --- " + "Server Order Status: ";
                        if (response.isSuccessful() && serverResponse != null) {
                            int result = serverResponse.getSuccess();
                            // Kept so the failure branch can pick its message from the server's
                            // status.
                            Constant.ORDER_STATUS = serverResponse.getStatus();
                            responseMsg += serverResponse.getStatus();
                            Message msg = Message.obtain();
                            if (result == 1) {
                                orderDetailsBean = serverResponse.getRecentRequest();
                                myPreferences.setOrderInfo(orderDetailsBean);

                                // executing handler for interface updates
                                msg.obj = "success_order_status";
                                myHandler.sendMessage(msg);
                                responseMsg += "\tOrder In Progress!";
                            } else if (result == 0) {
                                msg.obj = "failure_order_status";
                                myHandler.sendMessage(msg);
                                responseMsg += "\tOrder Cancelled!";
                            } else {
                                msg.obj = "error";
                                myHandler.sendMessage(msg);
                                responseMsg += "\tOrder Error!";
                            }
                        } else {
                            responseMsg += "Server Error";
                            Helper.showToast(context, R.string.error_server_text);
                        }
                        Helper.writeDataToFile(responseMsg, orderDetailsBean.getTripId());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<TripStatusResponse> call, Throwable t) {
                    t.printStackTrace();
                    checkNetwork(t);

                    if (myPreferences.getOrderStatus() != -1) {
                        Message msg = Message.obtain();
                        msg.obj = "server_resp_accept_after_acc_req";
                        myHandler.sendMessage(msg);
                    }
                    Helper.writeDataToFile("Check Request Status Exception --- " + t.getMessage(), orderDetailsBean.getTripId());
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            Helper.writeDataToFile("Check Request Status Exception --- " + e.getMessage(), orderDetailsBean.getTripId());
        }
    }

    /**
     * Redraws from scratch, because mMap.clear() removes the markers and the route line. The
     * driver marker is added, plus the target marker when there is a target. With following on,
     * the camera fits both using the screen size and 12% of the width as padding, which is 129 px
     * on a 1080 px wide screen.
     */
    private void updateMarkers() {
        try {
            if (mMap != null) {
                mMap.clear();

                fromPosition = new LatLng(Constant.LATITUDE_VALUE, Constant.LONGITUDE_VALUE);
                if (driverMarker != null) {
                    driverMarker.remove();
                    driverMarker = null;
                }
                markerOptions = new MarkerOptions().icon(taxiIcon).position(fromPosition);
                driverMarker = mMap.addMarker(markerOptions);

                if (customerMarker != null) {
                    customerMarker.remove();
                    customerMarker = null;
                }

                if (toPosition != null) {
                    markerOptions = new MarkerOptions().icon(passengerIcon).position(toPosition);
                    customerMarker = mMap.addMarker(markerOptions);

                    if (Constant.updatePosition) {
                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                        builder.include(fromPosition);
                        builder.include(toPosition);
                        try {
                            int width = getResources().getDisplayMetrics().widthPixels;
                            int height = getResources().getDisplayMetrics().heightPixels;
                            mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), width, height, (int) (width * 0.12)));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Before acceptance, the request view is kept from zooming in past level 16.
                    if (!inAcceptedRequest)
                        mMap.setMaxZoomPreference(16);
                } else {
                    mMap.animateCamera(CameraUpdateFactory.zoomTo(15));
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Route refresh timer that first runs after 2 s and then every 20 s, posting the route token
     * only while a target exists. It cancels itself once the status is -1 or the screen is
     * inactive.
     */
    private void timerDrawRoute() {
        try {
            if (timerRoute != null) {
                timerRoute.cancel();
                timerRoute = null;
            }
            timerRoute = new Timer();
            timerRoute.schedule(new TimerTask() {

                @Override
                public void run() {
                    if (myPreferences.getOrderStatus() != -1 && myPreferences.getActivityState()) {
                        if (toPosition != null) {
                            Message msg = Message.obtain();
                            msg.obj = "route";
                            myHandler.sendMessage(msg);
                        }
                    } else {
                        timerRoute.cancel();
                        timerRoute = null;
                    }
                }
            }, 2000, 20000);
        } catch (Exception e) {
            Log.e("Exception", "Draw route Task...." + e.toString());
        }
    }

    /**
     * Asks ServerConnection for travel estimates from the driver to the pickup, passing the unit
     * conversion. Items 1 to 4 of the result are time, distance, pickup time and pickup distance,
     * and the pickup pair is saved for the accept call. A null list shows N/A.
     */
    private void getDistanceDuration() {
        Map<String, String> params = new HashMap<>();
        params.put("language", myPreferences.getDefaultLanguage());
        params.put("origins", "" + Constant.LATITUDE_VALUE + "," + Constant.LONGITUDE_VALUE);
        params.put("destinations", orderDetailsBean.getPickLatitude() + "," + orderDetailsBean.getPickLongitude());

        new ServerConnection(context).calculateTravelDistanceTime(params, myPreferences.getDistanceConv(), list -> {
            if (list != null) {
                time = list.get(1);
                distance = list.get(2);
                pTime = list.get(3);
                pDistance = list.get(4);
                myPreferences.setPickupDistance(pDistance);
                myPreferences.setEstimatedPickupTime(pTime);
                try {
                    ((TextView) findViewById(R.id.txtDistanceOrder)).setText(distance);
                    ((TextView) findViewById(R.id.txtDistanceUnit)).setText(myPreferences.getDistanceUnit());
                    ((TextView) findViewById(R.id.txtTimeOrder)).setText(getString(R.string.time_text_long, time));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                //No result found
                ((TextView) findViewById(R.id.txtDistanceOrder)).setText("N/A");
                ((TextView) findViewById(R.id.txtTimeOrder)).setText(getString(R.string.time_text_long, "N/A"));
            }
        });
    }

    /**
     * Enables the checks for the customer's coming-out and cancel pushes at acceptance.
     */
    private void resetChecks() {
        myPreferences.setCheckForComingOut(true);
        myPreferences.setCheckForCancel(true);
    }

    /**
     * Run before leaving on a cancellation so that new requests are looked for again.
     */
    private void resetChecks_onCANCEL() {
        myPreferences.isAcceptedCustomerRequest(false);
        myPreferences.setCheckForNewRequest(true);
    }

    /**
     * Submits the final payment with the fields stored by paymentDialogViewer plus the received
     * amount and the pay method. Success saves the order for the rating dialog and leaves after OK
     * or 10 s, whichever comes first. Other replies show the server message and keep the driver
     * here to retry.
     */
    private void submitTripPayment(String payMethod) {
        //Payment
        Map<String, String> dataPost = new HashMap<>();
        dataPost.put("trip_id", orderDetailsBean.getTripId());
        dataPost.put("driver_id", myPreferences.getDriverId());
        dataPost.put("pay_method", payMethod);
        dataPost.put("total", orderDetailsBean.getTotAmount());
        dataPost.put("duration", orderDetailsBean.getTotDuration());
        dataPost.put("distance", orderDetailsBean.getTotDistance());
        dataPost.put("received", orderDetailsBean.getReceived());
        dataPost.put("original", orderDetailsBean.getOrignalAmount());
        dataPost.put("waiting_c", orderDetailsBean.getWaitingCharges());
        dataPost.put("pickup_c", orderDetailsBean.getPickupCharges());
        dataPost.put("special_c", orderDetailsBean.getSpecialCharges());
        dataPost.put("latitude", "" + Constant.LATITUDE_VALUE);
        dataPost.put("longitude", "" + Constant.LONGITUDE_VALUE);
        dataPost.put("discount_id", orderDetailsBean.getDiscountId());
        dataPost.put("pick_time_difference", pick_time_difference);
        dataPost.put("trip_currency", Constant.CURRENCY.trim());
        dataPost.put("user_currency", orderDetailsBean.getCurrency().trim());

        Helper.writeDataToFile("Executing Payment --- \n" + dataPost.toString(), orderDetailsBean.getTripId());

        ApiInterface apiInterface = ApiClient.getApiClient().create(ApiInterface.class);
        if (payMethod.equals("2")) {
            Helper.showProgressDialog(context, R.string.payment_successful_updating_status);
        } else {
            Helper.showProgressDialog(context, R.string.please_wait, R.string.executing_pay_text);
        }

        Call<ServerResponse> call = apiInterface.driverSubmitPayment(dataPost);

        call.enqueue(new Callback<ServerResponse>() {
            @Override
            public void onResponse(@NonNull Call<ServerResponse> call, @NonNull Response<ServerResponse> response) {

                ServerResponse serverResponse = response.body();

                String payStatus;
                if (response.isSuccessful() && serverResponse != null) {
                    if (serverResponse.getSuccess() == 1) {
                        payStatus = "Payment Successful...";
                        myPreferences.setRequestBean(orderDetailsBean);
                        Constant.SHOW_RATING_DIALOG = true;

                        // 10 s countdown whose finish leaves the order. OK cancels it before
                        // leaving, so goToFirstScreen runs only once.
                        CountDownTimer timer = new CountDownTimer(10000, 5000) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                            }

                            @Override
                            public void onFinish() {
                                goToFirstScreen();
                            }
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(R.string.app_name);
                        builder.setMessage(serverResponse.getMessage());
                        builder.setCancelable(false).setPositiveButton(R.string.ok_text, (dialog, id) -> {
                            timer.cancel();
                            goToFirstScreen();
                        });

                        myAlert = builder.create();
                        Helper.showAlert(myAlert);
                        timer.start();
                    } else {
                        payStatus = "Payment Failed ---- " + serverResponse.toString();
                        // Show response message to driver
                        Helper.showAlert(context, serverResponse.getMessage());
                    }
                } else {
                    payStatus = "Payment Failed ---- " + response.errorBody();
                    Helper.showToast(context, R.string.error_server_text);
                }

                Helper.writeDataToFile(payStatus, orderDetailsBean.getTripId());
                Helper.hideProgressDialog();
            }

            @Override
            public void onFailure(@NonNull Call<ServerResponse> call, @NonNull Throwable t) {
                t.printStackTrace();
                checkNetwork(t);
            }
        });
    }

    /**
     * Charges the card through the payment client with the rounded receivable. Success submits the
     * trip payment as method 2. A refused charge shows the server message, and OK then offers the
     * cash and credit fallback.
     */
    private void executeCardPayment(double amount) {
        Map<String, String> cardPayment = new HashMap<>();
        cardPayment.put("trip_id", orderDetailsBean.getTripId());
        cardPayment.put("driver_id", myPreferences.getDriverId());
        cardPayment.put("customer_id", orderDetailsBean.getCustomerId());
        cardPayment.put("amount", "" + amount);
        cardPayment.put("currency", Constant.CURRENCY.trim());

        Helper.showProgressDialog(context);
        ApiInterface apiInterface = ApiClient.getPaymentClient().create(ApiInterface.class);
        Call<ServerResponse> call = apiInterface.driverExecuteCCPayment(cardPayment);
        call.enqueue(new Callback<ServerResponse>() {

            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                Helper.hideProgressDialog();
                ServerResponse serverResponse = response.body();
                if (response.isSuccessful() && serverResponse != null) {
                    if (serverResponse.getSuccess() == 1) {
                        submitTripPayment("2");
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(OrderActivity.this.context);
                        builder.setTitle(R.string.error);
                        builder.setMessage(serverResponse.getMessage());
                        builder.setCancelable(true).setPositiveButton(R.string.ok_text, (dialog, id) -> creditPaymentFailedActions());
                        Helper.showAlert(builder.create());
                    }
                } else {
                    Helper.showAlert(context, R.string.something_wrong_text);
                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                t.printStackTrace();
                checkNetwork(t);
            }
        });
    }

    /**
     * Posts the destination chosen on the Destination screen. On success the has-destination flag
     * is cleared, the button is hidden and the status is checked again, which refreshes the cached
     * order from the server. Any other outcome shows the update error.
     */
    private void updateCustomerDestination() {
        try {
            Map<String, String> updatePost = new HashMap<>();
            updatePost.put("driver_id", myPreferences.getDriverId());
            updatePost.put("trip_id", orderDetailsBean.getTripId());
            updatePost.put("dest_location", orderDetailsBean.getDropOffLocation());
            updatePost.put("dest_latitude", "" + orderDetailsBean.getDestLatitude());
            updatePost.put("dest_longitude", "" + orderDetailsBean.getDestLongitude());
            updatePost.put("customer_id", orderDetailsBean.getCustomerId());

            ApiInterface apiInterface = ApiClient.getApiClient().create(ApiInterface.class);
            Call<ServerResponse> call = apiInterface.updateDestination(updatePost);

            call.enqueue(new Callback<ServerResponse>() {
                @Override
                public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                    try {
                        ServerResponse serverResponse = response.body();
                        if (response.isSuccessful() && serverResponse != null) {
                            if (serverResponse.getSuccess() == 1) {
                                myPreferences.setHasDestination(false);
                                set_destination.setVisibility(View.GONE);
                                checkRequestStatus();
                                Helper.showToast(context, R.string.order_dest_upd_msg);
                                return;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Helper.showToast(context, R.string.order_dest_upd_error_msg);
                }

                @Override
                public void onFailure(Call<ServerResponse> call, Throwable t) {
                    t.printStackTrace();
                    Helper.showToast(context, R.string.order_dest_upd_error_msg);
                    checkNetwork(t);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tells the server that the driver called the customer; the reply is ignored.
     */
    private void updateStatusCall() {
        try {
            Map<String, String> updates = new HashMap<>();

            updates.put("driver_id", myPreferences.getDriverId());
            updates.put("trip_id", orderDetailsBean.getTripId());

            ApiInterface apiService = ApiClient.getApiClient().create(ApiInterface.class);
            Call<ServerResponse> call = apiService.updateCallStatus(updates);

            call.enqueue(new Callback<ServerResponse>() {
                @Override
                public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                }

                @Override
                public void onFailure(Call<ServerResponse> call, Throwable t) {
                    t.printStackTrace();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * From Android 6.0, drawing over other apps needs a separate grant. The settings screen for
     * this package opens under code 1234, whose result is ignored.
     */
    private void checkOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())), 1234);
            }
        }
    }

    /**
     * Dismisses the given dialog after the configured pay-dialog timeout. If the preferences are
     * not loaded, no timer starts and the dialog stays.
     */
    private void countdownAlert(final Dialog alert) {
        try {
            CountDownTimer timer = new CountDownTimer(Constant.PREFS.getPayDialogTimeout(), 5000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    try {
                        alert.dismiss();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };
            timer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins a number and a unit with the two-strings resource, such as "5.4" and "km".
     */
    private String formatDistance(String distance, String distanceUnit) {
        return getString(R.string.two_strings_text, distance, distanceUnit);
    }

    /**
     * Gson's MalformedJsonException is an IOException as well, so it is excluded first. Only real
     * I/O failures trigger a reachability check; parse errors and other failures show the
     * server-error toast.
     */
    private void checkNetwork(Throwable t) {
        Helper.hideProgressDialog();
        if (!(t instanceof MalformedJsonException) && t instanceof IOException) {
            new PingNetwork().execute();
        } else {
            Helper.showToast(context, R.string.error_server_text);
        }
    }

    /**
     * Handles push actions. Customer cancel ends the order, through a 10 s self-closing alert when
     * Constant.CANCEL_ALERT is "1", or at once otherwise. Dispatcher cancel always uses the alert.
     * Coming-out only informs the driver. Destination and arrive-range updates show an alert and
     * write to the trip log.
     */
    class MyBrodCastClass extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() == null) return;

            if (intent.getAction().equals("fromC2DM_Cancel")) {
                try {
                    if (orderDetailsBean != null)
                        Helper.writeDataToFile("Order Cancelled by Customer.", orderDetailsBean.getTripId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.v("In MyBrodCastClass", " BROADCAST_FOR_CUSTOMER_CANCEL ");

                try {
                    Constant.mNotificationManager.cancel(2);

                    if (Constant.CANCEL_ALERT.equals("1")) {
                        CountDownTimer timer = new CountDownTimer(10000, 5000) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                            }

                            @Override
                            public void onFinish() {
                                Constant.CANCEL_ALERT_SHOWN = false;
                                resetChecks_onCANCEL();
                                goToFirstScreen();
                            }
                        };
                        timer.start();

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(R.string.app_name);
                        builder.setMessage((TextUtils.isEmpty("")) ? getString(R.string.customer_cancel_trip) : "").setCancelable(false).setPositiveButton(R.string.ok_text, (dialog, id) -> {

                                    Constant.CANCEL_ALERT_SHOWN = false;
                                    resetChecks_onCANCEL();
                                    goToFirstScreen();
                                    timer.cancel();
                                }
                        );
                        Helper.showAlert(builder.create());
                        Constant.CANCEL_ALERT_SHOWN = true;
                    } else {
                        resetChecks_onCANCEL();
                        goToFirstScreen();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (intent.getAction().equals("fromC2DM_DispatcherCancel")) {//dispatcher cancel trip
                try {
                    if (orderDetailsBean != null)
                        Helper.writeDataToFile("Order Cancelled by Admin.", orderDetailsBean.getTripId());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The alert closes itself after 10 s and leaves the order; OK leaves at once and
                // cancels the timer.
                CountDownTimer timer = new CountDownTimer(10000, 5000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        Constant.CANCEL_DISPATCH_ALERT_SHOWN = false;
                        resetChecks_onCANCEL();
                        goToFirstScreen();
                    }
                };
                timer.start();

                Constant.mNotificationManager.cancel(9);

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.app_name);
                builder.setMessage(R.string.dispatcher_cancel_trip).setCancelable(false).setPositiveButton(R.string.ok_text, (dialog, id) -> {
                    Constant.CANCEL_DISPATCH_ALERT_SHOWN = false;
                    resetChecks_onCANCEL();
                    goToFirstScreen();
                    timer.cancel();
                });

                Helper.showAlert(builder.create());
                Constant.CANCEL_DISPATCH_ALERT_SHOWN = true;

            } else if (intent.getAction().equals("fromC2DM_coming_out")) {
                Constant.mNotificationManager.cancelAll();
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.app_name);
                builder.setMessage(R.string.customer_coming_out).setCancelable(false).setPositiveButton(R.string.ok_text, (dialog, id) -> {
                    //nothing to be done
                });
                Helper.showAlert(builder.create());

                invalidateOptionsMenu();

            } else if (intent.getAction().equals("fromC2DM_updateDest")) {//destination updated

                // The new destination is read from the cached order in MyPreferences and copied
                // into the current order, keeping its other fields. During a trip, the target
                // moves to it and the markers are redrawn.
                OrderDetailsBean newOrderDetail = myPreferences.getOrderInfo();
                orderDetailsBean.setDropOffLocation(newOrderDetail.getDropOffLocation());
                orderDetailsBean.setDestLatitude(newOrderDetail.getDestLatitude());
                orderDetailsBean.setDestLongitude(newOrderDetail.getDestLongitude());
                myPreferences.setOrderInfo(orderDetailsBean);
                if (myPreferences.getOrderStatus() == 4) {
                    toPosition = new LatLng(orderDetailsBean.getDestLatitude(), orderDetailsBean.getDestLongitude());
                    if (TextUtils.equals(Constant.CURRENCY.trim(), "BDT")) {
                        new GetRouteTask().execute();
                    }
                    updateMarkers();
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.app_name);
                builder.setMessage(R.string.destination_updated).setCancelable(true).setPositiveButton(R.string.ok_text, null);
                Helper.showAlert(builder.create());

                set_destination.setVisibility(View.GONE);

                Helper.writeDataToFile("Broadcast for destination updated --- " + orderDetailsBean.getDestLatitude() + "," + orderDetailsBean.getDestLongitude() + " --- " + orderDetailsBean.getDropOffLocation(), orderDetailsBean.getTripId());

            } else if (intent.getAction().equals("fromC2DM_updateRange")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.app_name);
                builder.setMessage(R.string.arrive_range_updated).setCancelable(false).setPositiveButton(R.string.ok_text, null);
                Helper.showAlert(builder.create());

                // The new radius is already in MyPreferences, so it is only logged here; the next
                // Arrived press uses it.
                Helper.writeDataToFile("Broadcast for arrive range updated ... Range : " + myPreferences.getArriveRadius(), orderDetailsBean.getTripId());
            }
        }
    }

    // Async Task to check device Network Connectivity
    class PingNetwork extends AsyncTask<Void, Void, String> {
        /**
         * PingNetwork checks whether the internet is actually reachable, not just connected. The
         * spinner is shown only once the menu's network views exist.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            try {
                if (networkStateIcon != null) {
                    networkStateProgress.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Requests the ping URL with a 10 s connect timeout and returns the HTTP status as text,
         * or "0" on any I/O error. The connection is closed in every case.
         */
        @Override
        protected String doInBackground(Void... params) {
            HttpURLConnection urlc = null;
            try {
                urlc = (HttpURLConnection) (new URL(getString(R.string.ping_url)).openConnection());
                urlc.setRequestProperty("User-Agent", "Test");
                urlc.setRequestProperty("Connection", "Close");
                urlc.setConnectTimeout(10000);
                urlc.connect();
                return "" + urlc.getResponseCode();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (urlc != null) {
                    urlc.disconnect();
                }
            }
            return "0";
        }

        /**
         * A 200 with connectivity means online: the icon turns to connected, and an order whose
         * status is not -1 is checked again with the server. No connectivity shows the
         * disconnected icon; being connected without a 200 shows limited.
         */
        @Override
        protected void onPostExecute(String result) {
            try {
                boolean isConnected = ConnectivityReceiver.isConnected();
                if (result.equalsIgnoreCase("200") && isConnected) {
                    networkStateIcon.setImageResource(R.drawable.ic_network_connected);
                    Helper.showToast(context, R.string.msg_connected_to_network);
                    if (myPreferences.getOrderStatus() != -1) {
                        checkRequestStatus();
                    }
                } else if (!isConnected) {
                    networkStateIcon.setImageResource(R.drawable.ic_network_disconnected);
                    Helper.showToast(context, R.string.msg_disconnected_from_network);
                } else {
                    networkStateIcon.setImageResource(R.drawable.ic_network_limited);
                    Helper.showToast(context, R.string.msg_limited_network_connection);
                }

                networkStateProgress.setVisibility(View.INVISIBLE);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            super.onPostExecute(result);
        }
    }

    //To get Google Map Direction Route....
    class GetRouteTask extends AsyncTask<String, Void, String> {
        /**
         * GetRouteTask fetches directions off the main thread and draws them in onPostExecute.
         * response becomes "Success" only when the device is online and both points exist.
         */
        String response = "";

        @Override
        protected void onPreExecute() {
        }

        /**
         * Loads the routing keys first when none are loaded, then fetches the directions document
         * between the driver and the target.
         */
        @Override
        protected String doInBackground(String... urls) {

            //Get All Route values
            try {
                if (Constant.GOOGLE_KEYS.size() == 0) {
                    Constant.GOOGLE_KEYS.addAll(localStoreHelper.fetchGoogleKeysData());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                fromPosition = new LatLng(Constant.LATITUDE_VALUE, Constant.LONGITUDE_VALUE);
                if (ServerConnection.isConnectingToInternet(context)) {
                    if (fromPosition != null && toPosition != null) {
                        document = v2GetRouteDirection.getDocument(fromPosition, toPosition);
                        response = "Success";
                    }
                }
            } catch (Exception e) {
                Log.e("Route Exception1", e.toString());
            }
            return response;
        }

        /**
         * Draws the route only when the document reports success and has points. The map is
         * cleared before drawing, so the markers are added back afterwards. During status 2 the
         * notification text is updated. The camera fits both points only before acceptance.
         */
        @Override
        protected void onPostExecute(String result) {
            try {
                if (response.equalsIgnoreCase("Success")) {
                    if (v2GetRouteDirection.getStatus(document)) {
                        ArrayList<LatLng> directionPoint = v2GetRouteDirection.getDirection(document);
                        if (directionPoint.size() != 0) {
                            PolylineOptions rectLine = new PolylineOptions().width(getResources().getDimension(R.dimen.width_route_line)).color(ContextCompat.getColor(context, R.color.polyline));
                            for (int i = 0; i < directionPoint.size(); i++) {
                                rectLine.add(directionPoint.get(i));
                            }
                            mMap.clear();
                            mMap.addPolyline(rectLine);
                        }
                        if (myPreferences.getOrderStatus() == 2)
                            ForegroundService.updateNotification(getString(R.string.going_for_pickup), "");
                    } else {
                        Helper.showToast(context, "Problem in drawing route ...");
                    }
                } else {
                    if (!ServerConnection.isConnectingToInternet(context)) {
                        networkStateIcon.setImageResource(R.drawable.ic_network_disconnected);
                    }
                }
                if (driverMarker != null) {
                    driverMarker.remove();
                    driverMarker = null;
                }
                markerOptions = new MarkerOptions().icon(taxiIcon).position(fromPosition);
                driverMarker = mMap.addMarker(markerOptions);

                if (customerMarker != null) {
                    customerMarker.remove();
                    customerMarker = null;
                }
                if (toPosition != null) {
                    markerOptions = new MarkerOptions().icon(passengerIcon).position(toPosition);
                    customerMarker = mMap.addMarker(markerOptions);

                    if (!inAcceptedRequest) {
                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                        builder.include(fromPosition);
                        builder.include(toPosition);
                        mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 200));
                    }
                }

            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }
}
