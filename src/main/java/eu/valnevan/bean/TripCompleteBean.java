/*
 * Holds one day's completed-trip summary (date, trip count, fare total, amount received), set once
 * by the constructor. Note that getAmount returns the fare, not the received value.
 */
package eu.valnevan.bean;

public class TripCompleteBean {
    private final int count;
    private final String date;
    private final double fare, received;

    public TripCompleteBean(String date, int count, double fare, double received) {
        this.date = date;
        this.count = count;
        this.fare = fare;
        this.received = received;
    }

    public String getDate() {
        return date;
    }

    public int getTripsCount() {
        return count;
    }

    public double getAmount() {
        return fare;
    }

    public double getReceived() {
        return received;
    }

}
