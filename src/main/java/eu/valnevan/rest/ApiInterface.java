/*
 * Retrofit declarations of the backend calls, turned into an implementation by a Retrofit
 * instance's create(), as LoginActivity does with ApiClient.getApiClient(). Each form call sends
 * the map entries as form fields to a path relative to that client's base address; Retrofit
 * rejects a null key or value in the map, so every field must be set. A returned Call does nothing
 * until execute() or enqueue(), and one Call can run only once. The reply type picks the Gson
 * holder: LoginResponse, LoginStatusResponse, UpdateLocationResponse, TripStatusResponse,
 * HistoryResponse or the plain ServerResponse.
 */
package eu.valnevan.rest;

import eu.valnevan.rest.response.HistoryResponse;
import eu.valnevan.rest.response.LoginResponse;
import eu.valnevan.rest.response.LoginStatusResponse;
import eu.valnevan.rest.response.ServerResponse;
import eu.valnevan.rest.response.TripStatusResponse;
import eu.valnevan.rest.response.UpdateLocationResponse;

import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

/**
 * Backend calls. Each one posts its parameters as a form to the path named like the method.
 */
public interface ApiInterface {

    /**
     * LoginActivity sends username, password, device_id, device_token, device_type and
     * app_version; success 1 carries the driver id and driver.
     */
    @FormUrlEncoded
    @POST("login")
    Call<LoginResponse> login(@FieldMap Map<String, String> params);

    /**
     * Uses the same reply type as login, so the taxi types, zones, keys and billing cycles are
     * read the same way.
     */
    @FormUrlEncoded
    @POST("getAppData")
    Call<LoginResponse> getAppData(@FieldMap Map<String, String> params);

    /**
     * success 1 keeps the session with fresh profile data; any other value means the driver is
     * logged out.
     */
    @FormUrlEncoded
    @POST("driverLoginStatus")
    Call<LoginStatusResponse> driverLoginStatus(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("driverUpdateAvailability")
    Call<ServerResponse> driverUpdateAvailability(@FieldMap Map<String, String> params);

    /**
     * This call and the location update share one reply, where success 2 means the driver was
     * logged out and status gives the trip stage.
     */
    @FormUrlEncoded
    @POST("driverCheckNewOrder")
    Call<UpdateLocationResponse> driverCheckNewOrder(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("driverUpdateLocation")
    Call<UpdateLocationResponse> driverUpdateLocation(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("driverLogout")
    Call<ServerResponse> driverLogout(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("driverTripAcceptanceResponse")
    Call<ServerResponse> driverTripAcceptanceResponse(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("driverArrived")
    Call<ServerResponse> driverArrived(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("driverCancelTripNoShow")
    Call<ServerResponse> driverCancelTripNoShow(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("driverOnBoard")
    Call<ServerResponse> driverOnBoard(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("driverNotifyFareDetails")
    Call<ServerResponse> driverNotifyFareDetails(@FieldMap Map<String, String> params);

    /**
     * success stays 1 while the trip runs; 0 means it ended, with status 5, 6 or 7 telling how.
     */
    @FormUrlEncoded
    @POST("checkTripStatus")
    Call<TripStatusResponse> checkTripStatus(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("driverSubmitPayment")
    Call<ServerResponse> driverSubmitPayment(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("driverExecuteCCPayment")
    Call<ServerResponse> driverExecuteCCPayment(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("updateDestination")
    Call<ServerResponse> updateDestination(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("updateCallStatus")
    Call<ServerResponse> updateCallStatus(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("sendMessage")
    Call<ServerResponse> sendMessage(@FieldMap Map<String, String> params);

    /**
     * ServerConnection.notifyNotification sends driver_id, trip_id and type "1", "2" or "3" here
     * and ignores the reply.
     */
    @FormUrlEncoded
    @POST("notifyNotification")
    Call<ServerResponse> notifyNotification(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("driverJourneyFeedback")
    Call<ServerResponse> driverJourneyFeedback(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("acceptFutureRequest")
    Call<ServerResponse> acceptFutureRequest(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("cancelFutureRequest")
    Call<ServerResponse> cancelFutureRequest(@FieldMap Map<String, String> params);

    /**
     * All the list calls from here on return HistoryResponse, whose rows stay raw JSON objects for
     * each screen to parse.
     */
    @FormUrlEncoded
    @POST("driverGetFutureOrders")
    Call<HistoryResponse> driverGetFutureOrders(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("driverGetMyFutureOrders")
    Call<HistoryResponse> driverGetMyFutureOrders(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("driverTripsHistory")
    Call<HistoryResponse> driverTripsHistory(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("driverCompletedTripsDetail")
    Call<HistoryResponse> driverCompletedTripsDetail(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("driverLoginHistory")
    Call<HistoryResponse> driverLoginHistory(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("driverPenaltyHistory")
    Call<HistoryResponse> driverPenaltyHistory(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("driverTipsHistory")
    Call<HistoryResponse> driverTipsHistory(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("driverEarningsHistory")
    Call<HistoryResponse> driverEarningsHistory(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("driverEarningsHistoryCycle")
    Call<HistoryResponse> driverEarningsHistoryCycle(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("driverUpdateLanguage")
    Call<ServerResponse> driverUpdateLanguage(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("driverUpdateRadius")
    Call<ServerResponse> driverUpdateRadius(@FieldMap Map<String, String> params);

    // Trip log upload (file client): the file, its name and the driver id
    @Multipart
    @POST("uploadFile")
    Call<ServerResponse> uploadFile(@Part MultipartBody.Part file, @Part("file_name") RequestBody fileName,
                                    @Part("driver_id") RequestBody driverId);
}
