/*
 * Holds one service zone from JSON: its id, title, boundary locations, extra charge and the taxi
 * types it allows. LocalStoreHelper stores lists of these.
 */
package eu.valnevan.bean;

import com.google.gson.annotations.Expose;

import java.util.Arrays;
import java.util.List;

public class ZoneBean {

    @Expose
    private int zid;

    @Expose
    private LocationBean[] locations;

    @Expose
    private String zone_title, taxi_type;

    @Expose
    private double charges;

    public int getZoneId() {
        return zid;
    }

    public LocationBean[] getLocations() {
        return locations;
    }

    @SuppressWarnings("unused")
    public String getZoneTitle() {
        return zone_title;
    }

    @SuppressWarnings("unused")
    public boolean hasZoneTaxiType(String id) {
        // taxi_type is a comma-separated id list matched token by token. For example, "1,3"
        // matches "3" but not "13", and "1, 3" would not match "3" because of the space. A null
        // taxi_type throws.
        List<String> list = Arrays.asList(taxi_type.split(","));
        return list.contains(id);
    }

    public double getCharges() {
        return charges;
    }

}
