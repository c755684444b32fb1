package eu.valnevan.rest;

import android.os.Handler;
import android.os.Looper;

import eu.valnevan.driver.MyApplication;
import eu.valnevan.driver.R;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit clients for the backend API, the trip-log upload and the card payment gateway. Base
 * addresses come from res/values/config.xml. Callbacks are posted to the main thread.
 */
public class ApiClient {

    private static Retrofit apiClient, fileClient, paymentClient;

    public static synchronized Retrofit getApiClient() {
        if (apiClient == null) {
            apiClient = build(R.string.api_base_url);
        }
        return apiClient;
    }

    public static synchronized Retrofit getFileClient() {
        if (fileClient == null) {
            fileClient = build(R.string.file_base_url);
        }
        return fileClient;
    }

    public static synchronized Retrofit getPaymentClient() {
        if (paymentClient == null) {
            paymentClient = build(R.string.payment_base_url);
        }
        return paymentClient;
    }

    private static Retrofit build(int baseUrlRes) {
        return new Retrofit.Builder()
                .baseUrl(MyApplication.getInstance().getString(baseUrlRes))
                .addConverterFactory(GsonConverterFactory.create())
                // The main looper is looked up per callback, so a cached client stays usable
                .callbackExecutor(command -> new Handler(Looper.getMainLooper()).post(command))
                .build();
    }
}
