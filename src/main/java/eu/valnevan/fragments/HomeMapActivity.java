/*
 * Shows a driver's position on a map and keeps it current. onActivityCreated wires the buttons,
 * resets request flags in MyPreferences and asks for the map asynchronously. onMapReady checks
 * location permission and sets up the map UI. setUpMap then places the taxi marker at the most
 * accurate last known fix, starts the GPS service, may send the user to login, and draws service
 * zones. While the fragment is resumed, a Timer redraws the marker from the shared Constant
 * coordinates; onPause cancels it. An options-menu icon shows network state from pings and
 * connectivity callbacks, and a rating dialog can follow a finished trip.
 */
package eu.valnevan.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import eu.valnevan.activities.LoginActivity;
import eu.valnevan.activities.SlidingMain;
import eu.valnevan.activities.TaxiSpalashActivity;
import eu.valnevan.bean.LocationBean;
import eu.valnevan.bean.ZoneBean;
import eu.valnevan.db.LocalStoreHelper;
import eu.valnevan.driver.MyApplication;
import eu.valnevan.driver.R;
import eu.valnevan.myService.AudioPlayerSvc;
import eu.valnevan.myService.MyGPSService;
import eu.valnevan.receivers.ConnectivityReceiver;
import eu.valnevan.rest.ApiClient;
import eu.valnevan.rest.ApiInterface;
import eu.valnevan.rest.ServerConnection;
import eu.valnevan.rest.response.ServerResponse;
import eu.valnevan.utils.Constant;
import eu.valnevan.utils.Helper;
import eu.valnevan.utils.Log;
import eu.valnevan.utils.MapWrapperLayout;
import eu.valnevan.utils.MyPreferences;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements OnMapReadyCallback so that setUpMapIfNeeded can pass itself to getMapAsync, and
 * ConnectivityReceiverListener so that MyApplication can report network changes to
 * onNetworkConnectionChange.
 */
public class HomeMapActivity extends Fragment implements OnMapReadyCallback, ConnectivityReceiver.ConnectivityReceiverListener{
	private View view;
	/**
	 * Static and shared by all instances; onActivityCreated sets it back to null so that
	 * setUpMapIfNeeded always asks for a fresh map, and onMapReady assigns it.
	 */
	private static GoogleMap mMap;
	/**
	 * Static so that the static updateAvailability can reach it; it is only assigned in
	 * onActivityCreated, and updateAvailability catches the exception if it is still null.
	 */
	private static TextView tvShowStatus;
	/**
	 * At most one driver marker exists at a time, because every redraw removes the previous marker
	 * before adding a new one.
	 */
	private Marker driverMarker = null;
	private static MyPreferences myPreferences;
	private Context context = null;
	/**
	 * Built on first use in onMapReady or UpdatePosition and then reused.
	 */
	private BitmapDescriptor taxiIcon = null;
	
	private ImageView btnZoomInMap;
	private ImageView btnZoomOutMap;
	private LinearLayout layoutZoomMap;
	/**
	 * Assigned only in onCreateOptionsMenu; onResume re-registers the connectivity listener only
	 * once this is non-null.
	 */
	private ImageView networkStateIcon;
	private ProgressBar networkStateProgress;

	/**
	 * Non-null only between UpdateCurrentPositionTimer and onPause, and the null check there stops
	 * a second Timer from being started.
	 */
	private Timer timerCurrentPosition;
	private long lastAreasUpdated = 0L;
	/**
	 * Written by the rating bar listener and read by the dialog's submit button.
	 */
	private int ratingValue;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
			// The view is inflated only on the first call; later calls return the same view.
			if (view == null) {
				view = inflater.inflate(R.layout.activity_home_map, container, false);
		}
		} catch (Exception e) {
			e.printStackTrace();
			// If inflation throws, the host activity is recreated and the current view is
			// returned, which is null on a first call.
			getActivity().recreate();
		}
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so that onCreateOptionsMenu runs, which creates the network state icon.
		setHasOptionsMenu(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		context = getActivity();
		view = getView();
		// Forces setUpMapIfNeeded below to request the map again.
		mMap = null;
		myPreferences = new MyPreferences(context);
		MapsInitializer.initialize(context);

		//reset the crash restart count if the last crash restart was more than 30 seconds ago
		long timeElapsed = System.currentTimeMillis() - myPreferences.getCrashRestartTime();
		// For example, a crash restart 45,000 ms ago exceeds 30,000, so the count goes back to 0;
		// one 10,000 ms ago keeps its count.
		if (timeElapsed > 30000L)
			myPreferences.setCrashRestartCount(0);

		tvShowStatus = (TextView)view.findViewById(R.id.tvShowStatus);
		tvShowStatus.setVisibility(View.GONE);
		layoutZoomMap = (LinearLayout)view.findViewById(R.id.layZoomMap);
		Constant.ZOOM_LAYOUT = layoutZoomMap;
		
		Button btnCurrentLocation = (Button)view.findViewById(R.id.currentLocation);
		Button btnTraffic = (Button)view.findViewById(R.id.trafficButton);
		btnZoomInMap = (ImageView)view.findViewById(R.id.imgZoonInMap);
		btnZoomOutMap = (ImageView)view.findViewById(R.id.imgZoonOutMap);
		btnCurrentLocation.setVisibility(View.VISIBLE);
		
		// reset request state for a fresh start
		myPreferences.isAcceptedCustomerRequest(false);
		myPreferences.setCheckForNewRequest(true);
		myPreferences.setCheckForCancel(false);
		// Called after context, view and preferences are set, because onMapReady and setUpMap use
		// all three.
		setUpMapIfNeeded();


		btnCurrentLocation.setOnClickListener(v -> {
			// Setting updatePosition makes UpdatePosition follow the driver with the camera again,
			// and the camera also moves now to the last stored coordinates.
			Constant.updatePosition = true;
			mMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(Constant.LATITUDE_VALUE, Constant.LONGITUDE_VALUE)));
		});
		
		btnTraffic.setOnClickListener(v -> {
			Log.e("Traffic", "Enabled: "+mMap.isTrafficEnabled());
			mMap.setTrafficEnabled(!mMap.isTrafficEnabled());
		});
		
		btnZoomInMap.setOnClickListener(v -> {
			mMap.animateCamera(CameraUpdateFactory.zoomIn());
			MapWrapperLayout.startTimer();
		});
		
		btnZoomOutMap.setOnClickListener(v -> {
			mMap.animateCamera(CameraUpdateFactory.zoomOut());
			MapWrapperLayout.startTimer();
		});
		Helper.checkPlayServices(context);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		try {
			// Any exception, such as an unset notification manager, is ignored.
			Constant.mNotificationManager.cancelAll();
		} catch (Exception e) { }
		
		Helper.stopService(context, AudioPlayerSvc.class);
		int googlePlayServicesStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		
		if (googlePlayServicesStatus != ConnectionResult.SUCCESS) {
			// The status code is also passed as the dialog's request code.
			Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(googlePlayServicesStatus, getActivity(), googlePlayServicesStatus);
			// No dialog is given for an error the user cannot resolve.
			if (errorDialog != null)
				errorDialog.show();
		} else {
			// The position timer is only started when Play Services is available.
			UpdateCurrentPositionTimer();
		}
		
		// The flag is cleared once the dialog is shown, so it appears only once per setting.
		if(Constant.SHOW_RATING_DIALOG){
			ShowFeedbackDialog();
			Constant.SHOW_RATING_DIALOG = false;
		}
		if(networkStateIcon!=null){
			// onCreateOptionsMenu also registers the listener; this repeats the registration on
			// later resumes once the menu exists.
			MyApplication.getInstance().setConnectivityListener(this);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		
		try {
			if (timerCurrentPosition != null) {
				// cancel stops the timer thread and purge drops queued tasks; the null assignment
				// lets the next onResume create a new Timer.
				timerCurrentPosition.cancel();
				timerCurrentPosition.purge();
				timerCurrentPosition = null;
			}
		} catch (Exception e) {
			Log.e("Exception", "onPause...." + e.toString());
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// The status text is only refreshed when no customer request is accepted and the stored
		// order status is -1, using the stored hire-me flag.
		if (myPreferences.notAcceptedCustomerRequest()&&myPreferences.getOrderStatus()==-1)
			updateAvailability(myPreferences.getIsHireme());
	}


	@Override
	public void onDestroyView() {
		try {
			// The map fragment is found in the activity's fragment manager and removed with a
			// committed transaction, but only while the activity is neither finishing nor
			// destroyed, since a commit on a destroyed activity throws.
			FragmentManager fm = getActivity().getFragmentManager();
			MapFragment fragment = ((MapFragment)fm.findFragmentById(R.id.mapMain));
			// isDestroyed exists only from API 17, so older versions check SlidingMain.mDestroyed
			// instead.
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1){
				if (fragment != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
					FragmentTransaction ft = fm.beginTransaction();
					ft.remove(fragment);
					ft.commit();
				}
			}else {
				if (fragment != null && getActivity()!=null && !getActivity().isFinishing() && !SlidingMain.mDestroyed) {
					FragmentTransaction ft = fm.beginTransaction();
					ft.remove(fragment);
					ft.commit();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroyView();
	}
	
	@Override
	public void onMapReady(GoogleMap googleMap) {
		mMap=googleMap;
		// If neither fine nor coarse location is granted, the user is told, this activity finishes
		// and the splash activity starts; map setup is skipped.
		if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) {
			try {
				Toast.makeText(context, "Required permissions not grnated", Toast.LENGTH_LONG).show();
				getActivity().finish();
				Intent i=new Intent(context,TaxiSpalashActivity.class);
				startActivity(i);
			}catch (Exception e){
				e.printStackTrace();
			}
			return;
		}
		// Enabling the location layer requires the permission checked above; the map's own
		// location button is turned off because btnCurrentLocation does that job.
		mMap.setMyLocationEnabled(true);
		mMap.getUiSettings().setMyLocationButtonEnabled(false);
		mMap.getUiSettings().setCompassEnabled(true);
		mMap.getUiSettings().setAllGesturesEnabled(true);
		MapWrapperLayout mapWrapperLayout = (MapWrapperLayout)view.findViewById(R.id.map_relative_layout);
		// The 59 dp value is converted to pixels before being passed to MapWrapperLayout.init.
		mapWrapperLayout.init(mMap, getPixelsFromDp(context, 59));
		taxiIcon = taxiIcon == null ? BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_taxi) : taxiIcon;

		if (mMap!=null){
			setUpMap();
		}
	}
	
	private static int getPixelsFromDp(Context context, float dp){
		final float scale = context.getResources().getDisplayMetrics().density;
		// Rounds to the nearest pixel: 59 dp at density 1.5 gives 88.5 + 0.5 = 89.0, so 89 px.
		return (int)(dp * scale + 0.5f);
	}
	
	/**
	 * request the map asynchronously if it is not available yet
	 */
	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the map.
		if (mMap == null) {
			// Try to obtain the mMap from the MapFragment.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

				// Below Lollipop the map fragment is looked up in the fragment's own manager, and
				// the activity is recreated if it is missing; from Lollipop on it comes from the
				// child fragment manager.
				MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.mapMain);
				if (mapFragment!=null)
					mapFragment.getMapAsync(this);
				else {
					Log.e("Home","Map null-Recreating...");
					getActivity().recreate();
				}
			}else {
				((MapFragment)getChildFragmentManager().findFragmentById(R.id.mapMain)).getMapAsync(this);
			}



		}
	}

	/**
	 * set up map and starts gps to track location
	 */
	private void setUpMap() {
		Location myLocation = null;
		LocationManager myLocationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		// Passing false returns every provider, enabled or not, so each cached fix is checked.
		List<String> providers = myLocationManager.getProviders(false);
		
		Location tempLocation = null;
		for (String prov: providers) {
			// Permission is checked again on every pass because getLastKnownLocation requires it.
			if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION)
					!= PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION)
					!= PackageManager.PERMISSION_GRANTED) {
				Toast.makeText(context, "Required permissions not grnated", Toast.LENGTH_LONG).show();
				getActivity().finish();
				Intent i=new Intent(context,TaxiSpalashActivity.class);
				startActivity(i);
				return;
			}
			tempLocation = myLocationManager.getLastKnownLocation(prov);
			
			// Providers with no cached fix are skipped.
			if (tempLocation == null) {
				continue;
			}
			// The first fix found is kept, and a later one replaces it only if its accuracy radius
			// is smaller: a GPS fix of 8 m beats a network fix of 40 m.
			if (myLocation == null) {
				myLocation = tempLocation;
			}
			else if (tempLocation.getAccuracy() < myLocation.getAccuracy()) {
				myLocation = tempLocation;
			}
		}
		
		if(myLocation!=null){
			
			// The chosen fix goes into the shared Constant coordinates, which UpdatePosition and
			// the current-location button read.
			Constant.LATITUDE_VALUE  = myLocation.getLatitude();
			Constant.LONGITUDE_VALUE = myLocation.getLongitude();
			
			LatLng currLaglng = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
			mMap.moveCamera(CameraUpdateFactory.newLatLng(currLaglng));
			mMap.moveCamera(CameraUpdateFactory.zoomTo(15));
			
			if(driverMarker != null){
				driverMarker.remove();
				driverMarker = null;
			}
			driverMarker =
					mMap.addMarker(
							new MarkerOptions()
							.position(new LatLng(Constant.LATITUDE_VALUE, Constant.LONGITUDE_VALUE))
							.icon(taxiIcon)
							.title("You are here!"));
		} else {
			// Without any fix, only the zoom is set, and a marker without the taxi icon is placed
			// at the fixed coordinate (41, -87).
			mMap.moveCamera(CameraUpdateFactory.zoomTo(15));
			
			if(driverMarker != null){
				driverMarker.remove();
				driverMarker = null;
			}
			driverMarker =
					mMap.addMarker(new MarkerOptions()
								.position(new LatLng(41, -87))
								.title("You are here!"));
		}
		
		// The GPS service is started before the logout check; the logout branch stops it again.
		Helper.startService(context, MyGPSService.class);


		// When preferences record a logout, notifications are cleared, the services are stopped
		// and login opens with FLAG_ACTIVITY_CLEAR_TOP.
		if(myPreferences.getLoggedOut()){
			Constant.NOTIFY_DRIVER_LOGOUT = false;

			try {
				Constant.mNotificationManager.cancelAll();
			} catch (Exception e) {
				Log.e("Notif Cancel Exc", e.toString());
			}

			myPreferences.setLoggedOut(true);

			try {
				Helper.stopForegroundService(context);
				Helper.stopService(context, MyGPSService.class);
				Helper.stopService(context, AudioPlayerSvc.class);
			} catch (Exception e) {
				Log.e("Exc", "Logout in map...." + e.toString());
			}

			Intent intent = new Intent(context, LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			getActivity().finish();
			startActivity(intent);
		}
		// There is no return in the logout branch, so zones are still drawn after it.
		drawServiceZones();
	}
	
	//draw plygon in map for locations
	private void drawServiceZones(){
		try {
			// Zones come from the local store; one try block covers the whole loop, so any
			// exception stops all remaining zones from being drawn.
			List<ZoneBean> list = LocalStoreHelper.getInstance(context).fetchServiceZoneData();
			for (int i = 0; i < list.size(); i++) {
				ZoneBean zoneBean = list.get(i);
				// The driver's taxi type is turned into a string by concatenation before it is
				// compared with the zone's types.
				if (zoneBean.hasZoneTaxiType(myPreferences.getDriverInfo().getTaxiType()+"")) {
					LocationBean[] locations = zoneBean.getLocations();
					
					PolygonOptions polygonOption = new PolygonOptions();
					for (LocationBean locationBean : locations) {
						polygonOption.add(new LatLng(locationBean.getLocationLatitude(),locationBean.getLocationLongitude()));
					}
					polygonOption.strokeWidth(1.5f);
					Polygon polygon = mMap.addPolygon(polygonOption);
					// Each polygon is tagged with its zone id.
					polygon.setTag(zoneBean.getZoneId());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Redraw the driver marker at the current position and follow it with the camera if enabled
	 * */
	private void UpdatePosition() {
		try {
			// Nothing is drawn unless the map exists and the stored activity state is true.
			if (mMap != null && myPreferences.getActivityState()) {
				LatLng latLng = new LatLng(Constant.LATITUDE_VALUE, Constant.LONGITUDE_VALUE);
				
				try {
					taxiIcon = taxiIcon == null ? BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_taxi) : taxiIcon;
					// The camera follows the driver only while updatePosition is set; touching
					// the map clears it.
					if (Constant.updatePosition) {
						mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
					}
					
					// The old marker is removed first so that only one driver marker remains.
					if(driverMarker != null){
						driverMarker.remove();
						driverMarker = null;
					}
					
					driverMarker =
							mMap.addMarker(
									new MarkerOptions()
											.position(latLng)
											.icon(taxiIcon)
											.title(getString(R.string.you_are_here_text)));

					// Only the disconnected icon is set here; the connected and limited icons are
					// set by PingNetwork. A null icon throws, and the inner catch logs it.
					if (!ServerConnection.isConnectingToInternet(context)) {
						networkStateIcon.setImageResource(R.drawable.ic_network_disconnected);
					}
				} catch (Exception e) {
					Log.e("Marker", "Marker Exception Occurred");
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Periodically update the driver position on the map
	 * */
	private void UpdateCurrentPositionTimer() {
		try {
			if (timerCurrentPosition == null) {
				timerCurrentPosition = new Timer();
				
				// The first run comes after 1.5 s and then every 6 s on the Timer's own thread, so
				// the map work is posted to the UI thread.
				timerCurrentPosition.schedule(new TimerTask() {
					@Override
					public void run() {

						// The activity state is checked here on the timer thread and again in
						// UpdatePosition.
						if (myPreferences.getActivityState()) {
							getActivity().runOnUiThread(new Runnable() {
								public void run() {
									UpdatePosition();
								}
							});
						}
					}
				}, 1500L, 6000L);
			}
		} catch (Exception e) {
			Log.e("Exception", "Update Position...." + e.toString());
		}
	}
	
	/**
	 * Change availability status on map
	 * @param toAvailable	boolean value to check driver availability
	 * */
	public static void updateAvailability(boolean toAvailable) {
		try {
			tvShowStatus.setVisibility(toAvailable ? View.GONE : View.VISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Method to show dialog to rate customer after journey ends
	 */
	private void ShowFeedbackDialog() {

		// With no stored trip there is nothing to rate, so no dialog appears.
		if (myPreferences.getRequestBean() == null) {
			return;
		}

		// Each dialog starts with no rating, so an earlier trip's stars are never sent again.
		ratingValue = 0;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(getString(R.string.app_name));

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = inflater.inflate(R.layout.inflate_trip_rating, null);

		final RatingBar rating = (RatingBar) dialogView.findViewById(R.id.current_trip_rating_bar);
		final EditText comments = (EditText) dialogView.findViewById(R.id.current_trip_comments);

		// The rating is cut to an int, so 3.5 stars becomes 3.
		rating.setOnRatingBarChangeListener((ratingBar, rate, b) -> ratingValue = (int) rate);

		builder.setView(dialogView);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.submit_text, (dialog, which) -> {
			// Pressing a dialog button always dismisses it, so a zero rating shows a hint and
			// builds a new dialog.
			if (ratingValue==0) {
				Toast.makeText(context, R.string.rate_customer_text, Toast.LENGTH_SHORT).show();
				// A new dialog means a new layout, so any comment typed so far is lost and
				// ratingValue starts again at 0.
				ShowFeedbackDialog();
				return;
			}
			sendJourneyFeedback(myPreferences.getRequestBean().getCustomerId(),
					myPreferences.getRequestBean().getTripId(),
					String.valueOf(ratingValue),
					myPreferences.getDriverId(),
					comments.getText().toString());
		});

		// Cancelling throws away the stored trip, so no feedback is sent for it.
		builder.setNegativeButton(R.string.cancel_text, (dialog, which) ->
				myPreferences.setRequestBean(null));

		builder.create().show();
	}

	/**
	 * Method for rating customer after journey ends
	 * @param customerId customer Id
	 * @param tripId 	trip ID
	 * @param ratings	Ratings
	 * @param driverId	Driver Id
	 * @param reviews	Review
	 */
	private void sendJourneyFeedback(String customerId, String tripId, String ratings, String driverId, String reviews) {
		try {
			// The keys are the form field names sent to driverJourneyFeedback.
			Map<String, String> params = new HashMap<>();
			params.put("customer_id", customerId);
			params.put("trip_id", tripId);
			params.put("ratings", ratings);
			params.put("driver_id", driverId);
			params.put("reviews", reviews);
			
			ApiInterface apiService = ApiClient.getApiClient().create(ApiInterface.class);
			// The progress dialog is shown before the call is queued and hidden in both callbacks.
			Helper.showProgressDialog(context);
			
			Call<ServerResponse> call = apiService.driverJourneyFeedback(params);
			call.enqueue(new Callback<ServerResponse>() {
				
				@Override
				public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
					try {
						ServerResponse resp = response.body();
						// Success needs a non-null body with success equal to 1; only then is the
						// stored trip cleared, so on failure it is kept.
						if (resp != null && resp.getSuccess() == 1) {
							Toast.makeText(context, R.string.customer_rated_successfully, Toast.LENGTH_SHORT).show();
							myPreferences.setRequestBean(null);
						} else {
							Helper.showToast(context, R.string.error_server_text);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Placed after the try block so the progress dialog is hidden even if handling
					// the response throws.
					Helper.hideProgressDialog();
				}

				@Override
				public void onFailure(Call<ServerResponse> call, Throwable t) {
					t.printStackTrace();
					Helper.showToast(context, R.string.no_net_connection);
					Helper.hideProgressDialog();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.main, menu);
		
		// The connectivity item's action view holds the icon and spinner, and tapping it starts a
		// ping.
		MenuItem item = menu.findItem(R.id.item_internet_connectivity);
		View actionView = item.getActionView();
		networkStateIcon = (ImageView) actionView.findViewById(R.id.tool_icon);
		networkStateProgress = (ProgressBar) actionView.findViewById(R.id.tool_progress_bar);

		actionView.setOnClickListener(v -> PingNetwork());
		MyApplication.getInstance().setConnectivityListener(this);
		
	    super.onCreateOptionsMenu(menu, inflater);
	}
	
	/**
	 * Method to check internet connectivity
	 * */
	private void PingNetwork() {
		// onPreExecute shows the spinner, doInBackground requests the ping URL, and onPostExecute
		// compares the result with the device's connectivity state.
		new AsyncTask<Void, Void, String>() {
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				
				try {
					// The spinner is only shown once the menu views exist.
					if(networkStateIcon!=null)
					networkStateProgress.setVisibility(View.VISIBLE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			@Override
			protected String doInBackground(Void... params) {
				HttpURLConnection urlc = null;
				try {
					urlc = (HttpURLConnection) (new URL(context.getString(R.string.ping_url)).openConnection());
					urlc.setRequestProperty("User-Agent", "Test");
					urlc.setRequestProperty("Connection", "Close");
					// Only the connect timeout of 10 s is set; no read timeout is set.
					urlc.setConnectTimeout(10000);
					urlc.connect();
					// The HTTP status is returned as text; any exception returns "0", which
					// onPostExecute treats as limited or disconnected.
					return (""+urlc.getResponseCode());
				} catch (Exception e) {
					e.printStackTrace();
					return "0";
				} finally {
					if (urlc != null) {
						urlc.disconnect();
					}
				}
			}
			
			@Override
			protected void onPostExecute(String result) {
				
				try {
					// "200" with a connection means connected, no connection means disconnected
					// whatever the result, and any other code with a connection means limited; for
					// example, 503 while connected shows the limited icon.
					boolean isConnected = ConnectivityReceiver.isConnected();
					
					if (result.equalsIgnoreCase("200") && isConnected) {
						networkStateIcon.setImageResource(R.drawable.ic_network_connected);
						Toast.makeText(context, R.string.msg_connected_to_network, Toast.LENGTH_SHORT).show();
						Helper.hideNoInternetConnectionDialog();
					} else if (!isConnected) {
						networkStateIcon.setImageResource(R.drawable.ic_network_disconnected);
						Toast.makeText(context, R.string.msg_disconnected_from_network, Toast.LENGTH_SHORT).show();
					} else {
						networkStateIcon.setImageResource(R.drawable.ic_network_limited);
						Toast.makeText(context, R.string.msg_limited_network_connection, Toast.LENGTH_SHORT).show();
					}

					// The spinner is hidden after the state is shown.
					networkStateProgress.setVisibility(View.INVISIBLE);

				} catch (Exception e) {
					e.printStackTrace();
				}

				super.onPostExecute(result);
			}
		}.execute();
	}

	@Override
	public void onNetworkConnectionChange(boolean isConnected) {
		try {
			// Regaining a connection starts a ping to confirm the internet can be reached; losing
			// it sets the disconnected icon at once without a ping.
			if (isConnected) {
				PingNetwork();
			} else {
				networkStateIcon.setImageResource(R.drawable.ic_network_disconnected);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
