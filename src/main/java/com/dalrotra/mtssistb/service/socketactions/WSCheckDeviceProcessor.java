/*
 * Answers a device-check request by sending this device's MAC address as deviceId, on an event
 * whose name embeds that same MAC. The event name is fixed once at construction, and process
 * ignores its argument.
 */
package com.dalrotra.mtssistb.service.socketactions;

import android.app.Activity;
import android.util.Log;

import com.dalrotra.mtssistb.MainActivity;
import com.dalrotra.mtssistb.service.httpwebsocket.WebsocketSender;

import org.json.JSONException;
import org.json.JSONObject;

public class WSCheckDeviceProcessor extends WSMessageProcessor {
    private final MainActivity activity;
    private final WebsocketSender sender;

    private final String EVENT;

    public WSCheckDeviceProcessor(Activity activity, WebsocketSender sender) {
        this.sender = sender;
        this.activity = (MainActivity) activity;
        // For example, MAC "aa:bb" gives "connectionSuccessful-aa:bb". The activity must be a
        // MainActivity, or the cast throws.
        this.EVENT = String.format("connectionSuccessful-%s", this.activity.mSysApi.getMacAddr());
    }

    @Override
    public void process(String action) {
        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("deviceId", this.activity.mSysApi.getMacAddr());
            Log.d("TAG", "DEVICE CHECK " + EVENT);

            this.sender.send(EVENT, jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }
}
