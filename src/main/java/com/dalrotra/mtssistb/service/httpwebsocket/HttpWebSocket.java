/*
 * Wraps an OkHttp WebSocket as a client that reconnects itself, and keeps its configuration and
 * connection in static fields, so all instances share one socket, URL, request and listener set.
 * Builder.with checks for a ws/wss URL and, for wss, puts TLS settings on the shared
 * OkHttpClient.Builder; build() wraps the request and resets the state to CLOSED. connect() opens
 * a socket when none exists or the state is CLOSED, and OkHttp callbacks then drive changeState,
 * which passes each state to the state listener. After a failure the client enters CONNECT_ERROR,
 * and reconnect() schedules connect() on the main looper after an exponential delay, unless
 * terminate() has set skipOnFailure.
 */
package com.dalrotra.mtssistb.service.httpwebsocket;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dalrotra.mtssistb.utils.TlsUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.internal.ws.RealWebSocket;

import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpWebSocket extends WebSocketListener implements WebsocketSender {

    public static final String DATA = "data";
    /**
     * Keys for addEventListener; the client looks up these three names itself when the socket
     * closes, opens or starts a reconnect attempt.
     */
    public static final String EVENT_CLOSED = "closed";
    public static final String EVENT_OPEN = "open";
    public static final String EVENT_RECONNECT_ATTEMPT = "reconnecting";

    private static final String TAG = HttpWebSocket.class.getSimpleName();
    /**
     * Caps the backoff exponent: with 10 the delay stops growing at round(1023 / 2) = 512 seconds.
     */
    private static final int MAX_COLLISION = 10;
    /**
     * Shared client builder: Builder.with and setPingInterval change it, and connect() builds a
     * new OkHttpClient from it on each call, so later settings affect only later connects.
     */
    private static final OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
    private static final Map<String, String> onOpenMessageQueue = new HashMap<>();
    /**
     * Count of consecutive reconnects; it is raised just before each delayed connect and reset to
     * 0 in onOpen.
     */
    private static int reconnectionAttempts;
    /**
     * Set by terminate() so that a later onFailure returns early and schedules no reconnect; only
     * the constructor clears it.
     */
    private static boolean skipOnFailure;

    private static WebSocketState state;
    private static String url;
    /**
     * Main-looper handler that runs delayed reconnects; each construction creates a new one,
     * stored statically.
     */
    private static Handler delayedReconnection;
    /**
     * Cast from the WebSocket that OkHttp returns; connect() replaces it, and terminate() and
     * reconnect() cancel it and set it to null.
     */
    private static RealWebSocket realWebSocket;
    private static Request request;
    private static final String CLOSE_REASON = "End of session";
    private static OnMessageListener messageListener;
    private static OnStateChangeListener onChangeStateListener;
    private static Map<String, OnEventListener> eventListener;

    /**
     * Private, so instances come from Builder.build(). Each construction replaces the shared
     * request and event-listener map and sets the state to CLOSED, so event listeners added
     * through an earlier instance are lost.
     */
    private HttpWebSocket(Request request) {
        HttpWebSocket.request = request;
        state = WebSocketState.CLOSED;
        eventListener = new HashMap<>();
        delayedReconnection = new Handler(Looper.getMainLooper());
        skipOnFailure = false;
    }

    /**
     * Opens a socket only when none exists or the state is CLOSED; in any other case it returns
     * without effect. The outcome arrives later through onOpen or onFailure.
     */
    public HttpWebSocket connect() {
        if (httpClient == null)
            throw new IllegalStateException("HttpClient je null");

        if (realWebSocket == null) {
            realWebSocket = (RealWebSocket) httpClient.build().newWebSocket(request, this);
            changeState(WebSocketState.OPENING);
        } else if (state == WebSocketState.CLOSED) {
            realWebSocket = (RealWebSocket) httpClient.build().newWebSocket(request, this);
            changeState(WebSocketState.OPENING);
        }
        return this;
    }

    /**
     * The event name is not used; only data is sent, as one text frame.
     */
    public void send(String event, String data) {
        // no socket before connect(), after terminate() or while a reconnect waits
        if (realWebSocket != null) realWebSocket.send(data);
    }

    public HttpWebSocket setOnChangeStateListener(OnStateChangeListener listener) {
        onChangeStateListener = listener;
        return this;
    }

    public HttpWebSocket setMessageListener(OnMessageListener listener) {
        messageListener = listener;
        return this;
    }

    /**
     * Holds one listener per event name; adding a second listener for the same name replaces the
     * first.
     */
    public HttpWebSocket addEventListener(String event, OnEventListener listener) {
        eventListener.put(event, listener);
        return this;
    }

    public void removeEventListener(String event) {
        eventListener.remove(event);
        onOpenMessageQueue.remove(event);
    }

    public void clearListeners() {
        eventListener.clear();
        messageListener = null;
        onChangeStateListener = null;
    }


    /**
     * Graceful close with normal-closure code 1000; state changes arrive later through onClosing
     * and onClosed.
     */
    public void close() {
        if (realWebSocket != null) {
            realWebSocket.close(1000, CLOSE_REASON);
        }
    }

    public void close(int code, String reason) {
        if (realWebSocket != null) {
            realWebSocket.close(code, reason);
        }
    }

    /**
     * Cancels at once, with no close handshake. skipOnFailure is set first, so any onFailure that
     * follows only logs.
     */
    public void terminate() {
        skipOnFailure = true;
        if (realWebSocket != null) {
            realWebSocket.cancel();
            realWebSocket = null;
        }
    }

    /**
     * All state changes pass through here; the listener itself reposts each state to the main
     * thread.
     */
    private void changeState(WebSocketState newState) {
        state = newState;
        if (onChangeStateListener != null)
            onChangeStateListener.onChange(this, state);
    }

    /**
     * Acts only from CONNECT_ERROR, which onFailure sets just before calling it; calls made in any
     * other state return at once.
     */
    private void reconnect() {

        if (state != WebSocketState.CONNECT_ERROR)
            return;

        changeState(WebSocketState.RECONNECT_ATTEMPT);

        // Cancel the failed socket and clear it so the scheduled connect() builds a new one.
        if (realWebSocket != null) {
            realWebSocket.cancel();
            realWebSocket = null;
        }

        OnEventListener listener = eventListener.get(EVENT_RECONNECT_ATTEMPT);
        if (listener != null)
            listener.onMessage(this, EVENT_RECONNECT_ATTEMPT);

        // Exponential backoff: (2^n - 1) / 2 seconds, n capped at MAX_COLLISION
        int collision = Math.min(reconnectionAttempts, MAX_COLLISION);
        // Example: attempt 0 waits 0 s, 1 waits round(0.5) = 1 s, 2 waits round(1.5) = 2 s, 3
        // waits round(3.5) = 4 s, and 4 waits round(7.5) = 8 s.
        double timeSeconds = Math.round((Math.pow(2.0, collision) - 1.0d) / 2.0d);
        // Converts whole seconds to milliseconds for postDelayed.
        long timeMiliseconds = ((long) timeSeconds) * 1000;


        // Drops any pending reconnect so that at most one delayed connect is queued at a time.
        delayedReconnection.removeCallbacksAndMessages(null);

        // Runs on the main looper: marks RECONNECTING, counts the attempt, and then connect()
        // finds a null socket and opens a new one.
        delayedReconnection.postDelayed(() -> {
            changeState(WebSocketState.RECONNECTING);
            reconnectionAttempts++;
            connect();
        }, timeMiliseconds);
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        Log.v(TAG, "konekcija otvorena");
        // A successful open resets the backoff to its shortest delay.
        reconnectionAttempts = 0;
        OnEventListener listener = eventListener.get(EVENT_OPEN);
        if (listener != null) {
            listener.onMessage(this, EVENT_OPEN);
        }

        // The first frame after open asks to join a fixed room.
        try {
            JSONObject json = new JSONObject();
            json.put("meta", "join");
            json.put("room", "s1");
            webSocket.send(json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        onOpenMessageQueue.clear();
        // OPEN is reported last, after the open listener has run and the join frame has been sent.
        changeState(WebSocketState.OPEN);
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        Log.v(TAG, "Nova porukaaaaaa " + text);
        if (messageListener != null)
            messageListener.onMessage(this, text);

    }

    @Override
    public void onMessage(WebSocket webSocket, ByteString bytes) {
        // Binary frames are only logged as base64 and reach no listener.
        String message = bytes.base64();
        if (message != null) {
            Log.d(TAG, "onMessage: poruka " + message);
        }
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        // The server started the close: report CLOSING and reply with normal closure 1000, echoing
        // the server's reason.
        changeState(WebSocketState.CLOSING);
        webSocket.close(1000, reason);
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        // A clean close schedules no reconnect; only onFailure does.
        changeState(WebSocketState.CLOSED);
        OnEventListener listener = eventListener.get(EVENT_CLOSED);
        if (listener != null)
            listener.onMessage(this, EVENT_CLOSED);
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        Log.d(TAG, "onFailure: " + t);
        // After terminate(), failures are only logged.
        if (skipOnFailure) return;
        changeState(WebSocketState.CONNECT_ERROR);
        reconnect();
    }


    /**
     * Configures the shared static client and URL, then wraps the finished request in a new
     * client.
     */
    public static class Builder {

        private final Request.Builder request;

        private Builder(Request.Builder request) {
            this.request = request;
        }

        /**
         * Accepts only URLs that begin with ws: or wss:, ignoring case, and throws
         * IllegalArgumentException otherwise. For wss it puts the hostname verifier, socket
         * factory and first trust manager from TlsUtils on the shared client builder.
         */
        public static Builder with(String url) {
            final String webSocketProtocol = "ws:";
            final String webSocketSecureProtocol = "wss:";

            if (!(url.regionMatches(true, 0, webSocketProtocol, 0, webSocketProtocol.length())) &&
                    !(url.regionMatches(true, 0, webSocketSecureProtocol, 0, webSocketSecureProtocol.length())))
                throw new IllegalArgumentException("url nije ispravan, neophodan prefix je ws/wss " + url);

            HttpWebSocket.url = url;

            if (url.regionMatches(true, 0, webSocketSecureProtocol, 0, webSocketSecureProtocol.length())) {
                HostnameVerifier hostnameVerifier = TlsUtils.hostnameVerifier();
                SSLSocketFactory sslSocketFactory = Objects.requireNonNull(TlsUtils.getSslContext()).getSocketFactory();
                X509TrustManager trustManager = (X509TrustManager) TlsUtils.getTrustCerts()[0];
                httpClient.hostnameVerifier(hostnameVerifier);
                httpClient.sslSocketFactory(sslSocketFactory, trustManager);
            }

            return new Builder(new Request.Builder().url(url));
        }

        /**
         * Set on the shared client builder, so it applies to every later connect from any
         * instance.
         */
        public Builder setPingInterval(long interval, TimeUnit timeUnit) {
            httpClient.pingInterval(interval, timeUnit);
            return this;
        }

        public Builder addHeader(String headerName, String headerValue) {
            request.addHeader(headerName, headerValue);
            return this;
        }

        public Builder addQuery(String key, String value) {

            String queryOrAdd;
            if (!url.contains("?")) {
                queryOrAdd = String.format("?%s=%s", key, value);
            } else {
                queryOrAdd = String.format("&%s=%s", key, value);
            }

            String fullUrl = String.format("%s%s", url, queryOrAdd);
            request.url(fullUrl);
            // Store the grown URL so the next call sees that a ? is already present.
            HttpWebSocket.url += queryOrAdd;

            return this;
        }

        public HttpWebSocket build() {
            return new HttpWebSocket(request.build());
        }
    }

}
