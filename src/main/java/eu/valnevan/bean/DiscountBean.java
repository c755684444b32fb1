/*
 * Describes one discount rule for a taxi type: a discount value, pickup and destination
 * coordinates with a range for each, and a minimum fare. Gson fills it from keys such as
 * platitude, dlongitude and prange, or code builds it through the constructor. Once built, it can
 * only be read through its getters.
 */
package eu.valnevan.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DiscountBean {

    @Expose
    @SerializedName("id")
    private String id;

    @Expose
    @SerializedName("taxitype")
    private String taxiType;

    @Expose
    @SerializedName("discount")
    private double discount;

    @Expose
    @SerializedName("platitude")
    private double pickLat;

    @Expose
    @SerializedName("plongitude")
    private double pickLong;

    @Expose
    @SerializedName("dlatitude")
    private double destLat;

    @Expose
    @SerializedName("dlongitude")
    private double destLong;

    @Expose
    @SerializedName("min_fare")
    private double minFare;

    @Expose
    @SerializedName("prange")
    private double pickRange;

    @Expose
    @SerializedName("drange")
    private double destRange;

    /**
     * Stores the given values positionally: discount comes after the four coordinates and before
     * the two ranges, unlike the field order. minFare is not a parameter, so instances built here
     * report a min fare of 0.0.
     */
    public DiscountBean(String id, String name, String taxiType, double pickLat, double pickLong,
                        double destLat, double destLong, double discount, double pickRange, double destRange) {

        this.id = id;
        this.taxiType = taxiType;
        this.pickLat = pickLat;
        this.pickLong = pickLong;
        this.destLat = destLat;
        this.destLong = destLong;
        this.discount = discount;
        this.pickRange = pickRange;
        this.destRange = destRange;

    }

    public String getId() {
        return id;
    }

    public double getPickLat() {
        return pickLat;
    }

    public double getPickLong() {
        return pickLong;
    }

    public double getDestLat() {
        return destLat;
    }

    public double getDestLong() {
        return destLong;
    }

    public double getDiscount() {
        return discount;
    }

    public double getPickRange() {
        return pickRange;
    }

    public double getDestRange() {
        return destRange;
    }

    public String getTaxiType() {
        return taxiType;
    }

    public double getMinFare() {
        return minFare;
    }
}
