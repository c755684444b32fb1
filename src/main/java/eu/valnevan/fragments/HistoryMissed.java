/*
 * Lists the driver's missed trips, where each entry carries a date, a missed count and a list of
 * details. onActivityCreated binds an adapter to an empty list and fetches once. Tapping a row
 * opens a dialog whose list is backed by the inner MissedDetailAdapter over that row's details.
 * The fetched trips list is shared by the main adapter and the click handler, which reads the
 * clicked position from it.
 */
package eu.valnevan.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import eu.valnevan.adapter.MissedHistoryAdapter;
import eu.valnevan.bean.TripMissedBean;
import eu.valnevan.bean.TripMissedDetailBean;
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

public class HistoryMissed extends Fragment {

    private View view;
    private Context context;
    private MyPreferences myPreferences;
    private MissedHistoryAdapter missedHistoryAdapter;
    /**
     * getHistory fills this list and the click handler indexes it by list position, so its order
     * must match what the adapter shows.
     */
    private ArrayList<TripMissedBean> trips;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_missed_orders, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getActivity();
        view = getView();
        myPreferences = new MyPreferences(context);

        trips = new ArrayList<>();
        missedHistoryAdapter = new MissedHistoryAdapter(context, trips);
        ListView lv = view.findViewById(R.id.listViewMissed);
        // The empty view shows until trips has rows.
        lv.setEmptyView(view.findViewById(R.id.empty));
        lv.setAdapter(missedHistoryAdapter);
        // Runs after myPreferences is built, because it reads the driver id.
        getHistory();
        lv.setOnItemClickListener((parent, view, position, id) -> {
            // The position comes from the same list the adapter shows, so it indexes trips
            // directly.
            ArrayList<TripMissedDetailBean> missedDetails = trips.get(position).getMissedDetail();
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Without an inflater no dialog is shown and the tap does nothing.
            if (inflater == null)
                return;
            // Inflated with no parent because the AlertDialog becomes its container through
            // setView.
            @SuppressLint("InflateParams") final View dialogView = inflater.inflate(R.layout.item_missed_details, null);
            ListView detailListView = dialogView.findViewById(R.id.listViewMissedDetails);
            // The row's date is passed along because each detail row only carries a time, and the
            // adapter joins the two.
            MissedDetailAdapter adapter = new MissedDetailAdapter(context, missedDetails, trips.get(position).getDate());
            detailListView.setAdapter(adapter);
            // The title is the date followed by the missed count in parentheses, so an entry with
            // 3 misses ends in "(3)".
            builder.setTitle(trips.get(position).getDate() + " (" + trips.get(position).getMissedCount() + ")");
            builder.setPositiveButton(R.string.ok_text, (dialog, which) -> dialog.dismiss());
            builder.setView(dialogView);
            AlertDialog alert = builder.create();
            alert.show();
        });
    }

    /**
     * Requests trips of type "2" for this driver and, on success, replaces trips with the parsed
     * entries. A progress dialog is shown first and hidden in both callbacks.
     */
    private void getHistory() {
        Map<String, String> param = new HashMap<>();
        param.put("driver_id", myPreferences.getDriverId());
        param.put("trip_type", "2");
        ApiInterface apiInterface = ApiClient.getApiClient().create(ApiInterface.class);
        Helper.showProgressDialog(context);
        apiInterface.driverTripsHistory(param).enqueue(new Callback<HistoryResponse>() {
            @Override
            public void onResponse(Call<HistoryResponse> call, Response<HistoryResponse> response) {
                try {
                    HistoryResponse historyResponse = response.body();
                    // A null body or a success value other than 1 keeps the rows already shown.
                    if (historyResponse != null && historyResponse.getSuccess() == 1) {
                        // Cleared before refilling so a repeated load does not duplicate rows.
                        trips.clear();
                        List<JsonObject> results = historyResponse.getResult();
                        Gson gson = new Gson();
                        for (int i = 0; i < results.size(); i++) {
                            TripMissedBean obj = gson.fromJson(results.get(i), TripMissedBean.class);
                            trips.add(obj);
                        }
                        missedHistoryAdapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Sits after the try/catch, so a parse error still closes the dialog.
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
     * Adapter for the detail dialog. It reuses the completed-trip row layout, shows trip id,
     * date-time and status in its three text views and hides the received column. As an inner
     * class, each instance also keeps a reference to the enclosing fragment.
     */
    class MissedDetailAdapter extends BaseAdapter {

        LayoutInflater mInflater;
        ArrayList<TripMissedDetailBean> objList;
        /**
         * Shadows the fragment's context; this one inflates rows and resolves status text.
         */
        Context context;
        String date;

        MissedDetailAdapter(Context context, ArrayList<TripMissedDetailBean> objList, String date) {
            this.context = context;
            this.objList = objList;
            this.date = date;
        }

        @Override
        public int getCount() {
            return objList.size();
        }

        @Override
        public Object getItem(int i) {
            return objList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Positions serve as ids, since the rows have no id of their own here.
            return i;
        }

        @SuppressLint("ViewHolder")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            ViewHolder holder;

            if ((convertView == null)) {
                // Looked up only when a new row has to be inflated.
                mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = mInflater.inflate(R.layout.item_completed, parent, false);
                holder = new ViewHolder();
                holder.tripId = v.findViewById(R.id.textDateComp);
                holder.time = v.findViewById(R.id.textCountComp);
                holder.status = v.findViewById(R.id.textAmountComp);
                TextView received = v.findViewById(R.id.textReceivedComp);
                // Hidden here and again on recycled rows below, so no row ever shows the received
                // column.
                received.setVisibility(View.GONE);
                v.setTag(holder);
            } else {
                v = convertView;
                TextView received = v.findViewById(R.id.textReceivedComp);
                received.setVisibility(View.GONE);
                // A recycled row carries the ViewHolder that was set as its tag when it was first
                // inflated.
                holder = (ViewHolder) v.getTag();
            }

            holder.tripId.setText(objList.get(position).getTripId());
            // Joins the entry's date and this detail's time with a space;
            // Helper.convertDateTimeToLocalTime then turns the result into the shown value.
            String time = date + " " + objList.get(position).getTime();
            holder.time.setText(Helper.convertDateTimeToLocalTime(time));
            // The status text is resolved with the adapter's context.
            holder.status.setText(objList.get(position).getStatus(context));
            return v;
        }

        class ViewHolder {
            TextView tripId;
            TextView time;
            TextView status;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
