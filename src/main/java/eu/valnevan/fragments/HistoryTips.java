/*
 * Shows a driver's tips for one calendar day, starting with today, along with a weekly tips figure
 * from the same reply. onActivityCreated sets up the date fields, the labels, the list and its
 * adapter, then loads today. Picking another day in the date picker stores it in mYear, mMonth,
 * mDate and selDate and calls getHistory again. getHistory posts the driver id and the chosen day,
 * and a successful reply replaces the rows in tipHistory and sets both totals. The label and the
 * request both read selDate, a zero-padded year-month-day string.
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

import eu.valnevan.adapter.TipHistoryAdapter;
import eu.valnevan.bean.TipHistoryBean;
import eu.valnevan.driver.R;
import eu.valnevan.rest.ApiClient;
import eu.valnevan.rest.ApiInterface;
import eu.valnevan.rest.response.HistoryResponse;
import eu.valnevan.utils.Constant;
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

public class HistoryTips extends Fragment {
    private Context context;
    private View v;
    private MyPreferences mPrefs;
    private ArrayList<TipHistoryBean> tipHistory;
    private TipHistoryAdapter tipHistoryAdapter;
    /**
     * Day, zero-based month and year of the last choice, so the picker reopens where the driver
     * left it.
     */
    private int mDate, mMonth, mYear;
    /**
     * Set once when the activity is created, and used as the picker's upper limit so no later day
     * can be chosen.
     */
    private Calendar now;
    private String selDate;
    private DatePickerDialog datePickerDialog;
    /**
     * totalToday shows the tips for the chosen day here; totalWeek shows the weekly figure.
     */
    private TextView totalToday, totalWeek, selectedDate;
    /**
     * mDateSetListener is read only on a click, after all fields are initialised, so its later
     * declaration does not matter.
     */
    private View.OnClickListener clickListener = view -> {
        datePickerDialog = DatePickerDialog.newInstance(this.mDateSetListener, mYear, mMonth, mDate);
        datePickerDialog.setMaxDate(now);
        datePickerDialog.show(getFragmentManager(), "DatePicker");
    };
    private final DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePickerDialog datePickerDialog, int year, int monthOfYear, int dayOfMonth) {
            mDate = dayOfMonth;
            mMonth = monthOfYear;
            mYear = year;

            // The +1 turns the picker's zero-based month into a calendar month, so monthOfYear 11
            // with dayOfMonth 9 ends in "-12-09".
            selDate = year + "-" + pad(monthOfYear + 1) + "-" + pad(dayOfMonth);
            Log.i("Date: ", selDate);
            selectedDate.setText(selDate);
            // Called after selDate is updated, because the request is built from it.
            getHistory();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_tips_history, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getActivity();
        v = getView();

        now = Calendar.getInstance();
        // Same format the picker callback produces, so the first load and later loads send the
        // same shape of date.
        selDate = now.get(Calendar.YEAR) + "-" + pad(now.get(Calendar.MONTH) + 1) + "-" + pad(now.get(Calendar.DAY_OF_MONTH));
        mDate = now.get(Calendar.DAY_OF_MONTH);
        mMonth = now.get(Calendar.MONTH);
        mYear = now.get(Calendar.YEAR);
        mPrefs = new MyPreferences(context);

        Button selectButton = v.findViewById(R.id.select_date_btn);
        selectedDate = v.findViewById(R.id.select_date_tv);
        totalToday = v.findViewById(R.id.tot_penalty_tv);
        // Both totals start at zero and keep that text until a reply reports success.
        totalToday.setText(getString(R.string.today_tips_text, Constant.CURRENCY, "0"));
        totalWeek = v.findViewById(R.id.tot_penalty_week_tv);
        totalWeek.setText(getString(R.string.total_tips_week_text, Constant.CURRENCY, "0"));
        selectedDate.setText(selDate);

        // The adapter is given this list, and the list is only cleared and refilled in place, so
        // notifyDataSetChanged reflects its contents.
        tipHistory = new ArrayList<>();
        tipHistoryAdapter = new TipHistoryAdapter(context, tipHistory);

        ListView listView = v.findViewById(R.id.listViewCompleted);
        // The empty view appears whenever the adapter has no rows, including before the first
        // reply arrives.
        listView.setEmptyView(v.findViewById(R.id.empty));
        listView.setAdapter(tipHistoryAdapter);

        // Runs only after the preferences, context and views above exist, because getHistory
        // depends on all three.
        getHistory();
        selectButton.setOnClickListener(clickListener);
    }

    private void getHistory() {
        // Helper.appendTime with 1 and with 2 derives two bounds from the chosen day, each passed
        // through Helper.getServerTime before being sent as date_from and date_to.
        String startTime = Helper.appendTime(selDate, 1);
        startTime = Helper.getServerTime(startTime);
        String endTime = Helper.appendTime(selDate, 2);
        endTime = Helper.getServerTime(endTime);

        Map<String, String> input = new HashMap<>();
        input.put("driver_id", mPrefs.getDriverId());
        input.put("date", selDate);
        input.put("date_from", startTime);
        input.put("date_to", endTime);

        ApiInterface api = ApiClient.getApiClient().create(ApiInterface.class);
        // Hidden again at the end of onResponse and in onFailure.
        Helper.showProgressDialog(context);

        api.driverTipsHistory(input).enqueue(new Callback<HistoryResponse>() {
            @Override
            public void onResponse(Call<HistoryResponse> call, Response<HistoryResponse> response) {
                HistoryResponse historyResponse = response.body();

                // A null body, or a success value other than 1, skips the update, so the previous
                // rows and totals remain.
                if (historyResponse != null && historyResponse.getSuccess() == 1) {
                    try {
                        // Emptied first so one day's tips replace the last day's rather than
                        // piling up.
                        tipHistory.clear();

                        List<JsonObject> results = historyResponse.getResult();
                        Gson gson = new Gson();
                        for (int i = 0; i < results.size(); i++) {
                            // Gson maps each JSON object of the result onto a TipHistoryBean.
                            TipHistoryBean tip = gson.fromJson(results.get(i), TipHistoryBean.class);
                            tipHistory.add(tip);
                        }

                        totalToday.setText(getString(R.string.today_tips_text, Constant.CURRENCY, historyResponse.getTotal()));
                        // The weekly figure comes from getWeek on the same reply, while the daily
                        // one comes from getTotal.
                        totalWeek.setText(getString(R.string.total_tips_week_text, Constant.CURRENCY, historyResponse.getWeek()));
                        tipHistoryAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        // A failure while mapping or updating is only printed, and the dialog is
                        // still hidden below.
                        e.printStackTrace();
                    }
                }

                Helper.hideProgressDialog();
            }

            @Override
            public void onFailure(Call<HistoryResponse> call, Throwable t) {
                t.printStackTrace();
                // On a network or conversion failure the driver sees a toast, and the rows shown
                // stay unchanged.
                Helper.showToast(context, R.string.error_server_text);
                Helper.hideProgressDialog();
            }
        });
    }

    /**
     * Adds a leading zero below 10, so 4 becomes "04" and 10 stays "10".
     */
    private static String pad(int c) {
        if (c >= 10)
            return String.valueOf(c);
        else
            return "0" + String.valueOf(c);
    }
}
