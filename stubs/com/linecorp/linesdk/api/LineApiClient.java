// Plain stand-in for LINE's login SDK (sign-in is a service these machines lack; not rebuilt):
// the API client of one channel; logout is logged under the tag "LineSdk", as no server is reached.
package com.linecorp.linesdk.api;

import android.util.Log;

public class LineApiClient {
    private final String channelId;

    LineApiClient(String channelId) {
        this.channelId = channelId;
    }

    /**
     * Returns nothing, whereas LINE's client returns a LineApiResponse.
     */
    public void logout() {
        Log.i("LineSdk", "logout channel " + channelId);
    }
}
