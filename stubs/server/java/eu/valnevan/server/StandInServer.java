package eu.valnevan.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands in for the driver app's backend, its card-payment gateway and the Google web APIs it
 * calls, on http://localhost:8085 (state in Store, seeded from stubs/server/seed.json).
 * Requests may be form, JSON or query parameters; replies are JSON (directions: XML).
 *
 *   POST /api/{method}                    every ApiInterface call, e.g. /api/login, /api/driverCheckNewOrder
 *   POST /files/uploadFile                trip-log upload (multipart: file, file_name, driver_id)
 *   GET  /uploads/{path}                  uploaded images (profile photos, promotions) from the seed's "uploads"
 *   GET  /ping                            network check (the app's connectivity icon)
 *   POST /payment/driverExecuteCCPayment  card gateway: records the attempt, always declines
 *   GET  /google/maps/api/directions/xml?origin=lat,lng&destination=lat,lng    straight route
 *   GET  /google/maps/api/distancematrix/json?origins=lat,lng&destinations=lat,lng
 *   GET  /google/maps/api/geocode/json?latlng=lat,lng
 * Operator side (what the passenger and dispatch apps do); replies carry the matching push payload:
 *   POST /operator/offer        ride offer to a driver: driver_id, pick_latitude, pick_longitude, [pickup_location,
 *                               dest_latitude, dest_longitude, dest_location, customer_id, first_name, phone_number,
 *                               pay_method 1 cash/2 card/3 credit, taxi_type, credit, comments,
 *                               discounts (JSON array of DiscountBean fields: id, taxitype, discount, platitude,
 *                               plongitude, prange, dlatitude, dlongitude, drange, min_fare),
 *                               promo (JSON object of PromoBean fields: type 2 amount/3 percent/4 portion, amount,
 *                               max_disc, min_fare, distance, taxi_type) with promo_id (default 1)]
 *   POST /operator/preorder     open pre-order, same fields plus pickup_time (yyyy-MM-dd HH:mm:ss UTC)
 *   POST /operator/cancel       trip_id, by=customer|dispatcher
 *   POST /operator/destination  trip_id, dest_latitude, dest_longitude, [dest_location]
 *   POST /operator/comingout    trip_id: the customer is coming out (driver arrived)
 *   POST /operator/range        trip_id, range (metres): new arrive range (driver on the way)
 *   POST /operator/backdate     trip_id, days: moves the trip's step times back (history of earlier days)
 *   POST /operator/logout       driver_id, [message]: ends the session; the app's polling logs it out
 *   POST /operator/uploads      the trip logs the app uploaded (driver_id, file_name, time, content)
 *   POST /operator/reset        back to the seed
 */
public class StandInServer {

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private volatile Store store;

    private StandInServer(int port) throws IOException {
        reset();
        http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8085;
        start(port);
        System.out.println("Stand-in server listening on http://localhost:" + port + "/");
    }

    /**
     * Starts a server with a fresh store; port 0 picks a free port.
     */
    public static StandInServer start(int port) throws IOException {
        StandInServer server = new StandInServer(port);
        server.http.start();
        return server;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /**
     * Drops everything that happened and reloads the seed (system property standin.seed, default
     * stubs/server/seed.json under the working directory).
     */
    public void reset() throws IOException {
        String seed = System.getProperty("standin.seed", "stubs/server/seed.json");
        store = new Store(JsonParser.parseString(Files.readString(Paths.get(seed))).getAsJsonObject());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            Map<String, String> p = params(exchange);
            if (path.startsWith("/google/")) {
                System.out.println(exchange.getRequestMethod() + " " + path);
                google(exchange, path.substring("/google/".length()), p);
                return;
            }
            byte[] image = path.startsWith("/uploads/") ? store.image(path.substring("/uploads/".length())) : null;
            if (image != null) {
                System.out.println(exchange.getRequestMethod() + " " + path);
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                exchange.sendResponseHeaders(200, image.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(image);
                }
                return;
            }
            JsonObject reply = null;
            if (path.startsWith("/api/")) {
                reply = store.call(path.substring("/api/".length()), p);
            } else if (path.equals("/ping")) {
                reply = Store.ok("Reachable");
            } else if (path.equals("/files/uploadFile")) {
                reply = store.upload(p);
            } else if (path.equals("/payment/driverExecuteCCPayment")) {
                reply = store.cardPayment(p);
            } else if (path.equals("/operator/reset")) {
                reset();
                reply = Store.ok("Store reset to the seed");
            } else if (path.startsWith("/operator/")) {
                reply = store.operator(path.substring("/operator/".length()), p);
            }
            if (reply == null) {
                reply = Store.fail("Unknown address " + path);
                send(exchange, 404, "application/json", reply.toString());
            } else {
                send(exchange, 200, "application/json", reply.toString());
            }
            System.out.println(exchange.getRequestMethod() + " " + path + " -> success " + reply.get("success"));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "application/json", Store.fail(e.toString()).toString());
        }
    }

    // ------------------------------------------------------------------ Google web APIs

    private void google(HttpExchange exchange, String api, Map<String, String> p) throws IOException {
        double[] from, to;
        switch (api) {
            case "maps/api/directions/xml":
                from = point(p.get("origin"));
                to = point(p.get("destination"));
                send(exchange, 200, "text/xml", from == null || to == null
                        ? "<DirectionsResponse><status>INVALID_REQUEST</status></DirectionsResponse>"
                        : directions(from, to));
                return;
            case "maps/api/distancematrix/json":
                from = point(p.get("origins"));
                to = point(p.get("destinations"));
                JsonObject matrix = Store.obj("status", from == null || to == null ? "INVALID_REQUEST" : "OK");
                if (from != null && to != null) {
                    JsonObject element = leg(from, to);
                    element.addProperty("status", "OK");
                    JsonArray elements = new JsonArray();
                    elements.add(element);
                    JsonArray rows = new JsonArray();
                    rows.add(Store.obj("elements", elements));
                    matrix.add("origin_addresses", array(store.address(from[0], from[1])));
                    matrix.add("destination_addresses", array(store.address(to[0], to[1])));
                    matrix.add("rows", rows);
                }
                send(exchange, 200, "application/json", matrix.toString());
                return;
            case "maps/api/geocode/json":
                from = point(p.get("latlng"));
                JsonArray results = new JsonArray();
                if (from != null) {
                    results.add(Store.obj("formatted_address", store.address(from[0], from[1]),
                            "geometry", Store.obj("location", Store.obj("lat", from[0], "lng", from[1]))));
                }
                send(exchange, 200, "application/json",
                        Store.obj("status", from == null ? "INVALID_REQUEST" : "OK", "results", results).toString());
                return;
            default:
                send(exchange, 404, "application/json", Store.obj("status", "NOT_FOUND").toString());
        }
    }

    // Great-circle distance and the time at the average speed, as Google's distance/duration objects
    private JsonObject leg(double[] from, double[] to) {
        double metres = Store.distanceMetres(from[0], from[1], to[0], to[1]);
        long seconds = Math.round(metres / store.averageSpeedMetresPerSecond());
        long minutes = Math.max(1, (seconds + 59) / 60);
        String time = minutes < 60 ? minutes + (minutes == 1 ? " min" : " mins")
                : (minutes / 60) + (minutes < 120 ? " hour " : " hours ") + (minutes % 60) + " mins";
        String distance = metres < 1000 ? Math.round(metres) + " m" : String.format(Locale.US, "%.1f km", metres / 1000);
        return Store.obj("distance", Store.obj("value", Math.round(metres), "text", distance),
                "duration", Store.obj("value", seconds, "text", time));
    }

    // A straight route cut into steps of about 500 m (at most 10)
    private String directions(double[] from, double[] to) {
        JsonObject total = leg(from, to);
        int steps = (int) Math.max(1, Math.min(10, Math.ceil(total.getAsJsonObject("distance").get("value").getAsDouble() / 500)));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DirectionsResponse>\n")
                .append("<status>OK</status>\n<route>\n<summary>Straight route</summary>\n<leg>\n");
        for (int i = 0; i < steps; i++) {
            double[] a = {from[0] + (to[0] - from[0]) * i / steps, from[1] + (to[1] - from[1]) * i / steps};
            double[] b = {from[0] + (to[0] - from[0]) * (i + 1) / steps, from[1] + (to[1] - from[1]) * (i + 1) / steps};
            JsonObject step = leg(a, b);
            xml.append("<step>\n<travel_mode>DRIVING</travel_mode>\n")
                    .append(location("start_location", a)).append(location("end_location", b))
                    .append(valueText("duration", step.getAsJsonObject("duration")))
                    .append(valueText("distance", step.getAsJsonObject("distance")))
                    .append("</step>\n");
        }
        xml.append(valueText("duration", total.getAsJsonObject("duration")))
                .append(valueText("distance", total.getAsJsonObject("distance")))
                .append(location("start_location", from)).append(location("end_location", to))
                .append("<start_address>").append(escape(store.address(from[0], from[1]))).append("</start_address>\n")
                .append("<end_address>").append(escape(store.address(to[0], to[1]))).append("</end_address>\n")
                .append("</leg>\n</route>\n</DirectionsResponse>\n");
        return xml.toString();
    }

    private static String location(String tag, double[] point) {
        return String.format(Locale.US, "<%s><lat>%.7f</lat><lng>%.7f</lng></%s>\n", tag, point[0], point[1], tag);
    }

    private static String valueText(String tag, JsonObject value) {
        return "<" + tag + "><value>" + value.get("value").getAsString() + "</value><text>"
                + value.get("text").getAsString() + "</text></" + tag + ">\n";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static JsonArray array(String text) {
        JsonArray array = new JsonArray();
        array.add(text);
        return array;
    }

    // "lat,lng" or null
    private static double[] point(String text) {
        try {
            String[] parts = text.split(",");
            return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ------------------------------------------------------------------ request and reply

    // Query parameters plus the body: form, JSON object or multipart
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> p = new HashMap<>();
        form(exchange.getRequestURI().getRawQuery(), p);
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        String header = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        String type = header.toLowerCase(Locale.ROOT);
        if (type.startsWith("application/json")) {
            for (Map.Entry<String, JsonElement> e : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject().entrySet()) {
                p.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
            }
        } else if (type.startsWith("multipart/form-data")) {
            multipart(body, header.substring(type.indexOf("boundary=") + "boundary=".length()).split(";")[0], p);
        } else {
            form(new String(body, StandardCharsets.UTF_8), p);
        }
        return p;
    }

    private static void form(String text, Map<String, String> p) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            p.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    // Each part's name -> its content as text
    private static void multipart(byte[] body, String boundary, Map<String, String> p) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + boundary.replace("\"", ""))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("name=\"");
            if (headerEnd < 0 || nameAt < 0 || nameAt > headerEnd) {
                continue;
            }
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            String content = part.substring(headerEnd + 4, part.length() - (part.endsWith("\r\n") ? 2 : 0));
            p.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
