/*
 * Signs the driver in from the login form and hands over to the splash screen. onCreate shows a
 * stored forced-logout message and fills in saved credentials when remember-me was set, then wires
 * the button to login(). login() checks the input, builds the form fields and posts them with
 * Retrofit; the reply arrives on the main thread. On success it writes the driver and session
 * flags to MyPreferences and LocalStoreHelper, then restarts the task at the splash; otherwise it
 * shows a toast.
 */
package eu.valnevan.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import eu.valnevan.db.LocalStoreHelper;
import eu.valnevan.driver.R;
import eu.valnevan.rest.ApiClient;
import eu.valnevan.rest.ApiInterface;
import eu.valnevan.rest.response.LoginResponse;
import eu.valnevan.utils.Constant;
import eu.valnevan.utils.Helper;
import eu.valnevan.utils.MyPreferences;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Signs the driver in with username and password. A forced logout shows its message here.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * The activity itself, used for toasts, preferences and the intent inside the Retrofit
     * callback.
     */
    private Context context;
    private MyPreferences myPreferences;
    private EditText etUserName, etPassword;
    private CheckBox chkRememberMe;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        context = this;
        // Created before the views are read, because both the logout message and the prefill come
        // from it.
        myPreferences = new MyPreferences(context);

        etUserName = findViewById(R.id.etUserName);
        etPassword = findViewById(R.id.etPassword);
        chkRememberMe = findViewById(R.id.chkRememberMe);
        Button btnLogin = findViewById(R.id.btnLogin);
        TextView txtLogoutMsg = findViewById(R.id.txtLogoutMsg);

        // The reason of a forced logout is kept until the next login.
        if (myPreferences.getLoggedOut() && !TextUtils.isEmpty(myPreferences.getLogoutMessage())) {
            txtLogoutMsg.setText(myPreferences.getLogoutMessage());
            txtLogoutMsg.setVisibility(View.VISIBLE);
        }
        if (myPreferences.getRememberMe()) {
            etUserName.setText(myPreferences.getUserName());
            etPassword.setText(myPreferences.getPassword());
            chkRememberMe.setChecked(true);
        }
        btnLogin.setOnClickListener(v -> login());
    }

    private void login() {
        // The user name is trimmed but the password is not, so spaces in a password are sent as
        // typed; a name of only spaces counts as empty.
        final String userName = etUserName.getText().toString().trim();
        final String password = etPassword.getText().toString();
        if (userName.isEmpty() || password.isEmpty()) {
            Helper.showToast(context, R.string.empty_fields_msg);
            return;
        }
        // When no device id comes back, the login stops here without a toast and without showing
        // the progress dialog.
        String deviceId = Helper.getUniqueID(context);
        if (deviceId.equals("")) {
            return;
        }
        // Stays "" if the package lookup throws, and the field is still sent.
        String app_version = "";
        try {
            app_version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception ignored) {
        }
        Map<String, String> params = new HashMap<>();
        params.put("username", userName);
        params.put("password", password);
        params.put("device_id", deviceId);
        params.put("device_token", myPreferences.getRegId());
        params.put("device_type", "android");
        params.put("app_version", app_version);

        // Shown before the call is queued; both callback branches hide it first, so it never
        // outlives the request.
        Helper.showProgressDialog(context);
        ApiClient.getApiClient().create(ApiInterface.class).login(params).enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                Helper.hideProgressDialog();
                // Retrofit leaves the body null for a non-2xx reply, so one check covers an HTTP
                // error and an empty body.
                LoginResponse responseBean = response.body();
                if (!response.isSuccessful() || responseBean == null) {
                    Helper.showToast(context, R.string.error_server_text);
                } else if (responseBean.getSuccess() == 1) {
                    myPreferences.setDriverId(responseBean.getDriverId());
                    myPreferences.setDriverInfo(responseBean.getDriver());
                    myPreferences.setIsHireme(responseBean.getDriver().isAvailable());
                    // The splash applies the driver's language and Settings checks it.
                    myPreferences.setDefaultLanguage(responseBean.getDriver().getLang());
                    // Clearing these flags means onCreate no longer shows the old logout reason on
                    // a later start.
                    myPreferences.setLoggedOut(false);
                    myPreferences.setLogoutMessage("");
                    myPreferences.setCheckForLogout(true);
                    // A logout still waiting to be replayed belongs to the old session.
                    Constant.NOTIFY_DRIVER_LOGOUT = false;
                    // Name and password are stored on every successful login; the checkbox only
                    // decides whether onCreate fills them in next time.
                    myPreferences.setRememberMe(chkRememberMe.isChecked());
                    myPreferences.setUserName(userName);
                    myPreferences.setPassword(password);
                    LocalStoreHelper.getInstance(context).saveLoginInfo(responseBean);
                    // The splash loads the app data for the stored driver and opens the main screen.
                    Intent intent = new Intent(context, TaxiSpalashActivity.class);
                    // CLEAR_TASK with NEW_TASK empties the back stack, so Back from the main
                    // screen does not return to this form.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                } else {
                    Helper.showToast(context, responseBean.getMessage());
                }
            }

            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                // Runs when no HTTP reply was obtained or it could not be converted; both cases
                // show the no-connection message.
                t.printStackTrace();
                Helper.hideProgressDialog();
                Helper.showToast(context, R.string.no_net_connection);
            }
        });
    }
}
