/*
 * Handles an OTA-update request. It stores the requester's userId, starts OtaUpdateActivity over
 * the given activity, and immediately sends an "Ota update finished" message with that userId on
 * an event named with the device MAC.
 */
package com.dalrotra.mtssistb.service.socketactions;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.dalrotra.mtssistb.MainActivity;
import com.dalrotra.mtssistb.OtaUpdateActivity;
import com.dalrotra.mtssistb.service.httpwebsocket.WebsocketSender;

import org.json.JSONException;
import org.json.JSONObject;

public class WSForceOtaUpdateProcessor extends WSMessageProcessor {
    public static final String TAG = "OTA_UPDATE";
    private final Activity activity;
    private final WebsocketSender sender;

    private final String EVENT;


    public WSForceOtaUpdateProcessor(Activity activity, WebsocketSender sender) {
        this.sender = sender;
        this.activity = activity;
        this.EVENT = String.format("ota_update_success-%s", ((MainActivity)activity).mSysApi.getMacAddr());
    }

    @Override
    public void process(String payload) {
        final int userId;
        try {
            final JSONObject jsonObject = new JSONObject(payload);
            // Stores -1 when the payload text lacks "userId"; unparsable JSON leaves the previous
            // shared ID unchanged.
            userId = payload.contains("userId") ? jsonObject.getInt("userId") : -1;
            setUserID(userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final Intent intent = new Intent(this.activity, OtaUpdateActivity.class);
        // startActivity only requests the launch, so the reply below goes out without waiting for
        // the update activity to run.
        activity.startActivity(intent);
        Log.d(TAG, "usao: ");
        try {
            final JSONObject jsonObject2 = new JSONObject();
            jsonObject2.put("message" ,"Ota update finished");
            jsonObject2.put("userId",getUserID());
            this.sender.send(EVENT,jsonObject2.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }
}
