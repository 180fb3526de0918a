package io.repro.android.message.data;

import io.repro.android.message.model.PushMessage;

/**
 * Messages that carry services are fetched through the Forwarder; the rest from the Message API.
 */
final class ApiRouter {

    private ApiRouter() {
    }

    static boolean isForwarded(PushMessage message) {
        // getServices must not be null. An empty list goes to the Message API.
        return !message.getServices().isEmpty();
    }
}
