/*
 * Carries one taxi order. Gson fills the customer, coordinates, payment, promo, discount list and
 * timestamps from the JSON keys named in the annotations. The trip's running totals (distance,
 * duration, amounts, charges, discount id) are fields without a JSON name annotation and are
 * changed through setters. Both constructors lay down the same defaults, so a partly filled order
 * still reads zeros, "1" for payment method and range, and an empty discount list. Server time
 * strings become epoch milliseconds through Helper.convertTimeToLocal followed by a yyyy-MM-dd
 * HH:mm:ss parse.
 */
package eu.valnevan.bean;

import android.location.Location;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import eu.valnevan.utils.Helper;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class OrderDetailsBean implements Serializable {

    @SerializedName("oid")
    private String id;

    @SerializedName("customer_id")
    private String customerId;

    @SerializedName("trip_id")
    private String tripId;

    @SerializedName("first_name")
    private String customerName;

    @SerializedName("pick_latitude")
    private double pickLatitude;

    @SerializedName("pick_longitude")
    private double pickLongitude;

    @SerializedName("dest_latitude")
    private double destLatitude;

    @SerializedName("dest_longitude")
    private double destLongitude;

    @SerializedName("pay_method")
    private String payMethodVal;

    @SerializedName("future_order")
    private String isFuture;

    @SerializedName("has_discount")
    private String discount;

    @SerializedName("special")
    private String special;

    @SerializedName("credit")
    private double availableCredit;

    @SerializedName("currency")
    private String currency;

    @SerializedName("phone_number")
    private String phoneNumber;

    @SerializedName("range")
    private String range;

    @SerializedName("promo_id")
    private String promoId;

    /**
     * Nested object from the promo key; no constructor sets it, so it is null when the key is
     * absent.
     */
    @SerializedName("promo")
    private PromoBean promo;

    @SerializedName("discounts")
    private ArrayList<DiscountBean> discounts;

    @SerializedName("distance")
    private double distance;

    @SerializedName("last_lat")
    private double lastLat;

    @SerializedName("last_long")
    private double lastLong;

    @SerializedName("last_upd")
    private String lastUpdTime;

    @SerializedName("taxi_type")
    private String taxiType;

    /**
     * These totals are kept as text, start at "0" and are replaced whole through their setters.
     */
    private String received;

    private String totDistance;
    private String totDuration;
    private String totAmount;
    private String orignalAmout;
    private String pickupCharges;
    private String waitingCharges;
    private String discountId;
    private String comments;

    @SerializedName("pickup_location")
    private String pickUpLocation;

    @SerializedName("pickup_time")
    private String pickUpTime;

    @SerializedName("dest_location")
    private String dropOffLocation;

    @SerializedName("onboard_time")
    private String onboardTime;

    @SerializedName("arrived_time")
    private String arrivalTime;

    /**
     * No setter exists; both constructors set it to -1.
     */
    private final int status;

    /**
     * Gson calls this no-argument constructor first, so each default here survives when the JSON
     * lacks that key. Customer id and name, the location texts, promo, currency and timestamps
     * have no default and stay null.
     */
    public OrderDetailsBean() {
        received = "0";
        totDistance = "0";
        totDuration = "0";
        totAmount = "0";
        orignalAmout = "0";
        pickupCharges = "0";
        waitingCharges = "0";
        status = -1;
        discountId = "";
        pickLatitude = 0.0;
        pickLongitude = 0.0;
        destLatitude = 0.0;
        destLongitude = 0.0;
        payMethodVal = "1";
        discount = "0";
        phoneNumber = "";
        range = "1";
        discounts = new ArrayList<>();
        distance = 0.0;
        lastLat = 0.0;
        lastLong = 0.0;
        lastUpdTime = "";
    }

    /**
     * Repeats the defaults of the no-argument constructor, then stores the location, time, trip id
     * and comments given. A change to one default list has to be mirrored in the other.
     */
    public OrderDetailsBean(String pickUpLocation, String pickUpTime, String dropOffLocation,
                            String tripId, String comments) {

        received = "0";
        totDistance = "0";
        totDuration = "0";
        totAmount = "0";
        orignalAmout = "0";
        pickupCharges = "0";
        waitingCharges = "0";
        status = -1;
        discountId = "";
        pickLatitude = 0.0;
        pickLongitude = 0.0;
        destLatitude = 0.0;
        destLongitude = 0.0;
        payMethodVal = "1";
        discount = "0";
        phoneNumber = "";
        range = "1";
        discounts = new ArrayList<>();
        distance = 0.0;
        lastLat = 0.0;
        lastLong = 0.0;
        lastUpdTime = "";

        this.pickUpLocation = pickUpLocation;
        this.pickUpTime = pickUpTime;
        this.dropOffLocation = dropOffLocation;
        this.tripId = tripId;
        this.comments = comments;
    }

    public double getPickLatitude() {
        return pickLatitude;
    }

    public void setPickLatitude(double pickLatitude) {
        this.pickLatitude = pickLatitude;
    }

    public double getPickLongitude() {
        return pickLongitude;
    }

    public void setPickLongitude(double pickLongitude) {
        this.pickLongitude = pickLongitude;
    }

    public String getCustomerName() {
        return customerName;
    }

    public String getPickUpLocation() {
        return pickUpLocation;
    }

    public void setPickUpLocation(String pickUpLocation) {
        this.pickUpLocation = pickUpLocation;
    }

    public String getPickUpTime() {
        return pickUpTime;
    }

    public void setPickUpTime(String pickUpTime) {
        this.pickUpTime = pickUpTime;
    }

    /**
     * Returns 0 for the all-zero placeholder text and for any text that fails to parse after
     * conversion. Otherwise the converted string is read as yyyy-MM-dd HH:mm:ss in the device's
     * default time zone. For example, a converted 1970-01-01 00:00:01 in a UTC zone gives 1000.
     */
    public long getArrivalTimeMillis() {
        try {
            if (TextUtils.equals(arrivalTime, "0000-00-00 00:00:00"))
                return 0;

            String convertedServerTime = Helper.convertTimeToLocal(arrivalTime);
            // A new formatter is made on each call because SimpleDateFormat keeps mutable state
            // and is not thread-safe to share.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = dateFormat.parse(convertedServerTime);
            return date.getTime();
        } catch (java.text.ParseException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Follows the same rules as getArrivalTimeMillis, applied to onboardTime: placeholder or
     * unparseable text gives 0.
     */
    public long getOnboardTimeMillis() {
        try {
            if (TextUtils.equals(onboardTime, "0000-00-00 00:00:00"))
                return 0;

            String convertedServerTime = Helper.convertTimeToLocal(onboardTime);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = dateFormat.parse(convertedServerTime);
            return date.getTime();
        } catch (java.text.ParseException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public String getDropOffLocation() {
        return dropOffLocation;
    }

    public void setDropOffLocation(String dropOffLocation) {
        this.dropOffLocation = dropOffLocation;
    }

    public String getCustomerId() {
        return customerId;
    }

    public String getId() {
        return id;
    }

    public String getTripId() {
        return tripId;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public void setDestLatitude(double destLatitude) {
        this.destLatitude = destLatitude;
    }

    public double getDestLatitude() {
        return destLatitude;
    }

    public void setDestLongitude(double destLongitude) {
        this.destLongitude = destLongitude;
    }

    public double getDestLongitude() {
        return destLongitude;
    }

    /**
     * Falls back to "3" when the value is null or empty. The constructors default it to "1", so
     * "3" is seen when pay_method arrives empty or null.
     */
    public String getPayMethodVal() {
        return TextUtils.isEmpty(payMethodVal) ? "3" : payMethodVal;
    }

    public void setTripId(String tripId) {
        this.tripId = tripId;
    }

    public String getIsFuture() {
        return isFuture;
    }

    /**
     * Parses the has_discount text as an int, e.g. "0" gives 0 and "2" gives 2. Text such as
     * "1.0", "" or null throws NumberFormatException to the caller.
     */
    public int getDiscount() {
        return Integer.parseInt(discount);
    }

    public double getAvailableCredit() {
        return availableCredit;
    }

    public void setAvailableCredit(double availableCredit) {
        try {
            this.availableCredit = availableCredit;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getTotDistance() {
        return totDistance;
    }

    public void setTotDistance(String totDistance) {
        this.totDistance = totDistance;
    }

    public String getTotDuration() {
        return totDuration;
    }

    public void setTotDuration(String totDuration) {
        this.totDuration = totDuration;
    }

    public String getReceived() {
        return received;
    }

    public void setReceived(String received) {
        this.received = received;
    }

    public String getTotAmount() {
        return totAmount;
    }

    public void setTotAmount(String totAmount) {
        this.totAmount = totAmount;
    }

    public void setOrignalAmout(String orignalAmout) {
        this.orignalAmout = orignalAmout;
    }

    public String getOrignalAmount() {
        return orignalAmout;
    }

    public int getStatus() {
        return status;
    }

    public String getTaxiType() {
        return taxiType;
    }

    /**
     * Returns the title of the entry that Helper.getTaxiType gives for the stored taxiType text.
     */
    public String getTaxiTypeText() {
        return Helper.getTaxiType(taxiType).getTitle();
    }

    public String getPromoId() {
        return promoId;
    }

    public String getRange() {
        return range;
    }

    public void setTaxiType(String taxiType) {
        this.taxiType = taxiType;
    }

    public void setPickupCharges(String charges) {
        this.pickupCharges = charges;
    }

    public String getPickupCharges() {
        return pickupCharges;
    }

    public void setWaitingCharges(String charges) {
        this.waitingCharges = charges;
    }

    public String getWaitingCharges() {
        return waitingCharges;
    }

    public String getSpecialCharges() {
        return special;
    }

    public void setSpecialCharges(String special) {
        this.special = special;
    }

    /**
     * Returns the live list, not a copy. The constructors start it empty, so it is null only if
     * the JSON sends null for discounts.
     */
    public ArrayList<DiscountBean> getDiscounts() {
        return discounts;
    }

    public String getDiscountId() {
        return discountId;
    }

    public void setDiscountId(String discountId) {
        this.discountId = discountId;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public PromoBean getPromo() {
        return promo;
    }

    public String getCurrency() {
        return currency;
    }

    public double getDistance() {
        return distance;
    }

    /**
     * Builds a new android.location.Location with provider name "loc" that holds only last_lat and
     * last_long. Accuracy, time and the other fields stay at Location defaults.
     */
    public Location getLastLocation() {
        Location loc = new Location("loc");
        loc.setLatitude(lastLat);
        loc.setLongitude(lastLong);
        return loc;
    }

    /**
     * Converts last_upd the same way as the arrival time but without the placeholder check; text
     * that fails to parse after conversion yields 0.
     */
    public long getLastUpdTimeMillis() {
        try {
            String convertedServerTime = Helper.convertTimeToLocal(lastUpdTime);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = dateFormat.parse(convertedServerTime);
            return date.getTime();
        } catch (java.text.ParseException e) {
            e.printStackTrace();
            return 0;
        }
    }

}
