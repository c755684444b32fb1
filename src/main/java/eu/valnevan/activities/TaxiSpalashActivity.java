/*
 * Startup screen that lets the driver in only after Play Services, location and phone-state
 * permissions and, on Android M and later, the draw-over-apps permission are in place. onResume,
 * onNetworkConnectionChange and onActivityResult each run the chain Play Services check, then
 * checkAndRequestPermissions, then getData. settingsPermission marks that a permission dialog or
 * settings screen is open and pauses the chain from onResume and reconnects, while gettingData
 * stops a second data load. getData fetches and stores taxi types, zones, keys and billing cycles
 * for a stored driver id, and openNextScreen routes after one second to the order, login or main
 * screen.
 */
package eu.valnevan.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;

import eu.valnevan.db.LocalStoreHelper;
import eu.valnevan.driver.MyApplication;
import eu.valnevan.driver.R;
import eu.valnevan.receivers.ConnectivityReceiver;
import eu.valnevan.rest.ApiClient;
import eu.valnevan.rest.ApiInterface;
import eu.valnevan.rest.response.LoginResponse;
import eu.valnevan.utils.Constant;
import eu.valnevan.utils.Helper;
import eu.valnevan.utils.Log;
import eu.valnevan.utils.MyPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * Splash screen: checks the required permissions, loads the app data for a signed-in driver
 * and then opens the next activity.
 */

public class TaxiSpalashActivity extends AppCompatActivity implements
        ConnectivityReceiver.ConnectivityReceiverListener {

    private Context context;
    private MyPreferences myPreferences;
    /**
     * Created by openNextScreen and cancelled in onDestroy so a pending route does not fire after
     * the screen is gone; each call makes a new Timer, and only the latest is kept here.
     */
    private Timer timer;
    private static final String TAG = "PERMISSIONS";
    /**
     * Set once a data load starts. It keeps onResume, onActivityResult and connectivity callbacks
     * from loading twice. A failed call or a refusal with no order in progress clears it again.
     */
    private boolean gettingData = false;
    /**
     * True while the runtime permission dialog or the overlay settings screen is in front; cleared
     * on a grant, on return from app settings, or on return from overlay settings below Android O.
     */
    private boolean settingsPermission = false;

    /**
     * Its result only clears settingsPermission, so the next onResume runs the check chain again.
     */
    private static final int REQUEST_CODE_APP_SETTINGS = 1973;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myPreferences = new MyPreferences(this);
        // Read before the task-root check, so even an instance that finishes at once sets the
        // currency.
        Constant.CURRENCY = myPreferences.getPriceUnit();

        // An instance that is not the root of its task closes without content and leaves the
        // existing task as it is.
        if (!isTaskRoot()) {
            finish();
            return;
        }
        context = this;
        // Runs before setContentView so the layout inflates with the stored language's strings.
        changeLanguage();
        setContentView(R.layout.splash);

        // The folder "Dist" under the app's external files directory; mkdir creates only this last
        // level and its result is not checked.
        Constant.CHILD_FOLDER = getExternalFilesDir(null) + File.separator + "Dist";
        File f = new File(Constant.CHILD_FOLDER);
        if (!f.isDirectory()) {
            f.mkdir();
        }

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // After Play Services is fixed, the chain resumes from the permission check; a result
            // other than OK does nothing here.
            case Helper.PLAY_SERVICES_RESOLUTION_REQUEST:
                if (resultCode == Activity.RESULT_OK) {
                    if (checkAndRequestPermissions()) {
                        if (!gettingData) {
                            try {
                                getData();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    }
                }
                break;
            case REQUEST_CODE_APP_SETTINGS:
                settingsPermission = false;
                break;
            // Request code of the overlay settings screen opened by checkOverlayPermission. On
            // Android O and later the screen finishes, blocks the main thread for one second and
            // starts a fresh copy of itself; below O it only clears the flag so onResume
            // continues.
            case 1234:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    finish();
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    startActivity(new Intent(this, TaxiSpalashActivity.class));
                } else {
                    settingsPermission = false;
                }

                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        MyApplication.getInstance().setConnectivityListener(this);
        // Listener is registered on every resume; the chain is skipped while a permission screen
        // is pending.
        if (!settingsPermission && Helper.checkPlayServices(context)) {
            if (checkAndRequestPermissions()) {
                if (!gettingData) {
                    try {
                        getData();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        super.onResume();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (timer != null) {
                timer.cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_ASK_PERMISSIONS = 7654;

    /**
     * Returns true only when both runtime permissions are granted and the overlay check passes.
     * Missing ones are requested together, the flag is set and false is returned, with the answer
     * arriving in onRequestPermissionsResult; the overlay screen is opened only after both are
     * granted, so it never opens while the permission dialog is showing.
     */
    private boolean checkAndRequestPermissions() {
        int fineLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        int readPhoneState = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);


        List<String> listPermissionsNeeded = new ArrayList<>();
        if (fineLocation != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (readPhoneState != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);
        }


        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[0]),
                    REQUEST_CODE_ASK_PERMISSIONS);
            settingsPermission = true;
            return false;
        }
        return (checkOverlayPermission());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        Log.d(TAG, "Permission callback called-------");
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS: {

                // Both start as granted and are overwritten by the results, so a permission left
                // out of this request counts as granted. Example: only READ_PHONE_STATE was asked
                // and denied, so location stays granted, phone state is denied, and the denial
                // branch runs.
                Map<String, Integer> perms = new HashMap<>();
                // Initial
                perms.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);

                // Fill with results
                if (grantResults.length > 0) {

                    for (int i = 0; i < permissions.length; i++) {
                        perms.put(permissions[i], grantResults[i]);
                    }
                    // Check for ACCESS_FINE_LOCATION and READ_PHONE_STATE
                    if (perms.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                            && perms.get(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                        Log.d(TAG, "location services permission granted");
                        // The prompt is over; a failed load may be retried on resume or reconnect
                        settingsPermission = false;
                        // The overlay check still runs here; a grant alone does not load data when
                        // the overlay screen has to open first.
                        if (checkOverlayPermission()) {
                            getData();
                        }

                    } else {
                        Log.d(TAG, "Some permissions are not granted ask again ");
                        // permission is denied but may still be asked again, so explain the usage and try again
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)
                                || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)
                        ) {
                            // One listener serves both buttons: OK asks for the permissions again,
                            // Cancel closes the screen.
                            showDialogOK(getString(R.string.permission_request_msg),
                                    (dialog, which) -> {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                checkAndRequestPermissions();
                                                break;
                                            case DialogInterface.BUTTON_NEGATIVE:
                                                finish();
                                                break;
                                        }
                                    });
                        } else {
                            //permission is denied (and never ask again is  checked)
                            //shouldShowRequestPermissionRationale will return false
                            new AlertDialog.Builder(context)
                                    .setTitle(R.string.app_name)
                                    .setMessage(R.string.permission_request_msg)
                                    .setPositiveButton(R.string.ok_text, (dialog, which) -> {
                                        // go to app settings
                                        Intent intent = new Intent();
                                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                                        intent.setData(uri);
                                        startActivityForResult(intent, REQUEST_CODE_APP_SETTINGS);
                                    })
                                    .setNegativeButton(R.string.cancel_text, (dialog, which) -> {
                                        Helper.showToast(context, R.string.enable_permissions_msg);
                                        finish();
                                    })
                                    .show();
                        }
                    }
                }
            }
            break;
        }
    }

    /**
     * On Android M and later without overlay permission, opens the overlay settings for this
     * package with request code 1234, sets the flag and returns false; below M it always returns
     * true.
     */
    private boolean checkOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            if (!Settings.canDrawOverlays(this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, 1234);
                settingsPermission = true;
                return false;
            } else {
                return true;
            }
        else {
            return true;
        }

    }

    /**
     * The same listener is bound to both buttons, so the caller tells them apart by the button
     * constant it receives.
     */
    private void showDialogOK(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(TaxiSpalashActivity.this)
                .setMessage(message)
                .setPositiveButton(R.string.ok_text, okListener)
                .setNegativeButton(R.string.cancel_text, okListener)
                .create()
                .show();
    }

    /**
     * Builds a Locale from the stored language code and updates the resources only when the
     * current language differs; a stored "de" on an "en" configuration switches it, while a
     * matching code leaves it untouched.
     */
    private void changeLanguage() {
        String selectedLanguage = myPreferences.getDefaultLanguage();
        Locale locale = new Locale(selectedLanguage);
        Resources resources = getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();
        if (!configuration.locale.getLanguage().equals(selectedLanguage)) {
            configuration.locale = locale;
            resources.updateConfiguration(configuration, dm);
        }
    }

    /**
     * A reconnect runs the same check chain as onResume, also only when no permission screen is
     * pending.
     */
    @Override
    public void onNetworkConnectionChange(boolean isConnected) {
        // A disconnect does nothing; a reconnect only matters while no load is running.
        if (isConnected) {
            if (!settingsPermission && Helper.checkPlayServices(context)) {
                if (checkAndRequestPermissions()) {
                    if (!gettingData) {
                        getData();
                    }
                }
            }
        }
    }

    /**
     * gettingData is set before anything else, so callbacks arriving during the request cannot
     * start a second one. With an empty driver id, no request is made and routing goes straight to
     * openNextScreen.
     */
    private void getData() {
        gettingData = true;
        if (!myPreferences.getDriverId().equals("")) {
            Constant.MY_ID = myPreferences.getDriverId();

            Map<String, String> params = new HashMap<>();
            params.put("driver_id", myPreferences.getDriverId());

            ApiInterface apiInterface = ApiClient.getApiClient().create(ApiInterface.class);
            Call<LoginResponse> call = apiInterface.getAppData(params);
            call.enqueue(new Callback<LoginResponse>() {
                @Override
                public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                    LoginResponse reponseServer = response.body();
                    if (response.isSuccessful() && reponseServer != null) {
                        // Taxi types and keys in Constant are cleared and refilled so they match
                        // the server, then saved with zones and billing cycles; an exception while
                        // storing is only logged, routing still follows, and gettingData stays
                        // set.
                        if (reponseServer.getSuccess() == 1) {
                            try {
                                LocalStoreHelper localStoreHelper = LocalStoreHelper.getInstance(context);
                                Constant.TAXI_TYPES.clear();
                                Constant.TAXI_TYPES.addAll(reponseServer.getTaxiTypes());
                                localStoreHelper.saveTaxiTypeData(Constant.TAXI_TYPES);
                                localStoreHelper.saveServiceZoneData(reponseServer.getZones());
                                Constant.GOOGLE_KEYS.clear();
                                Constant.GOOGLE_KEYS.addAll(reponseServer.getKeys());
                                localStoreHelper.saveGoogleKeys(Constant.GOOGLE_KEYS);
                                localStoreHelper.saveBillingCycles(reponseServer.getBillingCycles());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            openNextScreen();
                        } else {
                            // A refusal still proceeds when an order is in progress, that is when
                            // the status is not -1; otherwise the flag is cleared so the next
                            // resume or reconnect retries.
                            if (myPreferences.getOrderStatus() != -1) {
                                openNextScreen();
                            } else {
                                gettingData = false;
                                Helper.showToast(context, R.string.no_net_connection);
                            }
                        }
                    } else {
                        // An error status or empty body is handled as a failed call
                        onFailure(call, new HttpException(response));
                    }
                }

                // Clears the flag for a later retry and routes on only when an order is in
                // progress.
                @Override
                public void onFailure(Call<LoginResponse> call, Throwable t) {
                    t.printStackTrace();
                    Helper.showToast(TaxiSpalashActivity.this, R.string.error_server_text);
                    gettingData = false;
                    if (myPreferences.getOrderStatus() != -1) {
                        openNextScreen();
                    }
                }
            });
        } else {
            openNextScreen();
        }
    }

    /**
     * Waits one second on the Timer's thread, then picks OrderActivity when an order is in
     * progress, LoginActivity when logged out or without a driver id, and otherwise SlidingMain,
     * resetting the logged-out flag. The splash is finished before the next screen starts with
     * FLAG_ACTIVITY_CLEAR_TOP.
     */
    private void openNextScreen() {
        timer = new Timer();
        timer.schedule(new TimerTask() {// Function to open next activity.
            @Override
            public void run() {
                Intent mainIntent;
                if (myPreferences.getOrderStatus() != -1) {
                    mainIntent = new Intent(TaxiSpalashActivity.this, OrderActivity.class);
                } else if (myPreferences.getLoggedOut() || myPreferences.getDriverId().equals("")) {
                    mainIntent = new Intent(TaxiSpalashActivity.this, LoginActivity.class);
                } else {
                    mainIntent = new Intent(TaxiSpalashActivity.this, SlidingMain.class);
                    myPreferences.setLoggedOut(false);
                }
                TaxiSpalashActivity.this.finish();
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                TaxiSpalashActivity.this.startActivity(mainIntent);
            }
        }, 1000);
    }
}
