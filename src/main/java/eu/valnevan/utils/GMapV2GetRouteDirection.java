/*
 * Fetches a driving route between two coordinates as XML over HTTP and reads it back. getDocument
 * builds the request URL and parses the response body into a DOM document. getStatus checks that
 * document. getDirection then walks its step elements into a list of LatLng points, and location
 * reads each start or end element. getStatus returns false for a null document, so calling it
 * first keeps null away from getDirection, which reads the document directly.
 */
package eu.valnevan.utils;

import com.google.android.gms.maps.model.LatLng;

import eu.valnevan.driver.MyApplication;
import eu.valnevan.rest.ServerConnection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Driving route between two points from the Google Directions XML API (at google_api_base_url).
 */
public class GMapV2GetRouteDirection {

    /**
     * One client is kept per instance and reused for every fetch.
     */
    private final OkHttpClient httpClient = new OkHttpClient();

    /**
     * Blocking fetch; call it off the main thread. Returns null when the route can't be loaded.
     */
    public Document getDocument(LatLng from, LatLng to) {
        // Each point goes in as its latitude and longitude joined by a comma. A start at 48.2,
        // 16.37 gives the origin 48.2,16.37.
        String url = ServerConnection.googleUrl(MyApplication.getInstance(), "maps/api/directions/xml")
                .addQueryParameter("origin", from.latitude + "," + from.longitude)
                .addQueryParameter("destination", to.latitude + "," + to.longitude)
                .addQueryParameter("mode", "driving")
                .build().toString();
        // Try-with-resources closes both the body stream and the response, whether parsing
        // succeeds or throws.
        try (Response response = httpClient.newCall(new Request.Builder().url(url).build()).execute();
             InputStream in = response.body().byteStream()) {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        } catch (Exception e) {
            Log.e("GMapV2GetRouteDirection", e.toString());
            return null;
        }
    }

    public boolean getStatus(Document doc) {
        if (doc == null) {
            return false;
        }
        NodeList status = doc.getElementsByTagName("status");
        // Only the first status element counts, and only when its trimmed text is exactly OK.
        return status.getLength() > 0 && status.item(0).getTextContent().trim().equals("OK");
    }

    /**
     * The route's points: the first step's start, then every step's end.
     */
    public ArrayList<LatLng> getDirection(Document doc) {
        ArrayList<LatLng> points = new ArrayList<>();
        NodeList steps = doc.getElementsByTagName("step");
        for (int i = 0; i < steps.getLength(); i++) {
            Element step = (Element) steps.item(i);
            // Only the first step adds its start point, so 3 steps give 4 points.
            if (i == 0) {
                points.add(location(step, "start_location"));
            }
            points.add(location(step, "end_location"));
        }
        return points;
    }

    private LatLng location(Element step, String tag) {
        // Each lookup takes the first matching child, and the lat and lng texts are trimmed before
        // they are parsed as doubles.
        Element location = (Element) step.getElementsByTagName(tag).item(0);
        double lat = Double.parseDouble(location.getElementsByTagName("lat").item(0).getTextContent().trim());
        double lng = Double.parseDouble(location.getElementsByTagName("lng").item(0).getTextContent().trim());
        return new LatLng(lat, lng);
    }
}
