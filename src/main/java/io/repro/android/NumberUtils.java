package io.repro.android;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class NumberUtils {

    private NumberUtils() {
    }

    /**
     * One background thread with the given name; tasks run on it in the order they are given.
     */
    public static ExecutorService newExecutor(final String name) {
        // One thread, so tasks never overlap and start in the order given.
        return Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, name);
                // A daemon thread, so an idle executor doesn't keep the process's JVM from
                // exiting.
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    /**
     * A Number, or a String holding a number, as a Double; anything else gives null.
     */
    public static Double toDouble(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof String) {
            try {
                // Double.valueOf also takes "NaN", "Infinity" and surrounding spaces ("1e3" gives
                // 1000.0). Check the result with isValidDouble.
                return Double.valueOf((String) value);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    public static boolean isValidDouble(Double value) {
        return value != null && !value.isNaN() && !value.isInfinite();
    }
}
