/*
 * Shows earnings figures for one year, month and billing cycle. onActivityCreated starts from
 * today's year and month and the stored billing cycle whose day range holds today, then requests
 * the figures. Tapping the year, month or cycle text opens a single-choice dialog that only
 * changes the selection; the refresh image sends a new request with it. getHistory posts the
 * selection. Its callback fills the text views from the first result object, colors the credit,
 * toggles the details button and keeps the parsed object in result for the details screen.
 */
package eu.valnevan.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import eu.valnevan.activities.PaymentDetails;
import eu.valnevan.bean.BillingCycleBean;
import eu.valnevan.bean.EarningsHistoryBean;
import eu.valnevan.db.LocalStoreHelper;
import eu.valnevan.driver.R;
import eu.valnevan.rest.ApiClient;
import eu.valnevan.rest.ApiInterface;
import eu.valnevan.rest.response.HistoryResponse;
import eu.valnevan.utils.Constant;
import eu.valnevan.utils.Helper;
import eu.valnevan.utils.MyPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * <h>HistoryCycle class</h>
 * <p>
 * This class is responsible for showing driver's earned money and credited money
 * for a selected billing cycle.
 * </p>
 **/
public class HistoryCycle extends Fragment {

    private Context context;

    private MyPreferences myPreferences;

    private
    TextView tvTrips, tvTripsAmount, tvPenaltyAmount, tvYear, tvMonth, tvCycle, tvReceivedAmount,
            tvCreditAmount, tvEarningsAmount, tvOutzoneAmount, tvNoRecords;

    private ScrollView layoutRecords;

    private Button btnShowDetails;

    private View view;

    /**
     * Set each time a response's first record parses; null before that.
     */
    private EarningsHistoryBean result;

    /**
     * sYear is the calendar year, sMonth the zero-based month as Calendar gives it (0 is January),
     * and sCycle an index into both cyclesList and cycles.
     */
    private int sYear, sMonth, sCycle;

    /**
     * years holds labels from "2017" through the current year; cycles holds display labels, one
     * per stored billing cycle.
     */
    private List<String> years, cycles;

    private List<BillingCycleBean> cyclesList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_cycle_history, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        context = getActivity();
        view = getView();

        Calendar calendar = Calendar.getInstance();
        sMonth = calendar.get(Calendar.MONTH);
        sYear = calendar.get(Calendar.YEAR);
        myPreferences = new MyPreferences(context);

        tvYear = view.findViewById(R.id.valYearEG);
        tvMonth = view.findViewById(R.id.valMonthEG);
        tvCycle = view.findViewById(R.id.valCycleEG);
        tvTrips = view.findViewById(R.id.valTripsEG);
        tvTripsAmount = view.findViewById(R.id.valTripsAmtEG);
        tvEarningsAmount = view.findViewById(R.id.valOwnerEG);
        tvReceivedAmount = view.findViewById(R.id.valReceivedEG);
        tvPenaltyAmount = view.findViewById(R.id.valPenaltyEG);
        tvOutzoneAmount = view.findViewById(R.id.valOutzoneEG);
        tvCreditAmount = view.findViewById(R.id.valCreditEG);
        tvNoRecords = view.findViewById(R.id.txtEmptyEG);
        layoutRecords = view.findViewById(R.id.layoutTitlesEG);
        btnShowDetails = view.findViewById(R.id.btnShowDetailsEG);

        tvYear.setText(sYear + "");

        String[] months = getResources().getStringArray(R.array.months);
        // The months array is indexed by the zero-based month, so it needs twelve entries in
        // calendar order.
        tvMonth.setText(months[calendar.get(Calendar.MONTH)]);
        years = new ArrayList<>();

        for (int i = 2017; i <= sYear; i++) {
            years.add(String.valueOf(i));
        }

        // Show only as many cycle names as there are stored billing cycles
        cyclesList = LocalStoreHelper.getInstance(context).fetchBillingCycles();
        cycles = Arrays.asList(getResources().getStringArray(R.array.cycles));
        // Requires at least one stored cycle and no more stored cycles than labels; otherwise
        // subList or get(0) throws.
        cycles = cycles.subList(0, cyclesList.size());
        tvCycle.setText(cycles.get(0));
        // The first cycle stays selected when today falls in no stored range.
        sCycle = 0;
        // The cycle whose start and end days hold today is selected.
        for(int i = 0; i < cyclesList.size(); i++) {
            // Bounds are inclusive and the loop does not stop at a match. With ranges 1-15 and
            // 16-31, day 15 picks index 0 and day 16 index 1; if ranges overlapped, the last
            // matching one would win.
            if(calendar.get(Calendar.DAY_OF_MONTH) >= cyclesList.get(i).getStart()
                    && calendar.get(Calendar.DAY_OF_MONTH) <= cyclesList.get(i).getEnd()){
                tvCycle.setText(cycles.get(i));
                sCycle = i;
            }
        }

        getHistory();

        ImageView imgRefresh = view.findViewById(R.id.imgRefreshEG);
        imgRefresh.setOnClickListener(v -> getHistory());

        // The dialogs change only the selection; nothing is fetched until the refresh image is
        // tapped.
        tvYear.setOnClickListener(v -> showYearDialog());
        tvMonth.setOnClickListener(v -> showMonthDialog());
        tvCycle.setOnClickListener(v -> showCycleDialog());

        btnShowDetails.setOnClickListener(v -> {
            Intent intent = new Intent(context, PaymentDetails.class);
            // result goes as JSON in the "data" extra; before any response parses it is null and
            // Gson writes "null".
            intent.putExtra("data", new Gson().toJson(result));
            startActivity(intent);
        });
    }

    private void showYearDialog() {
        try {
            // indexOf returns -1 if sYear is not listed, and the dialog then opens with nothing
            // checked.
            int position = years.indexOf("" + sYear);

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.year_text);
            builder.setSingleChoiceItems(years.toArray(new String[0]), position, (dialog, pos) -> {
                dialog.dismiss();
                // The label is parsed back to an int so getHistory sends the chosen year.
                sYear = Integer.parseInt(years.get(pos));
                tvYear.setText(years.get(pos));

            });
            builder.setNegativeButton(R.string.cancel_text, null);
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showMonthDialog() {
        try {
            // Read from the same resource the dialog shows, so pos maps to the label it displays.
            final List<String> months = Arrays.asList(getResources().getStringArray(R.array.months));

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.month_text);
            builder.setSingleChoiceItems(R.array.months, sMonth, (dialog, pos) -> {
                dialog.dismiss();
                sMonth = pos;
                tvMonth.setText(months.get(pos));
            });
            builder.setNegativeButton(R.string.cancel_text, null);
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showCycleDialog() {
        try {
            // Built once so the labels shown and the one written on pick come from the same array.
            final String[] cyclesArray = cycles.toArray(new String[0]);

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.cycle_text);
            builder.setSingleChoiceItems(cyclesArray, sCycle, (dialog, pos) -> {
                dialog.dismiss();
                sCycle = pos;
                tvCycle.setText(cyclesArray[pos]);
            });
            builder.setNegativeButton(R.string.cancel_text, null);
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getHistory() {

        Map<String, String> mapData = new HashMap<>();
        mapData.put("driver_id", myPreferences.getDriverId());
        mapData.put("year", String.valueOf(sYear));
        mapData.put("month", String.valueOf(sMonth + 1)); // Month starts from 0 - January
        // The server gets the stored cycle's id, not its position in the list.
        mapData.put("cycle", String.valueOf(cyclesList.get(sCycle).getId()));

        ApiInterface apiInterface = ApiClient.getApiClient().create(ApiInterface.class);

        Helper.showProgressDialog(context);

        apiInterface.driverEarningsHistoryCycle(mapData).enqueue(new Callback<HistoryResponse>() {
            @Override
            public void onResponse(Call<HistoryResponse> call, Response<HistoryResponse> response) {

                // Start from the no-records state; only a fully handled success switches to the
                // figures, so any other outcome hides them.
                tvNoRecords.setVisibility(View.VISIBLE);
                layoutRecords.setVisibility(View.GONE);

                try {
                    HistoryResponse historyResponse = response.body();
                    if (historyResponse != null && historyResponse.getSuccess() == 1) {

                        List<JsonObject> list = historyResponse.getResult();
                        Gson gson = new Gson();
                        // Only the first record is used; an empty result throws here and ends in
                        // the server-error toast below.
                        result = gson.fromJson(list.get(0), EarningsHistoryBean.class);

                        tvTrips.setText(result.getTrips() +"");
                        // Amounts are shown as returned, with Constant.CURRENCY in front.
                        tvTripsAmount.setText(Constant.CURRENCY + result.getTripsAmount());
                        tvEarningsAmount.setText(Constant.CURRENCY + result.getOwner());
                        tvReceivedAmount.setText(Constant.CURRENCY + result.getReceived());
                        tvCreditAmount.setText(Constant.CURRENCY + result.getCredit());
                        tvPenaltyAmount.setText(Constant.CURRENCY + result.getPenalty());
                        tvOutzoneAmount.setText(Constant.CURRENCY + result.getFuelCharges());

                        // A positive credit shows in the danger color. Zero or negative shows in
                        // the success color. The text may carry a decimal comma.
                        if (Double.parseDouble(result.getCredit().replace(',', '.')) > 0) {
                            // For example "12,50" becomes 12.5 and takes this branch, while "0,00"
                            // becomes 0.0 and takes the else branch. Text that is not a number
                            // throws and reaches the catch.
                            tvCreditAmount.setTextColor(getResources().getColor(R.color.colorDanger));
                        } else {
                            tvCreditAmount.setTextColor(getResources().getColor(R.color.colorSuccess));
                        }

                        // The details button shows only when the list exists and is non-empty;
                        // PaymentDetails gets the details through result.
                        if (result.getDetails() != null && result.getDetails().size() > 0) {
                            btnShowDetails.setVisibility(View.VISIBLE);
                        } else {
                            btnShowDetails.setVisibility(View.GONE);
                        }

                        tvNoRecords.setVisibility(View.GONE);
                        layoutRecords.setVisibility(View.VISIBLE);
                    } else {
                        // A null body or a success value other than 1 shows a toast and keeps the
                        // no-records view.
                        Helper.showToast(context, R.string.no_records_found_msg);
                    }
                } catch (Exception e) {
                    // Parse errors keep the no-records view even if some text views were already
                    // filled, and are reported as a server error.
                    e.printStackTrace();
                    Helper.showToast(context, R.string.error_server_text);
                }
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
}
