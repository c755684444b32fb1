/*
 * Holds one promotion read from JSON by Gson, each field filled from the key named in its
 * SerializedName annotation and read back through plain getters. Expose only matters when the Gson
 * instance is built to skip fields without it. toString prints all six fields.
 */
package eu.valnevan.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PromoBean {
    @Expose
    @SerializedName("amount")
    private double amount;

    @Expose
    @SerializedName("max_disc")
    private double maxDisc;

    @Expose
    @SerializedName("type")
    private int type;

    @Expose
    @SerializedName("taxi_type")
    private String taxiType;

    @Expose
    @SerializedName("min_fare")
    private double minFare;

    /**
     * The JSON key is distance, but the field and getter call it maxDistance.
     */
    @Expose
    @SerializedName("distance")
    private double maxDistance;

    public double getAmount() {
        return amount;
    }

    public double getMaxDisc() {
        return maxDisc;
    }

    public int getType() {
        return type;
    }

    public double getMinFare() {
        return minFare;
    }

    public double getMaxDistance() {
        return maxDistance;
    }

    @Override
    public String toString() {
        return "PromoBean{" +
                "amount=" + amount +
                ", maxDisc=" + maxDisc +
                ", type=" + type +
                ", taxiType=" + taxiType +
                ", minFare=" + minFare +
                ", maxDistance=" + maxDistance +
                '}';
    }
}
