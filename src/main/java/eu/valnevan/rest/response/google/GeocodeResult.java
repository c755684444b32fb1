package eu.valnevan.rest.response.google;

import com.google.gson.annotations.SerializedName;

/**
 * One result of a reverse geocode (Google Geocoding JSON).
 */
public class GeocodeResult {

    @SerializedName("formatted_address")
    private String formattedAddress;

    public String getFormattedAddress() {
        return formattedAddress;
    }
}
