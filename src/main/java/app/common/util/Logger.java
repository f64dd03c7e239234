package app.common.util;

import android.util.Log;

/**
 * Log output of the SDK. Only errors are written while debug is off.
 */
public class Logger {

    /**
     * Static and shared by every caller. Only error() ignores it.
     */
    public static boolean debug = false;

    public static void debug(String tag, String msg) {
        if (debug) {
            Log.d(tag, msg);
        }
    }

    public static void info(String msg) {
        if (debug) {
            Log.i("sdk", msg);
        }
    }

    public static void log(String tag, String msg) {
        if (debug) {
            Log.v(tag, msg);
        }
    }

    public static void error(String tag, String msg) {
        // String.valueOf turns a null message into "null".
        Log.e(tag, String.valueOf(msg));
    }
}
