package eu.valnevan.rest.response.google;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Reverse geocode reply (Google Geocoding JSON): the results, best first.
 */
public class GeocodeResponse {

    @SerializedName("results")
    private List<GeocodeResult> results;

    public List<GeocodeResult> getResults() {
        return results;
    }
}
