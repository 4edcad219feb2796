package com.jallazo.inblue.utils.sdk.LogManager;

import android.util.Log;

/**
 * Logs of the inBlue SDK, written to android.util.Log.
 */
public class LogManager {

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
