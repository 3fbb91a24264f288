/*
 * Answers a stop-ping message by cancelling any pending ping request and the shared future, then
 * telling the client on its device-specific networkChecked event that the ping was stopped.
 */
package com.dalrotra.mtssistb.service.socketactions;

import android.app.Activity;

import com.dalrotra.mtssistb.MainActivity;
import com.dalrotra.mtssistb.service.httpwebsocket.WebsocketSender;
import com.dalrotra.mtssistb.utils.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class WSStopPingProcessor extends WSMessageProcessor {

    private final String EVENT;
    private final WebsocketSender sender;

    public WSStopPingProcessor(Activity activity, WebsocketSender wsSender) {
        this.sender = wsSender;
        // The event name ends with the MAC address from MainActivity's system API, so the activity
        // passed in must be a MainActivity or the cast fails.
        EVENT = String.format("networkChecked-%s", ((MainActivity) activity).mSysApi.getMacAddr());
    }

    @Override
    public void process(String message) {
        // A null message does nothing and sends no packet.
        if (message != null) {
            NetworkUtils.cancelPingRequest();
            // Only a future that is still running is cancelled and completed with an empty string;
            // one already done is left as it is.
            if (reusableFuture != null && !reusableFuture.isDone()) {
                reusableFuture.cancel(true);
                reusableFuture.complete("");
            }
            try {
                JSONObject packet = new JSONObject();
                packet.put("meta", "stopped_ping");
                packet.put("message", "Proces stopiran.");
                packet.put("userId", WSMessageProcessor.getUserID());
                sender.send(EVENT, packet.toString());
                // The shared future is cleared only after the packet is sent; if building the
                // packet fails, it stays set.
                reusableFuture = null;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
