/*
 * Handles a ping request. It reads the target URL, ping count and userId, stops any ping already
 * running through NetworkUtils, then runs the ping asynchronously. Each progress line is sent as
 * it arrives through the callback registered on NetworkUtils. The full result is sent when the
 * ping finishes, and all messages go out on an event named with the device MAC.
 */
package com.dalrotra.mtssistb.service.socketactions;

import android.app.Activity;

import com.dalrotra.mtssistb.MainActivity;
import com.dalrotra.mtssistb.service.httpwebsocket.WebsocketSender;
import com.dalrotra.mtssistb.utils.NetworkUtils;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class WSPingProcessor extends WSMessageProcessor {
    private final WebsocketSender sender;

    private final String EVENT;


    public WSPingProcessor(Activity activity, WebsocketSender sender) {
        this.sender = sender;
        this.EVENT = String.format("pinging-%s", ((MainActivity) activity).mSysApi.getMacAddr());
    }

    @Override
    public void process(String payload) {
        final AtomicInteger pingCount = new AtomicInteger(10);
        final AtomicReference<String> urlServer = new AtomicReference<>(null);

        try {
            final JSONObject jsonObject = new JSONObject(payload);

            // Keys are read in order, and the first missing one ends parsing. Without pingCount,
            // the count stays 10 and urlServer stays null; without url, the count is set but the
            // shared user ID is left unchanged.
            pingCount.set(jsonObject.getInt("pingCount"));
            urlServer.set(NetworkUtils.getIpAddr(jsonObject.getString("url")));
            int userId = payload.contains("userId") ? jsonObject.getInt("userId") : -1;
            setUserID(userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (this.reusableFuture != null && !this.reusableFuture.isDone()) {
            this.reusableFuture.cancel(true);
        }
        // each request has its own processor, so a ping still running is stopped here
        NetworkUtils.cancelPingRequest();

        NetworkUtils.setOnPingProgress(ping -> {
            try {
                final JSONObject jsonObject2 = new JSONObject();
                // Progress messages carry meta and userId only when a user ID is set:
                // {"meta":"pinging","userId":7,"ping":...} versus just {"ping":...}.
                if (getUserID() != -1) {
                    jsonObject2.put("meta", "pinging");
                    jsonObject2.put("userId", getUserID());
                }
                jsonObject2.put("ping", ping);

                this.sender.send(EVENT, jsonObject2.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });

        final String ipAddr = NetworkUtils.getIpAddr(urlServer.get());

        // The ping runs on the common ForkJoinPool, and the future is kept in the field so
        // pingResult can read its value.
        this.reusableFuture = CompletableFuture.supplyAsync(() -> NetworkUtils.ping(ipAddr, pingCount.get()));

        // thenRun fires only when the ping completes normally, so a cancelled or failing ping
        // sends no final message.
        this.reusableFuture.thenRun(this.pingResult());
    }

    private Runnable pingResult() {
        return () -> {
            try {
                final JSONObject jsonObject = new JSONObject();
                final String pingResult = this.reusableFuture.get();

                jsonObject.put("meta", "pinging");
                jsonObject.put("userId", getUserID());
                jsonObject.put("ping", pingResult);

                // An empty result is dropped: the JSON is built, but nothing is sent and the
                // future is kept.
                if (pingResult.isEmpty()) {
                    return;
                }

                this.sender.send(EVENT, jsonObject.toString());
                this.reusableFuture = null;

            } catch (JSONException | ExecutionException | InterruptedException e) {
                e.printStackTrace();
            }
        };
    }
}
