/*
 * Shows a driver's earnings history for a date range in a list. onActivityCreated seeds the start
 * and end dates from Helper.getCalculatedDate, shows them in two text views, binds an adapter to
 * an empty list and loads the first results. The refresh icon reloads using whatever range is
 * current. The two date pickers only rewrite the shared date fields and labels, so a new range
 * reaches the server only on the next refresh. getHistory sends the range to the earnings endpoint
 * and, on success, replaces the list contents in place, so the adapter that was bound once keeps
 * showing the latest data.
 */
package eu.valnevan.fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import eu.valnevan.adapter.EarningsHistoryAdapter;
import eu.valnevan.bean.EarningsHistoryBean;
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

public class HistoryEarnings extends Fragment {

    private View view;
    private Context context;
    /**
     * Calendar returned by Helper.getCalculatedDate(-1); it seeds the end date and is the latest
     * date either picker allows.
     */
    private Calendar now;
    /**
     * Day, 1-based month and year of the start (s) and end (e) dates; they reopen each picker on
     * the last chosen date.
     */
    private int sDate, sMonth, sYear, eDate, eMonth, eYear;
    /**
     * year-MM-dd strings built with pad; these, not the int fields, are what getHistory sends.
     */
    private String startDate, endDate;
    private MyPreferences myPreferences;
    private TextView startDateTextView, endDateTextView;
    private DatePickerDialog startDateDialog, endDateDialog;
    private EarningsHistoryAdapter earningsHistoryAdapter;
    /**
     * Backing list handed to the adapter; it is only cleared and refilled, never replaced, so the
     * adapter keeps seeing it.
     */
    private ArrayList<EarningsHistoryBean> earningsHistoryList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_earnings_history, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getActivity();

        view = getView();
        now = Helper.getCalculatedDate(-1);
        eDate = now.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH is 0-based, so January gives 0, eMonth 1, and pad prints it as "01".
        eMonth = now.get(Calendar.MONTH) + 1;
        eYear = now.get(Calendar.YEAR);
        sDate = eDate;
        sMonth = eMonth;
        sYear = eYear;
        // Start and end begin as the same day. The start is then moved back using
        // getCalculatedDate(-16); if that throws before the string is rebuilt, startDate stays
        // equal to endDate.
        startDate = eYear + "-" + pad(eMonth) + "-" + pad(eDate);
        endDate = startDate;
        try {
            Calendar calculatedDate = Helper.getCalculatedDate(-16);
            sDate = calculatedDate.get(Calendar.DAY_OF_MONTH);
            sMonth = calculatedDate.get(Calendar.MONTH) + 1;
            sYear = calculatedDate.get(Calendar.YEAR);
            startDate = sYear + "-" + pad(sMonth) + "-" + pad(sDate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Must exist before getHistory below, which reads the driver id from it.
        myPreferences = new MyPreferences(context);

        startDateTextView = view.findViewById(R.id.valStartDateGty);
        endDateTextView = view.findViewById(R.id.valEndDateGty);
        startDateTextView.setText(startDate);
        endDateTextView.setText(endDate);
        earningsHistoryList = new ArrayList<>();
        // The adapter gets the same list instance that getHistory later refills.
        earningsHistoryAdapter = new EarningsHistoryAdapter(context, earningsHistoryList);
        ListView lv = view.findViewById(R.id.listViewEarnings);
        // While the list has no rows, the R.id.empty view shows in its place.
        lv.setEmptyView(view.findViewById(R.id.empty));
        lv.setAdapter(earningsHistoryAdapter);
        // Loads the initial range once the list, adapter and preferences are ready.
        getHistory();
        ImageView refresh = view.findViewById(R.id.imgRefreshGty);
        refresh.setVisibility(View.VISIBLE);
        refresh.setOnClickListener(view -> getHistory());

        startDateTextView.setEnabled(true);
        startDateTextView.setClickable(true);
        endDateTextView.setEnabled(true);
        endDateTextView.setClickable(true);
        // sMonth/eMonth are 1-based, the picker expects a 0-based month
        startDateTextView.setOnClickListener(v -> {
            startDateDialog = DatePickerDialog.newInstance(startDateSetListener, sYear, sMonth - 1, sDate);
            // Neither dialog lets a date after now be picked.
            startDateDialog.setMaxDate(now);
            startDateDialog.show(getFragmentManager(), "StartDatePicker");
        });
        endDateTextView.setOnClickListener(v -> {
            endDateDialog = DatePickerDialog.newInstance(endDateSetListener, eYear, eMonth - 1, eDate);
            endDateDialog.setMaxDate(now);
            endDateDialog.show(getFragmentManager(), "EndDatePicker");
        });
    }

    /**
     * Queries the earnings history for startDate to endDate. Each date gets a time through
     * Helper.appendTime (1 for the start, 2 for the end) and is passed through
     * Helper.getServerTime before being sent with the driver id. A progress dialog is shown before
     * the call and hidden in both callbacks.
     */
    private void getHistory() {
        Map<String, String> param = new HashMap<>();
        param.put("driver_id", myPreferences.getDriverId());

        String startDateWithTime = Helper.appendTime(startDate, 1);
        String endDateWithTime = Helper.appendTime(endDate, 2);
        param.put("start_date", Helper.getServerTime(startDateWithTime));
        param.put("end_date", Helper.getServerTime(endDateWithTime));
        ApiInterface apiInterface = ApiClient.getApiClient().create(ApiInterface.class);
        Helper.showProgressDialog(context);
        apiInterface.driverEarningsHistory(param).enqueue(new Callback<HistoryResponse>() {
            @Override
            public void onResponse(Call<HistoryResponse> call, Response<HistoryResponse> response) {
                try {
                    HistoryResponse historyResponse = response.body();
                    // A null body or a success value other than 1 leaves the rows already shown
                    // unchanged.
                    if (historyResponse != null && historyResponse.getSuccess() == 1) {
                        // Clearing first keeps a refresh from appending duplicates of the earlier
                        // rows.
                        earningsHistoryList.clear();
                        List<JsonObject> results = historyResponse.getResult();
                        Gson gson = new Gson();
                        for (int i = 0; i < results.size(); i++) {
                            // Gson maps each result object field by field onto an
                            // EarningsHistoryBean.
                            EarningsHistoryBean obj = gson.fromJson(results.get(i), EarningsHistoryBean.class);
                            earningsHistoryList.add(obj);
                        }
                        earningsHistoryAdapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Sits after the try/catch, so the dialog closes even when parsing throws.
                Helper.hideProgressDialog();
            }

            @Override
            public void onFailure(Call<HistoryResponse> call, Throwable t) {
                t.printStackTrace();
                // Network or conversion failures land here, and the list keeps its old rows.
                Helper.showToast(context, R.string.error_server_text);
                Helper.hideProgressDialog();
            }
        });
    }

    /**
     * Updates only the start fields and label; the new range is fetched when refresh is tapped.
     * monthOfYear arrives 0-based, so 4 for May becomes sMonth 5 and "05".
     */
    private final DatePickerDialog.OnDateSetListener startDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
            sDate = dayOfMonth;
            sMonth = monthOfYear + 1;
            sYear = year;
            startDate = year + "-" + pad(monthOfYear + 1) + "-" + pad(dayOfMonth);
            Log.i("Start Date: ", startDate);
            startDateTextView.setText(startDate);
        }
    };
    /**
     * Works like the start listener but for the end fields, and it also does not reload the list.
     */
    private final DatePickerDialog.OnDateSetListener endDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
            eDate = dayOfMonth;
            eMonth = monthOfYear + 1;
            eYear = year;
            endDate = year + "-" + pad(monthOfYear + 1) + "-" + pad(dayOfMonth);
            Log.i("End Date: ", endDate);
            endDateTextView.setText(endDate);
        }
    };

    /**
     * Left-pads a day or month to two digits: 3 gives "03" and 12 stays "12". Callers pass months
     * 1 to 12 and days 1 to 31, so the result is always two characters.
     */
    private static String pad(int c) {
        if (c >= 10) {
            return String.valueOf(c);
        } else {
            return "0" + String.valueOf(c);
        }
    }
}
