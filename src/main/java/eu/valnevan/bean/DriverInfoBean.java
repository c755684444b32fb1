/*
 * Models a driver's profile, vehicle and position as delivered in JSON, with Gson mapping
 * snake_case keys such as first_name and taxi_color onto fields. Flags arrive as the strings "0"
 * and "1". isAvailable and getHasFutureRide turn them into booleans, while getAvailable returns
 * the raw text. Only the id, the credit and the day and night radii can be changed after loading,
 * through their setters.
 */
package eu.valnevan.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DriverInfoBean {

    @Expose
    @SerializedName("id")
    private String id;

    @Expose
    @SerializedName("email")
    private String email;

    @Expose
    @SerializedName("first_name")
    private String firstName;

    @Expose
    @SerializedName("last_name")
    private String lastName;

    @Expose
    @SerializedName("is_login")
    private String isLogin;

    @Expose
    @SerializedName("lang")
    private String lang;

    /**
     * taxi_type and driver_category are ints, while the other taxi_* fields are strings.
     */
    @Expose
    @SerializedName("taxi_type")
    private int taxiType;

    @Expose
    @SerializedName("driver_category")
    private int driverCategory;

    @Expose
    @SerializedName("start_time")
    private String startTime;

    @Expose
    @SerializedName("rating_overall")
    private float overAllRating;

    @Expose
    @SerializedName("phone_number")
    private String phoneNumber;

    @Expose
    @SerializedName("license_number")
    private String licenseNumber;

    @Expose
    @SerializedName("reference")
    private String reference;

    @Expose
    @SerializedName("credit")
    private String credit;

    @Expose
    @SerializedName("user_img")
    private String userImage;

    @Expose
    @SerializedName("is_future")
    private String hasFutureRide;

    @Expose
    @SerializedName("available")
    private String available;
    @Expose
    @SerializedName("taxi_color")
    private String taxiColor;
    @Expose
    @SerializedName("taxi_model")
    private String taxiModel;
    @Expose
    @SerializedName("taxi_number")
    private String taxiNumber;
    @Expose
    @SerializedName("taxi_img")
    private String taxiImg;
    @Expose
    @SerializedName("latitude")
    private double latitude;
    @Expose
    @SerializedName("longitude")
    private double longitude;

    @Expose
    @SerializedName("dist_day")
    private String radiusDay;

    @Expose
    @SerializedName("dist_night")
    private String radiusNight;

    /**
     * Gson calls this no-argument constructor before filling fields, so these values remain
     * whenever the JSON omits the matching key: is_future "0", available "1", each taxi_* string
     * "0", position 0.0/0.0 and empty radii. Fields without a default here, such as id, email or
     * credit, stay null until set.
     */
    public DriverInfoBean() {
        hasFutureRide = "0";
        available = "1";
        taxiColor = "0";
        taxiModel = "0";
        taxiNumber = "0";
        taxiImg = "0";
        latitude = 0.0;
        longitude = 0.0;
        radiusDay = "";
        radiusNight = "";
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEmail() {
        return email;
    }

    public String getIsLogin() {
        return isLogin;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    /**
     * Joins the two names with one space. A null part shows as the text null, e.g. "Ana" and null
     * give "Ana null".
     */
    public String getFullName() {
        return firstName + " " + lastName;
    }


    public int getTaxiType() {
        return taxiType;
    }

    public String getLang() {
        return lang;
    }

    public int getDriverCategory() {
        return driverCategory;
    }

    public String getStartTime() {
        return startTime;
    }

    /**
     * True only for the exact text "1"; "0", "true" or " 1" all read as unavailable.
     */
    public boolean isAvailable() {
        return available.equals("1");
    }

    public float getOverAllRating() {
        return overAllRating;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getLicenseNumber() {
        return licenseNumber;
    }

    public String getReference() {
        return reference;
    }

    public String getCredit() {
        return credit;
    }

    public String getUserImage() {
        return userImage;
    }

    /**
     * Replaces the credit text as given, without parsing or checking it.
     */
    public void setCredit(String newCredit) {
        credit = newCredit;
    }

    /**
     * Applies the same "1" test to is_future, so the constructor default "0" means no future ride.
     */
    public boolean getHasFutureRide() {
        return hasFutureRide.equals("1");
    }

    public String getAvailable() {
        return available;
    }

    public String getTaxiColor() {
        return taxiColor;
    }

    public String getTaxiModel() {
        return taxiModel;
    }

    public String getTaxiNumber() {
        return taxiNumber;
    }

    public String getTaxiImg() {
        return taxiImg;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getRadiusDay() {
        return radiusDay;
    }

    public String getRadiusNight() {
        return radiusNight;
    }

    /**
     * Radii are kept as text; the constructor starts both as empty strings rather than null.
     */
    public void setRadiusDay(String radiusDay) {
        this.radiusDay = radiusDay;
    }

    public void setRadiusNight(String radiusNight) {
        this.radiusNight = radiusNight;
    }
}
