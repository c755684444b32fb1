/*
 * Shows one order handed over as JSON in the "order_details" extra, lets the driver accept it, and
 * draws its pickup and drop-off points on a map. onCreate parses the order, fills the text views
 * and asks for the map asynchronously; onMapReady then places the markers and, when a destination
 * exists, starts a server request whose answer fills the distance view. Accepting always goes
 * through a confirmation dialog to acceptOrder, which on success sets
 * Constant.IS_FUTURE_DETAIL_ACCEPT and RESULT_OK before finishing. Leaving through the home button
 * or back clears that flag instead.
 */
package eu.valnevan.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;

import eu.valnevan.bean.OrderDetailsBean;
import eu.valnevan.driver.R;
import eu.valnevan.rest.ApiClient;
import eu.valnevan.rest.ApiInterface;
import eu.valnevan.rest.ServerConnection;
import eu.valnevan.rest.response.ServerResponse;
import eu.valnevan.utils.Constant;
import eu.valnevan.utils.Helper;
import eu.valnevan.utils.MyPreferences;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PreOrdersDetails extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Parsed once in onCreate before getMapAsync is called, and read later by onMapReady and
     * acceptOrder.
     */
    private OrderDetailsBean orderDetails;
    private Context context;
    private SupportMapFragment mapFragment;
    private GoogleMap mMap;
    /**
     * Both marker icons are built in onMapReady, where the map is available, and reused if that
     * callback runs again.
     */
    private BitmapDescriptor dest_icon = null;
    private BitmapDescriptor passenger_icon = null;
    private MyPreferences myPreferences;
    /**
     * Assigned only when the order has destination coordinates; getDistanceDuration reads both, so
     * it must run after they are set.
     */
    private LatLng fromPosition, toPosition;
    private TextView distanceTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pre_orders_details);

        myPreferences = new MyPreferences(this);
        context = this;
        try {
            getSupportActionBar().setTitle(R.string.title_activity_pre_orders_details);
        } catch (Exception e) {
            e.printStackTrace();
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Helper.loadTaxiTypesFromDB(this);

        String orderDetailsJson = getIntent().getStringExtra("order_details");
        orderDetails = new Gson().fromJson(orderDetailsJson, OrderDetailsBean.class);
        // Defaults to true when the extra is missing, so the accept controls show unless the
        // caller passes false.
        boolean isFutureAccept = getIntent().getBooleanExtra("is_acceptable", true);
        TextView txtPickLoc, txtDestLoc, txtTimeLeft, txtDate, txtTime, txtComments, txtTaxiType;
        FloatingActionButton btnAccept = (FloatingActionButton) findViewById(R.id.fabAcceptPO);
        if (!isFutureAccept) {
            btnAccept.setVisibility(View.GONE);
        }
        // The floating button and the text button open the same dialog; acceptOrder runs only on
        // OK, and Cancel has no listener, so it just closes the dialog.
        btnAccept.setOnClickListener(v -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(PreOrdersDetails.this);
            builder.setTitle(R.string.confirm_text);
            builder.setMessage(R.string.future_confirm_accept_msg);
            builder.setNegativeButton(R.string.cancel_text, null);
            builder.setPositiveButton(R.string.ok_text, (dialog, which) -> acceptOrder());
            builder.show();
        });
        TextView btnAcceptTxt = (TextView) findViewById(R.id.txtAcceptPO);
        btnAcceptTxt.setOnClickListener(v -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(PreOrdersDetails.this);
            builder.setTitle(R.string.confirm_text);
            builder.setMessage(R.string.future_confirm_accept_msg);
            builder.setNegativeButton(R.string.cancel_text, null);
            builder.setPositiveButton(R.string.ok_text, (dialog, which) -> acceptOrder());
            builder.show();
        });
        if (isFutureAccept) {
            btnAcceptTxt.setVisibility(View.VISIBLE);
        }
        // onMapReady runs later through this callback and uses distanceTextView and orderDetails
        // set in this method.
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.preOrderDetailMap);
        mapFragment.getMapAsync(this);
        txtDestLoc = (TextView) findViewById(R.id.txtDestLocPO);
        txtPickLoc = (TextView) findViewById(R.id.txtPickLocPO);
        txtTimeLeft = (TextView) findViewById(R.id.txtTimeLeftPO);
        txtDate = (TextView) findViewById(R.id.txtDatePO);
        txtTime = (TextView) findViewById(R.id.txtTimePO);
        txtComments = (TextView) findViewById(R.id.txtCommentsPO);
        txtTaxiType = (TextView) findViewById(R.id.txtTaxiTypePO);
        distanceTextView = (TextView) findViewById(R.id.txtDistancePO);
        txtPickLoc.setText(orderDetails.getPickUpLocation());
        txtDestLoc.setText(orderDetails.getDropOffLocation());
        txtTaxiType.setText(orderDetails.getTaxiTypeText());
        if (!TextUtils.isEmpty(orderDetails.getComments())) {
            txtComments.setText(orderDetails.getComments());
            findViewById(R.id.layCommentsPO).setVisibility(View.VISIBLE);
        }
        // Overwrites the drop-off text set above so that an empty value shows the "not set" string
        // instead of a blank.
        if (TextUtils.isEmpty(orderDetails.getDropOffLocation())) {
            txtDestLoc.setText(getString(R.string.notset_text));
        } else {
            txtDestLoc.setText(orderDetails.getDropOffLocation());
        }

        // Only the time-left label uses this local-converted string; the date and time labels
        // convert the raw pickup time themselves.
        String dateTime = Helper.convertTimeToLocal(orderDetails.getPickUpTime());

        txtDate.setText(Helper.convertDateTimeToLocalDate(orderDetails.getPickUpTime()));
        txtTime.setText(Helper.convertDateTimeToLocalTime(orderDetails.getPickUpTime()));
        txtTimeLeft.setText(Helper.timeDifferenceFromNow(dateTime, context));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning true for the home button skips the superclass handling; every other item goes
        // to super.
        switch (item.getItemId()) {
            case android.R.id.home:
                Constant.IS_FUTURE_DETAIL_ACCEPT = false;
                finish();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back clears the accept flag too, so a caller reading it sees false unless acceptOrder
        // succeeded first.
        super.onBackPressed();
        Constant.IS_FUTURE_DETAIL_ACCEPT = false;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        if (dest_icon == null)
            dest_icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_home);
        if (passenger_icon == null)
            passenger_icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_passeneger);
        // A destination of exactly 0,0 is treated as none: only the pickup marker is drawn, the
        // camera zooms to 16 on it, the distance shows "N/A", and no distance request is made.
        if (orderDetails.getDestLatitude() == 0 && orderDetails.getDestLongitude() == 0) {
            LatLng pick = new LatLng(orderDetails.getPickLatitude(), orderDetails.getPickLongitude());
            mMap.addMarker(new MarkerOptions().position(pick).icon(passenger_icon)
                    .title(getString(R.string.pick_loc_text)));
            CameraPosition cameraPosition = new CameraPosition.Builder().target(pick).zoom(16).build();
            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            distanceTextView.setText("N/A");
        } else {

            fromPosition = new LatLng(orderDetails.getPickLatitude(), orderDetails.getPickLongitude());
            toPosition = new LatLng(orderDetails.getDestLatitude(), orderDetails.getDestLongitude());
            // The distance request starts before the camera is moved; its answer arrives
            // asynchronously and only touches distanceTextView.
            getDistanceDuration();
            LatLngBounds.Builder builder = new LatLngBounds.Builder().include(fromPosition).include(toPosition);
            LatLngBounds bounds = builder.build();
            try {
                // Bounds with padding need the map view to have been laid out, so the camera move
                // and markers are posted to the view's queue; the try covers only the posting, and
                // an exception inside the posted block is thrown later, outside it. Example:
                // pickup and destination a few kilometres apart are framed with 150 pixels of
                // padding on each side.
                mapFragment.getView().post(() -> {
                    mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 150));
                    mMap.addMarker(new MarkerOptions().position(fromPosition).icon(passenger_icon)
                            .title(getString(R.string.pick_loc_text)));
                    mMap.addMarker(new MarkerOptions().position(toPosition).icon(dest_icon)
                            .title(getString(R.string.destination_text)));
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts driver_id and trip_id; a success value of 1 sets the flag, returns RESULT_OK and
     * closes the screen, any other value shows the server's message, while an HTTP error or empty
     * body shows nothing and a network failure is only logged.
     */
    private void acceptOrder() {
        Map<String, String> params = new HashMap<>();
        params.put("driver_id", myPreferences.getDriverId());
        params.put("trip_id", orderDetails.getTripId());
        ApiInterface apiInterface = ApiClient.getApiClient().create(ApiInterface.class);
        Call<ServerResponse> call = apiInterface.acceptFutureRequest(params);
        call.enqueue(new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                ServerResponse reponseServer = response.body();
                if (response.isSuccessful() && reponseServer != null) {
                    if (reponseServer.getSuccess() == 1) {
                        Constant.IS_FUTURE_DETAIL_ACCEPT = true;
                        PreOrdersDetails.this.setResult(RESULT_OK);
                        finish();
                    } else {
                        Helper.showAlert(context, reponseServer.getMessage());
                    }
                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }

    /**
     * Sends origin and destination as "latitude,longitude" strings, such as "52.1,4.3", plus the
     * stored language; the callback's element at index 2 is shown with the stored distance unit,
     * and a null list shows "N/A".
     */
    private void getDistanceDuration() {
        Map<String, String> params = new HashMap<>();
        params.put("language", myPreferences.getDefaultLanguage());
        String from = fromPosition.latitude + "," + fromPosition.longitude;
        String to = toPosition.latitude + "," + toPosition.longitude;
        params.put("origins", from);
        params.put("destinations", to);

        new ServerConnection(context).calculateTravelDistanceTime(params,
                myPreferences.getDistanceConv(), arrList -> {
                    if (arrList != null) {
                        distanceTextView.setText(getString(R.string.distance_val_new, arrList.get(2),
                                myPreferences.getDistanceUnit()));
                    } else {
                        distanceTextView.setText("N/A");
                    }

                });

    }

}
