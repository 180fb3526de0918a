// Plain stand-in for the Google Play services client's advertising id (no ad service behind it):
// the device's id is made once and kept, with its limit-tracking flag, in the stand-in's own
// preferences; without Play services there is no id.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {
    private static final String PREFS = "com.google.android.gms.ads.identifier";
    private static final String KEY_ID = "advertising_id";
    private static final String KEY_LIMIT = "limit_ad_tracking";

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        // Unlike Play services, this stub allows the main thread and reports absence by
        // IOException, not GooglePlayServicesNotAvailableException.
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
            throw new IOException("Google Play services is not available");
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        synchronized (AdvertisingIdClient.class) {
            if (!prefs.contains(KEY_ID)) {
                prefs.edit().putString(KEY_ID, UUID.randomUUID().toString()).commit();
            }
        }
        return new Info(prefs.getString(KEY_ID, null), prefs.getBoolean(KEY_LIMIT, false));
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        public Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }
}
