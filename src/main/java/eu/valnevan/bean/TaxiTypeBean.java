/*
 * Holds one taxi type's fare settings as Gson fills them from JSON and as LocalStoreHelper stores
 * them in db4o. There is no SerializedName here, so each JSON key must match a field name exactly.
 */
package eu.valnevan.bean;

import com.google.gson.annotations.Expose;

public class TaxiTypeBean {

    @Expose
    private String ttid;

    @Expose
    private String taxi_type;

    /**
     * These fares are package-private, unlike the two Strings, and Gson binds each by its exact
     * field name, so renaming one breaks the mapping.
     */
    @Expose
    double min_fare, base_fare, per_km, per_min, waiting, cancel, future_base, future_min;


    public String getId() {
        return ttid;
    }

    public String getTitle() {
        return taxi_type;
    }

    public double getMinFare() {
        return min_fare;
    }

    public double getBaseFare() {
        return base_fare;
    }

    public double getPerKm() {
        return per_km;
    }

    public double getPerMin() {
        return per_min;
    }

    public double getWaiting() {
        return waiting;
    }

    public double getFutureBase() {
        return future_base;
    }

    public double getFutureMin() {
        return future_min;
    }
}
