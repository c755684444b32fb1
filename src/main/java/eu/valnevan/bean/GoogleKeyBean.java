/*
 * Holds a key string and a numeric id read by Gson; getKey returns the gkey field.
 */
package eu.valnevan.bean;

import com.google.gson.annotations.Expose;

public class GoogleKeyBean {

    @Expose
    private String gkey;

    @Expose
    private int id;

    public String getKey() {
        return gkey;
    }

    public int getId() {
        return id;
    }
}
