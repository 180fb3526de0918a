// Plain stand-in for the Google Play services client's cloud messaging (no GCM server behind it):
// it reads the type of a received message and hands out a registration id per sender, kept
// here until unregister.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
    public static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";
    public static final String ERROR_MAIN_THREAD = "MAIN_THREAD";

    private static final Map<String, String> registrations = new HashMap<>();

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }

    // Registering blocks, so it is refused on the main thread.
    public String register(String senderId) throws IOException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IOException(ERROR_MAIN_THREAD);
        }
        synchronized (registrations) {
            if (!registrations.containsKey(senderId)) {
                registrations.put(senderId, UUID.randomUUID().toString());
            }
            return registrations.get(senderId);
        }
    }

    public void unregister() throws IOException {
        synchronized (registrations) {
            registrations.clear();
        }
    }
}
