package io.repro.android.message.data;

import android.net.Uri;

import io.repro.android.Endpoints;
import io.repro.android.Repro;
import io.repro.android.message.model.PushMessage;

/**
 * Message API used for messages that ApiRouter sends to the forwarder; the first service of the
 * message names the service the content comes from.
 */
public class ForwarderMessageApi extends MessageApi {
    protected ForwarderMessageApi() {
    }

    @Override
    protected String buildUrl(PushMessage message, String productId, String serviceUserId) {
        return Uri.parse(Endpoints.urls.getForwarderUrl())
                .buildUpon()
                .appendQueryParameter("token", Endpoints.getToken())
                .appendQueryParameter("encoded_id", message.getEncodedId())
                .appendQueryParameter("service_name", message.getServices().get(0).getName())
                .appendQueryParameter("service_user_id", serviceUserId)
                .appendQueryParameter("idfv", Repro.getDeviceID())
                .appendQueryParameter("service_params[product_id]", productId)
                .build().toString();
    }
}
