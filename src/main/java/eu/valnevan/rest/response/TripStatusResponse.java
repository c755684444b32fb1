package eu.valnevan.rest.response;

import com.google.gson.annotations.SerializedName;

import eu.valnevan.bean.OrderDetailsBean;

/**
 * Reply to checkTripStatus: success 1 while the trip runs (with the trip), 0 once it ended
 * (status 5 done, 6 cancelled by the customer, 7 by the dispatcher).
 */
public class TripStatusResponse {

    @SerializedName("success")
    private int success;

    @SerializedName("status")
    private int status;

    @SerializedName("recent_request")
    private OrderDetailsBean recentRequest;

    public int getSuccess() {
        return success;
    }

    public int getStatus() {
        return status;
    }

    public OrderDetailsBean getRecentRequest() {
        return recentRequest;
    }
}
