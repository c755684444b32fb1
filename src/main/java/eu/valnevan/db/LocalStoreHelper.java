/*
 * Keeps app data in a db4o file under the app's private "data" directory, with save and fetch
 * methods for login info, login status, taxi types, preferences, zones, key list and billing
 * cycles. getInstance must be called before any other method. All methods share the one
 * ObjectContainer it opens. Each save deletes through a private helper, stores the new objects and
 * commits once. Single-record fetches return the first stored object or a new empty one. List
 * fetches return the db4o query result directly.
 */
package eu.valnevan.db;

import android.content.Context;

import com.db4o.Db4oEmbedded;
import com.db4o.ObjectContainer;
import com.db4o.config.ConfigScope;
import com.db4o.config.EmbeddedConfiguration;
import com.db4o.constraints.UniqueFieldValueConstraintViolationException;

import eu.valnevan.bean.BillingCycleBean;
import eu.valnevan.bean.GoogleKeyBean;
import eu.valnevan.bean.PrefsBean;
import eu.valnevan.bean.TaxiTypeBean;
import eu.valnevan.bean.ZoneBean;
import eu.valnevan.rest.response.LoginResponse;
import eu.valnevan.rest.response.LoginStatusResponse;
import eu.valnevan.utils.Log;

import java.util.List;

/**
 * Singleton over one db4o file. Each save first deletes the stored objects of that type (login
 * and data info: only the first) and then stores the new data.
 */
public class LocalStoreHelper {
    /**
     * close releases this container but leaves context set, so getInstance keeps returning this
     * instance after close.
     */
    private ObjectContainer db = null;
    /**
     * Serves as the open flag: getInstance treats a null context as not opened and builds a new
     * instance.
     */
    private Context context;

    private static LocalStoreHelper instance;

    /**
     * With a null context nothing is opened and context stays null, so the next getInstance call
     * builds a new instance. If opening fails, db and context stay null, with the same effect.
     */
    private LocalStoreHelper(Context context) {
        if (context == null) {
            return;
        }

        try {
            this.context = context;
            EmbeddedConfiguration configuration = Db4oEmbedded.newConfiguration();
            // UUID generation is set on the configuration, so it must come before openFile. It
            // covers every stored class.
            configuration.file().generateUUIDs(ConfigScope.GLOBALLY);
            db = Db4oEmbedded.openFile(configuration, db4oDBFullPath(context));
            this.context = context;

        } catch (Exception e) {
            Log.e("Local Store: ", e.toString());
            e.printStackTrace();
            // Without a database the instance is rebuilt on the next getInstance call.
            this.context = null;
        }
    }

    private String db4oDBFullPath(Context ctx) {
        // getDir creates the private "data" directory if it does not exist and returns it as a
        // File, whose path prefixes the file name here.
        return ctx.getDir("data", Context.MODE_PRIVATE) + "/driver.db4o";
    }

    public static LocalStoreHelper getInstance(Context context) {
        // The argument is used only when a new instance is built; otherwise the existing one is
        // returned whatever context is passed.
        if (instance == null || instance.context == null) {
            instance = new LocalStoreHelper(context);
        }
        return instance;
    }

    public void close() {
        try {
            // A null db throws NullPointerException here, and the catch swallows it along with any
            // close failure.
            db.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Skips null and commits after each object, so deleting a list of n objects costs n commits.
     */
    private void delete(Object obj) {
        if (obj != null) {
            db.delete(obj);
            db.commit();
        }
    }

    //==================================================================================
    // Login Credential Info
    //==================================================================================
    public void saveLoginInfo(LoginResponse info) {
        // The old record goes first so a single LoginResponse remains. A null info just deletes
        // the stored one.
        deleteLoginInfo();
        if (info != null) {
            try {
                db.store(info);
                db.commit();
            } catch (UniqueFieldValueConstraintViolationException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Never returns null: an empty or failing query yields a new LoginResponse that is not in the
     * database. With several stored, the first in query order is returned.
     */
    private LoginResponse fetchLoginInfo() {
        try {
            List<LoginResponse> res = db.query(LoginResponse.class);
            if (res != null && res.size() > 0) {
                return res.get(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new LoginResponse();
    }

    private void deleteLoginInfo() {
        LoginResponse info = fetchLoginInfo();
        if (info != null)
            delete(info);
    }

    //==================================================================================
    // Data Info
    //==================================================================================
    public void saveDataInfo(LoginStatusResponse info) {
        // Mirrors saveLoginInfo for the LoginStatusResponse record.
        deleteDataInfo();
        if (info != null) {
            try {
                db.store(info);
                db.commit();
            } catch (UniqueFieldValueConstraintViolationException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Callers get the first stored LoginStatusResponse or a new empty one, never null.
     */
    public LoginStatusResponse fetchDataInfo() {
        try {
            List<LoginStatusResponse> res = db.query(LoginStatusResponse.class);
            if (res != null && res.size() > 0) {
                return res.get(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new LoginStatusResponse();
    }

    private void deleteDataInfo() {
        LoginStatusResponse info = fetchDataInfo();
        if (info != null)
            delete(info);
    }

    //==================================================================================
    // Taxi Types
    //==================================================================================
    public void saveTaxiTypeData(List<TaxiTypeBean> list) {
        try {
            // Deleting happens inside the try and any exception is caught, unlike the other saves.
            // All stores share one commit at the end.
            deleteTaxiTypeData();
            if (list != null) {
                for (TaxiTypeBean bean : list) {
                    db.store(bean);
                }
                db.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public List<TaxiTypeBean> fetchTaxiTypeData() {
        // Returns the db4o query result as is; with nothing stored it is an empty list.
        return db.query(TaxiTypeBean.class);
    }

    private void deleteTaxiTypeData() {
        // Each bean is deleted and committed separately, so a failure midway leaves the rest of
        // the old types stored.
        for (TaxiTypeBean bean : fetchTaxiTypeData()) {
            delete(bean);
        }
    }

    //==================================================================================
    // Preferences Info
    //==================================================================================
    public void savePreferences(PrefsBean obj) {
        deletePreferences();
        if (obj != null) {
            try {
                db.store(obj);
                db.commit();
            } catch (UniqueFieldValueConstraintViolationException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the first stored PrefsBean or a new default one, never null.
     */
    public PrefsBean fetchPreferences() {
        try {
            List<PrefsBean> res = db.query(PrefsBean.class);
            if (res != null && res.size() > 0) {
                return res.get(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new PrefsBean();
    }

    private void deletePreferences() {
        // Unlike login and data info, this removes every stored PrefsBean, queried directly
        // instead of through fetchPreferences.
        for (PrefsBean bean : db.query(PrefsBean.class)) {
            delete(bean);
        }
    }

    //==================================================================================
    // Zones Info
    //==================================================================================
    public void saveServiceZoneData(List<ZoneBean> data) {
        // This runs outside the try, but deleteServiceZoneData catches its own exceptions. Here
        // only a unique-constraint violation during store is caught.
        deleteServiceZoneData();
        if (data != null) {
            try {
                for (ZoneBean bean : data) {
                    db.store(bean);
                }
                db.commit();
            } catch (UniqueFieldValueConstraintViolationException e) {
                e.printStackTrace();
            }
        }
    }

    public List<ZoneBean> fetchServiceZoneData() {
        return db.query(ZoneBean.class);
    }

    private void deleteServiceZoneData() {
        try {
            for (ZoneBean bean : fetchServiceZoneData()) {
                delete(bean);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //==================================================================================
    // Google Keys Info
    //==================================================================================
    public void saveGoogleKeys(List<GoogleKeyBean> keys) {
        try {
            // Deleting is inside the try, but only the unique-constraint exception is caught, so
            // other errors from delete or store reach the caller.
            deleteGoogleKeysData();
            if (keys != null) {
                for (GoogleKeyBean key : keys) {
                    db.store(key);
                }
                db.commit();
            }
        } catch (UniqueFieldValueConstraintViolationException e) {
            e.printStackTrace();
        }
    }

    public List<GoogleKeyBean> fetchGoogleKeysData() {
        return db.query(GoogleKeyBean.class);
    }

    private void deleteGoogleKeysData() {
        for (GoogleKeyBean bean : fetchGoogleKeysData()) {
            delete(bean);
        }
    }

    //==================================================================================
    // Billing Cycles Info
    //==================================================================================
    public void saveBillingCycles(List<BillingCycleBean> data) {
        try {
            // For three new cycles: each old cycle is deleted with its own commit, then the three
            // are stored and saved by the one commit after the loop.
            deleteBillingCycles();
            if (data != null) {
                for (BillingCycleBean bean : data) {
                    db.store(bean);
                }
                db.commit();
            }
        } catch (UniqueFieldValueConstraintViolationException e) {
            e.printStackTrace();
        }
    }

    public List<BillingCycleBean> fetchBillingCycles() {
        return db.query(BillingCycleBean.class);
    }

    private void deleteBillingCycles() {
        for (BillingCycleBean bean : fetchBillingCycles()) {
            delete(bean);
        }
    }
}
