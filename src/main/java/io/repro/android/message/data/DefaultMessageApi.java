/*
 * Builds the message-content URL for messages that MessageApi.create does not route to the
 * forwarder. It appends the token and the message's encoded_id to the configured message endpoint,
 * and it ignores productId and serviceUserId.
 */
package io.repro.android.message.data;

import android.net.Uri;

import io.repro.android.Endpoints;
import io.repro.android.message.model.PushMessage;

public class DefaultMessageApi extends MessageApi {
    protected DefaultMessageApi() {
    }

    @Override
    protected String buildUrl(PushMessage message, String productId, String serviceUserId) {
        return Uri.parse(Endpoints.urls.getMessageUrl())
                .buildUpon()
                .appendQueryParameter("token", Endpoints.getToken())
                .appendQueryParameter("encoded_id", message.getEncodedId())
                .build().toString();
    }
}
