package com.dalrotra.mtssistb.service.socketactions;

import android.app.Activity;
import android.util.Log;

import com.dalrotra.mtssistb.MainActivity;
import com.dalrotra.mtssistb.service.httpwebsocket.WebsocketSender;
import com.dalrotra.mtssistb.service.network.SpeedTestService;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Starts a speed test on request and streams its progress back on a per-device event; only one
 * test runs at a time.
 */
public class WSSpeedTestProcessor extends WSMessageProcessor {

    private final String EVENT;
    private final WebsocketSender sender;

    public WSSpeedTestProcessor(Activity context, WebsocketSender wsSender) {
        this.sender = wsSender;
        // The event name ends with this device's MAC address; the context must be a MainActivity
        // or the cast throws.
        EVENT = String.format("currentSpeedTestProgress-%s", ((MainActivity) context).mSysApi.getMacAddr());
    }

    @Override
    public void process(String message) {
        AtomicReference<String> url = new AtomicReference<>(null);
        Log.d("SpeedTest", "starting process: speedTestAlreadyStarted = " + speedTestAlreadyStarted.get());
        // The shared flag turns away a second start while a test runs; it is cleared by the last
        // packet of a finished or failed test or by the stop processor.
        if (!speedTestAlreadyStarted.get()) {
            speedTestAlreadyStarted.set(true);
            try {
                // Backslashes are stripped first, so an escaped payload such as {\"url\":...}
                // still parses.
                JSONObject jsonObject = new JSONObject(message.replace("\\", ""));
                url.set(jsonObject.getString("url"));
                setUserID(jsonObject.getInt("userId"));
            } catch (JSONException e) {
                e.printStackTrace();
                speedTestAlreadyStarted.set(false);
                return;
            }
            // Pass the received url to the SpeedTestService
            SpeedTestService.setTestSpeedUrl(url.get());
            // The same callback serves both listeners, so every update goes out in one packet
            // shape.
            new SpeedTestService(this::sendSpeedInfo, this::sendSpeedInfo).execute();
        }
    }

    private void sendSpeedInfo(String speed, String progress) {
        try {
            JSONObject packet = new JSONObject();
            packet.put("speed", speed);
            packet.put("progress", progress);
            packet.put("userId", WSMessageProcessor.getUserID());
            packet.put("meta", "speed_test");
            sender.send(EVENT, packet.toString());
            // The completion ("100%") and error packets end the run and let the next start through.
            if (progress.equals("100%") || progress.equals("-1%"))
                speedTestAlreadyStarted.set(false);
        } catch (JSONException e) {
            e.printStackTrace();

        }
    }

}
