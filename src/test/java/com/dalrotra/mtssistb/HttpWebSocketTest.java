/*
 * Runs the HttpWebSocket client against an OkHttp MockWebServer. The tests cover a TLS open with
 * its room join, reconnects after server errors with growing delays, and a close followed by a
 * fresh connect. Listener callbacks run on other threads and append to shared lists. The test
 * thread polls those lists with waitFor and drives the paused main looper clock with advance to
 * release the scheduled retries.
 */
package com.dalrotra.mtssistb;

import static com.dalrotra.mtssistb.TestSupport.advance;
import static com.dalrotra.mtssistb.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dalrotra.mtssistb.service.httpwebsocket.HttpWebSocket;
import com.dalrotra.mtssistb.service.httpwebsocket.OnEventListener;
import com.dalrotra.mtssistb.service.httpwebsocket.OnMessageListener;
import com.dalrotra.mtssistb.service.httpwebsocket.OnStateChangeListener;
import com.dalrotra.mtssistb.service.httpwebsocket.WebSocketState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import stubs.Host;
import stubs.ProviderServer;

@RunWith(RobolectricTestRunner.class)
public class HttpWebSocketTest {
    private final MockWebServer server = new MockWebServer();
    /**
     * Copy-on-write lists, because socket threads append while the test thread reads them in
     * waitFor.
     */
    private final List<WebSocketState> states = new CopyOnWriteArrayList<>();
    private final List<String> received = new CopyOnWriteArrayList<>();
    private final List<String> events = new CopyOnWriteArrayList<>();
    private Host host;
    private HttpWebSocket client;

    @Before
    public void setUp() throws Exception {
        host = new Host().install();
    }

    @After
    public void tearDown() throws Exception {
        // The client is stopped before the server, so its retries do not reach a server that is
        // shutting down.
        client.terminate();
        server.shutdown();
        host.shutdown();
    }

    private void connect(String url) {
        // One listener is registered for the open, closed and reconnect-attempt events, so events
        // records their names in the order they fire.
        OnEventListener eventListener = new OnEventListener() {
            @Override
            protected void onMessage(String message) {
                events.add(message);
            }
        };
        client = HttpWebSocket.Builder.with(url).build()
                .addEventListener(HttpWebSocket.EVENT_OPEN, eventListener)
                .addEventListener(HttpWebSocket.EVENT_CLOSED, eventListener)
                .addEventListener(HttpWebSocket.EVENT_RECONNECT_ATTEMPT, eventListener)
                .setOnChangeStateListener(new OnStateChangeListener() {
                    @Override
                    public void onChange(WebSocketState newState) {
                        states.add(newState);
                    }
                })
                .setMessageListener(new OnMessageListener() {
                    @Override
                    public void onMessage(HttpWebSocket client, String message) {
                        received.add(message);
                    }
                })
                .connect();
    }

    /** A websocket upgrade whose server side greets the box, keeps what it sends and answers a close. */
    private static MockResponse upgrade(List<String> serverGot) {
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                webSocket.send("hello box");
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                serverGot.add(text);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                // Answering the client's close completes the close handshake, so the client sees
                // the socket as closed.
                webSocket.close(code, reason);
            }
        });
    }

    @Test
    public void opensOverTlsJoinsRoomS1AndPassesMessagesOn() throws Exception {
        List<String> serverGot = new CopyOnWriteArrayList<>();
        // The server speaks TLS with the ProviderServer certificate. The test only passes if the
        // client accepts that certificate when it connects.
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(ProviderServer.CERTIFICATE).build().sslSocketFactory(), false);
        server.enqueue(upgrade(serverGot));
        // The server is bound to the name localhost, the same host the wss URL names.
        server.start(InetAddress.getByName("localhost"), 0);
        connect("wss://localhost:" + server.getPort() + "/");
        waitFor(() -> received.contains("hello box") && !serverGot.isEmpty() && states.contains(WebSocketState.OPEN));
        // The first frame the box sends after opening is the join for room s1.
        assertEquals("{\"meta\":\"join\",\"room\":\"s1\"}", serverGot.get(0));
        // OPENING is reported before OPEN.
        assertEquals(WebSocketState.OPENING, states.get(0));
    }

    /** n failures seen and the retry after the last one already posted to the main looper. */
    private boolean retryScheduledAfter(int n) {
        // The next scheduled time on the main looper is positive only while a retry is posted but
        // not yet run.
        return Collections.frequency(states, WebSocketState.CONNECT_ERROR) == n
                && shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0;
    }

    @Test
    public void reconnectsAfterFailuresWithGrowingDelays() throws Exception {
        // Every request gets HTTP 500, so each upgrade fails and triggers the reconnect path.
        server.setDispatcher(new okhttp3.mockwebserver.Dispatcher() {
            @Override
            public MockResponse dispatch(okhttp3.mockwebserver.RecordedRequest request) {
                return new MockResponse().setResponseCode(500);
            }
        });
        server.start();
        connect("ws://127.0.0.1:" + server.getPort() + "/");
        // the first retry comes at once
        waitFor(() -> retryScheduledAfter(2));
        // Two requests: the first attempt and the retry that follows at once.
        assertEquals(2, server.getRequestCount());
        // 999 ms is one short of the first delay, so no third request yet. The 1 ms after it
        // releases the retry.
        advance(999);
        assertEquals(2, server.getRequestCount());
        advance(1);
        waitFor(() -> retryScheduledAfter(3));
        // The second wait is 2000 ms: after 1999 ms there are still only three requests, and 1 ms
        // more sends the fourth.
        advance(1999);
        assertEquals(3, server.getRequestCount());
        advance(1);
        waitFor(() -> retryScheduledAfter(4));
        assertTrue(states.contains(WebSocketState.RECONNECTING));
        // each failure, the fourth too, tells the reconnecting listener
        waitFor(() -> events.equals(Collections.nCopies(4, HttpWebSocket.EVENT_RECONNECT_ATTEMPT)));
        // while the retry waits there is no socket: a send is dropped
        client.send("event", "lost");
    }

    @Test
    public void closedAndConnectedAgainOpensAFreshSocket() throws Exception {
        List<String> serverGot = new CopyOnWriteArrayList<>();
        // Two upgrades are queued, one for each connection, because MockWebServer serves queued
        // responses in order.
        server.enqueue(upgrade(serverGot));
        server.enqueue(upgrade(serverGot));
        server.start();
        connect("ws://127.0.0.1:" + server.getPort() + "/");
        waitFor(() -> received.size() == 1 && events.equals(List.of("open")));
        client.close();
        waitFor(() -> events.equals(List.of("open", "closed")));
        // connect is called again on the same client after close, and it must open a new socket.
        client.connect();
        waitFor(() -> received.size() == 2 && serverGot.size() == 2 && events.equals(List.of("open", "closed", "open")));
        // Both connections send the same first frame, so the fresh socket joins again exactly as
        // the first one did.
        assertEquals(serverGot.get(0), serverGot.get(1));
    }
}
