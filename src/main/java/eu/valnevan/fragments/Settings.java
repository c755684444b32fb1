/*
 * Shows the app version, a language picker and the driver's day and night order radius, and sends
 * the driver's changes to the server. onCreateView inflates the layout and onActivityCreated wires
 * it up, so myPreferences must be set before initialize() reads it. The language list comes as a
 * JSON array from the local store and becomes one radio button per entry. A language choice is
 * posted to the server, and only a success reply stores it locally and applies the locale. The
 * radius fields are capped by the shared Constant.PREFS order radius, and the update button posts
 * both values, which are saved to the stored driver info on success.
 */
package eu.valnevan.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import eu.valnevan.bean.DriverInfoBean;
import eu.valnevan.db.LocalStoreHelper;
import eu.valnevan.driver.R;
import eu.valnevan.rest.ApiClient;
import eu.valnevan.rest.ApiInterface;
import eu.valnevan.rest.response.ServerResponse;
import eu.valnevan.utils.Constant;
import eu.valnevan.utils.Helper;
import eu.valnevan.utils.MyPreferences;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Settings extends Fragment {

    private Context context;

    private View view;

    private TextView appVersion;

    private String selectedLocale;

    private MyPreferences myPreferences;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.settings, container, false);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        context = getActivity();
        view = getView();

        appVersion = (TextView) view.findViewById(R.id.textAppVersion);

        // Kept as the shown version if the package lookup throws.
        String versionName = "1.0.01";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        appVersion.setText(getString(R.string.version_text, versionName));

        myPreferences = new MyPreferences(context);
        initialize();
        LocalStoreHelper db = LocalStoreHelper.getInstance(context);
        // Constant.PREFS is shared static state, so it is read from the local database only on
        // first use and reused afterwards.
        if (Constant.PREFS == null) {
            Constant.PREFS = db.fetchPreferences();
        }
        final double radius = Constant.PREFS.getOrderRadius();
        // The radius card is made visible only when a positive maximum is configured; a zero or
        // negative radius leaves it as the layout defines it.
        if (radius > 0) {
            view.findViewById(R.id.cvOrderRadiusS).setVisibility(View.VISIBLE);
        }
        DriverInfoBean bean = myPreferences.getDriverInfo();
        EditText edDay = (EditText) view.findViewById(R.id.etRadiusDayS);
        EditText edNight = (EditText) view.findViewById(R.id.etRadiusNightS);
        edDay.setText(bean.getRadiusDay());
        edNight.setText(bean.getRadiusNight() + "");
        edDay.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Clearing the field with setText("") fires this watcher again, but the empty check
            // returns at once, so there is no loop.
            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(s.toString())) return;
                try {
                    // With a maximum of 15, typing "20" gives 20 > 15, so a toast shows and the
                    // field is cleared; typing "." cannot be parsed and is cleared in the catch.
                    if (Double.valueOf(edDay.getText().toString()) > radius) {
                        Helper.showToast(context, getString(R.string.max_value_error, radius));
                        edDay.setText("");
                    }
                } catch (NumberFormatException e) {
                    edDay.setText("");
                }
            }
        });
        edNight.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Same check as the day field against the same captured maximum; an empty text returns
            // early, so clearing does not recurse.
            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(s.toString())) return;
                try {
                    if (Double.valueOf(edNight.getText().toString()) > radius) {
                        Helper.showToast(context, getString(R.string.max_value_error, radius));
                        edNight.setText("");
                    }
                } catch (NumberFormatException e) {
                    edNight.setText("");
                }
            }
        });
        Button btnUpdate = (Button) view.findViewById(R.id.btnUpdateRadiusS);
        // Sends the raw field texts, so an empty or cleared field is posted as an empty string.
        btnUpdate.setOnClickListener(v -> {
            updateRadius(edDay.getText().toString(), edNight.getText().toString());
        });
    }

    /**
     * Builds one radio button per language entry, each tagged with its lower-cased code and given
     * its list index (0, 1, 2, ...) as view id.
     */
    private void initialize() {
        selectedLocale = myPreferences.getDefaultLanguage();
        RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.radGrpLangS);
        LocalStoreHelper db = LocalStoreHelper.getInstance(context);
        String jsonLanguageList = db.fetchDataInfo().getCountry().getLang();
        try {
            JSONArray jsonData = new JSONArray(jsonLanguageList);
            for (int i = 0; i < jsonData.length(); i++) {
                JSONObject jsonObject = jsonData.getJSONObject(i);
                RadioButton radioButton = new RadioButton(context);
                radioButton.setTag(jsonObject.getString("code").toLowerCase());
                radioButton.setText(jsonObject.getString("name"));
                radioButton.setId(i);
                radioGroup.addView(radioButton);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        final MyPreferences pref = new MyPreferences(context);
        // Tags are lower case; a language missing from the list leaves no button checked.
        RadioButton rb = (RadioButton) radioGroup.findViewWithTag(pref.getDefaultLanguage().toLowerCase());
        // The stored language is checked before the listener is attached at the next step, so this
        // initial check does not send a server update.
        if (rb != null)
            rb.setChecked(true);
        // checkedId is the list index set as the button id, and the tag on that button holds the
        // language code that is sent.
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            RadioButton checkedButton = (RadioButton) radioGroup.findViewById(checkedId);
            selectedLocale = checkedButton.getTag().toString();
            updateLanguage();
        });
        view.findViewById(R.id.mainLayout).setVisibility(View.VISIBLE);
    }

    /*
     * Method to set language preference
     */
    private void changeLanguage(String lang) {
        final MyPreferences pref = new MyPreferences(context);
        pref.setDefaultLanguage(lang);
        Locale myLocale = new Locale(lang);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        if (!conf.locale.getLanguage().equals(lang)) {
            conf.locale = myLocale;
            res.updateConfiguration(conf, dm);
            getActivity().recreate();
        }
    }

    /**
     * Posts the driver id and selected code; the locale changes only after the server replies with
     * success 1.
     */
    private void updateLanguage() {
        try {
            Map<String, String> map = new HashMap<>();
            map.put("driver_id", myPreferences.getDriverId());
            map.put("language", selectedLocale);
            ApiInterface apiInterface = ApiClient.getApiClient().create(ApiInterface.class);
            Helper.showProgressDialog(context);
            Call<ServerResponse> call = apiInterface.driverUpdateLanguage(map);
            call.enqueue(new Callback<ServerResponse>() {
                @Override
                public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                    try {
                        ServerResponse serverResponse = response.body();
                        // A null body, as on an HTTP error, is treated the same as a failure
                        // reply.
                        if (serverResponse != null)
                            if (serverResponse.getSuccess() == 1) {
                                changeLanguage(selectedLocale);
                                Helper.showToast(context, R.string.language_chg_success_msg);
                            } else {
                                Helper.showToast(context, R.string.language_chg_fail_msg);
                            }
                        else
                            Helper.showToast(context, R.string.language_chg_fail_msg);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Outside the try, so the progress dialog is hidden even if handling the reply
                    // throws.
                    Helper.hideProgressDialog();
                }

                @Override
                public void onFailure(Call<ServerResponse> call, Throwable e) {
                    e.printStackTrace();
                    Helper.showToast(context, R.string.no_net_connection);
                    Helper.hideProgressDialog();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the day and night values as typed; on success the same strings are written into the
     * stored driver info, so the fields and the local copy agree.
     */
    private void updateRadius(String day, String night) {
        try {
            Map<String, String> map = new HashMap<>();
            map.put("driver_id", myPreferences.getDriverId());
            map.put("dist_day", day);
            map.put("dist_night", night);
            ApiInterface apiInterface = ApiClient.getApiClient().create(ApiInterface.class);
            Helper.showProgressDialog(context);
            Call<ServerResponse> call = apiInterface.driverUpdateRadius(map);
            call.enqueue(new Callback<ServerResponse>() {
                @Override
                public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                    try {
                        // Hidden first, so every later branch, including the catch, leaves no
                        // dialog open.
                        Helper.hideProgressDialog();
                        ServerResponse serverResponse = response.body();
                        // Success needs a 2xx HTTP status, a non-null body and the body's own
                        // success flag; anything else shows the server error toast and saves
                        // nothing.
                        if (response.isSuccessful() && serverResponse != null && serverResponse.isSuccessful()) {
                            DriverInfoBean bean = myPreferences.getDriverInfo();
                            bean.setRadiusDay(day);
                            bean.setRadiusNight(night);
                            myPreferences.setDriverInfo(bean);
                            Helper.showToast(context, R.string.status_updated_successfully);
                        } else {
                            Helper.showToast(context, R.string.error_server_text);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Helper.showToast(context, R.string.error_server_text);
                    }
                }

                @Override
                public void onFailure(Call<ServerResponse> call, Throwable e) {
                    e.printStackTrace();
                    Helper.showToast(context, R.string.no_net_connection);
                    Helper.hideProgressDialog();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
