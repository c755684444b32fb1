/*
 * Holds server-supplied timing and distance preferences. Gson loads them, and the constructor
 * supplies defaults for any key the JSON leaves out. Only distance can be changed afterwards.
 */
package eu.valnevan.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PrefsBean {

    @Expose
    @SerializedName("wait_time")
    private int waitTime;

    @Expose
    @SerializedName("driver_noshow_time")
    private int driverNoshowTime;

    @Expose
    @SerializedName("intrip_wait_time")
    private int intripWaitTime;

    @Expose
    @SerializedName("distance")
    private double distance;

    @Expose
    @SerializedName("end_trip_timer")
    private int payDialogTimeout;

    @Expose
    @SerializedName("timezone")
    private String serverTimezone;

    @Expose
    @SerializedName("order_radius")
    private double orderRadius;

    /**
     * Gson calls this before filling fields, so these values hold when keys are missing: waits of
     * 4, 10 and 30, distance 4, end-trip timer 30, time zone "UTC" and order radius 0.
     */
    public PrefsBean() {
        waitTime = 4;
        driverNoshowTime = 10;
        intripWaitTime = 30;
        distance = 4;
        payDialogTimeout = 30;
        serverTimezone = "UTC";
        orderRadius = 0;
    }

    public int getWaitTime() {
        return waitTime;
    }

    public int getDriverNoshowTime() {
        return driverNoshowTime;
    }

    public int getIntripWaitTime() {
        return intripWaitTime;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    // timeout is given in seconds; returned in milliseconds
    public long getPayDialogTimeout() {
        // The long literal makes the multiplication long, e.g. 30 gives 30000.
        return payDialogTimeout * 1000L;
    }

    public String getServerTimezone() {
        return serverTimezone;
    }

    public double getOrderRadius() {
        return orderRadius;
    }

}
