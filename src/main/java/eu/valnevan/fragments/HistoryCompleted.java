/*
 * Fetches the driver's trip history with trip_type "1", shows each returned record in a ListView,
 * and opens DailyOrderHistory for a tapped row. onActivityCreated binds an adapter over the trips
 * list and calls getHistory. Its asynchronous callback clears, refills and notifies that same
 * list. A progress dialog covers the request and is hidden on every outcome.
 */
package eu.valnevan.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import eu.valnevan.activities.DailyOrderHistory;
import eu.valnevan.adapter.CompletedHistoryAdapter;
import eu.valnevan.bean.TripCompleteBean;
import eu.valnevan.driver.R;
import eu.valnevan.rest.ApiClient;
import eu.valnevan.rest.ApiInterface;
import eu.valnevan.rest.response.HistoryResponse;
import eu.valnevan.utils.Helper;
import eu.valnevan.utils.MyPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HistoryCompleted extends Fragment {

    private Context context;

    private View view;

    private MyPreferences myPreferences;

    /**
     * Shared with the adapter, so rows and list indices match, which the click handler relies on.
     */
    private ArrayList<TripCompleteBean> trips;

    private CompletedHistoryAdapter completedHistoryAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_completed_orders, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        context = getActivity();
        view = getView();

        myPreferences = new MyPreferences(context);
        trips = new ArrayList<>();
        completedHistoryAdapter = new CompletedHistoryAdapter(context, trips);

        final ListView listView = (ListView) view.findViewById(R.id.listViewCompleted);
        // Shown while trips is empty: before the response arrives, after a failure, or when no
        // records come back.
        listView.setEmptyView(view.findViewById(R.id.empty));
        listView.setAdapter(completedHistoryAdapter);

        getHistory();

        // position indexes trips directly because this list view gets no header rows here.
        listView.setOnItemClickListener((parent, itemView, position, id) -> {
            Intent intent = new Intent(context, DailyOrderHistory.class);
            intent.putExtra("date", trips.get(position).getDate());
            // Concatenating with an empty string turns the trip count into a String extra.
            intent.putExtra("count", "" + trips.get(position).getTripsCount());
            startActivityForResult(intent, 112);
        });
    }

    private void getHistory() {

        Map<String, String> mapData = new HashMap<>();
        mapData.put("driver_id", myPreferences.getDriverId());
        // The only request difference from HistoryCancelled, which sends "3".
        mapData.put("trip_type", "1");

        ApiInterface apiInterface = ApiClient.getApiClient().create(ApiInterface.class);

        // Shown before enqueue; both callbacks hide it.
        Helper.showProgressDialog(context);

        apiInterface.driverTripsHistory(mapData).enqueue(new Callback<HistoryResponse>() {
            @Override
            public void onResponse(Call<HistoryResponse> call, Response<HistoryResponse> response) {
                try {
                    HistoryResponse historyResponse = response.body();
                    // A null body or a success value other than 1 leaves the current rows and
                    // shows no message.
                    if (historyResponse != null && historyResponse.getSuccess() == 1) {

                        // Cleared before refilling so a reload does not duplicate rows.
                        trips.clear();

                        List<JsonObject> list = historyResponse.getResult();

                        Gson gson = new Gson();

                        for (int i = 0; i < list.size(); i++) {
                            TripCompleteBean tripCompleteBean
                                    = gson.fromJson(list.get(i), TripCompleteBean.class);
                            trips.add(tripCompleteBean);
                        }

                        completedHistoryAdapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    // A parse error is printed; the dialog is still hidden below.
                    e.printStackTrace();
                }
                Helper.hideProgressDialog();
            }

            @Override
            public void onFailure(Call<HistoryResponse> call, Throwable t) {
                t.printStackTrace();
                // Transport failures show the server-error toast; the list keeps its earlier rows.
                Helper.showToast(context, R.string.error_server_text);
                Helper.hideProgressDialog();
            }
        });
    }
}
