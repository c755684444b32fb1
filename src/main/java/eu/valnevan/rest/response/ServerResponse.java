/*
 * Gson holder for plain backend replies; isSuccessful() treats only success 1 as done, so 0, 2 or
 * a missing key all count as failure.
 */
package eu.valnevan.rest.response;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

/**
 * Plain backend reply: success code (1 = done), a message and optional extra values.
 */
public class ServerResponse {

    @SerializedName("success")
    private int success;

    @SerializedName("message")
    private String message;

    /**
     * The initialiser covers an absent key, but a JSON null replaces the map with null, which
     * getExtra checks for.
     */
    @SerializedName("extra")
    private Map<String, String> extra = new HashMap<>();

    public int getSuccess() {
        return success;
    }

    public boolean isSuccessful() {
        return success == 1;
    }

    public String getMessage() {
        return message;
    }

    // "" when the key is absent
    public String getExtra(String key) {
        String value = extra == null ? null : extra.get(key);
        return value == null ? "" : value;
    }

    @Override
    public String toString() {
        // Gives a one-line form for logs.
        return "success=" + success + ", message=" + message + ", extra=" + extra;
    }
}
