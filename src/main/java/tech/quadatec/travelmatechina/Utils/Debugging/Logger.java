/*
 * Writes debug, error and warning messages to the Android log under one fixed tag, but only when
 * Support reports a development environment; otherwise each call returns without logging.
 */
package tech.quadatec.travelmatechina.Utils.Debugging;

import android.util.Log;

import tech.quadatec.travelmatechina.Utils.Application.Support;

public class Logger {
    private static final String TAG = "travelmatechina_debug";

    public static void debug(String message) {
        if (!Support.isDevelopmentEnvironment()) return;

        Log.d(TAG, message);
    }

    public static void error(String message) {
        if (!Support.isDevelopmentEnvironment()) return;

        Log.e(TAG, message);
    }

    public static void warn(String message) {
        if (!Support.isDevelopmentEnvironment()) return;

        Log.w(TAG, message);
    }
}
