package eu.valnevan.rest.response;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Reply to the list calls: rows as JSON objects (each screen parses its own bean), plus totals.
 */
public class HistoryResponse {

    @SerializedName("success")
    private int success;

    @SerializedName("result")
    private List<JsonObject> result;

    @SerializedName("total")
    private String total;

    @SerializedName("week")
    private String week;

    public int getSuccess() {
        return success;
    }

    public List<JsonObject> getResult() {
        return result;
    }

    public String getTotal() {
        return total;
    }

    public String getWeek() {
        return week;
    }
}
