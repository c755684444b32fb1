/*
 * Holds one earnings entry (trip total, received, credit, guarantee, owner share, fuel charges,
 * penalty and trip count) plus a list of child entries of the same type. Each amount getter
 * returns text formatted by the shared Constant.DEC_FORMAT.
 */
package eu.valnevan.bean;

import eu.valnevan.utils.Constant;

import java.util.ArrayList;

public class EarningsHistoryBean {

    /**
     * The list is created empty and is final. getDetails hands out this same list, so callers add
     * to it in place.
     */
    private final ArrayList<EarningsHistoryBean> details = new ArrayList<>();
    private String date;
    private String startDate;
    private String endDate;
    private double total;
    private double received;
    private double credit;
    private double fixed;
    private double owner;
    private double fuel_charges;
    private double penalty;
    private double trips;

    /**
     * Sets the pattern on a formatter shared through Constant, so building any entry changes the
     * format for every other user of that formatter. With "#.##", 3.456 prints as "3.46" and 12.0
     * as "12".
     */
    EarningsHistoryBean() {
        Constant.DEC_FORMAT.applyPattern("#.##");
    }

    public String getDate() {
        return date;
    }

    public String getTripsAmount() {
        return Constant.DEC_FORMAT.format(total);
    }

    public String getOwner() {
        return Constant.DEC_FORMAT.format(owner);
    }

    public String getReceived() {
        return Constant.DEC_FORMAT.format(received);
    }

    public String getCredit() {
        return Constant.DEC_FORMAT.format(credit);
    }

    public String getGuarantee() {
        return Constant.DEC_FORMAT.format(fixed);
    }

    public String getFuelCharges() {
        return Constant.DEC_FORMAT.format(fuel_charges);
    }

    public String getPenalty() {
        return Constant.DEC_FORMAT.format(penalty);
    }

    /**
     * The cast drops any fraction, e.g. 4.9 gives 4.
     */
    public int getTrips() {
        return (int) trips;
    }

    public ArrayList<EarningsHistoryBean> getDetails() {
        return details;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }
}
