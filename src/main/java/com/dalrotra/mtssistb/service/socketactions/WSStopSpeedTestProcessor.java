/*
 * Stops a running speed test on request. It stores the requesting user id, stops SpeedTestService,
 * clears the shared started flag so a new test may begin, and cancels the shared future. Then it
 * confirms on the device's speed_test_stopped event.
 */
package com.dalrotra.mtssistb.service.socketactions;

import android.app.Activity;

import com.dalrotra.mtssistb.MainActivity;
import com.dalrotra.mtssistb.service.httpwebsocket.WebsocketSender;
import com.dalrotra.mtssistb.service.network.SpeedTestService;

import org.json.JSONException;
import org.json.JSONObject;

public class WSStopSpeedTestProcessor extends WSMessageProcessor {

    private final String EVENT;
    private final WebsocketSender sender;

    public WSStopSpeedTestProcessor(Activity activity, WebsocketSender wsSender) {
        this.sender = wsSender;
        EVENT = String.format("speed_test_stopped-%s", ((MainActivity) activity).mSysApi.getMacAddr());
    }

    @Override
    public void process(String message) {
        try {
            JSONObject jsonObject = new JSONObject(message);
            // The raw text is searched for "userId", so a message such as "{}" stores -1 as the
            // user id.
            int userId = message.contains("userId") ? jsonObject.getInt("userId") : -1;
            setUserID(userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This is also reached when parsing failed, so a malformed message still stops the test.
        SpeedTestService.stopSpeedTest();
        speedTestAlreadyStarted.set(false);
        if (reusableFuture != null)
            reusableFuture.cancel(true);
        try {
            JSONObject packet = new JSONObject();
            packet.put("message", "Speed test stopped");
            packet.put("userId", WSMessageProcessor.getUserID());
            sender.send(EVENT, packet.toString());
            reusableFuture = null;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
