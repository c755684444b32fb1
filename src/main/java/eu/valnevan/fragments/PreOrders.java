/*
 * Lists pre-orders offered to the driver and hands one to the details screen for acceptance.
 * onActivityCreated wires the refresh button and the adapter over the shared orders list, then
 * getHistory fetches by driver id and its callback refills that list in place. A row's button
 * opens PreOrdersDetails with the order as JSON and is_acceptable true, started for result with
 * request code 147. onActivityResult matches that code and, on RESULT_OK, broadcasts
 * FUTURE_ACCEPTED and clears Constant.IS_FUTURE_DETAIL_ACCEPT.
 */
package eu.valnevan.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import eu.valnevan.activities.PreOrdersDetails;
import eu.valnevan.bean.OrderDetailsBean;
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

public class PreOrders extends ListFragment {

    private Context context = null;
    private View view = null;
    private MyPreferences myPreferences;
    /**
     * Shared by reference with the adapter, so getHistory must change it in place and never
     * reassign it.
     */
    private final List<OrderDetailsBean> orders = new ArrayList<>();
    private MyOrdersAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_preorders, container, false);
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
        myPreferences = new MyPreferences(context);

        final Button btnRefresh = view.findViewById(R.id.btnRefreshPRO);
        btnRefresh.setOnClickListener(v -> getHistory());

        adapter = new MyOrdersAdapter(context, orders);
        setListAdapter(adapter);

        // Hides the empty placeholder for the first load, before any response has arrived.
        getListView().getEmptyView().setVisibility(View.GONE);

        getHistory();
    }


    /**
     * Same flow as in MyPreOrders, but it calls the endpoint for orders still open to the driver.
     * The progress dialog shown here is hidden by whichever callback runs.
     */
    private void getHistory() {
        Map<String, String> data = new HashMap<>();
        data.put("driver_id", myPreferences.getDriverId());
        ApiInterface apiInterface = ApiClient.getApiClient().create(ApiInterface.class);

        Callback<HistoryResponse> responseCallback = new Callback<HistoryResponse>() {
            @Override
            public void onResponse(Call<HistoryResponse> call, Response<HistoryResponse> response) {
                try {
                    final HistoryResponse historyResponse = response.body();
                    if (null != historyResponse) {
                        // A null body or any success value other than 1 leaves the current rows
                        // unchanged.
                        if (historyResponse.getSuccess() == 1) {
                            // All rows are read before the list changes, so a row that fails
                            // to read leaves the rows shown and the adapter as they were.
                            List<JsonObject> list = historyResponse.getResult();
                            Gson gson = new Gson();
                            List<OrderDetailsBean> read = new ArrayList<>();
                            for (int i = 0; i < list.size(); i++) {
                                OrderDetailsBean order = gson.fromJson(list.get(i), OrderDetailsBean.class);
                                read.add(order);
                            }
                            orders.clear();
                            orders.addAll(read);
                            try {
                                adapter.notifyDataSetChanged();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs after every response, including one whose parsing threw, so the dialog is
                // always hidden.
                Helper.hideProgressDialog();
            }

            @Override
            public void onFailure(Call<HistoryResponse> call, Throwable t) {
                t.printStackTrace();
                // On failure the list keeps its previous rows and only a toast is shown.
                Helper.showToast(context, R.string.error_server_text);
                Helper.hideProgressDialog();
            }
        };
        Helper.showProgressDialog(context);
        apiInterface.driverGetFutureOrders(data).enqueue(responseCallback);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The details screen reports an accepted pre-order with RESULT_OK
        if (requestCode == 147 && resultCode == Activity.RESULT_OK) {
            Intent broadIntent = new Intent();
            // Any receiver of this broadcast must register for this exact action string.
            broadIntent.setAction("FUTURE_ACCEPTED");
            context.sendBroadcast(broadIntent);
            // The flag is cleared only after an accepted result, not when the details screen is
            // cancelled.
            Constant.IS_FUTURE_DETAIL_ACCEPT = false;
        }
    }

    /**
     * Binds rows of the fragment's orders list to item_preorders views. Each row shows the pickup
     * time, both locations and a button that opens the details.
     */
    class MyOrdersAdapter extends BaseAdapter {

        private final LayoutInflater mInflater;

        private final List<OrderDetailsBean> mlist;

        MyOrdersAdapter(Context context, List<OrderDetailsBean> mlist) {
            this.mlist = mlist;
            // The inflater is taken from the context passed in, which is the fragment's activity.
            this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mlist.size();
        }

        @Override
        public Object getItem(int position) {
            return mlist.get(position);
        }

        @Override
        public long getItemId(int i) {
            // Positions serve as ids, so an id refers to a different order after a refresh.
            return i;
        }

        @SuppressLint("ViewHolder")
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            // Only the inflated row is reused. The four views are looked up again on every bind.
            if (view == null) {
                // With a null parent, the root layout parameters in item_preorders are not applied
                // to the row.
                view = mInflater.inflate(R.layout.item_preorders, null, false);
            }

            TextView dropOffTextview = view.findViewById(R.id.txtDestLocPO);
            TextView pickupTextView = view.findViewById(R.id.txtPickLocPO);
            TextView timeTextView = view.findViewById(R.id.txtDatePO);
            Button viewMore = view.findViewById(R.id.btnMorePO);

            final OrderDetailsBean order = mlist.get(i);

            // Pickup time is shown in 12-hour local form, unlike the split date fields in
            // MyPreOrders.
            timeTextView.setText(Helper.convertTimeToLocal12Hrs(order.getPickUpTime()));
            pickupTextView.setText(order.getPickUpLocation());

            // An empty drop-off shows the not-set label. Both branches set the text, so a recycled
            // row never keeps an earlier address.
            if (order.getDropOffLocation().equals("")) {
                dropOffTextview.setText(getString(R.string.notset_text));
            } else {
                dropOffTextview.setText(order.getDropOffLocation());
            }

            // The listener is replaced on every bind, so it always opens the order at this
            // position.
            viewMore.setOnClickListener((v) -> {
                Intent intent = new Intent(context, PreOrdersDetails.class);
                intent.putExtra("order_details", new Gson().toJson(order));
                intent.putExtra("is_acceptable", true);
                // 147 must match the check in onActivityResult, or an accepted result sends no
                // broadcast.
                startActivityForResult(intent, 147);
            });
            return view;
        }
    }

}
