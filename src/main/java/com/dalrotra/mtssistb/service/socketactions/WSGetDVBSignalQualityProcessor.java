/*
 * Replies to a signal-quality query with the value stored under the shared variable
 * "signalQuality", sent on an event named with the device MAC. The incoming argument is not read.
 */
package com.dalrotra.mtssistb.service.socketactions;

import android.app.Activity;

import com.dalrotra.mtssistb.MainActivity;
import com.dalrotra.mtssistb.service.httpwebsocket.WebsocketSender;

import org.json.JSONException;
import org.json.JSONObject;

public class WSGetDVBSignalQualityProcessor extends WSMessageProcessor {
    private final MainActivity activity;
    private final WebsocketSender sender;

    public WSGetDVBSignalQualityProcessor(Activity activity, WebsocketSender sender) {
        this.sender = sender;
        this.activity = (MainActivity) activity;
    }

    @Override
    public void process(String action) {
        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("signalQuality", this.activity.mSysApi.getSharedVar("signalQuality"));
            // The event name is rebuilt on every call rather than cached at construction, for
            // example "signalQuality-aa:bb".
            this.sender.send(String.format("signalQuality-%s", this.activity.mSysApi.getMacAddr()), jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }
}
