/*
 * Holds one penalty entry read by Gson from ptime, amount and trip_id. The amount is kept as text,
 * and the empty constructor leaves every field null until deserialization.
 */
package eu.valnevan.bean;

import com.google.gson.annotations.Expose;

public class PenaltyHistoryBean {

    @Expose
    private String ptime;

    @Expose
    private String amount;

    @Expose
    private String trip_id;

    public PenaltyHistoryBean() {

    }

    public String getPenaltyTime() {
        return ptime;
    }

    public String getTripId() {
        return trip_id;
    }

    public String getAmount() {
        return amount;
    }

}
