/*
 * Forwards debug and warning messages to android Log under the fixed tag "Mediation".
 */
package com.heyzap.internal;

import android.util.Log;

public class Logger {
    private static final String TAG = "Mediation";

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }
}
