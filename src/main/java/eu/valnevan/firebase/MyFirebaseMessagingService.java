/*
 * Receives Firebase data messages for the driver app and routes them by the push_type field of
 * their data.payload object. Each branch updates MyPreferences and static Constant flags. It then
 * either broadcasts an action to the running UI and plays a sound, or posts a notification that
 * opens an activity. Preference flags link the branches. A type 0 request closes the new-request
 * gate, and a matching type 1 cancel reopens it. The cancel check flag is shared by types 1 and 7.
 * Type 6 clears the driver id, after which every message is dropped at the driver id check.
 */
package eu.valnevan.firebase;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import eu.valnevan.activities.OrderActivity;
import eu.valnevan.activities.Promotions;
import eu.valnevan.activities.SlidingMain;
import eu.valnevan.bean.FutureBean;
import eu.valnevan.bean.OrderDetailsBean;
import eu.valnevan.driver.R;
import eu.valnevan.myService.AudioPlayerSvc;
import eu.valnevan.rest.ServerConnection;
import eu.valnevan.utils.Constant;
import eu.valnevan.utils.ForegroundCheckTask;
import eu.valnevan.utils.Log;
import eu.valnevan.utils.MyPreferences;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Handles data messages and dispatches on payload.push_type. Each type either broadcasts to the
 * running UI or posts a notification when the app is in the background. Types 1, 5, 7, 15
 * and 2 check the trip_id against the stored order.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

	private static final String TAG = MyFirebaseMessagingService.class.getSimpleName();
	private MyPreferences myPreferences;
	/**
	 * Set to this service in onMessageReceived; displayNotification and playNotificationSound read
	 * it, so they depend on that assignment happening first.
	 */
	private Context context;

	@Override
	public void onNewToken(String s) {
		super.onNewToken(s);
		Log.d(TAG, "NEW token: " + s);
		myPreferences = new MyPreferences(this);
		// The new token is only stored in preferences here.
		myPreferences.setRegId(s);
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		myPreferences = new MyPreferences(this);
		// Refreshed on every message because MyApplication sets this static manager only on
		// Android O and later, and both notification helpers use it.
		Constant.mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		context = this;

		// Messages with an empty data map are ignored.
		if (remoteMessage.getData().size() > 0) {
			Log.d(TAG, "Message data payload: " + remoteMessage.getData());

			String data = remoteMessage.getData().toString();
			// getPushType returns null on any parse failure or missing field, which ends handling
			// before the driver id check.
			String pushType = getPushType(data);
			if (pushType == null) {
				return;
			}

			// A JSON error in any branch below lands in the outer catch, skipping the rest of that
			// branch.
			try {
				// An empty driver id, as type 6 leaves it, stops all handling, promotions
				// included.
				if(myPreferences.getDriverId().equals("")){
					return;
				}
				JSONObject payLoad = new JSONObject(data);
				payLoad = payLoad.getJSONObject("data");
				payLoad = payLoad.getJSONObject("payload");

				final String appTitle = getString(R.string.app_name);
				// Read once before the dispatch; types 15 and 2 read it again.
				OrderDetailsBean orderDetails = myPreferences.getOrderInfo();

				// Types are compared as strings, so "01" and "1" are separate branches.
				if(pushType.equals("103"))
				{
					Map<String, String> promotionInfo = getPromotionData(data);
					// Extraction failures leave "push_type" unset. The notification path's
					// Integer.parseInt then throws; a broadcast carries nulls.
					if(promotionInfo.size() > 0)
					{
						ForegroundCheckTask foregroundCheckTask = new ForegroundCheckTask();
						// A notification is posted when the app is not in the foreground or the
						// main activity is destroyed; otherwise a live receiver gets the data by
						// broadcast.
						if (!foregroundCheckTask.isAppOnForeground(context) || SlidingMain.mDestroyed)
						{
							Intent myIntent = new Intent(this, Promotions.class);
							myIntent.putExtra("title", promotionInfo.get("title"));
							myIntent.putExtra("image", promotionInfo.get("image"));
							myIntent.putExtra("message", promotionInfo.get("message"));
							myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							// FLAG_CANCEL_CURRENT replaces any earlier pending intent with request
							// code 0 for Promotions, so the extras come from this message.
							PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, myIntent,
									PendingIntent.FLAG_CANCEL_CURRENT);
							// The push type doubles as the notification id, 103, apart from the
							// ids 1 to 15 the other branches use.
							displayNotificationWithImage(promotionInfo.get("title"), promotionInfo.get("message"),
									promotionInfo.get("image"), pendingIntent, Integer.parseInt(promotionInfo.get("push_type")));
						}
						else
						{
							Intent in = new Intent();
							in.setAction("promotionReceive");
							in.putExtra("title", promotionInfo.get("title"));
							in.putExtra("message", promotionInfo.get("message"));
							in.putExtra("image", promotionInfo.get("image"));
							in.putExtra("push_type", promotionInfo.get("push_type"));
							sendBroadcast(in);
						}
					}
				}
				else if (pushType.equals("0")) {
					Log.i("Order Notif", "PUSH_TYPE_FOR_CUSTOMER_REQUEST");
					// getString throws when trip_id is missing, which skips the whole branch.
					final String tripId = payLoad.getString("trip_id");
					// Acts as a gate: only the first request is handled. Later requests are
					// ignored until the gate reopens, e.g. on a matching customer cancel (type 1).
					if (myPreferences.getCheckForNewRequest()) {
						ServerConnection serverConnection = new ServerConnection(context);
						serverConnection.notifyNotification(myPreferences.getDriverId(), tripId, "1");
						Log.i("Order Notif", "Inside getCheckForRequest");
						myPreferences.setCheckForNewRequest(false);
						String recentRequest = payLoad.getString("recent_request");
						// recent_request holds a JSON string mapped by Gson onto OrderDetailsBean.
						// Its trip id is what types 1, 5, 7, 15 and 2 compare against.
						OrderDetailsBean orderBean = new Gson().fromJson(recentRequest, OrderDetailsBean.class);
						myPreferences.setOrderInfo(orderBean);

						Intent audioIntent = new Intent(context, AudioPlayerSvc.class);
						audioIntent.putExtra("status", "fore");
						// The audio service is started with status "fore" on both the foreground
						// and background paths.
						startService(audioIntent);

						Intent in = new Intent();
						in.setAction("broadcast_request");
						// The broadcast is sent either way; only the choice between sound and
						// notification depends on foreground state.
						sendBroadcast(in);

						ForegroundCheckTask foregroundCheckTask = new ForegroundCheckTask();

						// The in-app sound needs both the foreground check and the stored activity
						// state; otherwise notification id 1 opens OrderActivity.
						if (foregroundCheckTask.isAppOnForeground(context) && myPreferences.getActivityState()) {
							Log.v("Order Notif", "Activity state " + myPreferences.getActivityState());
							playNotificationSound();
						} else {
							final String message = payLoad.getString("alert");
							Intent myIntent = new Intent(context, OrderActivity.class);
							// NEW_TASK with CLEAR_TASK opens OrderActivity in a fresh task,
							// dropping the activities already in it.
							myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, myIntent, 0);
							displayNotification(appTitle, message, pendingIntent, 1);
						}
					}

				} else if (pushType.equals("01")) {
					try {
						int orderStatus = myPreferences.getOrderStatus();
						// Proceeds only when the stored order status is -1; any other status drops
						// the future request.
						if(orderStatus != -1)
						{
							return;
						}
						// Kept in a static field for the UI to read after the broadcast or
						// notification. A missing field throws and is caught by the inner catch,
						// so the branch ends with only a stack trace.
						Constant.FUTURE_REQUEST = new FutureBean(payLoad.getString("pick_time"), payLoad.getString("pickup"),
								payLoad.getString("dest"),payLoad.getString("trip_id"),payLoad.getString("note"),
								payLoad.getDouble("latitude"), payLoad.getDouble("longitude"),
								payLoad.getDouble("dlatitude"), payLoad.getDouble("dlongitude"), payLoad.getString("taxi_type"));

						ForegroundCheckTask foregroundCheckTask = new ForegroundCheckTask();
						if(foregroundCheckTask.isAppOnForeground(context))
						{
							Log.i("", "isAppOnForeground....future request");

							playNotificationSound();
							Intent in = new Intent();
							in.setAction("broadcast_future");
							sendBroadcast(in);
						}

						else
						{
							Log.i("", "not in isAppOnForeground");
							Intent intent = new Intent(context, SlidingMain.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

							final String message = payLoad.getString("alert");

							PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
							displayNotification(appTitle, message, pendingIntent, 11);
							// The flag is set only on the notification path, after posting with id
							// 11.
							Constant.NOTIFY_FUTURE_REQUEST = true;
						}
					}catch (Exception e){
						e.printStackTrace();
					}
				}

				else if (pushType.equals("1")) {
					Log.i("", "Clicked on Cancel the request");
					// Stored before the trip check, so a cancel for another trip still overwrites
					// this value.
					Constant.CANCEL_ALERT = payLoad.getString("cancel_from");
					if (orderDetails != null && payLoad.getString("trip_id").equals(orderDetails.getTripId())) {


						try {
							// Audio failures are caught so the gate below still reopens.
							stopService(new Intent(context, AudioPlayerSvc.class));
						} catch (Exception e)
						{
							e.printStackTrace();
						}

						// Reopens the new-request gate closed by type 0.
						myPreferences.setCheckForNewRequest(true);

						// Status 2 or 3 also plays the cancel sound; other statuses only stop the
						// audio.
						if (myPreferences.getOrderStatus() == 2
								|| myPreferences.getOrderStatus() == 3) {
							try {
								Intent audioIntent = new Intent(context, AudioPlayerSvc.class);
								audioIntent.putExtra("status", "cancel");
								startService(audioIntent);
							} catch (Exception e)
							{
								e.printStackTrace();
							}
						}

						Log.i("", "Clicked on Cancel the request 1111");
						// One-shot: the flag is cleared here, so a second cancel of type 1 or 7
						// shows nothing until it is set true again.
						if (myPreferences.getCheckForCancel()) {
							myPreferences.setCheckForCancel(false);
							ForegroundCheckTask foregroundCheckTask = new ForegroundCheckTask();

							if (foregroundCheckTask.isAppOnForeground(context) && myPreferences.getActivityState()) {

								Log.v("Activity state", "CusCncl Push " + myPreferences.getActivityState());
								playNotificationSound();
								Intent in = new Intent();
								in.setAction("fromC2DM_Cancel");
								sendBroadcast(in);
							} else {
								Log.i("", "not in isAppOnForeground");
								Intent intent = new Intent(context, OrderActivity.class);
								final String message = payLoad.getString("alert");

								PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
								displayNotification(appTitle, message, pendingIntent, 2);
								Constant.NOTIFY_ORDER_CANCEL = true;
							}
						}
					}
				} else if (pushType.equals("5")) {

					if (orderDetails != null && payLoad.getString("trip_id").equals(orderDetails.getTripId())) {

						Log.i("", "PUSH_TYPE_FOR_CUSTOMER_COMING_OUT");
						// Shown only when order status is 3; any other status drops the message.
						if (myPreferences.getOrderStatus() == 3) {
							ForegroundCheckTask foregroundCheckTask = new ForegroundCheckTask();
							if (foregroundCheckTask.isAppOnForeground(context) && myPreferences.getActivityState()) {

								playNotificationSound();
								Intent in = new Intent();
								in.setAction("fromC2DM_coming_out");
								sendBroadcast(in);
							} else {
								Intent intent = new Intent(context, OrderActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
								final String message = payLoad.getString("alert");

								PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
								displayNotification(appTitle, message, pendingIntent, 6);
								Constant.NOTIFY_CUSTOMER_ONBOARD = true;
							}
						}
					}
				} else if (pushType.equals("6")) {
					Log.i("Logout", "PUSH_TYPE_FOR_DRIVER_LOGOUT");

					String logoutMsg = payLoad.getString("alert");
					// The message is stored and the driver id is cleared before the check flag is
					// read, so logout takes effect even when the alert was already shown.
					myPreferences.setLogoutMessage(logoutMsg);

					myPreferences.setDriverId("");
					myPreferences.setLoggedOut(true);

					// One-shot like the cancel check. When the flag is set, the broadcast always
					// goes out and NOTIFY_DRIVER_LOGOUT is set on both paths.
					if (myPreferences.getCheckForLogout()) {
						myPreferences.setCheckForLogout(false);
						Intent in = new Intent();
						in.setAction("fromC2DM_LOGOUT");
						Constant.NOTIFY_DRIVER_LOGOUT = true;
						in.putExtra("logout_msg", logoutMsg);
						sendBroadcast(in);
						ForegroundCheckTask foregroundCheckTask = new ForegroundCheckTask();
						if (foregroundCheckTask.isAppOnForeground(context) && myPreferences.getActivityState()) {
							playNotificationSound();
						} else {
							Intent intent = new Intent(context, SlidingMain.class);
							// Clears the whole task so SlidingMain opens with nothing left on its
							// back stack.
							intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
									| Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

							PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
							displayNotification(appTitle, logoutMsg, pendingIntent, 7);
							Constant.NOTIFY_DRIVER_LOGOUT = true;
						}
					}
				} else if (pushType.equals("7")) {
					if (orderDetails != null && payLoad.getString("trip_id").equals(orderDetails.getTripId())) {

						Log.i("DriverApp", appTitle);
						// Shares the cancel check flag with type 1, so only the first of a
						// customer or dispatcher cancel raises an alert.
						if (myPreferences.getCheckForCancel()) {
							System.out.println("getCheckForCancel()");

							myPreferences.setCheckForCancel(false);
							ForegroundCheckTask foregroundCheckTask = new ForegroundCheckTask();
							if (foregroundCheckTask.isAppOnForeground(context) && myPreferences.getActivityState()) {
								playNotificationSound();
								Intent in = new Intent();
								in.setAction("fromC2DM_DispatcherCancel");
								sendBroadcast(in);
							} else {
								Intent intent = new Intent(context, OrderActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
								final String message = payLoad.getString("alert");
								PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
								displayNotification(appTitle, message, pendingIntent, 9);
								Constant.NOTIFY_DISPATCHER_CANCEL_REQUESt = true;
							}
						}
					}
				} else if (pushType.equals("15")) {
					// Reloaded, and also requires an active order, meaning status is not -1.
					orderDetails = myPreferences.getOrderInfo();
					if (orderDetails != null && myPreferences.getOrderStatus() != -1
							&& payLoad.getString("trip_id").equals(orderDetails.getTripId())) {
						orderDetails.setDestLatitude(payLoad.getDouble("dest_latitude"));
						orderDetails.setDestLongitude(payLoad.getDouble("dest_longitude"));
						orderDetails.setDropOffLocation(payLoad.getString("dest_location"));
						// The updated order is saved before the UI is told, so the receiver or
						// OrderActivity reads the new destination.
						myPreferences.setOrderInfo(orderDetails);

						ForegroundCheckTask foregroundCheckTask = new ForegroundCheckTask();
						if (foregroundCheckTask.isAppOnForeground(context) && myPreferences.getActivityState()) {
							Log.i("DriverApp", "isAppOnForeground....update destination");

							Intent in = new Intent();
							in.setAction("fromC2DM_updateDest");
							sendBroadcast(in);

							playNotificationSound();
						} else {
							Log.i("DriverApp", "not in isAppOnForeground");
							Intent intent = new Intent(context, OrderActivity.class);
							final String message = payLoad.getString("alert");

							PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
							displayNotification(appTitle, message, pendingIntent, 15);
							Constant.NOTIFY_CUSTOMER_UPDATE_DESTINATION = true;
						}
					}
				} else if (pushType.equals("2")) {
					orderDetails = myPreferences.getOrderInfo();
					if (orderDetails != null && myPreferences.getOrderStatus() == 2
							&& payLoad.getString("trip_id").equals(orderDetails.getTripId())) {
						// Runs only at status 2, and the new arrive radius is stored before the UI
						// is told.
						myPreferences.setArriveRadius(payLoad.getDouble("range"));

						ForegroundCheckTask foregroundCheckTask = new ForegroundCheckTask();
						if (foregroundCheckTask.isAppOnForeground(context) && myPreferences.getActivityState()) {
							Log.i("DriverApp", "isAppOnForeground....update arrive range");
							Intent in = new Intent();
							in.setAction("fromC2DM_updateRange");
							sendBroadcast(in);
							playNotificationSound();
						} else {
							Log.i("DriverApp", "not in isAppOnForeground---update arrive range");
							Intent intent = new Intent(context, OrderActivity.class);
							final String message = payLoad.getString("alert");

							PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
							displayNotification(appTitle, message, pendingIntent, 3);
							Constant.NOTIFY_UPDATE_ARRIVE_RANGE = true;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Display notification.
	 */
	private void displayNotification(String title, String message, PendingIntent pendingIntent, int notificationId) {
		// A null title falls back to the app name.
		if (title == null) {
			title = getString(R.string.app_name);
		}

		Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		// Channel id "updates" matches the channel MyApplication creates; on Android O and later
		// that channel's settings govern sound and importance.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "updates");
		builder.setContentTitle(title);
		builder.setContentText(message);
		builder.setSmallIcon(R.mipmap.ic_launcher);
		builder.setContentIntent(pendingIntent);

		builder.setSound(soundUri);
		// Green light, 5000 ms on and 5000 ms off.
		builder.setLights(Color.GREEN, 5000, 5000);
		builder.setColor(context.getResources().getColor(R.color.accentAppColor));
		Notification notification = builder.build();
		// Auto-cancel is added to the flags the builder set, such as the lights.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// Posting with an id that is already shown replaces that notification, so repeated pushes
		// of one type show a single entry.
		Constant.mNotificationManager.notify(notificationId, notification);
	}

	private void displayNotificationWithImage(String title, String message, String imageName, PendingIntent pendingIntent, int notificationId)
	{
		if (title == null) {
			title = getString(R.string.app_name);
		}

		NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
		bigPictureStyle.setBigContentTitle(title);

		// An empty image name skips the picture, leaving only the title in the expanded style.
		if (!imageName.equals(""))
		{
			// The image is fetched before the notification is built. For a name "a.png" the URL is
			// the base URL string plus "promotions/a.png". A failed fetch passes null as the
			// picture.
			Bitmap bitmap = getBitmapFromUrl(getString(R.string.uploads_base_url) + "promotions/" + imageName);
			bigPictureStyle.bigPicture(bitmap);
		}

		Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		Notification notification = new NotificationCompat.Builder(context, "updates")
				.setContentTitle(title)
				.setContentText(message)
				.setSmallIcon(R.mipmap.ic_launcher)
				.setContentIntent(pendingIntent)
				.setStyle(bigPictureStyle)
				.setLights(Color.CYAN, 1000,5000)
				.setSound(soundUri)
				.build();

		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		Constant.mNotificationManager.notify(notificationId, notification);
	}

	private Bitmap getBitmapFromUrl(String imageUrl)
	{
		try
		{
			URL url = new URL(imageUrl);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.connect();
			// try-with-resources closes the stream and finally then disconnects; decodeStream
			// returns null for data it cannot decode.
			try (InputStream input = connection.getInputStream()) {
				return BitmapFactory.decodeStream(input);
			} finally {
				connection.disconnect();
			}
		}
		catch (IOException e)
		{
			// Network failures are logged and end in the null return below.
			e.printStackTrace();
		}
		return null;
	}

	private void playNotificationSound() {
		try {
			Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			Ringtone r = RingtoneManager.getRingtone(context, alarmSound);
			// Any failure here, including a null ringtone, is caught so the calling branch goes
			// on.
			r.play();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private String getPushType(String data) {
		try {
			JSONObject jsonObject = new JSONObject(data);
			JSONObject jsonPayload = jsonObject.getJSONObject("data");
			jsonPayload = jsonPayload.getJSONObject("payload");

			// getString turns a non-string value into text, so a numeric 103 becomes "103".
			return jsonPayload.getString("push_type");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private Map<String, String> getPromotionData(String data)
	{
		Map<String, String> promotionInfo = new HashMap<>();
		try
		{
			JSONObject jsonObject = new JSONObject(data);
			JSONObject jsonPayload = jsonObject.getJSONObject("data");
			jsonPayload = jsonPayload.getJSONObject("payload");

			// Keys are put in this order, so a missing field leaves out itself and every later
			// key. For example, a missing message leaves only image and title.
			promotionInfo.put("image", jsonPayload.getString("image"));
			promotionInfo.put("title", jsonPayload.getString("title"));
			promotionInfo.put("message", jsonPayload.getString("message"));
			promotionInfo.put("promo", jsonPayload.getString("promo"));
			promotionInfo.put("push_type", jsonPayload.getString("push_type"));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return promotionInfo;
	}
}
