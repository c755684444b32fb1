/*
 * Holds one cancelled trip from JSON and formats it for display.
 */
package eu.valnevan.bean;

import com.google.gson.annotations.Expose;

import eu.valnevan.utils.Constant;
import eu.valnevan.utils.Helper;

@SuppressWarnings("unused")
public class TripCancelledBean {
    @Expose
    private String datetime, status;

    @Expose
    double amount;

    @Expose
    private String date, time;


    /**
     * Date and time both come from the single datetime string through Helper, not from the date
     * and time fields.
     */
    public String getDate() {
        return Helper.convertDateTimeToLocalDate(datetime);
    }

    public String getTime() {
        return Helper.convertDateTimeToLocalTime(datetime);
    }

    public String getCancelledBy() {
        return status;
    }

    /**
     * The amount is formatted with the shared Constant.DEC_FORMAT, not as raw double text.
     */
    public String getAmount() {
        return Constant.DEC_FORMAT.format(amount);
    }

}
