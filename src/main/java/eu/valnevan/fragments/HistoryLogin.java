/*
 * Shows the driver's login sessions and total login time for one chosen day. onActivityCreated
 * sets the day to today from the device calendar, binds an adapter to an empty list and loads that
 * day. Choosing another day in the picker updates the shared date fields and reloads at once.
 * getHistory sends the day both as a plain date and as a start and end time, then refills the list
 * in place and shows the total returned by the server.
 */
package eu.valnevan.fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import eu.valnevan.adapter.LoginHistoryAdapter;
import eu.valnevan.bean.LoginHistoryBean;
import eu.valnevan.driver.R;
import eu.valnevan.rest.ApiClient;
import eu.valnevan.rest.ApiInterface;
import eu.valnevan.rest.response.HistoryResponse;
import eu.valnevan.utils.Helper;
import eu.valnevan.utils.Log;
import eu.valnevan.utils.MyPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HistoryLogin extends Fragment {

    private View view;
    private Context context;
    private DatePickerDialog datePickerDialog;
    /**
     * Day, 1-based month and year of the chosen day, used to reopen the picker on it.
     */
    private int mYear, mMonth, mDate;
    /**
     * Chosen day as year-MM-dd; getHistory derives every date parameter from it.
     */
    private String selDate;
    /**
     * Current time when the view was set up; it is also the latest day the picker accepts.
     */
    private Calendar now;
    private MyPreferences myPreferences;
    private TextView selectedDate, loginTime;
    private LoginHistoryAdapter loginHistoryAdapter;
    private ArrayList<LoginHistoryBean> loginHistory;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_login_history, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getActivity();

        view = getView();
        now = Calendar.getInstance();
        // MONTH is 0-based, hence the +1: March gives 2, which pad prints as "03".
        selDate = now.get(Calendar.YEAR) + "-" + pad(now.get(Calendar.MONTH) + 1) + "-" + pad(now.get(Calendar.DAY_OF_MONTH));
        mDate = now.get(Calendar.DAY_OF_MONTH);
        mMonth = now.get(Calendar.MONTH) + 1;
        mYear = now.get(Calendar.YEAR);
        myPreferences = new MyPreferences(context);
        Button selectDate = view.findViewById(R.id.select_date_btn);
        selectedDate = view.findViewById(R.id.select_date_tv);
        loginTime = view.findViewById(R.id.tot_login_time_tv);
        selectedDate.setText(selDate);
        loginHistory = new ArrayList<>();
        loginHistoryAdapter = new LoginHistoryAdapter(context, loginHistory);
        ListView lv = view.findViewById(R.id.listViewCompleted);
        lv.setEmptyView(view.findViewById(R.id.empty));
        // The adapter holds this same list, which getHistory refills.
        lv.setAdapter(loginHistoryAdapter);
        // Needs myPreferences and the adapter that are set up above.
        getHistory();
        // mMonth is 1-based, the picker expects a 0-based month
        selectDate.setOnClickListener(v -> {
            datePickerDialog = DatePickerDialog.newInstance(mDateSetListener, mYear, mMonth - 1, mDate);
            datePickerDialog.setMaxDate(now);
            datePickerDialog.show(getFragmentManager(), "DatePicker");
        });
    }

    /**
     * Sends the driver id with selDate three ways: as is, and as date_from and date_to, which are
     * made by Helper.appendTime with 1 and 2 and then passed through Helper.getServerTime. A
     * progress dialog covers the call and is hidden in both callbacks.
     */
    private void getHistory() {
        String startDate = Helper.getServerTime(Helper.appendTime(selDate, 1));
        String endDate = Helper.getServerTime(Helper.appendTime(selDate, 2));
        Map<String, String> param = new HashMap<>();
        param.put("driver_id", myPreferences.getDriverId());
        param.put("date", selDate);
        param.put("date_from", startDate);
        param.put("date_to", endDate);
        ApiInterface apiInterface = ApiClient.getApiClient().create(ApiInterface.class);
        Helper.showProgressDialog(context);
        apiInterface.driverLoginHistory(param).enqueue(new Callback<HistoryResponse>() {
            @Override
            public void onResponse(Call<HistoryResponse> call, Response<HistoryResponse> response) {
                try {
                    HistoryResponse historyResponse = response.body();
                    // On a null body or a success value other than 1, both the list and the total
                    // label keep their previous values.
                    if (historyResponse != null && historyResponse.getSuccess() == 1) {
                        loginHistory.clear();
                        List<JsonObject> results = historyResponse.getResult();
                        Gson gson = new Gson();
                        for (int i = 0; i < results.size(); i++) {
                            LoginHistoryBean obj = gson.fromJson(results.get(i), LoginHistoryBean.class);
                            loginHistory.add(obj);
                        }
                        // Fills the shift login time string with the total from the response.
                        loginTime.setText(getString(R.string.shift_login_time_text, historyResponse.getTotal()));
                        loginHistoryAdapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs after the try/catch, so a parsing error still closes the dialog.
                Helper.hideProgressDialog();
            }

            @Override
            public void onFailure(Call<HistoryResponse> call, Throwable t) {
                t.printStackTrace();
                Helper.showToast(context, R.string.error_server_text);
                Helper.hideProgressDialog();
            }
        });
    }

    /**
     * Stores the picked day and reloads at once. monthOfYear is 0-based, so 11 becomes mMonth 12.
     */
    private final DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
            mDate = dayOfMonth;
            mMonth = monthOfYear + 1;
            mYear = year;
            selDate = year + "-" + pad(monthOfYear + 1) + "-" + pad(dayOfMonth);
            Log.i("Date: ", selDate);
            selectedDate.setText(selDate);
            getHistory();
        }
    };

    /**
     * Pads a day or month to two digits: 7 gives "07" and 10 stays "10".
     */
    private static String pad(int c) {
        if (c >= 10) {
            return String.valueOf(c);
        } else {
            return "0" + String.valueOf(c);
        }
    }
}
