/*
 * Carries a latitude and longitude pair that Gson maps from keys of the same names.
 */
package eu.valnevan.bean;

import com.google.gson.annotations.Expose;

public class LocationBean {

    @Expose
    private double latitude;

    @Expose
    private double longitude;

    public double getLocationLatitude() {
        return latitude;
    }

    public double getLocationLongitude() {
        return longitude;
    }
}
