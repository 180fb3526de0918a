/*
 * Checks that MessageApi fetches a message's rendered HTML from a local HttpServer, and that the
 * parsed reply survives Java serialization. The server records each request line and always
 * answers REPLY. send blocks on a queue until the callback delivers either the body or the failure
 * cause. A message with no panels is fetched from /message, and one with a service panel from
 * /forwarder.
 */
package io.repro.android.message.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import io.repro.android.Endpoints;
import io.repro.android.Repro;
import io.repro.android.message.model.Panel;
import io.repro.android.message.model.PushMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageApiTest {
    /**
     * Shaped like a successful reply: success is true and the HTML sits under
     * results.message.rendered_html.
     */
    private static final String REPLY = "{\"success\":true,\"results\":{\"message\":{\"rendered_html\":\"<p>Hi</p>\"}}}";
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            byte[] body = REPLY.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Points every API URL at the local server; the token tok shows up in each query.
        Endpoints.setup("http://127.0.0.1:" + server.getAddress().getPort(), "tok");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private Object send(PushMessage message) throws InterruptedException {
        // The callback can run on another thread, so its result is handed over through a queue;
        // poll returns null if nothing arrives within 5 seconds.
        BlockingQueue<Object> result = new LinkedBlockingQueue<>();
        MessageApi.create(message).sendRequest(message, "p1", "u1", new MessageApi.ResponseCallback() {
            @Override
            public void onSuccess(String data) {
                result.add(data);
            }

            @Override
            public void onFailure(Throwable cause) {
                result.add(cause);
            }
        });
        return result.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void fetchesRenderedMessageFromMessageApi() throws Exception {
        Object body = send(new PushMessage("m1", new ArrayList<Panel>()));

        assertEquals("GET /message?token=tok&encoded_id=m1", requests.get(0));
        MessageApi.MessageResponse response = MessageApi.MessageResponse.parse(new JSONObject((String) body));
        assertTrue(response.success);
        assertEquals("<p>Hi</p>", response.body.message.renderedHtml);
        // Writes the parsed response out and reads it back with Java serialization to check that
        // the nested objects keep the HTML.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(response);
        Object copy = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals("<p>Hi</p>", ((MessageApi.MessageResponse) copy).body.message.renderedHtml);
        // An empty object still parses, giving success false and an empty message.
        MessageApi.MessageResponse empty = MessageApi.MessageResponse.parse(new JSONObject("{}"));
        assertFalse(empty.success);
        assertTrue(empty.body.message.isEmpty());
    }

    @Test
    public void messageWithServicesGoesThroughForwarderAndDownServerFails() throws Exception {
        PushMessage message = new PushMessage("m2", Collections.singletonList(new Panel("shop")));

        assertEquals(REPLY, send(message));
        // This request is a GET, and its only service_params entry is the product id.
        assertEquals("GET /forwarder?token=tok&encoded_id=m2&service_name=shop&service_user_id=u1&idfv="
                + Repro.getDeviceID() + "&service_params%5Bproduct_id%5D=p1", requests.get(0));

        // With the server stopped the connection fails, and the IOException reaches onFailure.
        server.stop(0);
        assertTrue(send(message) instanceof IOException);
    }
}
