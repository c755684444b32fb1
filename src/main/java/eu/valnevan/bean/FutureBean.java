/*
 * Describes a future trip for listing: pickup time, pickup and destination text, trip id, note,
 * taxi type and two coordinate pairs. An instance can be built in one call, or built empty and
 * filled by setters. Only the pickup point has a setter and a LatLng view. The destination
 * coordinates are set solely by the full constructor.
 */
package eu.valnevan.bean;

import com.google.android.gms.maps.model.LatLng;

public class FutureBean {

    private String tripId;
    private String pickupTime;
    private String pickupLocation;
    private String destLocation;
    private String addNote;
    private String taxi_type;

    private double lat;
    private double lng;
    private double dlat;
    private double dlng;

    /**
     * Argument order differs from field order: the time and both locations come before tripId, and
     * taxi_type comes last after the destination coordinates. Swapped strings or doubles still
     * compile.
     */
    public FutureBean(String pickupTime, String pickupLocation,
                      String destLocation, String tripId, String addNote,
                      double lat, double lng, double dlat, double dlng, String taxi_type) {


        this.pickupTime = pickupTime;
        this.pickupLocation = pickupLocation;
        this.destLocation = destLocation;
        this.tripId = tripId;
        this.addNote = addNote;
        this.lat = lat;
        this.lng = lng;

        this.dlat = dlat;
        this.dlng = dlng;
        this.taxi_type = taxi_type;

    }

    /**
     * Leaves strings null and coordinates 0.0 until setters run. dlat and dlng stay 0.0 because no
     * setter covers them.
     */
    public FutureBean() {

    }

    public String getPickupTime() {
        return pickupTime;
    }

    public void setPickupTime(String pickupTime) {
        this.pickupTime = pickupTime;
    }

    public String getPickupLocation() {
        return pickupLocation;
    }

    public void setPickupLocation(String pickupLocation) {
        this.pickupLocation = pickupLocation;
    }

    public String getDestLocation() {
        return destLocation;
    }

    public void setDestLocation(String destLocation) {
        this.destLocation = destLocation;
    }

    public String getTripId() {
        return tripId;
    }

    public void setTripId(String tripId) {
        this.tripId = tripId;
    }

    public String getAddNote() {
        return addNote;
    }

    public void setAddNote(String addNote) {
        this.addNote = addNote;
    }

    /**
     * Builds a new Google Maps LatLng from the pickup pair on each call.
     */
    public LatLng getLatLng() {
        return new LatLng(lat, lng);
    }

    public void setLatLng(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public double getDlat() {
        return dlat;
    }

    public double getDlng() {
        return dlng;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public String getTaxi_type() {
        return taxi_type;
    }

}
