/*
 * Keeps the in-memory state of a simulated taxi dispatch backend, built from a seed JSON object:
 * drivers with their login sessions, trips with the time each status was reached, ride offers,
 * penalties and uploads. Driver-app requests go through call by method name, and dispatcher or
 * customer actions go through operator, which creates offers and pre-orders and returns push
 * payloads; both methods are synchronized and first mark overdue unanswered offers as missed.
 * Histories, balances and earnings are recomputed from trips, offers and penalties on each
 * request. Times are UTC "yyyy-MM-dd HH:mm:ss" strings, compared as text.
 */
package eu.valnevan.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * State of the stand-in backend: the seed (stubs/server/seed.json) plus what the app and the
 * operator change while it runs. Every reply is built from this state. Times are UTC text.
 */
class Store {

    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final String NO_TIME = "0000-00-00 00:00:00";

    static class Driver {
        String id, username, password;
        JsonObject profile;          // DriverInfoBean fields; lang, available, radii and position change here
        final List<Session> sessions = new ArrayList<>();
        String forcedLogout;         // dispatcher's message, kept until the next login

        Session open() {
            Session last = sessions.isEmpty() ? null : sessions.get(sessions.size() - 1);
            return last != null && last.logout == null ? last : null;
        }
    }

    static class Session {
        String login, logout, deviceId, deviceToken, appVersion;
    }

    // Trip status: -1 offer rejected or missed, 1 offered (or open pre-order), 2 accepted, 3 arrived,
    // 4 on board, 5 done, 6 cancelled by the customer, 7 by the dispatcher, 8 customer no-show
    static class Trip {
        String id, driverId, customerId, customerName, phone, pickupLocation, destLocation, comments;
        String payMethod, taxiType, pickupTime, range, lastUpd = "";
        double pickLat, pickLng, destLat, destLng, credit, distance, lastLat, lastLng;
        boolean future;
        int status;
        final Map<Integer, String> steps = new LinkedHashMap<>();   // status -> time reached
        Map<String, String> fare, payment;                          // as sent by the app
        String rating = "", review = "";
        JsonArray discounts = new JsonArray();                      // DiscountBean fields
        JsonObject promo;                                           // PromoBean fields
        String promoId = "0";
        final List<String> events = new ArrayList<>();

        void step(int newStatus) {
            status = newStatus;
            steps.put(newStatus, now());
        }
    }

    static class Offer {
        String tripId, driverId, time, outcome = "";   // outcome: 1 accepted, 2 rejected, 3 missed
    }

    static class Penalty {
        String driverId, tripId, time;
        double amount;
    }

    private final JsonObject seed, settings;
    private final Map<String, Driver> drivers = new LinkedHashMap<>();
    private final Map<String, Trip> trips = new LinkedHashMap<>();
    private final List<Offer> offers = new ArrayList<>();
    private final List<Penalty> penalties = new ArrayList<>();
    private final List<JsonObject> uploads = new ArrayList<>();
    private int nextTripId = 1001;

    Store(JsonObject seed) {
        this.seed = seed;
        this.settings = seed.getAsJsonObject("server");
        for (JsonElement e : seed.getAsJsonArray("drivers")) {
            JsonObject account = e.getAsJsonObject();
            Driver d = new Driver();
            d.profile = account.getAsJsonObject("profile").deepCopy();
            d.id = d.profile.get("id").getAsString();
            d.username = account.get("username").getAsString();
            d.password = account.get("password").getAsString();
            drivers.put(d.id, d);
        }
    }

    static String now() {
        return LocalDateTime.now(ZoneOffset.UTC).format(TIME);
    }

    // ------------------------------------------------------------------ app calls (ApiInterface)

    /**
     * One ApiInterface call by method name; null for an unknown name.
     */
    synchronized JsonObject call(String method, Map<String, String> p) {
        expireOffers();
        if (method.equals("login")) {
            return login(p);
        }
        Driver d = drivers.get(p.getOrDefault("driver_id", ""));
        if (d == null) {
            return fail("Unknown driver");
        }
        Trip t = trips.get(p.getOrDefault("trip_id", ""));
        if (t != null && t.driverId != null && !t.driverId.equals(d.id)) {
            t = null;   // another driver's trip
        }
        switch (method) {
            case "getAppData":
                return appData(d, "");
            case "driverLoginStatus":
                return loginStatus(d, p);
            case "driverUpdateAvailability":
                return updateAvailability(d, p.getOrDefault("available", ""));
            case "driverCheckNewOrder":
                return checkNewOrder(d, p);
            case "driverUpdateLocation":
                return updateLocation(d, t, p);
            case "driverTripAcceptanceResponse":
                return acceptance(t, p);
            case "driverArrived":
                return advance(t, 3, 2);
            case "driverOnBoard":
                return advance(t, 4, 3);
            case "driverCancelTripNoShow":
                return noShow(t);
            case "driverNotifyFareDetails":
                return notifyFare(t, p);
            case "driverSubmitPayment":
                return submitPayment(t, p);
            case "checkTripStatus":
                return tripStatus(t);
            case "updateDestination":
                return updateDestination(t, p);
            case "updateCallStatus":
                return event(t, "driver called the customer");
            case "sendMessage":
                return event(t, "message type " + p.get("type") + " sent to the customer");
            case "notifyNotification":
                return event(t, "request ack type " + p.get("type"));
            case "driverJourneyFeedback":
                return feedback(t, p);
            case "driverGetFutureOrders":
                return futureOrders(null);
            case "driverGetMyFutureOrders":
                return futureOrders(d);
            case "acceptFutureRequest":
                return acceptFuture(d, t);
            case "cancelFutureRequest":
                return cancelFuture(d, t);
            case "driverTripsHistory":
                return tripsHistory(d, p.getOrDefault("trip_type", ""));
            case "driverCompletedTripsDetail":
                return completedDetail(d, p.getOrDefault("date", ""));
            case "driverLoginHistory":
                return loginHistory(d, from(p), to(p));
            case "driverPenaltyHistory":
                return penaltyHistory(d, from(p), to(p));
            case "driverTipsHistory":
                return tipsHistory(d, from(p), to(p));
            case "driverEarningsHistory":
                return earningsHistory(d, p.getOrDefault("start_date", ""), p.getOrDefault("end_date", ""));
            case "driverEarningsHistoryCycle":
                return earningsCycle(d, p);
            case "driverLogout":
                return logout(d);
            case "driverUpdateLanguage":
                return updateLanguage(d, p.getOrDefault("language", ""));
            case "driverUpdateRadius":
                return updateRadius(d, p);
            default:
                return null;
        }
    }

    private JsonObject login(Map<String, String> p) {
        for (Driver d : drivers.values()) {
            if (d.username.equalsIgnoreCase(p.getOrDefault("username", "").trim())
                    && d.password.equals(p.getOrDefault("password", ""))) {
                Session old = d.open();
                if (old != null) {
                    old.logout = now();
                }
                Session s = new Session();
                s.login = now();
                s.deviceId = p.get("device_id");
                s.deviceToken = p.get("device_token");
                s.appVersion = p.get("app_version");
                d.sessions.add(s);
                d.forcedLogout = null;
                return appData(d, "Welcome, " + d.profile.get("first_name").getAsString());
            }
        }
        return fail("Wrong username or password");
    }

    private JsonObject appData(Driver d, String message) {
        return obj("success", 1, "message", message, "driver_id", d.id, "driver", profile(d),
                "taxi_types", seed.get("taxi_types"), "zones", seed.get("zones"), "keys", seed.get("keys"),
                "billing_cycles", seed.get("billing_cycles"));
    }

    private JsonObject loginStatus(Driver d, Map<String, String> p) {
        if (d.forcedLogout != null) {
            return fail(d.forcedLogout);
        }
        Session s = d.open();
        if (s == null) {   // the device still holds a login: resume it
            s = new Session();
            s.login = now();
            d.sessions.add(s);
        }
        s.deviceId = p.get("device_id");
        s.deviceToken = p.get("device_token");
        s.appVersion = p.get("app_version");
        return obj("success", 1, "response_string", "", "driver", profile(d), "country", seed.get("country"),
                "prefs", seed.get("prefs"), "cabs", seed.get("taxi_types"),
                "rating", d.profile.get("rating_overall").getAsDouble(), "acceptance", acceptanceRate(d, null),
                "perc", settings.get("acceptance_target").getAsDouble(), "special", seed.get("special_zones"));
    }

    private JsonObject updateAvailability(Driver d, String available) {
        if (!available.equals("1") && !available.equals("0")) {
            return fail("available must be 1 or 0");
        }
        d.profile.addProperty("available", available);
        return ok(available.equals("1") ? "You are online" : "You are offline");
    }

    private JsonObject checkNewOrder(Driver d, Map<String, String> p) {
        if (d.forcedLogout != null) {
            return obj("success", 2, "response_string", d.forcedLogout, "is_request", false, "status", 0);
        }
        setPosition(d, p);
        Trip t = activeTrip(d);
        return obj("success", 1, "response_string", "", "is_request", t != null, "status", t == null ? 0 : t.status,
                "credit", t == null ? 0 : t.credit, "recent_request", t == null ? null : orderJson(t));
    }

    private JsonObject updateLocation(Driver d, Trip t, Map<String, String> p) {
        if (t == null) {
            return fail("Unknown trip");
        }
        setPosition(d, p);
        t.lastLat = num(p.get("latitude"));
        t.lastLng = num(p.get("longitude"));
        t.lastUpd = now();
        t.distance = num(p.get("distance"));
        return obj("success", 1, "response_string", "", "is_request", false, "status", t.status, "credit", t.credit);
    }

    // responce 1 accepts the offer, 3 rejects it
    private JsonObject acceptance(Trip t, Map<String, String> p) {
        if (t == null) {
            return fail("Unknown trip");
        }
        boolean offered = t.status == 1 && !t.future;
        if ("3".equals(p.get("responce"))) {
            if (offered) {
                t.step(-1);
                offerOf(t).outcome = "2";
            }
            return ok("Ride request rejected");
        }
        if (offered) {
            t.step(2);
            offerOf(t).outcome = "1";
        }
        return t.status == 2 ? ok("Ride accepted") : fail("This ride request is no longer available");
    }

    // Moves the trip to status next (arrived / on board) from status from or earlier; 3 = cancelled
    private JsonObject advance(Trip t, int next, int from) {
        if (t == null) {
            return fail("Unknown trip");
        }
        if (t.status >= 6) {
            return obj("success", 3, "message", endMessage(t));
        }
        if (t.status >= 2 && t.status <= from) {
            t.step(next);
        }
        return t.status >= next && t.status <= 4 ? ok("Trip updated") : fail("Trip is not in progress");
    }

    private JsonObject noShow(Trip t) {
        if (t == null || t.status < 2 || t.status > 3) {
            return fail("Trip can't be cancelled now");
        }
        t.step(8);
        return ok("Trip cancelled: the customer did not show up");
    }

    private JsonObject notifyFare(Trip t, Map<String, String> p) {
        if (t == null) {
            return fail("Unknown trip");
        }
        t.fare = new LinkedHashMap<>(p);
        JsonObject reply = ok("Fare sent to the customer");
        reply.add("extra", obj("credit", String.valueOf(t.credit)));
        return reply;
    }

    private JsonObject submitPayment(Trip t, Map<String, String> p) {
        if (t == null) {
            return fail("Unknown trip");
        }
        if (t.status >= 6 || t.status < 2) {
            return fail(endMessage(t));
        }
        if (t.status != 5) {
            t.payment = new LinkedHashMap<>(p);
            if ("3".equals(p.get("pay_method"))) {
                t.credit = Math.max(0, t.credit - num(p.get("total")));
            }
            t.step(5);
        }
        return ok(String.format(Locale.US, "Payment of %.2f %s recorded. Thank you!",
                num(t.payment.get("total")), currency()));
    }

    private JsonObject tripStatus(Trip t) {
        if (t == null) {
            return obj("success", 0, "status", 0);
        }
        if (t.status >= 1 && t.status <= 4) {
            return obj("success", 1, "status", t.status, "recent_request", orderJson(t));
        }
        return obj("success", 0, "status", t.status);
    }

    private JsonObject updateDestination(Trip t, Map<String, String> p) {
        if (t == null || t.status < 1 || t.status > 4) {
            return fail("Trip is not in progress");
        }
        setDestination(t, p);
        t.events.add(now() + " destination set by the driver");
        return ok("Destination updated");
    }

    private JsonObject event(Trip t, String text) {
        if (t == null) {
            return fail("Unknown trip");
        }
        t.events.add(now() + " " + text);
        return ok("Noted");
    }

    private JsonObject feedback(Trip t, Map<String, String> p) {
        if (t == null || t.status != 5) {
            return fail("Only finished trips can be rated");
        }
        t.rating = p.getOrDefault("ratings", "");
        t.review = p.getOrDefault("reviews", "");
        return ok("Thank you for rating the customer");
    }

    // Open pre-orders (driver null) or the driver's accepted ones that have not started
    private JsonObject futureOrders(Driver d) {
        List<Trip> list = new ArrayList<>();
        for (Trip t : trips.values()) {
            boolean open = d == null && t.driverId == null && t.status == 1 && t.pickupTime.compareTo(now()) > 0;
            boolean mine = d != null && d.id.equals(t.driverId) && t.status == 2;
            if (t.future && (open || mine)) {
                list.add(t);
            }
        }
        list.sort((a, b) -> a.pickupTime.compareTo(b.pickupTime));
        JsonArray rows = new JsonArray();
        for (Trip t : list) {
            rows.add(orderJson(t));
        }
        return rows(rows, null, null);
    }

    private JsonObject acceptFuture(Driver d, Trip t) {
        if (t == null || !t.future || t.driverId != null || t.status != 1) {
            return fail("This pre-order was taken or cancelled");
        }
        t.driverId = d.id;
        t.step(2);
        return ok("Pre-order accepted");
    }

    // The driver gives back an accepted pre-order; it is open again and costs the cancel fee
    private JsonObject cancelFuture(Driver d, Trip t) {
        if (t == null || !t.future || !d.id.equals(t.driverId) || t.status != 2) {
            return fail("This pre-order can't be cancelled");
        }
        t.driverId = null;
        t.status = 1;
        t.events.add(now() + " released by driver " + d.id);
        Penalty penalty = new Penalty();
        penalty.driverId = d.id;
        penalty.tripId = t.id;
        penalty.time = now();
        penalty.amount = taxiType(t.taxiType).get("cancel").getAsDouble();
        penalties.add(penalty);
        return ok("Pre-order cancelled");
    }

    private JsonObject tripsHistory(Driver d, String type) {
        JsonArray rows = new JsonArray();
        if (type.equals("1")) {
            Map<String, List<Trip>> byDay = new TreeMap<>((a, b) -> b.compareTo(a));
            for (Trip t : driverTrips(d, 5)) {
                byDay.computeIfAbsent(t.steps.get(5).substring(0, 10), k -> new ArrayList<>()).add(t);
            }
            for (Map.Entry<String, List<Trip>> day : byDay.entrySet()) {
                double fare = 0, received = 0;
                for (Trip t : day.getValue()) {
                    fare += num(t.payment.get("total"));
                    received += num(t.payment.get("received"));
                }
                rows.add(obj("date", day.getKey(), "count", day.getValue().size(), "fare", round2(fare),
                        "received", round2(received)));
            }
        } else if (type.equals("2")) {
            Map<String, List<Offer>> byDay = new TreeMap<>((a, b) -> b.compareTo(a));
            for (Offer o : offers) {
                if (o.driverId.equals(d.id) && !o.outcome.isEmpty()) {
                    byDay.computeIfAbsent(o.time.substring(0, 10), k -> new ArrayList<>()).add(o);
                }
            }
            for (Map.Entry<String, List<Offer>> day : byDay.entrySet()) {
                JsonArray details = new JsonArray();
                int missed = 0;
                for (Offer o : day.getValue()) {
                    details.add(obj("time", o.time.substring(11), "status", o.outcome, "trip_id", o.tripId));
                    missed += o.outcome.equals("1") ? 0 : 1;
                }
                rows.add(obj("date", day.getKey(), "total", day.getValue().size(), "missed", missed,
                        "acceptance", (int) Math.round(acceptanceRate(d, day.getKey())),
                        "perc", settings.get("acceptance_target").getAsInt(), "details", details));
            }
        } else if (type.equals("3")) {
            List<Trip> cancelled = driverTrips(d, 6);
            cancelled.addAll(driverTrips(d, 7));
            cancelled.addAll(driverTrips(d, 8));
            cancelled.sort((a, b) -> b.steps.get(b.status).compareTo(a.steps.get(a.status)));
            String[] by = {"Customer", "Dispatcher", "Driver (customer no-show)"};
            for (Trip t : cancelled) {
                String time = t.steps.get(t.status);
                rows.add(obj("datetime", time, "status", by[t.status - 6], "amount", cancelFee(t),
                        "date", time.substring(0, 10), "time", time.substring(11)));
            }
        } else {
            return fail("trip_type must be 1, 2 or 3");
        }
        return rows(rows, null, null);
    }

    private JsonObject completedDetail(Driver d, String date) {
        JsonArray rows = new JsonArray();
        for (Trip t : driverTrips(d, 5)) {
            if (t.steps.get(5).startsWith(date)) {
                rows.add(obj("pickup_location", t.pickupLocation, "dest_location", t.destLocation,
                        "pickup_time", t.steps.getOrDefault(4, t.pickupTime), "ratings", t.rating,
                        "amount", num(t.payment.get("total")), "received", num(t.payment.get("received"))));
            }
        }
        return rows(rows, null, null);
    }

    // Sessions overlapping [from, to]; total = logged-in time inside the range as H:mm
    private JsonObject loginHistory(Driver d, String from, String to) {
        JsonArray rows = new JsonArray();
        long minutes = 0;
        for (Session s : d.sessions) {
            String end = s.logout == null ? now() : s.logout;
            if (s.login.compareTo(to) <= 0 && end.compareTo(from) >= 0) {
                rows.add(obj("login_time", s.login, "logout_time", s.logout == null ? NO_TIME : s.logout));
                String a = s.login.compareTo(from) > 0 ? s.login : from;
                String b = end.compareTo(to) < 0 ? end : to;
                minutes += Duration.between(LocalDateTime.parse(a, TIME), LocalDateTime.parse(b, TIME)).toMinutes();
            }
        }
        return rows(rows, String.format(Locale.US, "%d:%02d", minutes / 60, minutes % 60), null);
    }

    private JsonObject penaltyHistory(Driver d, String from, String to) {
        JsonArray rows = new JsonArray();
        double total = 0;
        for (Penalty p : penalties) {
            if (p.driverId.equals(d.id) && p.time.compareTo(from) >= 0 && p.time.compareTo(to) <= 0) {
                rows.add(obj("ptime", p.time, "amount", money(p.amount), "trip_id", p.tripId));
                total += p.amount;
            }
        }
        return rows(rows, money(total), null);
    }

    // A tip is cash received above the fare; week = the seven days ending at to
    private JsonObject tipsHistory(Driver d, String from, String to) {
        JsonArray rows = new JsonArray();
        String weekFrom = LocalDateTime.parse(to, TIME).minusDays(7).format(TIME);
        double total = 0, week = 0;
        for (Trip t : driverTrips(d, 5)) {
            double tip = tip(t);
            String time = t.steps.get(5);
            if (tip > 0 && time.compareTo(from) >= 0 && time.compareTo(to) <= 0) {
                rows.add(obj("review_date", time, "trip_id", t.id, "tip", money(tip)));
                total += tip;
            }
            if (tip > 0 && time.compareTo(weekFrom) > 0 && time.compareTo(to) <= 0) {
                week += tip;
            }
        }
        return rows(rows, money(total), money(week));
    }

    private JsonObject earningsHistory(Driver d, String from, String to) {
        JsonArray rows = new JsonArray();
        for (JsonObject day : earningsByDay(d, from, to)) {
            rows.add(day);
        }
        return rows(rows, null, null);
    }

    // The billing cycle's days of the month, summed, with the per-day rows as details
    private JsonObject earningsCycle(Driver d, Map<String, String> p) {
        JsonObject cycle = null;
        for (JsonElement e : seed.getAsJsonArray("billing_cycles")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(p.get("cycle"))) {
                cycle = e.getAsJsonObject();
            }
        }
        if (cycle == null) {
            return fail("Unknown billing cycle");
        }
        LocalDate month = LocalDate.of((int) num(p.get("year")), (int) num(p.get("month")), 1);
        LocalDate start = month.withDayOfMonth(cycle.get("start").getAsInt());
        LocalDate end = month.withDayOfMonth(Math.min(cycle.get("end").getAsInt(), month.lengthOfMonth()));
        List<JsonObject> days = earningsByDay(d, start + " 00:00:00", end + " 23:59:59");
        if (days.isEmpty()) {
            return rows(new JsonArray(), null, null, 0);
        }
        JsonObject sum = obj("date", start + " - " + end, "startDate", start.toString(), "endDate", end.toString());
        JsonArray details = new JsonArray();
        for (String key : new String[]{"total", "received", "credit", "fixed", "owner", "fuel_charges", "penalty", "trips"}) {
            double value = 0;
            for (JsonObject day : days) {
                value += day.get(key).getAsDouble();
            }
            if (key.equals("trips")) {
                sum.addProperty(key, Math.round(value));
            } else {
                sum.addProperty(key, round2(value));
            }
        }
        for (JsonObject day : days) {
            details.add(day);
        }
        sum.add("details", details);
        JsonArray rows = new JsonArray();
        rows.add(sum);
        return rows(rows, null, null);
    }

    private JsonObject logout(Driver d) {
        Session s = d.open();
        if (s != null) {
            s.logout = now();
        }
        d.profile.addProperty("available", "0");
        return ok("Logged out");
    }

    private JsonObject updateLanguage(Driver d, String language) {
        JsonArray langs = JsonParser.parseString(seed.getAsJsonObject("country").get("lang").getAsString()).getAsJsonArray();
        for (JsonElement lang : langs) {
            if (lang.getAsJsonObject().get("code").getAsString().equalsIgnoreCase(language)) {
                d.profile.addProperty("lang", language.toLowerCase());
                return ok("Language changed");
            }
        }
        return fail("Language not offered in this country");
    }

    private JsonObject updateRadius(Driver d, Map<String, String> p) {
        double day = num(p.get("dist_day")), night = num(p.get("dist_night"));
        double max = seed.getAsJsonObject("prefs").get("order_radius").getAsDouble();
        if (day <= 0 || night <= 0 || day > max || night > max) {
            return fail(String.format(Locale.US, "Radius must be more than 0 and at most %.0f", max));
        }
        d.profile.addProperty("dist_day", p.get("dist_day"));
        d.profile.addProperty("dist_night", p.get("dist_night"));
        return ok("Radius updated");
    }

    /**
     * An uploaded image by its path under /uploads/ (seed "uploads": path -> base64), or null.
     */
    byte[] image(String path) {
        JsonElement image = seed.getAsJsonObject("uploads").get(path);
        return image == null ? null : Base64.getDecoder().decode(image.getAsString());
    }

    /**
     * Trip-log upload (multipart: file, file_name, driver_id).
     */
    synchronized JsonObject upload(Map<String, String> p) {
        if (!drivers.containsKey(p.getOrDefault("driver_id", "")) || !p.containsKey("file")) {
            return fail("driver_id and file are required");
        }
        uploads.add(obj("driver_id", p.get("driver_id"), "file_name", p.get("file_name"), "time", now(),
                "content", p.get("file")));
        return ok("File uploaded");
    }

    /**
     * Card gateway: always declines (noted on the trip), so the app falls back to cash.
     */
    synchronized JsonObject cardPayment(Map<String, String> p) {
        Trip t = trips.get(p.getOrDefault("trip_id", ""));
        if (t == null || !p.getOrDefault("driver_id", "").equals(t.driverId)) {
            return fail("Unknown trip");
        }
        String message = String.format(Locale.US, "The card of %s was declined for %.2f %s. Please collect the fare in cash.",
                t.customerName, num(p.get("amount")), p.get("currency"));
        t.events.add(now() + " " + message);
        return fail(message);
    }

    // ------------------------------------------------------------------ operator (passenger and dispatch side)

    synchronized JsonObject operator(String action, Map<String, String> p) {
        expireOffers();
        if (action.equals("offer") || action.equals("preorder")) {
            return newTrip(action.equals("preorder"), p);
        }
        if (action.equals("logout")) {
            Driver d = driverOrFirst(p);
            if (d == null) {
                return fail("Unknown driver");
            }
            logout(d);
            d.forcedLogout = p.getOrDefault("message", "You were logged out by the dispatcher");
            return obj("success", 1, "driver_id", d.id, "push", obj("push_type", "6", "alert", d.forcedLogout));
        }
        if (action.equals("uploads")) {
            JsonArray list = new JsonArray();
            uploads.forEach(list::add);
            return rows(list, null, null);
        }
        Trip t = trips.get(p.getOrDefault("trip_id", ""));
        if (t == null) {
            return fail("Unknown trip");
        }
        if (action.equals("cancel")) {
            if (t.status < 1 || t.status > 4) {
                return fail("Trip is not active");
            }
            boolean dispatcher = "dispatcher".equals(p.get("by"));
            t.step(dispatcher ? 7 : 6);
            JsonObject push = dispatcher
                    ? obj("push_type", "7", "trip_id", t.id, "alert", endMessage(t))
                    : obj("push_type", "1", "cancel_from", "1", "trip_id", t.id, "alert", endMessage(t));
            return obj("success", 1, "trip_id", t.id, "status", t.status, "push", push);
        }
        if (action.equals("backdate")) {
            long days = (long) num(p.get("days"));
            t.steps.replaceAll((status, time) -> LocalDateTime.parse(time, TIME).minusDays(days).format(TIME));
            return obj("success", 1, "trip_id", t.id, "recent_request", orderJson(t));
        }
        if (action.equals("comingout")) {
            if (t.status != 3) {
                return fail("The driver has not arrived");
            }
            t.events.add(now() + " customer coming out");
            return obj("success", 1, "trip_id", t.id,
                    "push", obj("push_type", "5", "trip_id", t.id, "alert", "The customer is coming out"));
        }
        if (action.equals("range")) {
            if (t.status != 2) {
                return fail("The driver is not on the way to the pickup");
            }
            t.range = p.getOrDefault("range", t.range);
            return obj("success", 1, "trip_id", t.id, "recent_request", orderJson(t),
                    "push", obj("push_type", "2", "trip_id", t.id, "range", num(t.range), "alert", "The arrive range changed"));
        }
        if (action.equals("destination")) {
            if (t.status < 1 || t.status > 4) {
                return fail("Trip is not active");
            }
            setDestination(t, p);
            t.events.add(now() + " destination changed by the customer");
            return obj("success", 1, "trip_id", t.id, "recent_request", orderJson(t),
                    "push", obj("push_type", "15", "trip_id", t.id, "dest_latitude", t.destLat,
                            "dest_longitude", t.destLng, "dest_location", t.destLocation, "alert", "The customer changed the destination"));
        }
        return null;
    }

    // A ride offer for a driver, or an open pre-order (optionally announced to one driver)
    private JsonObject newTrip(boolean future, Map<String, String> p) {
        Driver d = driverOrFirst(p);
        if (d == null) {
            return fail("Unknown driver");
        }
        if (!future && activeTrip(d) != null) {
            return fail("Driver " + d.id + " is busy with trip " + activeTrip(d).id);
        }
        Trip t = new Trip();
        t.id = String.valueOf(nextTripId++);
        t.future = future;
        t.pickLat = num(p.getOrDefault("pick_latitude", String.valueOf(d.profile.get("latitude").getAsDouble() + 0.005)));
        t.pickLng = num(p.getOrDefault("pick_longitude", d.profile.get("longitude").getAsString()));
        t.pickupLocation = p.getOrDefault("pickup_location", address(t.pickLat, t.pickLng));
        t.destLocation = "";
        if (p.containsKey("dest_latitude")) {
            setDestination(t, p);
        }
        t.customerId = p.getOrDefault("customer_id", "C" + t.id);
        t.customerName = p.getOrDefault("first_name", "Customer " + t.id);
        t.phone = p.getOrDefault("phone_number", "");
        t.payMethod = p.getOrDefault("pay_method", "1");
        t.taxiType = p.getOrDefault("taxi_type", d.profile.get("taxi_type").getAsString());
        t.credit = num(p.get("credit"));
        t.comments = p.getOrDefault("comments", "");
        t.range = settings.get("arrive_range_m").getAsString();
        if (p.containsKey("discounts")) {
            t.discounts = JsonParser.parseString(p.get("discounts")).getAsJsonArray();
        }
        if (p.containsKey("promo")) {
            t.promo = JsonParser.parseString(p.get("promo")).getAsJsonObject();
            t.promoId = p.getOrDefault("promo_id", "1");
        }
        if (taxiType(t.taxiType) == null || !t.payMethod.matches("[123]")) {
            return fail("Unknown taxi_type or pay_method");
        }
        t.pickupTime = future
                ? p.getOrDefault("pickup_time", LocalDateTime.now(ZoneOffset.UTC).plusHours(1).format(TIME))
                : now();
        t.step(1);
        if (!future) {
            t.driverId = d.id;
            Offer offer = new Offer();
            offer.tripId = t.id;
            offer.driverId = d.id;
            offer.time = now();
            offers.add(offer);
        }
        trips.put(t.id, t);
        JsonObject order = orderJson(t);
        JsonObject push = future
                ? obj("push_type", "01", "trip_id", t.id, "pick_time", t.pickupTime, "pickup", t.pickupLocation,
                        "dest", t.destLocation, "note", t.comments, "latitude", t.pickLat, "longitude", t.pickLng,
                        "dlatitude", t.destLat, "dlongitude", t.destLng, "taxi_type", t.taxiType, "alert", "New pre-order")
                : obj("push_type", "0", "trip_id", t.id, "recent_request", order.toString(), "alert", "New ride request");
        return obj("success", 1, "trip_id", t.id, "driver_id", future ? null : d.id, "recent_request", order, "push", push);
    }

    private Driver driverOrFirst(Map<String, String> p) {
        return p.containsKey("driver_id") ? drivers.get(p.get("driver_id")) : drivers.values().iterator().next();
    }

    // ------------------------------------------------------------------ derived data

    private JsonObject profile(Driver d) {
        JsonObject profile = d.profile.deepCopy();
        Session s = d.open();
        profile.addProperty("is_login", s == null ? "0" : "1");
        profile.addProperty("start_time", s == null ? "" : s.login);
        double balance = 0;
        for (JsonObject day : earningsByDay(d, "0000-00-00 00:00:00", "9999-12-31 23:59:59")) {
            balance += day.get("credit").getAsDouble();
        }
        profile.addProperty("credit", String.valueOf(round2(balance)));
        return profile;
    }

    // The trip the driver has to deal with now: an offer, a running trip or a due pre-order
    private Trip activeTrip(Driver d) {
        String due = LocalDateTime.now(ZoneOffset.UTC).plusMinutes(settings.get("preorder_lead_min").getAsLong()).format(TIME);
        for (Trip t : trips.values()) {
            if (d.id.equals(t.driverId) && t.status >= 1 && t.status <= 4
                    && (!t.future || t.status > 2 || t.pickupTime.compareTo(due) <= 0)) {
                return t;
            }
        }
        return null;
    }

    // Offers not answered in time count as missed and are withdrawn
    private void expireOffers() {
        String limit = LocalDateTime.now(ZoneOffset.UTC).minusSeconds(settings.get("offer_timeout_sec").getAsLong()).format(TIME);
        for (Offer o : offers) {
            Trip t = trips.get(o.tripId);
            if (o.outcome.isEmpty() && t.status == 1 && o.time.compareTo(limit) < 0) {
                o.outcome = "3";
                t.step(-1);
            }
        }
    }

    private Offer offerOf(Trip t) {
        for (Offer o : offers) {
            if (o.tripId.equals(t.id)) {
                return o;
            }
        }
        return null;
    }

    // Share of answered offers that were accepted, in %, over all days or one day (100 with none)
    private double acceptanceRate(Driver d, String day) {
        int total = 0, accepted = 0;
        for (Offer o : offers) {
            if (o.driverId.equals(d.id) && !o.outcome.isEmpty() && (day == null || o.time.startsWith(day))) {
                total++;
                accepted += o.outcome.equals("1") ? 1 : 0;
            }
        }
        return total == 0 ? 100 : Math.round(1000.0 * accepted / total) / 10.0;
    }

    private List<Trip> driverTrips(Driver d, int status) {
        List<Trip> list = new ArrayList<>();
        for (Trip t : trips.values()) {
            if (d.id.equals(t.driverId) && t.status == status) {
                list.add(t);
            }
        }
        return list;
    }

    /**
     * One row per day with finished trips or penalties in [from, to]. owner = the driver's share
     * of the fares after commission; fixed = top-up to the daily guarantee (full-time drivers);
     * fuel_charges = special-zone charges; credit = what the driver owes the company (cash taken
     * for fares - owner - fixed + penalties; tips stay with the driver).
     */
    private List<JsonObject> earningsByDay(Driver d, String from, String to) {
        // per day: total, cash received, zone charges, penalty, trips, cash taken for fares (no tips)
        TreeMap<String, double[]> days = new TreeMap<>();
        for (Trip t : driverTrips(d, 5)) {
            String time = t.steps.get(5);
            if (time.compareTo(from) >= 0 && time.compareTo(to) <= 0) {
                double[] day = days.computeIfAbsent(time.substring(0, 10), k -> new double[6]);
                double total = num(t.payment.get("total"));
                double cash = "1".equals(t.payment.get("pay_method")) ? num(t.payment.get("received")) : 0;
                day[0] += total;
                day[1] += cash;
                day[2] += zoneCharges(t.payment.get("special_c"));
                day[4]++;
                day[5] += Math.min(cash, total);
            }
        }
        for (Penalty p : penalties) {
            if (p.driverId.equals(d.id) && p.time.compareTo(from) >= 0 && p.time.compareTo(to) <= 0) {
                days.computeIfAbsent(p.time.substring(0, 10), k -> new double[6])[3] += p.amount;
            }
        }
        double commission = settings.get("commission_percent").getAsDouble() / 100;
        boolean fullTime = d.profile.get("driver_category").getAsInt() == 1;
        List<JsonObject> rows = new ArrayList<>();
        for (Map.Entry<String, double[]> e : days.entrySet()) {
            double[] v = e.getValue();
            double owner = v[0] * (1 - commission);
            double fixed = fullTime && v[4] > 0 ? round2(Math.max(0, settings.get("daily_guarantee").getAsDouble() - owner)) : 0;
            rows.add(obj("date", e.getKey(), "total", round2(v[0]), "received", round2(v[1]),
                    "credit", round2(v[5] - owner - fixed + v[3]), "fixed", fixed, "owner", round2(owner),
                    "fuel_charges", round2(v[2]), "penalty", round2(v[3]), "trips", (int) v[4]));
        }
        return rows;
    }

    private static double zoneCharges(String special) {
        double sum = 0;
        try {
            for (Map.Entry<String, JsonElement> e : JsonParser.parseString(special).getAsJsonObject().entrySet()) {
                sum += e.getValue().getAsDouble();
            }
        } catch (RuntimeException e) {
            // "" or no zone: no charges
        }
        return sum;
    }

    private static double tip(Trip t) {
        double extra = num(t.payment.get("received")) - num(t.payment.get("total"));
        return "1".equals(t.payment.get("pay_method")) && extra > 0 ? round2(extra) : 0;
    }

    // The customer pays the cancel fee once the driver had arrived
    private double cancelFee(Trip t) {
        return t.steps.containsKey(3) ? taxiType(t.taxiType).get("cancel").getAsDouble() : 0;
    }

    private String endMessage(Trip t) {
        switch (t.status) {
            case 5: return "This trip is already finished";
            case 6: return "The customer cancelled this trip";
            case 7: return "The dispatcher cancelled this trip";
            case 8: return "This trip was cancelled (customer no-show)";
            default: return "This ride request is no longer available";
        }
    }

    /**
     * The trip as an OrderDetailsBean (wire names of its fields).
     */
    private JsonObject orderJson(Trip t) {
        return obj("oid", t.id, "trip_id", t.id, "customer_id", t.customerId, "first_name", t.customerName,
                "phone_number", t.phone, "pick_latitude", t.pickLat, "pick_longitude", t.pickLng,
                "dest_latitude", t.destLat, "dest_longitude", t.destLng, "pickup_location", t.pickupLocation,
                "dest_location", t.destLocation, "pickup_time", t.pickupTime,
                "arrived_time", t.steps.getOrDefault(3, NO_TIME), "onboard_time", t.steps.getOrDefault(4, NO_TIME),
                "pay_method", t.payMethod, "future_order", t.future ? "1" : "0", "has_discount", "0",
                "promo_id", t.promoId, "promo", t.promo, "special", "", "credit", t.credit, "currency", currency(), "taxi_type", t.taxiType,
                "comments", t.comments, "range", t.range,
                "distance", t.distance, "last_lat", t.lastLat, "last_long", t.lastLng,
                "last_upd", t.lastUpd.isEmpty() ? t.steps.get(t.status) : t.lastUpd,
                "discounts", t.discounts, "status", t.status);
    }

    private JsonObject taxiType(String ttid) {
        for (JsonElement e : seed.getAsJsonArray("taxi_types")) {
            if (e.getAsJsonObject().get("ttid").getAsString().equals(ttid)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private String currency() {
        String currency = seed.getAsJsonObject("country").get("currency").getAsString();
        return JsonParser.parseString(currency).getAsJsonObject().get("code").getAsString();
    }

    private void setPosition(Driver d, Map<String, String> p) {
        double lat = num(p.get("latitude")), lng = num(p.get("longitude"));
        if (lat != 0 || lng != 0) {   // 0,0 = no fix yet
            d.profile.addProperty("latitude", lat);
            d.profile.addProperty("longitude", lng);
        }
    }

    private void setDestination(Trip t, Map<String, String> p) {
        t.destLat = num(p.get("dest_latitude"));
        t.destLng = num(p.get("dest_longitude"));
        t.destLocation = p.getOrDefault("dest_location", address(t.destLat, t.destLng));
    }

    // ------------------------------------------------------------------ geography (also for the Google stand-in)

    static double distanceMetres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    double averageSpeedMetresPerSecond() {
        return settings.get("avg_speed_kmh").getAsDouble() / 3.6;
    }

    /**
     * Address of a point: the nearest seed place when within 300 m, else the coordinates and how
     * far they are from the nearest place.
     */
    String address(double lat, double lng) {
        JsonObject nearest = null;
        double best = Double.MAX_VALUE;
        for (JsonElement e : seed.getAsJsonArray("places")) {
            JsonObject place = e.getAsJsonObject();
            double dist = distanceMetres(lat, lng, place.get("lat").getAsDouble(), place.get("lng").getAsDouble());
            if (dist < best) {
                best = dist;
                nearest = place;
            }
        }
        String name = nearest.get("address").getAsString();
        return best <= 300 ? name
                : String.format(Locale.US, "%.5f, %.5f (%.1f km from %s)", lat, lng, best / 1000, name);
    }

    // ------------------------------------------------------------------ helpers

    private static String from(Map<String, String> p) {
        return p.getOrDefault("date_from", p.getOrDefault("date", "") + " 00:00:00");
    }

    private static String to(Map<String, String> p) {
        return p.getOrDefault("date_to", p.getOrDefault("date", "") + " 23:59:59");
    }

    private static JsonObject rows(JsonArray rows, String total, String week) {
        return rows(rows, total, week, 1);
    }

    private static JsonObject rows(JsonArray rows, String total, String week, int success) {
        return obj("success", success, "result", rows, "total", total, "week", week);
    }

    static JsonObject ok(String message) {
        return obj("success", 1, "message", message);
    }

    static JsonObject fail(String message) {
        return obj("success", 0, "message", message, "response_string", message);
    }

    static double num(String text) {
        try {
            return Double.parseDouble(text.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    static double round2(double value) {
        return Math.round(value * 100) / 100.0;
    }

    static String money(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

    // JSON object from name/value pairs; null values are left out
    static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            String name = (String) pairs[i];
            Object value = pairs[i + 1];
            if (value instanceof JsonElement) {
                o.add(name, (JsonElement) value);
            } else if (value instanceof Number) {
                o.addProperty(name, (Number) value);
            } else if (value instanceof Boolean) {
                o.addProperty(name, (Boolean) value);
            } else if (value != null) {
                o.addProperty(name, value.toString());
            }
        }
        return o;
    }
}
