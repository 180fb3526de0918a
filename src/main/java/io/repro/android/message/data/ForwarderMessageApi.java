package io.repro.android.message.data;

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
        // Only the URL differs from MessageApi. ForwarderApi builds it from the message, the
        // product id and the service user id.
        return ForwarderApi.buildForwarderUrl(message, productId, serviceUserId).build().toString();
    }
}
