/*
 * Shows a driver's completed trips for one day. onCreate puts the date and count extras into the
 * action-bar title, binds the shared trips list to an inner BaseAdapter and then calls getHistory,
 * which posts the driver id and date to the server. The asynchronous callback refills the list
 * with beans parsed by Gson and notifies the adapter. The adapter draws each bean's locations,
 * local pickup time, fare, received amount and rating into a row. The progress dialog shown before
 * the request is hidden in both the response path and the failure path.
 */
package eu.valnevan.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import eu.valnevan.bean.OrderHistoryBean;
import eu.valnevan.driver.R;
import eu.valnevan.rest.ApiClient;
import eu.valnevan.rest.ApiInterface;
import eu.valnevan.rest.response.HistoryResponse;
import eu.valnevan.utils.Constant;
import eu.valnevan.utils.Helper;
import eu.valnevan.utils.MyPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DailyOrderHistory extends AppCompatActivity {
    /**
     * The adapter holds this same list by reference, so the callback fills it in place and only
     * needs notifyDataSetChanged; a new list would not reach the adapter, and the final modifier
     * prevents that.
     */
    private final ArrayList<OrderHistoryBean> trips = new ArrayList<>();
    private Context context;
    private MyPreferences myPreferences;
    private MyDailyOrderHistoryAdapter adapter;
    /**
     * Comes from the "date" extra and is used both in the title and as the request parameter, so a
     * missing extra puts null into the request map.
     */
    private String date;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daily_order_history);
        // getSupportActionBar() can return null when the theme has no action bar; the catch keeps
        // the screen working without a title.
        try {
            date = getIntent().getStringExtra("date");
            getSupportActionBar().setTitle(date + " (" + getIntent().getStringExtra("count") +")");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        context=this;
        adapter = new MyDailyOrderHistoryAdapter(context, trips);
        myPreferences = new MyPreferences(context);

        // The ListView shows the empty-message view whenever the adapter count is zero, which
        // covers an empty day as well as a failed or rejected request.
        ListView listView = (ListView) findViewById(R.id.daily_order_list);
        TextView txt = (TextView) findViewById(R.id.empty_list_msg);
        listView.setEmptyView(txt);
        listView.setAdapter(adapter);

        // Called last so that the adapter and preferences the request and callback use are already
        // assigned.
        getHistory();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void getHistory() {

        Map<String, String> params = new HashMap<>();
        params.put("driver_id", myPreferences.getDriverId());
        params.put("date", date);

        ApiInterface apiService = ApiClient.getApiClient().create(ApiInterface.class);
        // The matching hideProgressDialog appears at the end of both onResponse and onFailure.
        Helper.showProgressDialog(context);
        apiService.driverCompletedTripsDetail(params).enqueue(new Callback<HistoryResponse>() {
            @Override
            public void onResponse(Call<HistoryResponse> call, Response<HistoryResponse> response) {

                try {
                    HistoryResponse serverResponse = response.body();
                    // A null body or a success flag other than 1 leaves the previous list as it
                    // was and shows no message, unlike onFailure, which shows a toast.
                    if (serverResponse != null && serverResponse.getSuccess() == 1) {
                        // Clearing before adding stops rows from being duplicated if getHistory
                        // runs again.
                        trips.clear();
                        List<JsonObject> resultList = serverResponse.getResult();
                        Gson gson = new Gson();
                        for (int x = 0; x < resultList.size(); x++) {
                            OrderHistoryBean orderHistoryBean = gson.fromJson(resultList.get(x), OrderHistoryBean.class);
                            trips.add(orderHistoryBean);
                        }
                        adapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Outside the try, so the dialog is dismissed even when parsing a result throws.
                Helper.hideProgressDialog();
            }

            @Override
            public void onFailure(Call<HistoryResponse> call, Throwable t) {
                t.printStackTrace();
                // Reached on transport failures such as no connection, as opposed to an
                // unsuccessful server reply.
                Helper.showToast(context, R.string.error_server_text);
                Helper.hideProgressDialog();
            }
        });
    }

    class MyDailyOrderHistoryAdapter extends BaseAdapter {
        private final List<OrderHistoryBean> mlist;
        private final LayoutInflater mInflater;

        MyDailyOrderHistoryAdapter(Context context, List<OrderHistoryBean> list) {
            mlist = list;
            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mlist.size();
        }

        @Override
        public Object getItem(int i) {
            return mlist.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as the id, since no stable id from the bean is used.
            return i;
        }

        @SuppressLint("ViewHolder")
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Inflates only when the ListView offers no recycled row; every view below is set
            // again, so values from a recycled row never linger.
            if (view == null)
                view = mInflater.inflate(R.layout.item_daily_orders, null, false);

            TextView txtPickLoc = (TextView) view.findViewById(R.id.txtPickLocPO);
            TextView txtDestLoc = (TextView) view.findViewById(R.id.txtDestLocPO);
            TextView txtFare = (TextView) view.findViewById(R.id.order_fare_dr);
            TextView txtCurrency = (TextView) view.findViewById(R.id.textview_currency);
            TextView txtReceived = (TextView) view.findViewById(R.id.received_text_dr_oh);
            TextView txtTime = (TextView) view.findViewById(R.id.time_text_dr_oh);
            TextView txtRating = (TextView) view.findViewById(R.id.rating_text_dr_oh);

            txtPickLoc.setText(mlist.get(i).getPickupLocation());
            txtDestLoc.setText(mlist.get(i).getDestLocation());
            // The pickup time from the bean is converted to local time before display.
            txtTime.setText(Helper.convertDateTimeToLocalTime(mlist.get(i).getPickupTime()));
            txtCurrency.setText(Constant.CURRENCY);
            txtFare.setText(Constant.DEC_FORMAT.format(mlist.get(i).getAmount()));
            // The currency and the formatted amount are joined with no space between them; the
            // fare above instead uses a separate currency view.
            txtReceived.setText(String.format("%s%s", Constant.CURRENCY, Constant.DEC_FORMAT.format(mlist.get(i).getReceived())));
            txtRating.setText(mlist.get(i).getRatings());

            return view;
        }
    }

}
