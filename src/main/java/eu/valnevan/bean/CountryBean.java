/*
 * Holds one country's settings as read by Gson from JSON keys such as iso_code, dist_conv and
 * pay_methods, each field exposed through a plain getter. Most values stay raw strings. The
 * currency value is itself JSON text, which getCurrency(key, defaultValue) parses on demand to
 * pull out a single entry. No setters exist, so the fields are filled by deserialization rather
 * than by callers.
 */
package eu.valnevan.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

public class CountryBean {

    @Expose
    @SerializedName("cid")
    private String cid;

    @Expose
    @SerializedName("iso_code")
    private String isoCode;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("number_code")
    private String numberCode;

    @Expose
    @SerializedName("dist_unit")
    private String distUnit;

    @Expose
    @SerializedName("dist_conv")
    private double distConv;

    @Expose
    @SerializedName("status")
    private String status;

    @Expose
    @SerializedName("currency")
    private String currency;

    @Expose
    @SerializedName("timezone")
    private String timezone;

    @Expose
    @SerializedName("topup_amt")
    private String topupAmt;

    @Expose
    @SerializedName("default_city")
    private String defaultCity;

    @Expose
    @SerializedName("prefs")
    private String prefs;

    @Expose
    @SerializedName("lang")
    private String lang;

    @Expose
    @SerializedName("pay_methods")
    private String payMethods;

    public String getCid() {
        return cid;
    }

    public String getName() {
        return name;
    }

    public String getIsoCode() {
        return isoCode;
    }

    public String getDistUnit() {
        return distUnit;
    }

    public double getDistConv() {
        return distConv;
    }

    public String getCurrency() {
        return currency;
    }

    public String getTimezone() {
        return timezone;
    }

    public String getDefaultCity() {
        return defaultCity;
    }

    public String getStatus() {
        return status;
    }

    public String getPrefs() {
        return prefs;
    }

    public String getLang() {
        return lang;
    }

    public String getPayMethods() {
        return payMethods;
    }

    /**
     * Parses currency again on every call, so repeated lookups repeat the parse. Any failure,
     * including text that is not a JSON object or a missing key, prints the stack trace and yields
     * defaultValue. For example, with currency {"a":"x"}, key "a" gives "x" and key "b" gives
     * defaultValue.
     */
    public String getCurrency(String key, String defaultValue) {
        try {
            JSONObject jsonObject = new JSONObject(currency);
            return jsonObject.getString(key);
        } catch (Exception e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

}
