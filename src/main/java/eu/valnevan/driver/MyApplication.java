/*
 * Sets up process-wide state when the application starts: crash reporting, an uncaught-exception
 * handler, a static reference to this instance, and on Android O and later a minimum-importance
 * notification channel with id "updates". The static getters depend on onCreate having run first.
 * The channel id must match the one the messaging service passes to its notification builders.
 */
package eu.valnevan.driver;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;

import com.crashlytics.android.Crashlytics;

import eu.valnevan.receivers.ConnectivityReceiver;
import eu.valnevan.utils.Constant;
import eu.valnevan.utils.DefaultExceptionHandler;

import io.fabric.sdk.android.Fabric;

public class MyApplication extends Application {

    private static MyApplication singleton;

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        // The handler that was the default until now is read before it is replaced and handed to
        // the new one.
        Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(this, Thread.getDefaultUncaughtExceptionHandler()));

        singleton = this;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            String name = getString(R.string.ride_channel);
            int importance = NotificationManager.IMPORTANCE_MIN;
            NotificationChannel notificationChannel = new NotificationChannel("updates",name,importance);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.GREEN);
            // Passing null gives the channel no sound.
            notificationChannel.setSound(null,null);

            Constant.mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (Constant.mNotificationManager !=null){
                Constant.mNotificationManager.createNotificationChannel(notificationChannel);
            }
        }


    }

    public static MyApplication getInstance() {
        return singleton;
    }

    public static Context getContext() {
        // Throws NullPointerException if called before onCreate has set singleton.
        return singleton.getApplicationContext();
    }

    public void setConnectivityListener(ConnectivityReceiver.ConnectivityReceiverListener listener) {
        // The listener lives in one static field of the receiver, so a later call replaces the
        // earlier listener.
        ConnectivityReceiver.connectivityReceiverListener = listener;
    }

}
