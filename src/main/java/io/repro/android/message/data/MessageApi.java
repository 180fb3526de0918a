/*
 * Fetches the content of a push message over HTTP. create picks the subclass whose buildUrl
 * decides the address. sendRequest GETs that address on a new thread with a 500 ms timeout and
 * hands the raw body or the error to a ResponseCallback. MessageResponse.parse turns the returned
 * JSON into a success flag and the rendered HTML.
 */
package io.repro.android.message.data;

import io.repro.android.ImageMetrics;
import io.repro.android.Logger;
import io.repro.android.message.model.PushMessage;

import java.io.IOException;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MessageApi {

    /**
     * Both methods run on the request thread that sendRequest starts, not on the caller's thread.
     */
    public interface ResponseCallback {
        public void onSuccess(String data);
        public void onFailure(Throwable cause);
    }

    /**
     * Subclasses choose the address and may ignore productId and serviceUserId.
     */
    protected abstract String buildUrl(PushMessage message, String productId, String serviceUserId);

    public static MessageApi create(PushMessage message) {
        // Any message that ApiRouter.isForwarded rejects falls through to DefaultMessageApi.
        if (ApiRouter.isForwarded(message)) {
            return new ForwarderMessageApi();
        }
        return new DefaultMessageApi();
    }

    public void sendRequest(final PushMessage message, final String productId, final
    String serviceUserId, final ResponseCallback callback) {
        // A new thread per call rather than a pool, so concurrent requests each get their own
        // thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                ResponsiveUrlRequest request = new ResponsiveUrlRequest();
                String url = buildUrl(message, productId, serviceUserId);
                Logger.debug("Try to request Message API");

                Exception cause;
                try {
                    byte[] responseBody = request.requestWithTimeout(url, 500L, "GET");
                    String responseString = new String(responseBody);
                    callback.onSuccess(responseString);
                    // Returning here means a successful request reaches only onSuccess.
                    return;

                } catch (ResponsiveUrlRequest.RequestTimeoutException e) {
                    cause = e;
                    Logger.error("Message API: Timeout expired. The connection has been terminated.");
                    // Only timeouts are recorded in ImageMetrics, keyed by the message's encoded
                    // ID; other I/O or state errors go straight to onFailure.
                    ImageMetrics.recordMessageTimeout(message.getEncodedId());
                } catch (IOException | IllegalStateException e) {
                    cause = e;
                }

                callback.onFailure(cause);
            }
        });

        thread.start();
    }

    public static class MessageResponse implements Serializable {
        public boolean success ;
        public Body body;

        public MessageResponse() {
            body = new Body();
        }

        public static MessageResponse parse(JSONObject json) {
            MessageResponse response = new MessageResponse();
            // A missing or non-boolean "success" reads as false.
            response.success = json.optBoolean("success", false);
            try {
                // A missing level anywhere in results.message.rendered_html throws JSONException,
                // which leaves renderedHtml null, and isEmpty then reports the message as empty.
                response.body.message.renderedHtml = json.getJSONObject("results").getJSONObject("message").getString("rendered_html");
            } catch (JSONException e) {
                response.body.message.renderedHtml = null;
            }
            return response;
        }

        public class Body implements Serializable {
            public Message message;

            public Body() {
                message = new Message();
            }

            public class Message implements Serializable {
                public String renderedHtml;

                public Message() {
                }

                /**
                 * For example, null, "" and "  \n" are empty, while " <p>" is not.
                 */
                public boolean isEmpty() {
                    return renderedHtml == null || renderedHtml.trim().length() == 0;
                }
            }
        }
    }
}
