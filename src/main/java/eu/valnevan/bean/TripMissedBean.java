/*
 * Holds one day's acceptance figures from JSON, with the list of individual trip outcomes nested
 * under details.
 */
package eu.valnevan.bean;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

@SuppressWarnings("unused")
public class TripMissedBean {

    @Expose
    private String date;

    /**
     * The initial zeros survive when the JSON omits these keys, because Gson builds the object
     * through its implicit no-arg constructor.
     */
    @Expose
    private int acceptance = 0;

    @Expose
    private int total;

    @Expose
    private int missed = 0;

    @Expose
    private int perc = 0;

    @Expose
    private ArrayList<TripMissedDetailBean> details;


    public String getDate() {
        return date;
    }

    public int getMissedCount() {
        return missed;
    }

    public int getTotalCount() {
        return total;
    }

    public int getPerc() {
        return perc;
    }

    public int getAcceptance() {
        return acceptance;
    }

    /**
     * Returns the list itself, so a caller's changes show up in this bean. It is null if the JSON
     * had no details.
     */
    public ArrayList<TripMissedDetailBean> getMissedDetail() {
        return details;
    }
}
