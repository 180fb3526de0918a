/*
 * Reports a push message to the Forwarder endpoint in the background. send wraps the request in a
 * task that runs on a shared executor. The task builds the URL once and PUTs it with a 500 ms
 * timeout, repeating with growing pauses while performRequest classifies the outcome as
 * AccessFailure. performRequest turns the JSON reply, timeout or error into a Result.
 * buildForwarderUrl holds the query parameters that ForwarderMessageApi also uses.
 */
package io.repro.android.message.data;

import android.net.Uri;

import io.repro.android.Endpoints;
import io.repro.android.ErrorLogger;
import io.repro.android.Logger;
import io.repro.android.NumberUtils;
import io.repro.android.Repro;
import io.repro.android.message.model.PushMessage;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

public class ForwarderApi {

    /**
     * AccessFailure covers timeouts and 5xx responses, and it is the only result the retry loop
     * repeats on; Success needs a reply whose status is "OK".
     */
    public enum Result {
        Success, InvalidResponse, AccessFailure
    }

    /**
     * A single executor for the whole class, so every send call queues onto the same pool.
     */
    private static final ExecutorService executor =
            NumberUtils.newExecutor("io.repro.android.message.data.ForwarderApi");

    /**
     * Returns at once; the requests, pauses and retries all run on the executor, and the caller
     * gets no outcome beyond log lines.
     */
    public static synchronized void send(PushMessage message, String productId, String
            silverEggRequestId, String serviceUserId) {
        Runnable task = createRequestTask(message, productId, silverEggRequestId, serviceUserId);
        executor.execute(task);
    }

    private static Result performRequest(String url) {
        // Paths that set nothing, such as a parse failure or a non-OK status, end as
        // InvalidResponse and are not retried.
        Result result = Result.InvalidResponse;
        ResponsiveUrlRequest request = new ResponsiveUrlRequest();
        Logger.info("Try to request Forwarder API: " + url);
        try {
            // Passing PUT rather than GET makes ResponsiveUrlRequest enable output and set the
            // method.
            byte[] responseBody = request.requestWithTimeout(url, 500L, "PUT");
            String responseString = new String(responseBody);
            JSONObject jsonObject = new JSONObject(responseString);
            // optString gives an empty string when status is absent, so a missing key counts as an
            // invalid response instead of throwing.
            String status = jsonObject.optString("status");
            if ("OK".equals(status)) {
                Logger.info("Forwarder API: Sending API request succeeded.");
                result = Result.Success;
            } else {
                Logger.error("Forwarder API: Received invalid response. " + responseString);
            }
        } catch (JSONException e) {
            Logger.error("Forwarder API: Failed to parse the response.", e);
        } catch (ResponsiveUrlRequest.RequestTimeoutException e) {
            Logger.error("Forwarder API: Timeout exceeded.");
            result = Result.AccessFailure;
        } catch (IOException | IllegalStateException e) {
            Logger.warning("Forwarder API: Failed to send API request.", e);
            // responseCode is recorded only when the connection failed after opening, and
            // otherwise stays 0. For example, 503 gives AccessFailure and a retry, while 404 or 0
            // gives InvalidResponse and no retry.
            int code = request.getResponseCode();
            result = 500 <= code && code < 600 ? Result.AccessFailure : Result.InvalidResponse;
        }
        return result;
    }

    /**
     * An interrupt is logged and swallowed, so it only shortens the pause, and the loop goes on to
     * its next check.
     */
    private static void waitBeforeRetry(int retryCount) {
        try {
            Thread.sleep(getRetryInterval(retryCount));
        } catch (InterruptedException e) {
            ErrorLogger.log("Forwarder API: Sleep for retrying interval is interrupted.", e);
        }
    }

    /**
     * retryCount is the number of attempts made so far: 1 gives 3 s, 2 gives 10 s, 3 gives 30 s,
     * and any other count gives no pause.
     */
    private static int getRetryInterval(int retryCount) {
        switch (retryCount) {
            case 1:
                return 3000; // 3s
            case 2:
                return 10000; // 10s
            case 3:
                return 30000; // 30s
            default:
                return 0;
        }
    }

    private static Runnable createRequestTask(final PushMessage message, final String
            productId, final String silverEggRequestId, final String serviceUserId) {
        return new Runnable() {
            @Override
            public void run() {
                // Built once, so every retry reuses the token and device ID read before the first
                // attempt.
                String url = buildUrl(message, productId, silverEggRequestId, serviceUserId);
                int callCount = 0;
                Result result;
                do {
                    // The first attempt logs no counter; later ones log the number of earlier
                    // attempts, for example " (2)" before the third.
                    String suffix = callCount == 0 ? "" : " (" + callCount + ")";
                    Logger.info("Forwarder API: " + (0 < callCount ? "(Retry) " : "") + "Attempt to access Forwarder API" + suffix + ".");
                    result = performRequest(url);
                    callCount++;
                    // Trace: AccessFailure on attempts 1 to 3 pauses 3, 10 and 30 s. A fourth
                    // AccessFailure makes callCount 4 and ends the task, so at most four requests
                    // are sent.
                    if (3 < callCount && result == Result.AccessFailure) {
                        Logger.warning("Forwarder API: Retried 3 times but still an error occurring. The request was canceled.");
                        return;
                    }
                    waitBeforeRetry(callCount);
                } while (result == Result.AccessFailure);
            }
        };
    }

    private static String buildUrl(final PushMessage message, final String productId, final String
            silverEggRequestId, final String serviceUserId) {
        // Adds silver_egg_request_id on top of the parameters shared with ForwarderMessageApi.
        return buildForwarderUrl(message, productId, serviceUserId)
                .appendQueryParameter("service_params[silver_egg_request_id]",
                        silverEggRequestId)
                .build().toString();
    }

    /**
     * The Forwarder address with the parameters that every Forwarder request carries; also used by
     * ForwarderMessageApi.
     */
    static Uri.Builder buildForwarderUrl(final PushMessage message, final String productId,
            final String serviceUserId) {
        // The message needs at least one service, since get(0) on an empty list throws; only the
        // first service's name is sent. Uri.Builder percent-encodes each value.
        return Uri.parse(Endpoints.urls.getForwarderUrl())
                .buildUpon()
                .appendQueryParameter("token", Endpoints.getToken())
                .appendQueryParameter("encoded_id", message.getEncodedId())
                .appendQueryParameter("service_name", message.getServices().get(0).getName())
                .appendQueryParameter("service_user_id", serviceUserId)
                .appendQueryParameter("idfv", Repro.getDeviceID())
                .appendQueryParameter("service_params[product_id]", productId);
    }
}
