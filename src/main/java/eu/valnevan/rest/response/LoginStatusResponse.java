/*
 * Gson fills this holder by the SerializedName keys of the driverLoginStatus reply. A missing key
 * leaves success, rating, acceptance and perc at 0 and the object and list fields null, so a reply
 * without success reads as a logout.
 */
package eu.valnevan.rest.response;

import com.google.gson.annotations.SerializedName;

import eu.valnevan.bean.CountryBean;
import eu.valnevan.bean.DriverInfoBean;
import eu.valnevan.bean.PrefsBean;
import eu.valnevan.bean.TaxiTypeBean;
import eu.valnevan.bean.ZoneBean;

import java.util.List;

/**
 * Reply to driverLoginStatus: success 1 keeps the session (with profile, country, prefs, taxi
 * types, rating, acceptance and special zones); any other value logs the driver out.
 */
public class LoginStatusResponse {

    @SerializedName("success")
    private int success;

    @SerializedName("response_string")
    private String responseString;

    @SerializedName("driver")
    private DriverInfoBean driver;

    @SerializedName("country")
    private CountryBean country;

    @SerializedName("prefs")
    private PrefsBean prefs;

    @SerializedName("cabs")
    private List<TaxiTypeBean> cabs;

    /**
     * These numbers come as JSON numbers; when absent they stay 0.0, which cannot be told apart
     * from a real zero.
     */
    @SerializedName("rating")
    private double rating;

    @SerializedName("acceptance")
    private double acceptance;

    @SerializedName("perc")
    private double perc;

    @SerializedName("special")
    private List<ZoneBean> special;

    /**
     * The no-argument constructor lets Gson build the object before setting the fields.
     */
    public LoginStatusResponse() {
    }

    public int getSuccess() {
        return success;
    }

    public String getResponseString() {
        return responseString;
    }

    public DriverInfoBean getDriver() {
        return driver;
    }

    public CountryBean getCountry() {
        return country;
    }

    public PrefsBean getPrefs() {
        return prefs;
    }

    public List<TaxiTypeBean> getCabs() {
        return cabs;
    }

    public double getRating() {
        return rating;
    }

    public double getAcceptance() {
        return acceptance;
    }

    public double getPerc() {
        return perc;
    }

    public List<ZoneBean> getSpecial() {
        return special;
    }
}
