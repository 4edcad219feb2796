/*
 * Tests the API request actions against a local JDK HttpServer on a free port. It also tests
 * remote logging and pushes through the log and push channel contexts. The server and its call
 * counter belong to each test, and the server is stopped after each test.
 */
package org.apache.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

public class MCDVPluginRemoteTest extends AppTestBase {

    private HttpServer server;
    /**
     * Counts the hits on /flaky and /broken so tests can check how many attempts were made. A test
     * resets it between phases.
     */
    private final AtomicInteger calls = new AtomicInteger();

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    private static void answer(HttpExchange exchange, int status, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** /echo answers what it received; /flaky fails twice then answers; /broken always fails. */
    private String startServer() throws Exception {
        // Port 0 lets the system choose a free port, and the returned URL uses the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", exchange -> {
            // Reports the override header when present, otherwise the real method. The PATCH check
            // therefore passes whichever way the client expresses PATCH.
            String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            answer(exchange, 200, "{\"method\":" + JSONObject.quote(override == null ? exchange.getRequestMethod() : override)
                    + ",\"body\":" + JSONObject.quote(body)
                    + ",\"auth\":" + JSONObject.quote(exchange.getRequestHeaders().getFirst("Authorization")) + "}");
        });
        // Calls 1 and 2 get 500, and from call 3 on the answer is 200.
        server.createContext("/flaky", exchange -> answer(exchange, calls.incrementAndGet() <= 2 ? 500 : 200, "{\"ok\":true}"));
        server.createContext("/broken", exchange -> {
            calls.incrementAndGet();
            answer(exchange, 500, "down");
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Test
    public void apiRequestsReachTheServer() throws Exception {
        String url = startServer();
        // The echo below shows this token sent as a Bearer Authorization header.
        mib("setMibFsUserToken", "fs-token");
        JSONObject get = mib("sendGetAPIRequest", url + "/echo", 0).json();
        assertEquals("GET", get.getString("method"));
        assertEquals("Bearer fs-token", get.getString("auth"));
        Recorder post = mib("sendPostAPIRequest", url + "/echo", 0, new JSONObject().put("x", 1));
        assertEquals("{\"x\":1}", post.json().getString("body"));
        assertTrue(post.ok());
        JSONObject patch = mib("sendPatchAPIRequest", url + "/echo", 0, new JSONObject().put("y", 2)).json();
        assertEquals("PATCH", patch.getString("method"));
        assertEquals("{\"y\":2}", patch.getString("body"));
    }

    @Test
    public void apiRequestsRetryThenFail() throws Exception {
        String url = startServer();
        // The second argument is the retry count, so 2 retries allow three attempts, which is
        // enough to get past the two failures.
        Recorder flaky = mib("sendGetAPIRequest", url + "/flaky", 2);
        assertTrue(flaky.json().getBoolean("ok"));
        assertEquals(3, calls.get());

        calls.set(0);
        // One retry against a server that always fails makes two calls and then gives
        // MIB_API_ERROR, with the response body as "detail".
        Recorder broken = mib("sendPostAPIRequest", url + "/broken", 1, new JSONObject());
        assertEquals("MIB_API_ERROR", broken.json().getString("name"));
        assertEquals("down", broken.json().getString("detail"));
        assertFalse(broken.ok());
        assertEquals(2, calls.get());
        Recorder patch = mib("sendPatchAPIRequest", url + "/broken", 0, new JSONObject());
        assertEquals("MIB_API_ERROR", patch.json().getString("name"));
        assertFalse(patch.ok());
        // The pause gives any late extra result time to arrive. Each failed request must answer
        // exactly once.
        Thread.sleep(200);
        assertEquals(1, broken.results.size());
        assertEquals(1, patch.results.size());

        // Binding port 0 and then closing the socket leaves a port with no listener, so the
        // request is refused when it connects.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Recorder refused = mib("sendGetAPIRequest", "http://127.0.0.1:" + closedPort + "/echo", 1);
        // A refused connection is reported under its own name, distinct from a server error.
        assertEquals("MIB_API_CONNECTION_ERROR", refused.json().getString("name"));
        assertFalse(refused.ok());
    }

    @Test
    public void remoteLogReachesTheLogContextAtOrAboveTheVerbosity() throws Exception {
        // With warning verbosity, only WARN and above reach the log channel.
        initializeSdk("token-1", "", "prod", "warning");
        Recorder log = mib("setOnLogCallback");
        mib("remoteLog", "W", "tag", "careful", "");
        assertEquals("{\"level\":\"WARN\",\"tag\":\"tag\",\"message\":\"careful\"}", log.message());
        mib("remoteLog", "D", "tag", "detail", "null");
        mib("remoteLog", "", "tag", "default level", "");
        mib("remoteLog", "I", "tag", "info", "");
        assertEquals(1, log.results.size());
        // An empty tag becomes MIBCDV, and the fourth argument does not appear in the message.
        mib("remoteLog", "E", "", "", "trace");
        assertEquals("{\"level\":\"ERROR\",\"tag\":\"MIBCDV\",\"message\":\"\"}", log.message());
        // After unset, even an ERROR log reaches no context.
        mib("unsetOnLogCallback");
        mib("remoteLog", "E", "tag", "unheard", "");
        assertEquals(2, log.results.size());
    }

    /**
     * Builds a Bundle from key and value pairs and sends it synchronously as "incomingMessage"
     * under "pushBundle". The receiver has therefore run by the time push returns.
     */
    private void push(String... keysAndValues) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        LocalBroadcastManager.getInstance(app.get()).sendBroadcastSync(new Intent("incomingMessage").putExtra("pushBundle", bundle));
    }

    @Test
    public void pushesReachThePushContext() throws Exception {
        Recorder pushes = mib("setOnPushReceivedCallback");
        initializeSdk("token-1", "", "prod", "debug");
        push("action_type", "ta_deployment_request", "platform_token", "t1");
        // Each push becomes an object with its type and the fields it carries.
        assertEquals("{\"type\":\"ta_deployment_request\",\"token\":\"t1\"}", pushes.message());
        push("action_type", "ta_deployment_authorization", "platform_token", "t2", "ta_consent", "yes");
        assertEquals("{\"type\":\"ta_deployment_authorization\",\"consent\":\"yes\",\"token\":\"t2\"}", pushes.message());
        // ta_operation_available needs no other field.
        push("action_type", "ta_operation_available");
        assertEquals("{\"type\":\"ta_operation_available\"}", pushes.message());
        push("action_type", "key_available", "platform_token", "t3");
        assertEquals("{\"type\":\"key_available\",\"token\":\"t3\"}", pushes.message());
        assertEquals(4, pushes.results.size());

        // Each of these is dropped, and the count stays at 4. They are a push without its token,
        // an authorization without its consent or its token, a push without an action type, a push
        // with an unknown type, and an intent with no bundle.
        push("action_type", "ta_deployment_request");
        push("action_type", "key_available");
        push("action_type", "ta_deployment_authorization", "platform_token", "t2");
        push("action_type", "ta_deployment_authorization", "ta_consent", "yes");
        push("platform_token", "t4");
        push("action_type", "ta_coffee", "platform_token", "t5");
        LocalBroadcastManager.getInstance(app.get()).sendBroadcastSync(new Intent("incomingMessage"));
        assertEquals(4, pushes.results.size());

        // After close, pushes no longer reach the channel.
        mib("close");
        push("action_type", "ta_operation_available");
        assertEquals(4, pushes.results.size());
    }
}
