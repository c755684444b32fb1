/*
 * Main screen for a signed-in driver: a navigation drawer swaps pages in one fragment container,
 * an online/offline radio group posts availability to the server, and a repeating timer sends the
 * current position to the server and moves to the order screen when a trip is returned. On start
 * the driver is sent to login when no driver id is stored, or to the order screen when a stored
 * order status is set. Otherwise a login-status check, sent with the push token, loads settings,
 * taxi types and ratings and starts the polling timer. Receivers registered in onCreate handle
 * new-request, future-request, promotion and logout broadcasts, and onResume replays the
 * future-request and logout broadcasts from static flags. The static in_home flag records whether
 * the home map is showing and drives back-press and drawer behavior.
 */
package eu.valnevan.activities;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.Gson;

import eu.valnevan.bean.OrderDetailsBean;
import eu.valnevan.db.LocalStoreHelper;
import eu.valnevan.driver.R;
import eu.valnevan.fragments.FutureRequests;
import eu.valnevan.fragments.History;
import eu.valnevan.fragments.HistoryPayments;
import eu.valnevan.fragments.HomeMapActivity;
import eu.valnevan.fragments.MyProfile;
import eu.valnevan.fragments.Settings;
import eu.valnevan.myService.AudioPlayerSvc;
import eu.valnevan.myService.ForegroundService;
import eu.valnevan.myService.MyGPSService;
import eu.valnevan.rest.ApiClient;
import eu.valnevan.rest.ApiInterface;
import eu.valnevan.rest.ServerConnection;
import eu.valnevan.rest.response.LoginStatusResponse;
import eu.valnevan.rest.response.ServerResponse;
import eu.valnevan.rest.response.UpdateLocationResponse;
import eu.valnevan.utils.Constant;
import eu.valnevan.utils.Helper;
import eu.valnevan.utils.Log;
import eu.valnevan.utils.MyPreferences;

import java.net.SocketTimeoutException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SlidingMain extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
	
	/**
	 * Set true in onDestroy and false in onResume; the polling task reads it so a timer outliving
	 * the activity cancels itself on its next tick instead of calling the server.
	 */
	public static boolean mDestroyed;
	private DrawerLayout mDrawerLayout;
	private CharSequence mTitle;
	private ActionBarDrawerToggle mDrawerToggle;
	private Context context;
	/**
	 * True while the home map fragment fills the container; static, so it is shared by every
	 * instance, and onCreate and onDestroy reset it to false.
	 */
	private static boolean in_home;
	private MyPreferences myPreferences;
	private Toolbar toolbar;
	private NavigationView navigationView;
	private RadioGroup bookedSwitch;
	private TextView driverRatings, driverAcceptance;
	private RatingBar driverRatingBar;
	/**
	 * Repeating poll timer created by checkForOrderTimer; each call replaces it, and onDestroy
	 * cancels it.
	 */
	private Timer timerOrderCheck;
	private LocalStoreHelper localStoreHelper;
	/**
	 * Latest future-request dialog; a new one cancels the previous one so only one shows, and the
	 * auto-close countdown dismisses whatever this field holds.
	 */
	private AlertDialog orderDetailsAlert;
	
	/**
	 * Created with the instance, not in onCreate, so onDestroy can always pass it to
	 * unregisterReceiver even if onCreate returned early.
	 */
	private final MyBrodCastClass myBroadCast = new MyBrodCastClass();
	private PromotionsBroadCast promotionsBroadCast;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Reset here so the in_home check at the end of onCreate shows the home map on every fresh
		// creation.
		in_home = false;
		context = this;
		Helper.loadTaxiTypesFromDB(context);
		localStoreHelper = LocalStoreHelper.getInstance(context);
		//========================= Toolbar ============================= //
		toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.app_name);
		setSupportActionBar(toolbar);
		
		myPreferences = new MyPreferences(context);
		// An empty stored driver id means nobody is signed in: login replaces this screen, and the
		// early return skips receiver registration and all view setup.
		if (myPreferences.getDriverId().equals("")){
			Helper.stopForegroundService(context);
			finish();
			startActivity(new Intent(this, LoginActivity.class));
			return;
		}
		
		// registering BroadCasor
		registerAppReceiver(myBroadCast, new IntentFilter("broadcast_request"));
		registerAppReceiver(myBroadCast, new IntentFilter("broadcast_future"));
		registerAppReceiver(myBroadCast, new IntentFilter("fromC2DM_LOGOUT"));
		//registering promotions broadcaster
		promotionsBroadCast = new PromotionsBroadCast();
		registerAppReceiver(promotionsBroadCast, new IntentFilter("promotionReceive"));
		
		mTitle = toolbar.getTitle();
		//===========================Navigation Bar Part=================================
		mDrawerLayout = findViewById(R.id.drawer_layout);
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		mDrawerLayout.addDrawerListener(mDrawerToggle);
		// Draws the drawer indicator for the current drawer state; onPostCreate repeats it after
		// instance state is restored.
		mDrawerToggle.syncState();
		
		//========================= Navigation Header ========================= //
		navigationView = findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(this);
		View header = navigationView.inflateHeaderView(R.layout.nav_header_main);
		TextView name = (TextView) header.findViewById(R.id.drawer_customer_name);
		TextView email = (TextView) header.findViewById(R.id.drawer_customer_email);
		driverRatings = (TextView) header.findViewById(R.id.drawer_header_rating_text);
		driverAcceptance = (TextView) header.findViewById(R.id.drawer_acceptacne_value);
		driverRatingBar = (RatingBar) header.findViewById(R.id.drawer_header_rating_bar);
		name.setText(myPreferences.getDriverInfo().getFullName());
		email.setText(myPreferences.getDriverInfo().getEmail());
		
		// The foreground service runs only while the driver is marked available;
		// updateAvailability starts or stops it when that changes.
		if (myPreferences.getIsHireme()) {
			Helper.startForeGroundService(context);
		}
		
		
		//========================= Switch for booked ================= //
		ViewGroup switchGroup = (ViewGroup) navigationView.getMenu().findItem(R.id.switch_for_booked).getActionView();
		bookedSwitch = switchGroup.findViewById(R.id.rg_driver_status);
		// Checks the button for the stored state before the listener exists, so this first check
		// sends nothing.
		updateDriverStatus();
		bookedSwitch.setOnCheckedChangeListener((group, id) -> {
			try {
				RadioButton btn = findViewById(id);
				// The reset to the stored state after a failed update sends nothing again
				if (btn.getTag().toString().equals(myPreferences.getIsHireme() ? "1" : "0")) {
					return;
				}
				// Any other change is posted to the server; the stored state only changes once the
				// server accepts it.
				updateAvailability(btn.getTag().toString());
			} catch (Exception e) {
				e.printStackTrace();
				Helper.showToast(context, R.string.error);
			}
		});
		
		if (!in_home) {
			showHome();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Refreshed on every start because checkLoginStatus may have stored a different currency.
		Constant.CURRENCY = myPreferences.getPriceUnit();
		LocationManager locationManager = (LocationManager) context.getSystemService(LOCATION_SERVICE);
		if (locationManager != null) {
			// With GPS off the location settings screen opens and the rest of onStart is skipped;
			// onStart runs again when this screen returns, repeating the check.
			if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {// Checking GPS
				Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivityForResult(intent, 1231);
				return;
			}
		}
		
		// A stored order status other than -1 marks a trip in progress, so this screen is replaced
		// by the order screen in a new, cleared task.
		if (myPreferences.getOrderStatus() != -1) {
			Log.v("Restore Order", "On start....Restore Order To Previous State");
			finish();
			Intent intent = new Intent(context, OrderActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			return;
		}
		Log.v("Activity State", "On Start.....No Order");
		// Sets the shared GPS update thresholds for the state with no active order.
		Constant.minDistanceForGpsUpdates = 30;
		Constant.minTimeForGpsUpdates = 5000;
		
		// The login-status request carries the push token, so when none is stored the token is
		// fetched first and the check runs only from the success callback; a failed fetch means no
		// check in this start.
		if (TextUtils.isEmpty(myPreferences.getRegId())){
			FirebaseInstanceId.getInstance()
					.getInstanceId()
					.addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
						@Override
						public void onSuccess(InstanceIdResult instanceIdResult) {
							String token = instanceIdResult.getToken();
							Log.e("newToken", token);
							myPreferences.setRegId(token);
							checkLoginStatus();
						}
					});
		}
		else{
			checkLoginStatus();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The activity-state flag is true only between onResume and onPause.
		Constant.MY_ID = myPreferences.getDriverId();
		myPreferences.setActivityState(true);
		Constant.IS_OPEN_MAIN_ACTIVITY = true;
		// Static flags set while this screen was closed are replayed as broadcasts to the receiver
		// from onCreate and then cleared; because of the else-if, at most one is replayed per
		// resume, so a pending logout waits for the next resume when a future request was also
		// flagged.
		if (Constant.NOTIFY_FUTURE_REQUEST) {
			Intent intent = new Intent();
			intent.setAction("broadcast_future");
			sendBroadcast(intent);
			Constant.NOTIFY_FUTURE_REQUEST = false;
		} else if (Constant.NOTIFY_DRIVER_LOGOUT) {
			Log.i("Logout", "In on resume...sliding main --- notify!");
			Intent intent = new Intent();
			intent.setAction("fromC2DM_LOGOUT");
			intent.putExtra("logout_msg", myPreferences.getLogoutMessage());
			sendBroadcast(intent);
			Constant.NOTIFY_DRIVER_LOGOUT = false;
		}
		if (mDestroyed)
			mDestroyed = false;
		try {
			// Reloads the preference set from the local store only when the static field is empty.
			if (Constant.PREFS == null) {
				Constant.PREFS = localStoreHelper.fetchPreferences();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs on every resume, so the overlay settings screen reopens each time until the
		// permission is granted.
		checkOverlayPermission();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		myPreferences.setActivityState(false);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling stops future ticks; mDestroyed, set below, makes a tick already under way
		// stop its own timer.
		if (timerOrderCheck != null) {
			timerOrderCheck.cancel();
			timerOrderCheck.purge();
			timerOrderCheck = null;
		}
		// unregisterReceiver throws for a receiver that was never registered, as when onCreate
		// returned early for a missing driver id; the catch keeps the rest of onDestroy running.
		try {
			context.unregisterReceiver(myBroadCast);
			context.unregisterReceiver(promotionsBroadCast);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.i("ValneVanDriver", "Sliding Main - On Destroy called!");
		mDestroyed = true;
		Helper.hideNoInternetConnectionDialog();
		Constant.IS_OPEN_MAIN_ACTIVITY = false;
		in_home = false;
	}
	
	@Override
	public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
		// The availability item is handled by its radio group, logout asks for confirmation first,
		// and every other item lands in default.
		switch (menuItem.getItemId()) {
			case R.id.switch_for_booked:
				break;
			case R.id.nav_logout:
				confirmLogout();
				break;
			default:
				FragmentManager fragmentManager = getFragmentManager();
				// A visible fragment tagged "dest" is popped off the back stack, and in_home is
				// set so the view under it counts as home.
				Fragment fragment = fragmentManager.findFragmentByTag("dest");
				if (fragment != null && fragment.isVisible()) {
					in_home = true;
					getFragmentManager().popBackStack();
				}
				if (menuItem.getItemId() == R.id.nav_home) {
					if (in_home) {
						mDrawerLayout.closeDrawer(Gravity.START);
						return true;
					}
					showHome();

				} else {
					// Item ids not matched below fall back to the home map class, still added with
					// tag "other" and with in_home cleared.
					Class fragmentClass = HomeMapActivity.class;
					if (menuItem.getItemId() == R.id.nav_accout)
						fragmentClass = MyProfile.class;
					else if (menuItem.getItemId() == R.id.nav_trip_history)
						fragmentClass = History.class;
					else if (menuItem.getItemId() == R.id.nav_payment_history)
						fragmentClass = HistoryPayments.class;
					else if (menuItem.getItemId() == R.id.nav_future_orders)
						fragmentClass = FutureRequests.class;
					else if (menuItem.getItemId() == R.id.nav_settings)
						fragmentClass = Settings.class;
					Fragment page = null;
					in_home = false;
					try {
						// Needs a public no-argument constructor; if instantiation fails the
						// exception is only printed and page stays null.
						page = (Fragment) fragmentClass.newInstance();
					} catch (Exception e) {
						e.printStackTrace();
					}
					fragmentManager.beginTransaction().replace(R.id.frame_container, page, "other").commit();
					menuItem.setChecked(true);
					setTitle(menuItem.getTitle());
				}
		}
		mDrawerLayout.closeDrawer(Gravity.START);
		return true;
	}
	
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		Helper.registerAppReceiver(context, receiver, filter);
	}
	
	/**
	 * Replace keeps a single fragment in the container; tag "home" tells it apart from pages added
	 * with "other".
	 */
	private void showHome(){
		in_home = true;
		getFragmentManager().beginTransaction().replace(R.id.frame_container, new HomeMapActivity(), "home").commit();
		toolbar.setTitle(getString(R.string.app_name));
		navigationView.getMenu().getItem(1).setChecked(true);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The drawer toggle consumes taps on the toolbar's navigation icon to open or close the
		// drawer.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void setTitle(CharSequence title) {
		// The catch covers a call made while toolbar is still null.
		mTitle = title;
		try {
			toolbar.setTitle(mTitle);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onBackPressed() {
		// On home, back sends the whole task to the background instead of finishing, so the
		// activity and its polling timer stay alive; on any other page back returns to the home
		// map.
		if (in_home)
			moveTaskToBack(true);
		else {
			try {
				in_home = true;
				getFragmentManager().beginTransaction().replace(R.id.frame_container, new HomeMapActivity(), "home").commit();
				toolbar.setTitle(R.string.app_name);
				navigationView.getMenu().getItem(1).setChecked(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		mDrawerToggle.syncState();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 147 is the request code used when the future-request dialog opens the pre-order details;
		// a RESULT_OK there is reported as an accepted request and the future orders page is
		// shown.
		if (requestCode == 147) {
			if (resultCode == RESULT_OK) {
				Helper.showToast(context, R.string.request_accept_success);
				in_home = false;
				getFragmentManager().beginTransaction().replace(R.id.frame_container, new FutureRequests(), "other").commit();
				Constant.IS_FUTURE_DETAIL_ACCEPT = false;
				setTitle(R.string.future_orders);
				navigationView.getMenu().findItem(R.id.nav_future_orders).setChecked(true);
			}
		}
	}
	
	/**
	 * Not cancelable, so only the buttons close it; "no" has a null listener and just dismisses.
	 */
	private void confirmLogout(){
		AlertDialog.Builder build = new AlertDialog.Builder(context);
		build.setTitle(R.string.app_name);
		build.setMessage(R.string.logout_msg)
				.setCancelable(false)
				.setPositiveButton(R.string.yes_text, (dialog, which) -> {
					dialog.dismiss();
					try {
						logoutDriver();
					} catch (Exception e) {
						e.printStackTrace();
					}
				})
				.setNegativeButton(R.string.no_text, null);
		build.show();
	}
	
	/**
	 * Handles each poll response: first the success code decides logout, healthy contact or the
	 * no-network dialog, then a returned request, if any, hands over to the order screen.
	 */
	private void checkRequest(UpdateLocationResponse response){
		// A success value of 2 is treated as a forced logout; the stored server text makes
		// performLogout leave the logged-out flag set, and the return skips everything else.
		if (response.getSuccess() == 2) {
			myPreferences.setLoggedOut(true);
			myPreferences.setLogoutMessage(response.getResponseString());
			performLogout();
			return;
		}
		else if (response.getSuccess() == 1) {
			myPreferences.setLastServerUpdateTime(System.currentTimeMillis());
			Helper.hideNoInternetConnectionDialog();
		}
		else{
			Helper.checkNoNetDialog(context);
		}
		// While offline, each poll pushes the unavailable state to the home map.
		if (!myPreferences.getIsHireme()){
			HomeMapActivity.updateAvailability(false);  
		}
		// A returned request is acknowledged to the server with its trip id, then the order info
		// and status are stored so OrderActivity, and later onStart calls, restore the trip from
		// preferences.
		if (response.getIsRequest()) {
			String tripId = response.getRecentRequest().getTripId();
			ServerConnection serverConnection = new ServerConnection(context);
			serverConnection.notifyNotification(myPreferences.getDriverId(), tripId, "2");
			try {
				finish();
				myPreferences.setOrderInfo(response.getRecentRequest());
				// Trip progress is copied from the server only when no local order exists and the
				// server status is 3 or more; e.g. local -1 and server 4 copies it, local 2 skips
				// it, and an arrival time already stored (non-zero) is kept.
				if (myPreferences.getOrderStatus() == -1 && response.getStatus() >= 3) {
					if (myPreferences.getArrivedTime() == 0) {
						myPreferences.setArrivedTime(response.getRecentRequest().getArrivalTimeMillis());
					}
					myPreferences.setOldLocation(response.getRecentRequest().getLastLocation());
					myPreferences.setDistance(response.getRecentRequest().getDistance());
					myPreferences.setLastUpdateTime(response.getRecentRequest().getLastUpdTimeMillis());
					myPreferences.setOnBoardTime(response.getRecentRequest().getOnboardTimeMillis());
				}
				// Stored after the check above, because that check reads the old local status.
				myPreferences.setOrderStatus(response.getStatus());
				Intent i = new Intent(context, OrderActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("Check Request", e.toString());
			}
		}
		else {
			// No pending request: clears the accepted-request flag and turns checking for new
			// requests back on.
			myPreferences.isAcceptedCustomerRequest(false);  
			myPreferences.setCheckForNewRequest(true);
		}
	}
	
	/**
	 * status must be the tag of one of the radio buttons, "1" or "0", or no button is found.
	 */
	private void updateDriverStatus(String status){
		final RadioButton btn = bookedSwitch.findViewWithTag(status);
		// Checking fires the group listener, which returns early because callers have already
		// stored this same state, so no second server update is sent.
		btn.setChecked(true);
		mDrawerLayout.closeDrawer(Gravity.START);
		// Closes the progress dialog opened by updateAvailability.
		Helper.hideProgressDialog();
		
		String msg = (status.equals("1")) ? getString(R.string.you_are_online) : getString(R.string.you_are_offline);
		
		// The notification text is only updated while the foreground service is running.
		if (ForegroundService.IS_SERVICE_RUNNING) {
			ForegroundService.updateNotification(msg, "");
		}
	}
	
	private void updateDriverStatus(){
		updateDriverStatus((myPreferences.getIsHireme()) ? "1" : "0");
	}

	/**
	 * Replaces any existing timer, so repeated calls leave one poll running; the first tick runs
	 * at once, then every 20000 ms when available or 120000 ms when offline, and since the period
	 * is fixed at scheduling, updateAvailability reschedules after every change.
	 */
	private void checkForOrderTimer() {
		try {
			if (timerOrderCheck != null) {
				timerOrderCheck.cancel();
				timerOrderCheck = null;
			}
			timerOrderCheck = new Timer();
			timerOrderCheck.schedule(new TimerTask() {
				public void run() {
					if (!mDestroyed) {
						updateDriverLocation();
					} else if (timerOrderCheck != null) {
						timerOrderCheck.cancel();
						timerOrderCheck = null;
					}
				}
			}, 0, (myPreferences.getIsHireme()) ? 20000 : 120000);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("Exception", "checkForOrder...." + e.toString());
		}
	}
	//==========================Trip info====================
	private void getDistanceDuration(LatLng dest, final TextView tvDistance) {
		Map<String, String> param = new HashMap<>();
		param.put("language", myPreferences.getDefaultLanguage());
		StringBuilder sOrigins = new StringBuilder();
		sOrigins.append(Constant.LATITUDE_VALUE).append(",").append(Constant.LONGITUDE_VALUE);
		param.put("origins", sOrigins.toString());
		StringBuilder destStr = new StringBuilder();
		destStr.append(dest.latitude).append(",").append(dest.longitude);
		param.put("destinations", destStr.toString());
		new ServerConnection(context).calculateTravelDistanceTime(param, myPreferences.getDistanceConv(), list -> {
			if (list != null) {
				tvDistance.setText(getString(R.string.distance_val_new, list.get(2), myPreferences.getDistanceUnit()));
			} else {
				tvDistance.setText("N/A");
			}
			
		});
	}
	
	/**
	 * Stops the audio and GPS services; both logout paths call it, and the foreground service is
	 * stopped separately by those callers.
	 */
	private void stopServicesRunning() {
		Log.i("ValneVanDriver", "Stopping running services on destroy main activity");
		Helper.stopService(context, AudioPlayerSvc.class);
		Helper.stopService(context, MyGPSService.class);
	}
	
	/**
	 * Copies the title, message and image extras onto a Promotions intent; a missing key becomes a
	 * null extra.
	 */
	private void showPromotionDialog(Bundle data){
		Intent i = new Intent(context, Promotions.class);
		i.putExtra("title", data.getString("title"));
		i.putExtra("message", data.getString("message"));
		i.putExtra("image", data.getString("image"));
		startActivity(i);
	}
	
	/**
	 * Builds the dialog from Constant.FUTURE_REQUEST, which must be set before the
	 * "broadcast_future" broadcast arrives.
	 */
	private void futureRequestViewer() {
		Helper.loadTaxiTypesFromDB(context);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		try {
			// A one-element array lets the button lambdas, the dismiss listener and the timer read
			// and clear the same timer reference.
			final CountDownTimer[] countDownTimer = {null};
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (inflater == null) {
				return;
			}
			View layout = inflater.inflate(R.layout.future_request_dialog, null);
			String pickupTime = Helper.convertTimeToLocal(Constant.FUTURE_REQUEST.getPickupTime());
			// The local pickup time must hold a date and a time separated by a space, with a date
			// of three dash-separated parts; "Y-M-D hh:mm" shows day D, month-year "M-Y" and time
			// "hh:mm", and fewer parts throw into the catch below, so no dialog appears.
			String[] dateTimeParts = pickupTime.split(" ");
			String date = dateTimeParts[0];
			String time = dateTimeParts[1];
			String[] dateParts = date.split("-");
			String tDiff = Helper.timeDifferenceFromNow(pickupTime, context);
			TextView tvMonthYear = layout.findViewById(R.id.txtMonthYearFR);
			TextView tvDay = layout.findViewById(R.id.txtDayFR);
			TextView tvTime = layout.findViewById(R.id.tvTimeFR);
			TextView tvDistance = layout.findViewById(R.id.tvDistanceFR);
			TextView tvAgoTime = layout.findViewById(R.id.tvAgoTimeFR);
			TextView tvTaxi = layout.findViewById(R.id.tvTaxiTypeFR);
			TextView tvPickLoc = layout.findViewById(R.id.tvPickLocationFR);
			TextView tvPickHigh = layout.findViewById(R.id.pickup_address_highlightFR);
			TextView tvDestLoc = layout.findViewById(R.id.tvDestLocationFR);
			TextView tvDestHigh = layout.findViewById(R.id.destination_address_highlightFR);
			
			tvDay.setText(dateParts[2]);
			tvMonthYear.setText(dateParts[1] + "-" + dateParts[0]);
			tvTime.setText(time);
			tvAgoTime.setText(tDiff);
			tvTaxi.setText(Helper.getTaxiType(Constant.FUTURE_REQUEST.getTaxi_type()).getTitle());
			tvPickLoc.setText(Constant.FUTURE_REQUEST.getPickupLocation());
			tvDestLoc.setText(Constant.FUTURE_REQUEST.getDestLocation());
			// The highlight line is the address text before its first comma, e.g. "A, B" shows
			// "A".
			String[] pickupParts = Constant.FUTURE_REQUEST.getPickupLocation().split(",");
			tvPickHigh.setText(pickupParts[0]);
			String[] destParts = Constant.FUTURE_REQUEST.getDestLocation().split(",");
			tvDestHigh.setText(destParts[0]);
			// Filled in asynchronously, after the dialog may already be on screen.
			getDistanceDuration(Constant.FUTURE_REQUEST.getLatLng(), tvDistance);
			builder.setView(layout);
			builder.setTitle(R.string.new_pre_order_text);
			builder.setCancelable(false)
					.setPositiveButton(R.string.detail_text, (dialog, which) -> {
						dialog.dismiss();
						if (countDownTimer[0] != null) {
							countDownTimer[0].cancel();
							countDownTimer[0] = null;
						}
						Intent intent = new Intent(context, PreOrdersDetails.class);
						OrderDetailsBean bean = new OrderDetailsBean();
						bean.setDestLatitude(Constant.FUTURE_REQUEST.getDlat());
						bean.setDestLongitude(Constant.FUTURE_REQUEST.getDlng());
						bean.setDropOffLocation(Constant.FUTURE_REQUEST.getDestLocation());
						bean.setPickLatitude(Constant.FUTURE_REQUEST.getLat());
						bean.setPickLongitude(Constant.FUTURE_REQUEST.getLng());
						bean.setPickUpLocation(Constant.FUTURE_REQUEST.getPickupLocation());
						bean.setPickUpTime(Constant.FUTURE_REQUEST.getPickupTime());
						bean.setTripId(Constant.FUTURE_REQUEST.getTripId());
						bean.setComments(Constant.FUTURE_REQUEST.getAddNote());
						bean.setTaxiType(Constant.FUTURE_REQUEST.getTaxi_type());
						intent.putExtra("order_details", new Gson().toJson(bean));
						intent.putExtra("is_acceptable", true);
						startActivityForResult(intent, 147);
					})
					.setNegativeButton(R.string.cancel_text, (dialog, which) -> {
						dialog.dismiss();
						if (countDownTimer[0] != null) {
							countDownTimer[0].cancel();
							countDownTimer[0] = null;
						}
					});
			// However the dialog closes, its timer stops, so it cannot close a later dialog.
			builder.setOnDismissListener(dialog -> {
				if (countDownTimer[0] != null) {
					countDownTimer[0].cancel();
				}
			});
			// Cancels a dialog still open from an earlier future request before the new one
			// replaces the field.
			if (orderDetailsAlert != null) {
				orderDetailsAlert.cancel();
			}
			orderDetailsAlert = builder.create();
			orderDetailsAlert.show();
			// Dismiss the dialog automatically after 25 seconds
			countDownTimer[0] = new CountDownTimer(25000, 1000) {
				@Override
				public void onTick(long millisUntilFinished) {
				}
				
				@Override
				public void onFinish() {
					// Cleared before dismissing so the dismiss listener finds no timer to cancel.
					countDownTimer[0] = null;
					try {
						orderDetailsAlert.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			countDownTimer[0].start();
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("Future Dialog", e.toString());
		}
	}
	
	private void checkOverlayPermission() {
		// Overlay permission is granted at runtime only from API 23; the result of the settings
		// screen is not handled, and the check repeats on the next resume.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!android.provider.Settings.canDrawOverlays(SlidingMain.this)) {
				//If the draw over permission is not available open the settings screen
				//to grant the permission.
				Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
						Uri.parse("package:" + getPackageName()));
				startActivityForResult(intent, 1234);
			}
		}
	}
	
	/**
	 * Shows progress, posts the chosen value and applies it only on a success value of 1; any
	 * other outcome resets the switch to the stored state.
	 */
	private void updateAvailability(final String avail) {
		Helper.showProgressDialog(context, R.string.updating_status_msg, R.string.please_wait);
		Map<String, String> param = new HashMap<>();
		param.put("driver_id", myPreferences.getDriverId());
		param.put("available", avail);
		Call<ServerResponse> call = ApiClient.getApiClient().create(ApiInterface.class).driverUpdateAvailability(param);
		call.enqueue(new Callback<ServerResponse>() {
			 
			@Override
			public void onResponse(@NonNull Call<ServerResponse> call, @NonNull Response<ServerResponse> response) {
				ServerResponse responseBean = response.body();
				if (!response.isSuccessful() || responseBean == null) {
					updateDriverStatus();
				}
				else if (responseBean.getSuccess() == 1){
					// Available starts the foreground service and stops the GPS service; offline
					// does the reverse. The stored state is written before the switch is updated
					// so its listener sends nothing.
					if (avail.equals("1")) {
						myPreferences.setIsHireme(true);
						HomeMapActivity.updateAvailability(true);
						updateDriverStatus("1");
						Helper.startForeGroundService(context);
						Helper.stopService(context, MyGPSService.class);
					} else {
						myPreferences.setIsHireme(false);
						HomeMapActivity.updateAvailability(false);
						updateDriverStatus("0");
						Helper.stopForegroundService(context);
						Helper.startService(context, MyGPSService.class);
					}
				} else{
					updateDriverStatus();
				}
				// Every response and failure reschedules polling, so the interval follows the
				// resulting availability.
				checkForOrderTimer();
				Helper.hideProgressDialog();
			}
			 
			@Override
			public void onFailure(@NonNull final Call<ServerResponse> call, @NonNull final Throwable t) {
				t.printStackTrace();
				Helper.showToast(context, R.string.no_net_connection);
				Helper.hideProgressDialog();
				updateDriverStatus();
				checkForOrderTimer();
			}
		});
	}
	
	/**
	 * An empty device id logs the driver out; otherwise the status request is sent, with
	 * app_version left empty if the package lookup fails.
	 */
	private void checkLoginStatus(){
		String driverId = myPreferences.getDriverId();
		String deviceId = Helper.getUniqueID(context);
		if (deviceId.equals("")) {
			logoutDriver();
		}
		else {
			String app_version = "";
			try {
				app_version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (Exception ignored) {

			}
			Map<String, String> param = new HashMap<>();
			param.put("driver_id", driverId);
			param.put("device_id", deviceId);
			param.put("device_token", myPreferences.getRegId());
			param.put("device_type", "android");
			param.put("app_version", app_version);
			Call<LoginStatusResponse> statusCall = ApiClient.getApiClient().create(ApiInterface.class).driverLoginStatus(param);
			statusCall.enqueue(new Callback<LoginStatusResponse>() {
				 
				@Override
				public void onResponse(@NonNull Call<LoginStatusResponse> call, @NonNull Response<LoginStatusResponse> response) {
					LoginStatusResponse responseBean = response.body();
					try {
						if (!response.isSuccessful() || responseBean == null) {
							Helper.checkNoNetDialog(context);
						} else if (responseBean.getSuccess() == 1) {
							// Polling starts only when no request was accepted and no order status
							// is stored.
							if (myPreferences.notAcceptedCustomerRequest() && myPreferences.getOrderStatus() == -1) {
								checkForOrderTimer();
							}
							localStoreHelper.saveDataInfo(responseBean);
							// Received cab types replace the in-memory list and its local copy; a
							// null list keeps the current ones.
							if (responseBean.getCabs() != null){
								Constant.TAXI_TYPES.clear();
								Constant.TAXI_TYPES.addAll(responseBean.getCabs());
								localStoreHelper.saveTaxiTypeData(Constant.TAXI_TYPES);
							}

							// Without preferences nothing below is applied; an error toast is
							// shown and the check is sent again at once.
							if (responseBean.getPrefs() == null){
								Log.e("TEST", "Prefs Null");
								Helper.showToast(context, R.string.error_server_text);
								checkLoginStatus();
								return;
							}

							Constant.PREFS = responseBean.getPrefs();
							localStoreHelper.savePreferences(responseBean.getPrefs());
							myPreferences.setDistanceUnit(responseBean.getCountry().getDistUnit());
							myPreferences.setDistanceConv(responseBean.getCountry().getDistConv());
							myPreferences.setPriceUnit(responseBean.getCountry().getCurrency("code", "EUR"));
							Constant.DISTANCE_UNIT = responseBean.getCountry().getDistUnit();
							Constant.CURRENCY = myPreferences.getPriceUnit();
							myPreferences.setDriverInfo(responseBean.getDriver());

							if (responseBean.getDriver().getHasFutureRide()) {
								navigationView.getMenu().findItem(R.id.nav_future_orders).setVisible(true);
							}

							invalidateOptionsMenu();
							// "%.1f" rounds half up in the device locale, e.g. 4.25 gives "4.3";
							// "#.#" drops a zero fraction, so acceptance 90.0 shows "90%".
							driverRatings.setText(String.format("%.1f", responseBean.getRating()));
							driverRatingBar.setRating((float) responseBean.getRating());
							DecimalFormat format = new DecimalFormat("#.#");
							driverAcceptance.setText(String.format("%s%%", format.format(responseBean.getAcceptance())));

							//noinspection ConstantConditions
							if (responseBean.getAcceptance() >= responseBean.getPerc()) {
								driverAcceptance.setTextColor(Color.GREEN);
							} else {
								driverAcceptance.setTextColor(Color.RED);
							}

							// decimal_offset sets the number of optional fraction digits: 2 gives
							// "#.##", so 1234.5 prints "1234,5" with the comma separator; an
							// unparseable value stays 0, giving "#" and whole numbers only (12.6
							// gives "13").
							int offset = 0;
							try {
								offset = Integer.parseInt(responseBean.getCountry().getCurrency("decimal_offset", "0"));
							} catch (Exception e) {
								e.printStackTrace();
							}

							StringBuilder pattern = new StringBuilder("#");
							if (offset > 0) {
								pattern.append(".");
								for (int i = 0; i < offset; i++) {
									pattern.append("#");
								}
							}

							DecimalFormatSymbols symbols = new DecimalFormatSymbols();
							symbols.setDecimalSeparator(',');
							symbols.setGroupingSeparator('.');
							Constant.DEC_FORMAT = new DecimalFormat(pattern.toString(), symbols);
						} else {
							// Any other success value logs the driver out locally once; the
							// logged-out flag stops repeats, and the server text is kept as the
							// logout message for the login screen.
							if (!myPreferences.getLoggedOut()) {
								myPreferences.setDriverId("");
								myPreferences.setLoggedOut(true);
								// set logout message
								myPreferences.setLogoutMessage(responseBean.getResponseString());
								Helper.stopForegroundService(context);
								stopServicesRunning();
								Intent intent = new Intent(context, LoginActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(intent);
								finish();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				 
				@Override
				public void onFailure(@NonNull final Call<LoginStatusResponse> call, @NonNull final Throwable t) {
					t.printStackTrace();
					Helper.showToast(context, R.string.error_server_text);
					Helper.checkNoNetDialog(context);
					// Only a timeout sends the check again; other failures just show the
					// no-network dialog.
					if (t instanceof SocketTimeoutException){
						checkLoginStatus();
					}
				}
			});
		}
	}
	
	/**
	 * Sends the shared current coordinates with the driver id; the timer thread only enqueues the
	 * call, and each body, when present, goes to checkRequest.
	 */
	private void updateDriverLocation(){
		final Map<String, String> param = new HashMap<>();
		param.put("longitude", String.valueOf(Constant.LONGITUDE_VALUE));
		param.put("latitude", String.valueOf(Constant.LATITUDE_VALUE));
		param.put("driver_id", myPreferences.getDriverId());
		Call<UpdateLocationResponse> call = ApiClient.getApiClient().create(ApiInterface.class).driverCheckNewOrder(param);
		call.enqueue(new Callback<UpdateLocationResponse>() {
			 
			@Override
			public void onResponse(@NonNull Call<UpdateLocationResponse> call, @NonNull Response<UpdateLocationResponse> response) {
				UpdateLocationResponse responseBean = response.body();
				if (responseBean != null) {
					checkRequest(responseBean);
				} else {
					Helper.showToast(context, R.string.error_server_text);
					Helper.checkNoNetDialog(context);
				}
			}
			 
			@Override
			public void onFailure(@NonNull final Call<UpdateLocationResponse> call, @NonNull final Throwable t) {
				t.printStackTrace();
				Helper.showToast(context, R.string.error_server_text);
				Helper.checkNoNetDialog(context);
			}
		});
	}
	
	// ===================== Logout Driver ====================//
	private void logoutDriver() {
		Map<String, String> param = new HashMap<>();
		param.put("driver_id", myPreferences.getDriverId());
		Call<ServerResponse> call = ApiClient.getApiClient().create(ApiInterface.class).driverLogout(param);
		Helper.showProgressDialog(context);
		call.enqueue(new Callback<ServerResponse>() {
			 
			@Override
			public void onResponse(@NonNull Call<ServerResponse> call, @NonNull Response<ServerResponse> response) {
				Helper.hideProgressDialog();
				ServerResponse responseBean = response.body();
				if (!response.isSuccessful() || responseBean == null) {
					Helper.showToast(context, R.string.error_server_text);
				} else if (responseBean.getSuccess() == 1) {
					myPreferences.setLogoutMessage("");
					performLogout();
				} else {
					Helper.showToast(context, R.string.error_server_text);
				}
			}
			 
			@Override
			public void onFailure(@NonNull Call<ServerResponse> call, @NonNull Throwable t) {
				Helper.hideProgressDialog();
				t.printStackTrace();
				Helper.showToast(context, R.string.no_net_connection);
			}
		});
	}
	
	/**
	 * Clears the driver id locally and in the shared constant, stops location updates,
	 * notifications and services, and opens login in a new cleared task.
	 */
	private void performLogout() {
		myPreferences.setDriverId("");
		Constant.MY_ID = "";
		Constant.NOTIFY_DRIVER_LOGOUT = false;
		// Ends true only when a logout message is stored, as on the server-forced paths; a user
		// logout clears the message first, so it stays false.
		myPreferences.setLoggedOut(false);
		if (!TextUtils.isEmpty(myPreferences.getLogoutMessage()))
			myPreferences.setLoggedOut(true);
		try {
			MyGPSService.removeUpdates();
			if (Constant.mNotificationManager != null)
				Constant.mNotificationManager.cancelAll();
		} catch (Exception e) {
			e.printStackTrace();
		}

		myPreferences.setCheckForNewRequest(false);
		// Saved credentials are erased unless remember-me is set.
		if (!myPreferences.getRememberMe()){
			myPreferences.setUserName("");
			myPreferences.setPassword("");
		}
		Helper.stopForegroundService(context);
		stopServicesRunning();
		finish();
		Intent intent = new Intent(context, LoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
	}

	/**
	 * Reacts only to "promotionReceive" intents that carry extras, opening the promotion screen
	 * with them.
	 */
	class PromotionsBroadCast extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction() != null && intent.getAction().equals("promotionReceive")) {
				Bundle bundle = intent.getExtras();
				if (bundle != null) {
					showPromotionDialog(bundle);
				}
			}
		}
	}
	
	/**
	 * Routes the three actions registered in onCreate: a new request opens the order screen, a
	 * future request shows the dialog, and a logout runs performLogout without any server call.
	 */
	class MyBrodCastClass extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction() == null) {
				return;
			}
			switch (intent.getAction()) {
				case "broadcast_request":
					Log.v("In MyBrodCastClass", " BROADCAST_FOR_REQUEST ");
					// Switches to the order screen only while no customer request is marked
					// accepted.
					if (myPreferences.notAcceptedCustomerRequest()) {
						try {
							finish();
							Intent intentOrder = new Intent(context, OrderActivity.class);
							intentOrder.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intentOrder);
						} catch (Exception e) {
							e.printStackTrace();
							Log.e("SlidingMain-order broadcast", e.toString());
						}
					}
					break;
				
				case "broadcast_future":
					futureRequestViewer();
					break;
				
				case "fromC2DM_LOGOUT":
					Log.i("Logout", "IN BROADCAST ....");
					performLogout();
			}
		}
	}
}
