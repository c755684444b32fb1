package eu.valnevan.rest.response;

import com.google.gson.annotations.SerializedName;

import eu.valnevan.bean.OrderDetailsBean;

/**
 * Reply to the order poll and the in-trip location update. success 2 means the driver was
 * logged out; status is the trip status (0 none, 1 offered .. 4 on board, 6/7 cancelled).
 */
public class UpdateLocationResponse {

    @SerializedName("success")
    private int success;

    @SerializedName("response_string")
    private String responseString;

    @SerializedName("is_request")
    private boolean isRequest;

    @SerializedName("status")
    private int status;

    @SerializedName("credit")
    private double credit;

    @SerializedName("recent_request")
    private OrderDetailsBean recentRequest;

    public int getSuccess() {
        return success;
    }

    public String getResponseString() {
        return responseString;
    }

    public boolean getIsRequest() {
        return isRequest;
    }

    public int getStatus() {
        return status;
    }

    public double getCredit() {
        return credit;
    }

    public OrderDetailsBean getRecentRequest() {
        return recentRequest;
    }
}
