/*
 * Lets the driver choose a trip destination, either by picking a Places autocomplete result or by
 * panning the map, and returns the address and coordinates to the calling activity. The starting
 * point comes from the pick_lat, pick_lng and pick_loc extras, and onMapReady marks it and
 * installs a camera-change listener. The isFromAutoComplete flag tells that listener whether a
 * camera move was started by the code, in which case the current address is kept, or by the user,
 * in which case the new centre is reverse-geocoded by the device Geocoder and, if that gives
 * nothing, by the server. While a lookup is running, loadingAddress blocks the set-destination
 * menu item.
 */
package eu.valnevan.activities;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocompleteFragment;
import com.google.android.gms.location.places.ui.PlaceSelectionListener;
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

import eu.valnevan.db.LocalStoreHelper;
import eu.valnevan.driver.R;
import eu.valnevan.rest.ServerConnection;
import eu.valnevan.rest.response.google.GeocodeResult;
import eu.valnevan.utils.Constant;
import eu.valnevan.utils.Helper;
import eu.valnevan.utils.Log;
import eu.valnevan.utils.MyPreferences;

import java.util.List;
import java.util.Locale;

public class Destination extends AppCompatActivity implements OnMapReadyCallback, View.OnClickListener {
    /**
     * Assigned in onMapReady; after that, every camera move goes through it.
     */
    private GoogleMap mMap;
    private double destinationLatitude;
    private double destinationLongitude;
    /**
     * Set by the camera listener before a lookup. It is cleared by latlngToAddress when the device
     * geocoder finds an address, or by the getAddress callback when the server answers.
     */
    private boolean loadingAddress;
    private String destinationAddress;
    private PlaceAutocompleteFragment autocompleteFragment;
    private BitmapDescriptor taxiIcon = null;
    private ImageView currentLocButton;
    private LatLng changeGeopoint;
    /**
     * Starts true so that the first camera move, the animation to the start point in onMapReady,
     * keeps the address from the extras instead of geocoding it again.
     */
    private boolean isFromAutoComplete;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_destination);
        loadingAddress = false;
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // getMapAsync calls onMapReady later, so nothing else in onCreate can rely on mMap.
        if (mMap == null) {
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.destMap);
            mapFragment.getMapAsync(this);
        }

        // A missing extra gives 0 and starts the map at 0,0; the camera listener ignores any
        // target with a zero coordinate.
        destinationLatitude = getIntent().getDoubleExtra("pick_lat", 0);
        destinationLongitude = getIntent().getDoubleExtra("pick_lng", 0);
        destinationAddress = getIntent().getStringExtra("pick_loc");
        isFromAutoComplete = true;

        currentLocButton = (ImageView) findViewById(R.id.btnCurrentLocD);
        currentLocButton.setOnClickListener(v -> moveToCurrent());

        autocompleteFragment = (PlaceAutocompleteFragment) getFragmentManager()
                .findFragmentById(R.id.place_autocomplete_fragment);

        // Fallback country code, used when any step of the stored country lookup below throws.
        String country = "PK";
        try {
            country = LocalStoreHelper.getInstance(this).fetchDataInfo().getCountry().getIsoCode();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Limits autocomplete suggestions to that single country.
        AutocompleteFilter typeFilter = new AutocompleteFilter.Builder()
                .setCountry(country)
                .build();
        autocompleteFragment.setFilter(typeFilter);
        // The address is shown as the hint rather than the text, so the field stays empty and
        // ready for typing.
        autocompleteFragment.setHint(destinationAddress);

        try {
            // Looks up the search input by the Places library's own view id; the catch keeps a
            // lookup failure from ending onCreate.
            EditText edt = (EditText) autocompleteFragment.getView().findViewById(R.id.place_autocomplete_search_input);
            edt.setTextSize(16f);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A bounds bias only ranks suggestions inside the box higher; it does not exclude results
        // outside it.
        try {
            LatLngBounds boundsBias = new LatLngBounds(
                    new LatLng(33.425179, 72.898815),
                    new LatLng(33.846941, 73.193563));
            autocompleteFragment.setBoundsBias(boundsBias);
        } catch (Exception e) {
            e.printStackTrace();
        }
        autocompleteFragment.setOnPlaceSelectedListener(new PlaceSelectionListener() {
            @Override
            public void onPlaceSelected(Place place) {
                Log.i("ValneVanDriver", "Place: " + place.getName());
                // Set so the camera animation below counts as code-driven and does not
                // reverse-geocode over the chosen place.
                isFromAutoComplete = true;
                destinationAddress = place.getAddress().toString();
                // Adds the place name when the address lacks it; for example, name "City Mall"
                // with address "Main Rd, Town" gives "City Mall, Main Rd, Town".
                if (!place.getAddress().toString().contains(place.getName())) {
                    destinationAddress = place.getName() + ", " + destinationAddress;
                }
                destinationLatitude = place.getLatLng().latitude;
                destinationLongitude = place.getLatLng().longitude;
                changeGeopoint = place.getLatLng();

                if (changeGeopoint != null) {
                    CameraPosition cameraPosition = new CameraPosition.Builder().target(changeGeopoint).zoom(16).build();
                    mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                } else
                    Helper.showToast(Destination.this, "Sorry did't find your location." );
            }

            @Override
            public void onError(Status statusCode) {
                Helper.showToast(Destination.this, "Some error occurred...");
                Log.i("ValneVanDriver", "An error occurred: " + statusCode);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.destination, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.tool_set_destinaion:
                // latlngToAddress clears destinationAddress at its start, so returning now could
                // hand back an empty or partial address.
                if (loadingAddress) {
                    Helper.showToast(this, "Please wait, loading address");
                    return true;
                } else {
                    // An empty address, left when every lookup found nothing, closes the screen
                    // without calling setResult, so the caller gets RESULT_CANCELED.
                    if (destinationAddress.equals("")) {
                        finish();
                        return true;
                    } else {
                        Intent intent = new Intent();
                        intent.putExtra("dest_loc", destinationAddress);
                        intent.putExtra("dest_lat", destinationLatitude);
                        intent.putExtra("dest_lng", destinationLongitude);
                        MyPreferences myPreferences = new MyPreferences(this);
                        // The preference flag is set just before the result is delivered.
                        myPreferences.setHasDestination(true);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
        }

        // Reached for menu items other than these two; the set-destination branch that sends a
        // result also falls through to here.
        return super.onOptionsItemSelected(item);
    }

    private void latlngToAddress() {
        Geocoder geocoder = new Geocoder(Destination.this, Locale.getDefault());
        List<Address> addresses;
        // Reset first, so a failed lookup leaves an empty string, which sends the request to the
        // server fallback below.
        destinationAddress = "";
        try {
            addresses = geocoder.getFromLocation(destinationLatitude, destinationLongitude, 1);
            if (!addresses.isEmpty()) {
                Address returnedAddress = addresses.get(0);
                // Each non-null part among street, sublocality, locality and country is added,
                // each followed by ", " except the country.
                if (returnedAddress.getThoroughfare() != null) {
                    destinationAddress = returnedAddress.getThoroughfare().trim() + ", ";
                }
                if (returnedAddress.getSubLocality() != null) {
                    destinationAddress += returnedAddress.getSubLocality().trim() + ", ";
                }
                if (returnedAddress.getLocality() != null) {
                    destinationAddress += returnedAddress.getLocality().trim() + ", ";
                }
                if (returnedAddress.getCountryName() != null) {
                    destinationAddress += returnedAddress.getCountryName().trim();
                }
                // Removes the trailing separator left when there is no country; for example, "Main
                // Rd, Town, " becomes "Main Rd, Town".
                destinationAddress = destinationAddress.replaceAll(", $", "");
                // Falls back to the first full address line when none of the four parts were
                // present.
                if (destinationAddress.equals("")) {
                    destinationAddress = returnedAddress.getAddressLine(0).trim();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        autocompleteFragment.setHint(destinationAddress);
        if (destinationAddress.equals("")) {
            // Device geocoder gave nothing; ask the server instead
            getAddress();
        } else {
            // Only the device path clears the flag here; on the server path it stays true until
            // the getAddress callback runs.
            loadingAddress = false;
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        if (taxiIcon == null) {
            taxiIcon = BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_taxi);
        }
        // The marker is added once at the start point and never moved, so it stays on that point
        // while the user pans.
        LatLng currentLatLng = new LatLng(destinationLatitude, destinationLongitude);
        googleMap.addMarker(new MarkerOptions()
                .position(currentLatLng)
                .icon(taxiIcon)
                .title("You are here"));
        CameraPosition cameraPosition = new CameraPosition.Builder().target(currentLatLng).zoom(16).build();
        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        mMap.setOnCameraChangeListener(position -> {
            if (!isFromAutoComplete) {
                // A target with either coordinate exactly 0 is skipped, so the stored coordinates
                // and address stay as they were.
                if (position.target.latitude==0 || position.target.longitude==0) {
                    return;
                }
                destinationLatitude = position.target.latitude;
                destinationLongitude = position.target.longitude;
                try {
                    loadingAddress = true;
                    // Runs the device geocoder synchronously inside the camera callback.
                    latlngToAddress();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // For a code-driven move, the typed text is cleared and the hint is reset to the
                // known address.
                autocompleteFragment.setText("");
                autocompleteFragment.setHint(destinationAddress);
            }
            // Reset after every move, so the next camera change counts as user-driven unless a
            // place selection sets the flag again.
            isFromAutoComplete = false;
        });
    }

    private void moveToCurrent() {
        // Moves to the coordinates held in Constant; the camera change that follows counts as
        // user-driven, so that point gets reverse-geocoded.
        LatLng currLatLng = new LatLng(Constant.LATITUDE_VALUE, Constant.LONGITUDE_VALUE);
        mMap.animateCamera(CameraUpdateFactory.newLatLng(currLatLng));
    }


    private void getAddress() {
        ServerConnection serverConnection = new ServerConnection(this);
        // Asynchronous server lookup. The first result's formatted address becomes both the hint
        // and the destination, and only then is loadingAddress cleared.
        serverConnection.getAddressFromLatLong(destinationLatitude, destinationLongitude, response -> {
            Log.i("ValneVanDriver", "" + response.getResults().size());
            GeocodeResult result = response.getResults().get(0);
            autocompleteFragment.setText(null);
            autocompleteFragment.setHint(result.getFormattedAddress());
            destinationAddress = result.getFormattedAddress();
            loadingAddress = false;
        });
    }

    @Override
    public void onClick(View view) {

    }
}
