// Plain stand-in for Firebase's MessageForwardingService, which hands a forwarded message intent to
// Firebase messaging; here it only logs the intent it was started with.
package com.google.firebase.messaging;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

public class MessageForwardingService extends IntentService {
    public MessageForwardingService() {
        super("MessageForwardingService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("MessageForwardingService", "forwarded: " + intent);
    }
}
