/*
 * Holds one trip outcome (time, status code, trip id) and turns the status code into localized
 * text using the caller's Context.
 */
package eu.valnevan.bean;

import android.content.Context;

import eu.valnevan.driver.R;

@SuppressWarnings("unused")
public class TripMissedDetailBean {

    private String time, status, trip_id;

    public TripMissedDetailBean(String time, String status, String trip_id) {
        this.time = time;
        this.status = status;
        this.trip_id = trip_id;
    }

    public String getTime() {
        return time;
    }

    public String getTripId() {
        return trip_id;
    }

    /**
     * Status "2" gives rejected_text and "3" gives missed_text. Any other code gives
     * accepted_text, for example "1" or an unknown "9". A null status throws at equals.
     */
    public String getStatus(Context context) {
        String message = context.getString(R.string.accepted_text);
        if (status.equals("2"))
            message = context.getString(R.string.rejected_text);
        else if (status.equals("3"))
            message = context.getString(R.string.missed_text);
        return message;
    }

}
