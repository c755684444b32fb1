/*
 * Holds one past order as listed in history: pickup and destination text, pickup time and rating
 * as strings, and numeric amount and received, mapped by Gson from fields named exactly like the
 * JSON keys.
 */
package eu.valnevan.bean;

import com.google.gson.annotations.Expose;

public class OrderHistoryBean {

    @Expose
    private String pickup_location;
    @Expose
    private String dest_location;
    @Expose
    private String pickup_time;
    @Expose
    private String ratings;
    /**
     * amount and received are package-private, so code in eu.valnevan.bean can read them without
     * the getters.
     */
    @Expose
    double amount;
    @Expose
    double received;

    public String getPickupLocation() {
        return pickup_location;
    }

    public String getDestLocation() {
        return dest_location;
    }

    public String getPickupTime() {
        return pickup_time;
    }

    public double getAmount() {
        return amount;
    }

    public String getRatings() {
        return ratings;
    }

    public double getReceived() {
        return received;
    }
}
