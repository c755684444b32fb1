/*
 * Keeps a driver app's session and trip state in the app's default SharedPreferences, read and
 * written through one typed getter and setter per key. Each setter opens a fresh editor and
 * commits with apply, and each getter supplies its own default when the key is absent. Beans are
 * stored as Gson JSON, most locations as LatLng JSON or as latitude and longitude strings, and the
 * password as AES-GCM ciphertext whose key lives in the Android Keystore. resetOrderPreferences
 * returns the per-order keys to their getters' defaults between trips. Instances must be built
 * with a Context, because every accessor reads the shared preference file.
 */
package eu.valnevan.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;

import eu.valnevan.bean.DriverInfoBean;
import eu.valnevan.bean.OrderDetailsBean;
import eu.valnevan.driver.R;

public class MyPreferences {
    //default language
    private static final String defaultLanguage = "default_lang";
    /**
     * Preference keys held as fields; many other keys are string literals inside their own
     * accessors, so renaming a key means checking both places, and changing any key value orphans
     * data already stored under the old one.
     */
    private final String driverInfo = "dr_info";
    private final String driverId = "dr_id";
    private final String activityState = "activity_state";
    private final String isHireme = "is_hireme";
    private final String loggedOut = "logged_out";
    private final String order = "order";
    private final String orderStatus = "orderStatus";
    private final String userName = "username";
    /**
     * This string is also the Android Keystore alias used by crypt, so the encryption key and the
     * stored ciphertext share the same name.
     */
    private final String password = "password";
    private final String newLocation = "newLocation";
    private final String arriveLocation = "arriveLocation";
    private final String acceptLocation = "acceptLocation";
    private final String checkCancelTripPushComes = "check_cancel_push_comes";
    private final String acceptCustomerRequest = "accept_request";
    private final String checkForRequest = "check_for_request";
    private final String checkForOnBoard = "chech_on_board";
    private final String checkForLogout = "check_logout";
    /**
     * Only getDistanceUnit reads the context, to resolve localized unit strings.
     */
    private Context context;
    private SharedPreferences mSharedPreferences;
    /**
     * Reassigned by every setter, so it only holds the most recently opened editor; no setter
     * relies on an earlier value.
     */
    private SharedPreferences.Editor mEditor;

    public MyPreferences(Context context) {
        this.context = context;
        // All instances built from a Context of the same app open the same default file, so a
        // value set through one instance is visible to every other.
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Leaves mSharedPreferences and context unset; every accessor dereferences mSharedPreferences,
     * so only the Context constructor gives a usable instance.
     */
    public MyPreferences() {
    }


    public DriverInfoBean getDriverInfo() {
        Gson g = new Gson();
        // Gson returns null for the empty default, so this yields null until setDriverInfo has run
        // once.
        return g.fromJson(mSharedPreferences.getString(driverInfo,
                ""), DriverInfoBean.class);
    }

    public void setDriverInfo(DriverInfoBean dr) {
        Gson g = new Gson();
        // A null bean serializes to the JSON text null, which reads back as null.
        String data = g.toJson(dr);
        mEditor = mSharedPreferences.edit();
        mEditor.putString(driverInfo, data);
        mEditor.apply();
    }

    public void setDriverId(String drid) {
        mEditor = mSharedPreferences.edit();
        mEditor.putString(driverId, drid);
        mEditor.apply();
    }

    public String getDriverId() {
        return mSharedPreferences.getString(driverId, "");
    }

    public void setActivityState(boolean t) {
        mEditor = mSharedPreferences.edit();
        mEditor.putBoolean(activityState, t);
        mEditor.apply();
    }

    public boolean getActivityState() {
        return mSharedPreferences.getBoolean(activityState, false);
    }

    public void setIsHireme(boolean t) {
        mEditor = mSharedPreferences.edit();
        mEditor.putBoolean(isHireme, t);
        mEditor.apply();

    }

    public Boolean getIsHireme() {
        // Defaults to true, unlike most flags here, so a driver counts as available until
        // setIsHireme(false) is called.
        return mSharedPreferences.getBoolean(isHireme, true);
    }

    public void setUserName(String name) {
        mEditor = mSharedPreferences.edit();
        mEditor.putString(userName, name);
        mEditor.apply();
    }

    public String getUserName() {
        return mSharedPreferences.getString(userName, "");
    }

    /**
     * The password is stored encrypted with an AES key that stays in the Android Keystore.
     */
    public void setPassword(String passwd) {
        mEditor = mSharedPreferences.edit();
        // If encryption fails, crypt returns an empty string, which is stored and later reads back
        // as no password.
        mEditor.putString(password, crypt(Cipher.ENCRYPT_MODE, passwd));
        mEditor.apply();
    }

    /**
     * Empty when nothing was stored or the stored text can't be decrypted.
     */
    public String getPassword() {
        String notFoundText = "";
        String stored = mSharedPreferences.getString(password, notFoundText);
        // An empty stored value skips decryption entirely, so a missing password never touches the
        // Keystore.
        return stored.isEmpty() ? notFoundText : crypt(Cipher.DECRYPT_MODE, stored);
    }

    /**
     * Encrypts to "iv:ciphertext" in Base64, or decrypts that form, with the Keystore key named
     * after the password key, made on first use. Gives "" where the Keystore can't do it.
     */
    private String crypt(int mode, String text) {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The AndroidKeyStore provider needs load(null) before any alias lookup; it takes no
            // stream or password.
            keyStore.load(null);
            // The key is generated only the first time and reused afterwards; if the alias is ever
            // deleted, a new key is made and older ciphertext can no longer be decrypted, so
            // getPassword returns an empty string.
            if (!keyStore.containsAlias(password)) {
                KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                // The key is restricted to GCM with no padding, so the cipher requested below must
                // use exactly "AES/GCM/NoPadding" or init fails.
                generator.init(new KeyGenParameterSpec.Builder(password, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
                generator.generateKey();
            }
            Key key = keyStore.getKey(password, null);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            if (mode == Cipher.ENCRYPT_MODE) {
                // No IV is passed, so the cipher picks a fresh random IV on each encryption; it
                // must be saved alongside the ciphertext, because decryption needs the same IV.
                cipher.init(mode, key);
                byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
                // Output looks like base64(iv):base64(ciphertext+tag). NO_WRAP keeps both parts on
                // one line, and ':' is not in the Base64 alphabet, so the split below yields
                // exactly two parts.
                return Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":"
                        + Base64.encodeToString(sealed, Base64.NO_WRAP);
            }
            String[] parts = text.split(":");
            // The 128-bit tag length matches the GCM default used when encrypting; text lacking a
            // ':' throws here or on parts[1] and falls through to the catch.
            cipher.init(mode, key, new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
            // GCM checks the authentication tag in doFinal, so altered ciphertext or the wrong key
            // throws instead of returning garbage.
            return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            // Every failure, including a missing provider, a malformed stored value or a bad tag,
            // comes back as an empty string rather than an exception.
            return "";
        }
    }

    public boolean getLoggedOut() {
        return mSharedPreferences.getBoolean(loggedOut, false);
    }

    public void setLoggedOut(boolean t) {
        mEditor = mSharedPreferences.edit();
        mEditor.putBoolean(loggedOut, t);
        mEditor.apply();
    }

    public void setLogoutMessage(String lgmsg) {
        mEditor = mSharedPreferences.edit();
        mEditor.putString("logout_msg", lgmsg);
        mEditor.apply();
    }

    public String getLogoutMessage() {

        // Defaults to "1" rather than empty, so callers see "1" until a message has been stored.
        return mSharedPreferences.getString("logout_msg", "1");
    }

    public void setOrderInfo(OrderDetailsBean ob) {
        Gson g = new Gson();
        String data = g.toJson(ob);
        mEditor = mSharedPreferences.edit();
        mEditor.putString(order, data);
        mEditor.apply();
    }

    public OrderDetailsBean getOrderInfo() {
        Gson g = new Gson();
        // After resetOrderPreferences stores null, the saved text is the JSON null, so this
        // returns null just as it does when nothing was ever saved.
        return g.fromJson(mSharedPreferences.getString(order,
                ""), OrderDetailsBean.class);
    }

    public void setOrderStatus(int st) {
        mEditor = mSharedPreferences.edit();
        mEditor.putInt(orderStatus, st);
        mEditor.apply();
    }

    public int getOrderStatus() {
        // -1 marks no order, the same value resetOrderPreferences writes.
        return mSharedPreferences.getInt(orderStatus, -1);
    }

    public Location getFirstLocation() {
        Location loc = null;
        try {
            Gson gson = new Gson();
            String json = mSharedPreferences.getString(newLocation, "");
            // An empty string means never set; a malformed value throws inside the try and also
            // yields null.
            if (!json.equals("")) {
                LatLng latLng = gson.fromJson(json, LatLng.class);
                loc = new Location("firstLoc");
                loc.setLatitude(latLng.latitude);
                loc.setLongitude(latLng.longitude);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return loc;
    }

    // Kept as a LatLng, like the arrive location: Gson can't reflect into Location's framework fields
    public void setFirstLocation(Location loc) {
        mEditor = mSharedPreferences.edit();
        // LatLng keeps both coordinates as doubles in JSON, so no precision is lost, unlike the
        // float-based distance keys.
        mEditor.putString(newLocation, new Gson().toJson(new LatLng(loc.getLatitude(), loc.getLongitude())));
        mEditor.apply();
    }


    public void setDistance(double dst) {
        mEditor = mSharedPreferences.edit();
        // SharedPreferences has no double type, so the value is narrowed to float; for example,
        // 1234.5678901 is stored as about 1234.5679.
        mEditor.putFloat("dist", (float) dst);
        mEditor.apply();
    }

    public double getDistance() {
        // The float is widened back to double, so the value carries only float precision.
        return mSharedPreferences.getFloat("dist", 0);
    }

    public void setStoppedTime(long s) {
        mEditor = mSharedPreferences.edit();
        mEditor.putLong("stopped_time", s);
        mEditor.apply();
    }

    public long getStoppedTime() {
        return mSharedPreferences.getLong("stopped_time", 0);
    }

    public void setCurrentStopTime(long t) {
        mEditor = mSharedPreferences.edit();
        mEditor.putLong("cstop_time", t);
        mEditor.apply();
    }

    public long getCurrentStopTime() {
        return mSharedPreferences.getLong("cstop_time", 0);
    }

    public void setCrashRestartCount(int crsh) {
        mEditor = mSharedPreferences.edit();
        mEditor.putInt("crash_count", crsh);
        mEditor.apply();
    }

    int getCrashRestartCount() {
        return mSharedPreferences.getInt("crash_count", 0);
    }

    void setCrashRestartTime(long t) {
        mEditor = mSharedPreferences.edit();
        mEditor.putLong("crash_time", t);
        mEditor.apply();
    }

    public long getCrashRestartTime() {
        return mSharedPreferences.getLong("crash_time", 0);
    }

    /**
     * Writes back the defaults that the per-order getters return when empty: zero for timers,
     * distance and pending status, -1 for order status, 500 for the arrive radius, false for the
     * accept-moving flag, JSON null for the order and zero coordinates for the old location. Each
     * setter applies on its own, so the reset is not one atomic write. The request bean, first,
     * accept and arrive locations, the tick counters and the login keys are left untouched.
     */
    public void resetOrderPreferences() {
        //stop time and no show
        setNoshowRemainingTime(0);
        setCurrentStopTime(0);
        setArrivedTime(0);
        setStoppedTime(0);

        // Same value as getArriveRadius's default, so a reset radius and a never-set radius read
        // the same.
        setArriveRadius(500);
        setCalculateAcceptMoving(false);

        //general
        setOnBoardTime(0);
        setOrderStatus(-1);
        setPendingUpdateStatus(0);
        setDistance(0);
        setOrderInfo(null);

        //movement

        setOldLocation(null);
        setFirstMoveTime(0);

    }

    public void setOnBoardTime(long t) {
        mEditor = mSharedPreferences.edit();
        mEditor.putLong("onboard_time", t);
        mEditor.apply();
    }

    public long getOnBoardTime() {
        return mSharedPreferences.getLong("onboard_time", 0);
    }

    public void setOldLocation(Location ol) {
        // Zero for both coordinates is the marker for no location.
        if (ol == null) {
            setOldLatitude(0);
            setOldLongitude(0);
        } else {
            setOldLatitude(ol.getLatitude());
            setOldLongitude(ol.getLongitude());
        }
    }

    public Location getOldLocation() {
        Location retLocation;
        // Only latitude is tested against the zero marker, so any stored position whose latitude
        // is exactly 0 also reads back as null.
        if (getOldLatitude() == 0) {
            retLocation = null;
        } else {
            retLocation = new Location("myloc");
            retLocation.setLatitude(getOldLatitude());
            retLocation.setLongitude(getOldLongitude());
        }

        return retLocation;
    }

    private void setOldLatitude(double lat) {
        mEditor = mSharedPreferences.edit();
        // Stored as text so the full double survives: String.valueOf followed by
        // Double.parseDouble round-trips exactly, whereas putFloat would round.
        mEditor.putString("old_lat", String.valueOf(lat));
        mEditor.apply();
    }

    private double getOldLatitude() {
        // The "0" default parses to 0.0, the no-location marker.
        return Double.parseDouble(mSharedPreferences.getString("old_lat", "0"));
    }

    private void setOldLongitude(double lon) {
        mEditor = mSharedPreferences.edit();
        mEditor.putString("old_lon", String.valueOf(lon));
        mEditor.apply();
    }

    private double getOldLongitude() {
        return Double.parseDouble(mSharedPreferences.getString("old_lon", "0"));
    }

    public void setRegId(String id) {
        mEditor = mSharedPreferences.edit();
        mEditor.putString("regId", id);
        mEditor.apply();
    }

    public String getRegId() {
        return mSharedPreferences.getString("regId", "");
    }

    //default language
    public void setDefaultLanguage(String langId) {
        mEditor = mSharedPreferences.edit();
        mEditor.putString(defaultLanguage, langId);
        mEditor.apply();
    }

    public String getDefaultLanguage() {
        // Falls back to English until a language has been chosen.
        return mSharedPreferences.getString(defaultLanguage, "en");
    }

    public void setArrivedTime(long time) {
        mEditor = mSharedPreferences.edit();
        mEditor.putLong("arrived_time", time);
        mEditor.apply();
    }

    public long getArrivedTime() {
        return mSharedPreferences.getLong("arrived_time", 0);
    }

    public void setHasDestination(boolean flag) {
        mEditor = mSharedPreferences.edit();
        mEditor.putBoolean("has_dest", flag);
        mEditor.apply();
    }

    public boolean getHasDestination() {
        return mSharedPreferences.getBoolean("has_dest", false);
    }

    public void setCancelActivated(boolean cancelActivated) {
        this.mEditor = mSharedPreferences.edit();
        this.mEditor.putBoolean("cancel_activated", cancelActivated);
        this.mEditor.apply();
    }

    public boolean getCancelActivated() {
        return this.mSharedPreferences.getBoolean("cancel_activated", false);
    }

    public void setRememberMe(boolean flag) {
        this.mEditor = this.mSharedPreferences.edit();
        this.mEditor.putBoolean("remember_me", flag);
        this.mEditor.apply();
    }

    public boolean getRememberMe() {
        return this.mSharedPreferences.getBoolean("remember_me", false);
    }

    public int getArrivalTimeTick() {
        return this.mSharedPreferences.getInt("arrival_time_tick", 0);
    }

    public void setArrivalTimeTick(int ts) {
        mEditor = mSharedPreferences.edit();
        mEditor.putInt("arrival_time_tick", ts);
        mEditor.apply();
    }

    public int getTripTimeTick() {
        return this.mSharedPreferences.getInt("trip_time_tick", 0);
    }

    public void setTripTimeTick(int ts) {
        mEditor = mSharedPreferences.edit();
        mEditor.putInt("trip_time_tick", ts);
        mEditor.apply();
    }

    public void setPendingUpdateStatus(int status) {
        mEditor = mSharedPreferences.edit();
        mEditor.putInt("pending_order_status", status);
        mEditor.apply();
    }

    public int getPendingUpdateStatus() {
        return mSharedPreferences.getInt("pending_order_status", 0);
    }

    public void setPickupDistance(String s) {
        mEditor = mSharedPreferences.edit();
        mEditor.putString("pickup_distance", s);
        mEditor.apply();
    }

    public String getPickupDistance() {
        return mSharedPreferences.getString("pickup_distance", "0");
    }

    public void setEstimatedPickupTime(String s) {
        mEditor = mSharedPreferences.edit();
        mEditor.putString("pickup_time", s);
        mEditor.apply();
    }

    public String getEstimatedPickupTime() {
        return mSharedPreferences.getString("pickup_time", "0");
    }

    /**
     * Uses the same JSON form as setOrderInfo but under its own key, so resetOrderPreferences does
     * not clear it.
     */
    public void setRequestBean(OrderDetailsBean rb) {
        Gson g = new Gson();
        String data = g.toJson(rb);
        mEditor = mSharedPreferences.edit();
        mEditor.putString("request_bean", data);
        mEditor.apply();
    }

    public OrderDetailsBean getRequestBean() {
        Gson g = new Gson();
        return g.fromJson(mSharedPreferences.getString("request_bean", ""), OrderDetailsBean.class);
    }

    public void setRangeForStartTripDialog(long range) {
        mEditor = mSharedPreferences.edit();
        mEditor.putLong("start_trip_range", range);
        mEditor.apply();
    }

    public long getRangeForStartTripDialog() {
        // Defaults to 200 when never set.
        return mSharedPreferences.getLong("start_trip_range", 200);
    }

    public void setArriveRadius(double rd) {
        mEditor = mSharedPreferences.edit();
        mEditor.putFloat("arrive_radius", (float) rd);
        mEditor.apply();
    }

    public float getArriveRadius() {
        // Defaults to 500, matching the value resetOrderPreferences writes.
        return mSharedPreferences.getFloat("arrive_radius", 500);
    }

    public void setArriveDistance(double dst) {
        mEditor = mSharedPreferences.edit();
        mEditor.putFloat("a_dist", (float) dst);
        mEditor.apply();
    }

    public float getArriveDistance() {
        return mSharedPreferences.getFloat("a_dist", 0);
    }

    public void setFirstMoveTime(long tm) {
        mEditor = mSharedPreferences.edit();
        mEditor.putLong("fm_time", tm);
        mEditor.apply();
    }

    public long getFirstMoveTime() {
        return mSharedPreferences.getLong("fm_time", 0);
    }

    public void setLastServerUpdateTime(long millis) {
        mEditor = mSharedPreferences.edit();
        mEditor.putLong("last_sys_update_time", millis);
        mEditor.apply();
    }


    long getLastServerUpdateTime() {
        return mSharedPreferences.getLong("last_sys_update_time", 0);
    }

    public void setAcceptTime(long milliSeconds) {
        mEditor = mSharedPreferences.edit();
        mEditor.putLong("accept_time", milliSeconds);
        mEditor.apply();
    }

    public long getAcceptTime() {
        return mSharedPreferences.getLong("accept_time", 0);
    }

    public void setAcceptLocation(Location acceptLocation) {
        Gson gson = new Gson();
        // Stored as the Gson form of the whole Location object, unlike the LatLng form used for
        // the first and arrive locations, so it must be read back only through getAcceptLocation.
        String json = gson.toJson(acceptLocation);
        mEditor = mSharedPreferences.edit();
        mEditor.putString(this.acceptLocation, json);
        mEditor.apply();
    }

    public Location getAcceptLocation() {
        Location location = null;
        try {
            Gson gson = new Gson();
            String json = mSharedPreferences.getString(this.acceptLocation, "");
            if (!json.equals("")) {
                location = gson.fromJson(json, Location.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return location;
    }

    public void setArriveLocation(Location arrivedLocation) {
        Gson gson = new Gson();
        // Kept as a LatLng: Gson can't reflect into Location's framework fields
        String json = gson.toJson(arrivedLocation == null ? null : new LatLng(arrivedLocation.getLatitude(), arrivedLocation.getLongitude()));
        mEditor = mSharedPreferences.edit();
        mEditor.putString(this.arriveLocation, json);
        mEditor.apply();
    }

    public Location getArriveLocation() {
        Location location = null;
        try {
            Gson gson = new Gson();
            String json = mSharedPreferences.getString(this.arriveLocation, "");
            // The JSON text null parses to a null LatLng, which the next check turns into a null
            // Location, so clearing with null and never setting read back the same way.
            LatLng latLng = json.equals("") ? null : gson.fromJson(json, LatLng.class);
            if (latLng != null) {
                location = new Location("arrLoc");
                location.setLatitude(latLng.latitude);
                location.setLongitude(latLng.longitude);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return location;
    }

    public void setDriverArrivedPosition(double arriveLatitude, double arriveLongitude) {
        LatLng latLng = new LatLng(arriveLatitude, arriveLongitude);
        Gson gson = new Gson();
        // Stored in the same LatLng JSON form as the first and arrive locations, but returned as a
        // LatLng rather than a Location.
        String json = gson.toJson(latLng);
        mEditor = mSharedPreferences.edit();
        mEditor.putString("arrived_position", json);
        mEditor.apply();
    }

    public LatLng getDriverArrivedPosition() {
        LatLng location = null;
        try {
            Gson gson = new Gson();
            String json = mSharedPreferences.getString("arrived_position", "");
            if (!json.equals("")) {
                location = gson.fromJson(json, LatLng.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return location;
    }

    public void setCalculateAcceptMoving(boolean status) {
        this.mEditor = this.mSharedPreferences.edit();
        this.mEditor.putBoolean("calculate_accMoving", status);
        this.mEditor.apply();
    }

    public boolean getCalculateAcceptMoving() {
        return this.mSharedPreferences.getBoolean("calculate_accMoving", false);
    }

    public long getLastUpdateTime() {
        return this.mSharedPreferences.getLong("last_upd", 0);
    }

    public void setLastUpdateTime(long time) {
        this.mEditor = this.mSharedPreferences.edit();
        this.mEditor.putLong("last_upd", time);
        this.mEditor.apply();
    }

    public long getNoshowRemainingTime() {
        return this.mSharedPreferences.getLong("noshow_passed", 0);
    }

    public void setNoshowRemainingTime(long time) {
        this.mEditor = this.mSharedPreferences.edit();
        this.mEditor.putLong("noshow_passed", time);
        this.mEditor.apply();
    }

    public void setDistanceUnit(String unit) {
        this.mEditor = this.mSharedPreferences.edit();
        this.mEditor.putString("dist_unit", unit);
        this.mEditor.apply();
    }

    public String getDistanceUnit() {
        String storedUnit = mSharedPreferences.getString("dist_unit", "km");
        // Trimmed and case-insensitive, so " KM " selects the kilometre text; every other stored
        // value, including an empty one, selects the mile text. Needs the Context constructor.
        if (storedUnit.trim().equalsIgnoreCase("km")) {
            return context.getString(R.string.km_text);
        } else {
            return context.getString(R.string.mile_text);
        }
    }

    public void setDistanceConv(double conv) {
        this.mEditor = this.mSharedPreferences.edit();
        this.mEditor.putFloat("dist_conv", (float) conv);
        this.mEditor.apply();
    }

    public double getDistanceConv() {
        // Defaults to 1000 and, being stored as a float, is returned widened to double.
        return this.mSharedPreferences.getFloat("dist_conv", 1000f);
    }

    public void setPriceUnit(String unit) {
        this.mEditor = this.mSharedPreferences.edit();
        // A trailing space is appended, so "USD" is stored as "USD "; the "EUR " default also ends
        // in a space, so callers can put the amount right after the unit.
        this.mEditor.putString("price_unit", unit + " ");
        this.mEditor.apply();
    }

    public String getPriceUnit() {
        return this.mSharedPreferences.getString("price_unit", "EUR ");
    }

    public void setCheckForCancel(boolean checkCancel) {
        this.mEditor = this.mSharedPreferences.edit();
        this.mEditor.putBoolean(this.checkCancelTripPushComes, checkCancel);
        this.mEditor.apply();
    }

    public boolean getCheckForCancel() {
        // Defaults to true, so checking for a cancel push is on until it is switched off.
        return this.mSharedPreferences.getBoolean(this.checkCancelTripPushComes, true);
    }

    public void isAcceptedCustomerRequest(boolean b) {
        this.mEditor = this.mSharedPreferences.edit();
        this.mEditor.putBoolean(this.acceptCustomerRequest, b);
        this.mEditor.apply();
    }

    public boolean notAcceptedCustomerRequest() {
        // Inverts the stored flag: with nothing stored this returns true, and it turns false only
        // after isAcceptedCustomerRequest(true).
        return !this.mSharedPreferences.getBoolean(this.acceptCustomerRequest, false);
    }

    public void setCheckForNewRequest(boolean checkForNewRequest) {
        this.mEditor = this.mSharedPreferences.edit();
        this.mEditor.putBoolean(this.checkForRequest, checkForNewRequest);
        this.mEditor.apply();
    }

    public boolean getCheckForNewRequest() {
        // Defaults to true, so checking for new requests is on until it is switched off.
        return this.mSharedPreferences.getBoolean(this.checkForRequest, true);
    }

    public void setCheckForComingOut(boolean b) {
        this.mEditor = this.mSharedPreferences.edit();
        this.mEditor.putBoolean(this.checkForOnBoard, b);
        this.mEditor.apply();
    }

    public void setCheckForLogout(boolean b) {
        this.mEditor = this.mSharedPreferences.edit();
        this.mEditor.putBoolean(this.checkForLogout, b);
        this.mEditor.apply();
    }

    public boolean getCheckForLogout() {
        // Defaults to true, like the other check flags.
        return this.mSharedPreferences.getBoolean(this.checkForLogout, true);
    }


}
