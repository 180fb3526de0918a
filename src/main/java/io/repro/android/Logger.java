/*
 * Thin static wrappers over android.util.Log, all under the tag "Repro", with each level mapped to
 * the matching Log method.
 */
package io.repro.android;

import android.util.Log;

/**
 * The SDK's log, written to android.util.Log under one tag.
 */
public final class Logger {

    private static final String TAG = "Repro";

    private Logger() {
    }

    public static void verbose(String message) {
        Log.v(TAG, message);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    /**
     * Log appends the cause's stack trace after the message.
     */
    public static void info(String message, Throwable cause) {
        Log.i(TAG, message, cause);
    }

    /**
     * warn and warning write the same Log.w line, so either name gives the same output.
     */
    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void warning(String message) {
        Log.w(TAG, message);
    }

    public static void warning(String message, Throwable cause) {
        Log.w(TAG, message, cause);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void error(String message, Throwable cause) {
        Log.e(TAG, message, cause);
    }
}
