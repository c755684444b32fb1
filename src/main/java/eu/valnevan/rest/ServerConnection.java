package eu.valnevan.rest;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import eu.valnevan.driver.R;
import eu.valnevan.rest.response.ServerResponse;
import eu.valnevan.rest.response.google.GeocodeResponse;
import eu.valnevan.utils.Constant;
import eu.valnevan.utils.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Small network helpers: connectivity check, notification acks to the backend, and the Google
 * web APIs (Distance Matrix, Geocoding) at google_api_base_url. Callbacks run on the main thread.
 */
public class ServerConnection {

    public interface DistanceCallback {
        void onResult(List<String> list);
    }

    public interface AddressCallback {
        void onResult(GeocodeResponse response);
    }

    private static final OkHttpClient httpClient = new OkHttpClient();

    private final Context context;

    public ServerConnection(Context context) {
        this.context = context;
    }

    public static boolean isConnectingToInternet(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Tells the backend how far a ride request got on this device (type "1" push received, "2"
     * found by polling, "3" shown to the driver). The reply is not used.
     */
    public void notifyNotification(String driverId, String tripId, String type) {
        Map<String, String> params = new HashMap<>();
        params.put("driver_id", driverId);
        params.put("trip_id", tripId);
        params.put("type", type);
        ApiClient.getApiClient().create(ApiInterface.class).notifyNotification(params).enqueue(new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                Log.e("notifyNotification", t.toString());
            }
        });
    }

    /**
     * Distance Matrix for one origin and destination (params: language, origins, destinations as
     * "lat,lng"). The list holds: 0 distance text, 1 duration in whole minutes, 2 distance divided
     * by distConv, 3 duration in seconds, 4 distance in metres; null when there is no result.
     */
    public void calculateTravelDistanceTime(Map<String, String> params, double distConv, DistanceCallback callback) {
        HttpUrl.Builder url = googleUrl(context, "maps/api/distancematrix/json");
        for (Map.Entry<String, String> param : params.entrySet()) {
            url.addQueryParameter(param.getKey(), param.getValue());
        }
        fetch(url.build(), body -> {
            JsonObject element = JsonParser.parseString(body).getAsJsonObject()
                    .getAsJsonArray("rows").get(0).getAsJsonObject()
                    .getAsJsonArray("elements").get(0).getAsJsonObject();
            if (!element.get("status").getAsString().equals("OK")) {
                return null;
            }
            JsonObject distance = element.getAsJsonObject("distance");
            JsonObject duration = element.getAsJsonObject("duration");
            double metres = distance.get("value").getAsDouble();
            long seconds = duration.get("value").getAsLong();
            List<String> list = new ArrayList<>();
            list.add(distance.get("text").getAsString());
            list.add(String.valueOf(Math.max(1, (seconds + 59) / 60)));
            list.add(String.format(Locale.US, "%.1f", metres / distConv));
            list.add(String.valueOf(seconds));
            list.add(String.valueOf(Math.round(metres)));
            return list;
        }, callback::onResult);
    }

    /**
     * Reverse geocode; the callback only runs when there is at least one result.
     */
    public void getAddressFromLatLong(double lat, double lng, AddressCallback callback) {
        HttpUrl.Builder url = googleUrl(context, "maps/api/geocode/json")
                .addQueryParameter("latlng", lat + "," + lng);
        fetch(url.build(), body -> new Gson().fromJson(body, GeocodeResponse.class), response -> {
            if (response != null && response.getResults() != null && !response.getResults().isEmpty()) {
                callback.onResult(response);
            }
        });
    }

    // Google web API address at google_api_base_url, with the stored key when there is one
    public static HttpUrl.Builder googleUrl(Context context, String path) {
        HttpUrl.Builder url = HttpUrl.get(context.getString(R.string.google_api_base_url))
                .newBuilder().addPathSegments(path);
        if (!Constant.GOOGLE_KEYS.isEmpty()) {
            url.addQueryParameter("key", Constant.GOOGLE_KEYS.get(0).getKey());
        }
        return url;
    }

    private interface Parser<T> {
        T parse(String body);
    }

    private interface Receiver<T> {
        void receive(T result);
    }

    // GET in the background; the parsed result (null on any failure) goes to the main thread
    private <T> void fetch(HttpUrl url, Parser<T> parser, Receiver<T> receiver) {
        httpClient.newCall(new Request.Builder().url(url).build()).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                Log.e("ServerConnection", e.toString());
                post(receiver, null);
            }

            @Override
            public void onResponse(okhttp3.Call call, okhttp3.Response response) {
                T result = null;
                try (ResponseBody body = response.body()) {
                    if (response.isSuccessful() && body != null) {
                        result = parser.parse(body.string());
                    }
                } catch (Exception e) {
                    Log.e("ServerConnection", e.toString());
                }
                post(receiver, result);
            }
        });
    }

    private static <T> void post(Receiver<T> receiver, T result) {
        new Handler(Looper.getMainLooper()).post(() -> receiver.receive(result));
    }
}
