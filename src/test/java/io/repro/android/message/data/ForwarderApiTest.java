/*
 * Checks that ForwarderApi.send reports each push message to the forwarder endpoint with a PUT,
 * and retries a message only after a server error. A local HttpServer records every request line.
 * It answers 404 for the message with id gone, 503 when the third request recorded is busy's, and
 * 200 otherwise. Endpoints.setup points the API at this server with the token tok.
 */
package io.repro.android.message.data;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import io.repro.android.Endpoints;
import io.repro.android.Repro;
import io.repro.android.message.model.Panel;
import io.repro.android.message.model.PushMessage;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ForwarderApiTest {
    /**
     * Synchronized because the server's handler thread adds to the list while the test thread
     * reads its size.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private static PushMessage message(String encodedId) {
        return new PushMessage(encodedId, Collections.singletonList(new Panel("shop")));
    }

    @Test
    public void putsReportAndRetriesOnlyServerErrors() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            int code = query.contains("encoded_id=gone") ? 404
                    : query.contains("encoded_id=busy") && requests.size() == 3 ? 503 : 200;
            byte[] body = "{\"status\":\"OK\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        Endpoints.setup("http://127.0.0.1:" + server.getAddress().getPort(), "tok");

        // Each task waits 3 s after its first try, so the three sends take about 9 s in all.
        ForwarderApi.send(message("ok"), "p1", "se1", "u1");
        ForwarderApi.send(message("gone"), "p1", "se1", "u1");
        ForwarderApi.send(message("busy"), "p1", "se1", "u1");
        // Waits up to 20 seconds for a fourth request, which can only be busy's retry; the 404 for
        // gone must not add one.
        for (int i = 0; i < 200 && requests.size() < 4; i++) {
            Thread.sleep(100);
        }
        server.stop(0);

        // The query carries the panel's service name, the user id, the device id, and both ids as
        // service_params with the brackets percent-encoded.
        assertEquals("PUT /forwarder?token=tok&encoded_id=ok&service_name=shop&service_user_id=u1&idfv="
                + Repro.getDeviceID() + "&service_params%5Bproduct_id%5D=p1"
                + "&service_params%5Bsilver_egg_request_id%5D=se1", requests.get(0));
        List<String> ids = new ArrayList<>();
        for (String request : requests) {
            // Keeps only each request's encoded_id, so the order, including busy twice, can be
            // compared.
            ids.add(request.replaceAll(".*encoded_id=(\\w+).*", "$1"));
        }
        assertEquals(Arrays.asList("ok", "gone", "busy", "busy"), ids);
    }
}
