/*
 * Handles a restart request. It stores the requester's userId, sends a "Device restarted" message
 * with it on an event named with the device MAC, then reboots through PowerManager.
 */
package com.dalrotra.mtssistb.service.socketactions;

import android.app.Activity;
import android.content.Context;
import android.os.PowerManager;

import com.dalrotra.mtssistb.MainActivity;
import com.dalrotra.mtssistb.service.httpwebsocket.WebsocketSender;

import org.json.JSONException;
import org.json.JSONObject;

public class WSRestartProcessor extends WSMessageProcessor {
    private final WebsocketSender sender;
    private final Activity activity;

    private final String EVENT;


    public WSRestartProcessor(Activity activity, WebsocketSender sender) {
        this.sender = sender;
        this.activity = activity;
        this.EVENT = String.format("device_restarted-%s", ((MainActivity)activity).mSysApi.getMacAddr());
    }

    @Override
    public void process(String payload) {
        final int userId;
        try {
            final JSONObject jsonObject = new JSONObject(payload);
            // {"userId":7} stores 7 and {} stores -1. Unparsable JSON skips the store, so the
            // reply carries whatever ID was set last.
            userId = payload.contains("userId") ? jsonObject.getInt("userId") : -1;
            setUserID(userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            final JSONObject jsonObject2 = new JSONObject();
            jsonObject2.put("message" ,"Device restarted");
            jsonObject2.put("userId",getUserID());
            this.sender.send(EVENT,jsonObject2.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final PowerManager powerManager = (PowerManager) this.activity.getSystemService(Context.POWER_SERVICE);
        // The reply is sent before this call because reboot does not return on success. The call
        // needs the REBOOT permission and otherwise throws SecurityException.
        powerManager.reboot(null);
    }
}
