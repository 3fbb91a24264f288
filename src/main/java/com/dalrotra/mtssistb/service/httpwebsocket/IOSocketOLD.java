/*
 * Socket.IO client identified by the device MAC address from SystemApi. connectToSocket builds one
 * socket with deviceId and an optional customerId as query parameters, a custom TLS OkHttpClient
 * for https URLs, and handlers for connect, connect error and disconnect. Each connect joins the
 * given rooms, announces the device and subscribes a fixed list of command events; the first
 * payload of each goes to WSMessageProcessor, keyed by the event name before its first dash, and
 * disconnect unsubscribes them again. The pause, reconnect and close methods all act on the same
 * socket field.
 */
package com.dalrotra.mtssistb.service.httpwebsocket;

import android.app.Activity;
import android.util.Log;

import com.dalrotra.mtssistb.SystemApi;
import com.dalrotra.mtssistb.service.socketactions.WSMessageProcessor;
import com.dalrotra.mtssistb.utils.TlsUtils;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

public class IOSocketOLD implements WebsocketSender {
    private static final String TAG = "ContentValues";

    private final Activity activity;
    private final SystemApi systemApi;

    private Socket socket;


    public SystemApi mSysApi = null;

    public IOSocketOLD(Activity mActivity, SystemApi systemApi) {
        this.activity = mActivity;
        this.systemApi = systemApi;
    }


    /**
     * Only a call with a URL that parses, made while no socket exists, creates one; other calls
     * just log. customerId is used only in the query, not stored.
     */
    public void connectToSocket(String socketUrl, Integer customerId, List<String> socketRooms) {
        URI uri = null;

        // A URL that fails to parse leaves uri null, which leads to the logging branch.
        try {
            uri = new URI(socketUrl);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        if (uri != null && socket == null) {

            String deviceId = systemApi.getMacAddr();
            String query = String.format("deviceId=%s", deviceId);
            systemApi.getSharedVar("signalStrength");
            systemApi.getSharedVar("signalQuality");

            // Example: customer 42 gives deviceId=X&customerId=42; a null customer id leaves only
            // deviceId.
            if (customerId != null) {
                query = String.join("&", Arrays.asList(query, String.format("customerId=%s", customerId)));
            }


            // 5-second timeout, websocket transport only, reconnection limited to 5 attempts, and
            // a static token header sent with the connection.
            IO.Options options = IO.Options.builder()//
                    .setTimeout(5000)//
                    .setReconnection(true)//
                    .setExtraHeaders(new HashMap<String, List<String>>() {{
                        put("x-static-token", Collections.singletonList("STATIC_TOKEN_PLACEHOLDER"));
                    }})//
                    .setReconnectionAttempts(5)//
                    .setTransports(new String[]{"websocket"})
                    .setQuery(query)
                    .build();

            // URLs containing https get the custom TLS client for both plain calls and the
            // websocket, with secure mode turned on.
            if (socketUrl.contains("https")) {
                OkHttpClient okHttpClient = this.httpsInit();
                options.callFactory = okHttpClient;
                options.webSocketFactory = okHttpClient;
                options.secure = true;
            }

            this.socket = IO.socket(uri, options);


            Log.d(TAG, "connectToSocket " + uri);
            // Shares the subscribed event names between the connect and disconnect handlers; null
            // until the first connect completes.
            AtomicReference<List<String>> events = new AtomicReference<>();

            Log.d(TAG, "connectToSocket " + uri + " query " + options.query);
            // Runs on every connect: join each room, announce the device id, then register the
            // command handlers.
            socket.on(Socket.EVENT_CONNECT, args -> {
                for (String socketRoom : socketRooms) {
                    socket.emit("join", socketRoom);
                }
                socket.emit("successful-connection", deviceId);

                String macAddr = systemApi.getMacAddr();
                // Most command names end with the MAC; those built from deviceId use the value
                // read from getMacAddr when the socket was created.
                events.set(Arrays.asList(
                        "notification",
                        String.format("check_device-%s", macAddr),
                        String.format("ping-%s", macAddr),
                        String.format("stop_ping-%s", macAddr),
                        String.format("speed_test-%s", deviceId),
                        String.format("cpu_monitor-%s", deviceId),
                        String.format("stop_speed_test-%s", macAddr),
                        String.format("restart_device-%s", macAddr),
                        String.format("factory_reset-%s", deviceId),
                        String.format("ota_update-%s", deviceId),
                        String.format("signal_strength-%s", deviceId),
                        String.format("signal_quality-%s", deviceId)
                ));


                events.get().forEach(e -> socket.on(e, listenToEvents(e)));

                Log.d(TAG, "socketActions: Uspjesno konektovan! " + customerId);
            });

            socket.on(Socket.EVENT_CONNECT_ERROR, args -> {
                Log.d(TAG, "socketActions: Error u sesiji " + args[0].toString());
            });

            // Removing the command handlers here keeps the next connect from adding a second
            // handler for the same event.
            socket.on(Socket.EVENT_DISCONNECT, args -> {
                if (events.get() != null) {
                    events.get().forEach(socket::off);
                }
                Log.d(TAG, "socketActions: Diskonektovan.");
            });
            socket.connect();
        } else {
            Log.d(TAG, "socketActions: URL nije dobar ili vam je konekcija vec otvorena.");
        }
    }

    /**
     * Throws NullPointerException when no socket exists, either before connectToSocket or after
     * closeConnection.
     */
    public void send(String event, String data) {
        socket.emit(event, data);
    }

    /**
     * Creates an OkHttpClient that uses the hostname verifier, SSL socket factory and first trust
     * manager from TlsUtils.
     */
    private OkHttpClient httpsInit() {
        HostnameVerifier hostnameVerifier = TlsUtils.hostnameVerifier();
        SSLSocketFactory sslSocketFactory = Objects.requireNonNull(TlsUtils.getSslContext()).getSocketFactory();
        X509TrustManager trustManager = (X509TrustManager) TlsUtils.getTrustCerts()[0];
        return new OkHttpClient.Builder().hostnameVerifier(hostnameVerifier).sslSocketFactory(sslSocketFactory, trustManager).build();
    }


    /**
     * The processor key is the event name up to its first dash, so ping-X becomes ping; calls with
     * no arguments are ignored and a null first argument is passed as an empty string.
     */
    private Emitter.Listener listenToEvents(String event) {
        return args -> {
            if (args == null || args.length == 0) return;
            WSMessageProcessor.getInstance(event.contains("-") ? event.split("-")[0] : event, activity, this).process(args[0] == null ? "" : args[0].toString());
        };
    }

    /**
     * Keeps the socket object so reconnect can connect it again later.
     */
    public void pauseConnection() {
        if (socket != null && socket.connected()) {
            socket.disconnect();
        }
    }

    /**
     * Acts only when a socket exists and is currently disconnected.
     */
    public void reconnect() {
        if (socket != null && !socket.connected()) {
            socket.connect();
        }
    }

    public void closeConnection() {
        // a paused (inactive) socket is closed and cleared too, so a later connect can open one
        if (socket != null) {
            // Detach every handler before closing, then clear the field so connectToSocket can
            // build a new socket.
            socket.off();
            socket.close();
            socket = null;
        }
    }

    public Socket getSocket() {
        return socket;
    }

}
