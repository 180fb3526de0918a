package io.repro.android;

import java.util.UUID;

public final class Repro {

    private static String deviceId;

    private Repro() {
    }

    /**
     * The id this install reports as its device; made once and then kept for every later call.
     */
    public static synchronized String getDeviceID() {
        if (deviceId == null) {
            // Random and held only in memory, so each new process makes a new id.
            deviceId = UUID.randomUUID().toString();
        }
        return deviceId;
    }
}
