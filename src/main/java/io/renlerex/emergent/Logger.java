package io.renlerex.emergent;

import android.util.Log;

/**
 * The SDK's log, written to the device log under one tag.
 */
public class Logger {

    /**
     * ClientTest finds the SDK's lines by this tag, so it must stay "Emergent".
     */
    private static final String TAG = "Emergent";

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void error(String message, Throwable t) {
        Log.e(TAG, message, t);
    }
}
