package io.repro.android;

import android.util.Log;

/**
 * Errors inside the SDK itself: log() for faults the SDK ran into, report() for bad data handed to
 * it.
 */
public final class ErrorLogger {

    /**
     * A tag apart from Logger's "Repro", so SDK errors can be filtered on their own.
     */
    private static final String TAG = "Repro.Error";

    private ErrorLogger() {
    }

    public static void log(String message) {
        Log.e(TAG, message);
    }

    public static void log(String message, Throwable cause) {
        Log.e(TAG, message, cause);
    }

    public static void report(String message) {
        // The prefix tells bad input from faults logged by log().
        Log.e(TAG, "Report: " + message);
    }
}
