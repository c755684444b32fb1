/*
 * Holds one tip entry, set once by the constructor. The getters rename fields: getTipDate returns
 * review_date and getAmount returns the tip as a string.
 */
package eu.valnevan.bean;

public class TipHistoryBean {
    private final String review_date, trip_id, tip;

    public TipHistoryBean(String review_date, String trip_id, String tip) {
        this.review_date = review_date;
        this.trip_id = trip_id;
        this.tip = tip;
    }

    public String getTipDate() {
        return review_date;
    }

    public String getTripId() {
        return trip_id;
    }

    public String getAmount() {
        return tip;
    }
}
