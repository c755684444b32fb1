/*
 * Thin static wrappers over android.util.Log. Each one passes the message through String.valueOf,
 * so a null message is logged as the text null instead of reaching the platform call as null.
 */
package eu.valnevan.utils;

/**
 * Writes to android.util.Log; a null message is logged as "null".
 */
public class Log {

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, String.valueOf(msg));
    }

    public static void v(String tag, String msg) {
        android.util.Log.v(tag, String.valueOf(msg));
    }
}
