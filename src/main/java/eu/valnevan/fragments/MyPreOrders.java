/*
 * Shows the driver's own pre-orders in a list fetched from the server, and lets each row expand to
 * cancel the order, call the customer or open its details. onActivityCreated wires the refresh
 * button and the adapter over the shared orders list, then calls getHistory. getHistory posts the
 * driver id, and its callback refills that same list in place and notifies the adapter. Cancelling
 * a row asks for confirmation, posts the driver and trip ids, and on success reloads through
 * getHistory.
 */
package eu.valnevan.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import eu.valnevan.activities.PreOrdersDetails;
import eu.valnevan.bean.OrderDetailsBean;
import eu.valnevan.driver.R;
import eu.valnevan.rest.ApiClient;
import eu.valnevan.rest.ApiInterface;
import eu.valnevan.rest.response.HistoryResponse;
import eu.valnevan.rest.response.ServerResponse;
import eu.valnevan.utils.Helper;
import eu.valnevan.utils.MyPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MyPreOrders extends ListFragment {

    /**
     * Set from getActivity in onActivityCreated. The callbacks, dialogs and row inflation all read
     * it, so none of them may run before that method.
     */
    private Context context = null;
    private View view = null;
    private MyPreferences myPreferences;
    /**
     * Final and held by the adapter by reference. getHistory clears and refills it rather than
     * replacing it; a new list object would leave the adapter showing the old rows.
     */
    private final List<OrderDetailsBean> orders = new ArrayList<>();
    private MyOrdersAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_myorders, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Setup waits for onActivityCreated because it needs both the activity and the inflated
        // view from onCreateView.
        context = getActivity();
        view = getView();
        myPreferences = new MyPreferences(context);

        final Button btnRefresh = view.findViewById(R.id.btnRefreshMPO);
        btnRefresh.setOnClickListener(v -> getHistory());

        adapter = new MyOrdersAdapter(context, orders);
        setListAdapter(adapter);

        // Hides the empty placeholder for the first load, before any response has arrived.
        getListView().getEmptyView().setVisibility(View.GONE);

        // First load. The refresh button repeats the same call.
        getHistory();
    }


    /**
     * Fetches the driver's pre-orders and shows a progress dialog that either callback hides. Each
     * call builds a fresh ApiInterface and callback, and each response clears and refills the
     * list, so if calls overlap the last response to arrive decides what is shown.
     */
    private void getHistory() {
        Map<String, String> data = new HashMap<>();
        // driver_id is the only key sent with this request.
        data.put("driver_id", myPreferences.getDriverId());
        ApiInterface apiInterface = ApiClient.getApiClient().create(ApiInterface.class);

        Callback<HistoryResponse> responseCallback = new Callback<HistoryResponse>() {
            @Override
            public void onResponse(Call<HistoryResponse> call, Response<HistoryResponse> response) {
                try {
                    final HistoryResponse historyResponse = response.body();
                    if (null != historyResponse) {
                        // A null body, as Retrofit gives for a non-2xx response, or any success
                        // value other than 1 leaves the list unchanged and only hides the dialog.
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
                // Reached on every response path, including after a parse failure caught above, so
                // the dialog never stays up after an answer.
                Helper.hideProgressDialog();
            }

            @Override
            public void onFailure(Call<HistoryResponse> call, Throwable t) {
                t.printStackTrace();
                // Network or conversion failure. The list keeps its previous rows and the user
                // gets a toast.
                Helper.showToast(context, R.string.error_server_text);
                Helper.hideProgressDialog();
            }
        };
        Helper.showProgressDialog(context);
        // enqueue runs the request off the main thread. Retrofit on Android delivers the callbacks
        // on the main thread, which notifyDataSetChanged requires.
        apiInterface.driverGetMyFutureOrders(data).enqueue(responseCallback);
    }

    /**
     * Asks the server to cancel one pre-order. Unlike getHistory it shows no progress dialog. On
     * success it shows a toast and calls getHistory, so the list changes only when that reload
     * answers.
     */
    private void cancelOrder(String tripId) {
        Map<String, String> data = new HashMap<>();
        data.put("driver_id", myPreferences.getDriverId());
        data.put("trip_id", tripId);
        ApiInterface apiInterface = ApiClient.getApiClient().create(ApiInterface.class);

        Callback<ServerResponse> responseCallback = new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                final ServerResponse serverResponse = response.body();
                if (null != serverResponse) {
                    // A null body or a success value other than 1 shows nothing and does not
                    // reload.
                    if (serverResponse.getSuccess() == 1) {
                        Helper.showToast(context, R.string.trip_cancelled);
                        getHistory();
                    }
                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                t.printStackTrace();
                Helper.showToast(context, R.string.error_server_text);
            }
        };

        apiInterface.cancelFutureRequest(data).enqueue(responseCallback);
    }

    /**
     * Binds rows of the fragment's orders list to item_my_preorders views. It caches each row's
     * view lookups in a ViewHolder stored as the row's tag.
     */
    class MyOrdersAdapter extends BaseAdapter {

        private final List<OrderDetailsBean> mlist;

        /**
         * The context argument is not kept. Inflation and dialogs use the fragment's context
         * field.
         */
        MyOrdersAdapter(Context context, List<OrderDetailsBean> mlist) {
            this.mlist = mlist;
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
            // Positions serve as ids, so an id refers to a different order after the list is
            // refilled.
            return i;
        }

        @SuppressLint("ViewHolder")
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            ViewHolder holder;
            // A recycled row already carries its holder in the tag, so only a newly inflated row
            // pays for the findViewById calls.
            if (view == null) {
                holder = new ViewHolder();
                view = LayoutInflater.from(context).inflate(R.layout.item_my_preorders, viewGroup, false);

                holder.dropOffTextview = view.findViewById(R.id.txtDestLocMO);
                holder.pickupTextView = view.findViewById(R.id.txtPickLocMO);
                holder.timeTextView = view.findViewById(R.id.txtTimeMO);
                holder.noteTextView = view.findViewById(R.id.txtCommentsMO);
                holder.dueTextView = view.findViewById(R.id.txtTimeLeftMO);
                holder.dayTextView = view.findViewById(R.id.txtDayMo);
                holder.pickupHighlightTextView = view.findViewById(R.id.pickup_address_highlight);
                holder.dropOffHighlightTextView = view.findViewById(R.id.destination_address_highlight);
                holder.monthYearTextView = view.findViewById(R.id.txtMonthYearMO);

                holder.showButton = view.findViewById(R.id.btnInfoMO);

                holder.deleteButton = view.findViewById(R.id.btnDeleteMO);
                holder.infoButton = view.findViewById(R.id.btnStartMO);
                holder.callButton = view.findViewById(R.id.btnCallMO);

                holder.options = view.findViewById(R.id.layOptionsMO);
                holder.preOrderShownLayout = view.findViewById(R.id.pre_order_show_layout);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            final OrderDetailsBean order = mlist.get(i);

            // Local pickup time is "yyyy-MM-dd ..."; split the date part into its fields
            String orderDate = Helper.convertTimeToLocal(order.getPickUpTime());
            String[] allTimeAndDate = orderDate.split(" ");
            String[] date = allTimeAndDate[0].split("-");
            holder.timeTextView.setText(Helper.convertDateTimeToLocalTime(order.getPickUpTime()));
            // For a local time in the form yyyy-MM-dd HH:mm, date is {yyyy, MM, dd}. The day view
            // gets dd and the month-year view gets MM-yyyy.
            holder.dayTextView.setText(date[2].trim());
            holder.monthYearTextView.setText(date[1] + "-" + date[0]);
            holder.pickupTextView.setText(order.getPickUpLocation());
            // The highlight shows the text before the first comma: a location "A, B" shows "A",
            // and one with no comma shows in full.
            holder.pickupHighlightTextView.setText(order.getPickUpLocation().split(",")[0]);

            // An empty drop-off shows the not-set label and blanks the full address. Both branches
            // set both views, so a recycled row keeps nothing from its previous order.
            if (order.getDropOffLocation().equals("")) {
                holder.dropOffHighlightTextView.setText(getString(R.string.notset_text));
                holder.dropOffTextview.setText("");
            } else {
                holder.dropOffTextview.setText(order.getDropOffLocation());
                holder.dropOffHighlightTextView.setText(order.getDropOffLocation().split(",")[0]);
            }
            // An empty comment shows the no-comments label instead of a blank note.
            if (!order.getComments().equals("")) {
                holder.noteTextView.setText(order.getComments());
            } else {
                holder.noteTextView.setText(R.string.no_comments_text);
            }
            // Time left is measured from the converted local string, not from the raw pickup time.
            holder.dueTextView.setText(Helper.timeDifferenceFromNow(orderDate, context));

            // Listeners are replaced on every bind, so each button acts on the order captured for
            // this position and not on the row's previous order.
            holder.deleteButton.setOnClickListener((v) -> {
                new AlertDialog.Builder(context)
                        .setTitle(R.string.confirm_text)
                        .setMessage(R.string.my_pre_ord_cancle_msg)
                        .setNegativeButton(R.string.no_text, (dialog, which) -> dialog.dismiss())
                        .setPositiveButton(R.string.yes_text, (dialog, which) -> {
                            dialog.dismiss();
                            cancelOrder(order.getTripId());
                        }).show();
            });

            // Visibility is set in both branches because a recycled row may have hidden the button
            // for an earlier order.
            if (order.getPhoneNumber().equals("")) {
                holder.callButton.setVisibility(View.GONE);
            } else {
                holder.callButton.setVisibility(View.VISIBLE);
            }

            holder.callButton.setOnClickListener((v) -> {
                new AlertDialog.Builder(context)
                        .setTitle(R.string.confirm_text)
                        .setMessage(getString(R.string.my_pre_ord_call_msg, order.getPhoneNumber()))
                        .setNegativeButton(R.string.cancel_text, (dialog, which) -> dialog.dismiss())
                        .setPositiveButton(R.string.call_text, (dialog, which) -> {
                            dialog.dismiss();
                            makeCall(order.getPhoneNumber());
                        }).show();
            });

            holder.infoButton.setOnClickListener((v) -> {
                Intent intent = new Intent(context, PreOrdersDetails.class);
                // Passes the whole order as JSON. is_acceptable false marks this as the driver's
                // own order; PreOrders passes true.
                intent.putExtra("order_details", new Gson().toJson(order));
                intent.putExtra("is_acceptable", false);
                startActivity(intent);
            });

            // The open or closed state lives only in the row's views, not per order, so it follows
            // the view when the view is recycled.
            holder.preOrderShownLayout.setOnClickListener((v) -> {
                if (holder.options.getVisibility() == View.VISIBLE) {
                    holder.options.setVisibility(View.GONE);
                    holder.showButton.setBackgroundResource(R.drawable.arrow_down);
                } else {
                    holder.options.setVisibility(View.VISIBLE);
                    holder.showButton.setBackgroundResource(R.drawable.arrow_up);
                }
            });

            return view;
        }

        /**
         * ACTION_DIAL opens the dialer with the number filled in and leaves placing the call to
         * the user.
         */
        private void makeCall(String phoneNumber) {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + phoneNumber));
            startActivity(intent);
        }

        /**
         * Holds one row's looked-up views so that binding a recycled row skips findViewById.
         */
        class ViewHolder {
            TextView timeTextView;
            TextView dueTextView;
            TextView noteTextView;
            TextView pickupTextView;
            TextView dropOffTextview;
            TextView dayTextView;
            TextView pickupHighlightTextView;
            TextView dropOffHighlightTextView;
            TextView monthYearTextView;

            TextView showButton;
            LinearLayout deleteButton;
            LinearLayout infoButton;
            LinearLayout callButton;
            LinearLayout options;
            LinearLayout hideButton;
            LinearLayout preOrderShownLayout;
        }
    }

}
