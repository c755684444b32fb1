package eu.valnevan.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import eu.valnevan.activities.TaxiSpalashActivity;

/**
 * On a crash, schedules a restart of the app through the splash, which reopens the screen of the
 * current state, then hands the crash on to the previous handler. Restarts stop after
 * MAX_RESTARTS crashes; the screens reset the count 30 s after the last restart.
 */
public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final int MAX_RESTARTS = 3;
    private final Context context;
    private final Thread.UncaughtExceptionHandler previous;

    public DefaultExceptionHandler(Context context, Thread.UncaughtExceptionHandler previous) {
        this.context = context;
        this.previous = previous;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        MyPreferences myPreferences = new MyPreferences(context);
        int count = myPreferences.getCrashRestartCount();
        if (count < MAX_RESTARTS) {
            myPreferences.setCrashRestartCount(count + 1);
            myPreferences.setCrashRestartTime(System.currentTimeMillis());
            Intent intent = new Intent(context, TaxiSpalashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, pendingIntent);
        }
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        } else {
            System.exit(2);
        }
    }
}
