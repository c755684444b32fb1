/*
 * Gson fills this holder by the SerializedName keys of the login and getAppData replies; a missing
 * key leaves success at 0 and the references null. LoginActivity reads success, then driverId and
 * driver on success or message otherwise, and passes the whole object to
 * LocalStoreHelper.saveLoginInfo.
 */
package eu.valnevan.rest.response;

import com.google.gson.annotations.SerializedName;

import eu.valnevan.bean.BillingCycleBean;
import eu.valnevan.bean.DriverInfoBean;
import eu.valnevan.bean.GoogleKeyBean;
import eu.valnevan.bean.TaxiTypeBean;
import eu.valnevan.bean.ZoneBean;

import java.util.List;

/**
 * Reply to login and getAppData: the driver and the app's reference data.
 */
public class LoginResponse {

    /**
     * 0 when the key is absent, which LoginActivity treats as a failed login.
     */
    @SerializedName("success")
    private int success;

    @SerializedName("message")
    private String message;

    @SerializedName("driver_id")
    private String driverId;

    @SerializedName("driver")
    private DriverInfoBean driver;

    @SerializedName("taxi_types")
    private List<TaxiTypeBean> taxiTypes;

    @SerializedName("zones")
    private List<ZoneBean> zones;

    @SerializedName("keys")
    private List<GoogleKeyBean> keys;

    @SerializedName("billing_cycles")
    private List<BillingCycleBean> billingCycles;

    /**
     * The no-argument constructor lets Gson build the object before setting the fields.
     */
    public LoginResponse() {
    }

    public int getSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public String getDriverId() {
        return driverId;
    }

    public DriverInfoBean getDriver() {
        return driver;
    }

    public List<TaxiTypeBean> getTaxiTypes() {
        return taxiTypes;
    }

    public List<ZoneBean> getZones() {
        return zones;
    }

    public List<GoogleKeyBean> getKeys() {
        return keys;
    }

    public List<BillingCycleBean> getBillingCycles() {
        return billingCycles;
    }
}
