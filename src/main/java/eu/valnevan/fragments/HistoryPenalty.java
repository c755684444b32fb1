/*
 * Shows a driver's penalties for one calendar day, starting with today, and offers a date picker
 * for choosing an earlier day. onActivityCreated builds the state, views and adapter, then loads
 * today. Each date chosen in the picker updates mYear, mMonth, mDate and selDate and loads again.
 * getHistory sends the driver id and the chosen day to the server, and on a successful reply it
 * refills penaltyHistory and the total label. selDate is a zero-padded year-month-day string, and
 * both the label and the request are built from it.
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

import eu.valnevan.adapter.PenaltyHistoryAdapter;
import eu.valnevan.bean.PenaltyHistoryBean;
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

public class HistoryPenalty extends Fragment {
    private Context context;
    private View v;
    private MyPreferences mPrefs;
    private ArrayList<PenaltyHistoryBean> penaltyHistory;
    private PenaltyHistoryAdapter penaltyHistoryAdapter;
    /**
     * Last chosen day, zero-based month and year, used to reopen the picker on that same day.
     */
    private int mDate, mMonth, mYear;
    /**
     * Captured once in onActivityCreated, so the picker cannot go past the day and time the screen
     * was set up.
     */
    private Calendar now;
    private String selDate;
    private DatePickerDialog datePickerDialog;
    private TextView totalPenalty, selectedDate;
    /**
     * The lambda reads mDateSetListener only when clicked, after every field is initialised, so
     * declaring the listener below it is harmless.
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

            // monthOfYear is zero-based, hence the +1, so monthOfYear 2 with dayOfMonth 5 ends in
            // "-03-05".
            selDate = year + "-" + pad(monthOfYear + 1) + "-" + pad(dayOfMonth);
            Log.i("Date: ", selDate);
            selectedDate.setText(selDate);
            // getHistory reads selDate, so selDate must be assigned before this call.
            getHistory();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_penalty_history, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getActivity();
        v = getView();

        now = Calendar.getInstance();
        // Built the same way as in the picker callback, so the first request uses the same format
        // as later ones.
        selDate = now.get(Calendar.YEAR) + "-" + pad(now.get(Calendar.MONTH) + 1) + "-" + pad(now.get(Calendar.DAY_OF_MONTH));
        mDate = now.get(Calendar.DAY_OF_MONTH);
        mMonth = now.get(Calendar.MONTH);
        mYear = now.get(Calendar.YEAR);
        mPrefs = new MyPreferences(context);

        Button selectButton = v.findViewById(R.id.select_date_btn);
        selectedDate = v.findViewById(R.id.select_date_tv);
        totalPenalty = v.findViewById(R.id.tot_penalty_tv);
        // Placeholder until a successful reply, and it stays if none ever arrives.
        totalPenalty.setText(Constant.CURRENCY+"0");
        selectedDate.setText(selDate);

        // The adapter gets this list, and the list is only cleared and refilled, never reassigned,
        // so notifyDataSetChanged sees the new rows.
        penaltyHistory = new ArrayList<>();
        penaltyHistoryAdapter = new PenaltyHistoryAdapter(context, penaltyHistory);

        ListView listView = v.findViewById(R.id.listViewCompleted);
        listView.setEmptyView(v.findViewById(R.id.empty));
        listView.setAdapter(penaltyHistoryAdapter);

        // Must come after the setup above, because getHistory uses mPrefs, context and the views
        // assigned there.
        getHistory();
        selectButton.setOnClickListener(clickListener);
    }

    private void getHistory() {
        // Helper.appendTime with 1 and with 2 turns the chosen day into two bounds, each passed
        // through Helper.getServerTime, and they are sent as date_from and date_to next to the
        // plain date.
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
        // Both callbacks hide this dialog on every path, even when parsing throws.
        Helper.showProgressDialog(context);

        api.driverPenaltyHistory(input).enqueue(new Callback<HistoryResponse>() {
            @Override
            public void onResponse(Call<HistoryResponse> call, Response<HistoryResponse> response) {
                try {
                    HistoryResponse historyResponse = response.body();

                    // A null body, or a success value other than 1, leaves the previous day's rows
                    // and total on screen.
                    if (historyResponse != null && historyResponse.getSuccess() == 1) {
                        // Cleared first so the new day's rows replace the old ones instead of
                        // adding to them.
                        penaltyHistory.clear();

                        List<JsonObject> results = historyResponse.getResult();
                        Gson gson = new Gson();
                        for (int i = 0; i < results.size(); i++) {
                            // Gson maps each JSON object in the result onto a PenaltyHistoryBean.
                            PenaltyHistoryBean penalty = gson.fromJson(results.get(i), PenaltyHistoryBean.class);
                            penaltyHistory.add(penalty);
                        }

                        totalPenalty.setText(getString(R.string.total_penalty_text, Constant.CURRENCY, historyResponse.getTotal()));
                        penaltyHistoryAdapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    // Errors while parsing or filling are only printed, and the dialog is still
                    // hidden below.
                    e.printStackTrace();
                }
                Helper.hideProgressDialog();
            }

            @Override
            public void onFailure(Call<HistoryResponse> call, Throwable t) {
                t.printStackTrace();
                // A network or conversion failure shows a toast, and the list keeps its old rows.
                Helper.showToast(context, R.string.error_server_text);
                Helper.hideProgressDialog();
            }
        });
    }

    /**
     * Pads one-digit values with a leading zero, so 7 gives "07" and 12 stays "12".
     */
    private static String pad(int c) {
        if (c >= 10)
            return String.valueOf(c);
        else
            return "0" + String.valueOf(c);
    }
}
