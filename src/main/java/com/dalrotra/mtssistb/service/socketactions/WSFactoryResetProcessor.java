/*
 * Handles a factory-reset request. It stores the requester's userId, replies with a success
 * message, then asks ActivityManager to clear the app's user data. If that call returns false, it
 * sends a second, failure message.
 */
package com.dalrotra.mtssistb.service.socketactions;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

import com.dalrotra.mtssistb.MainActivity;
import com.dalrotra.mtssistb.service.httpwebsocket.WebsocketSender;

import org.json.JSONException;
import org.json.JSONObject;

public class WSFactoryResetProcessor extends WSMessageProcessor {
    private final Activity activity;
    private final WebsocketSender sender;

    private final String EVENT;


    public WSFactoryResetProcessor(Activity activity, WebsocketSender sender) {
        this.sender = sender;
        this.activity = activity;
        this.EVENT = String.format("factory_reset-%s", ((MainActivity)activity).mSysApi.getMacAddr());
    }

    @Override
    public void process(String payload) {
        final int userId;
        try {
            final JSONObject jsonObject = new JSONObject(payload);
            // The userId is read only when the payload text contains "userId": {"userId":7} stores
            // 7 and {} stores -1. Unparsable JSON skips the store and keeps the previous shared
            // ID.
            userId = payload.contains("userId") ? jsonObject.getInt("userId") : -1;
            setUserID(userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final ActivityManager am = (ActivityManager) this.activity.getSystemService(Context.ACTIVITY_SERVICE);

        // The reply goes first: clearing the user data ends this process.
        try {
            final JSONObject jsonObject2 = new JSONObject();
            jsonObject2.put("message" ,"Factory reset successful");
            jsonObject2.put("userId",getUserID());
            this.sender.send(EVENT,jsonObject2.toString());
            // clearApplicationUserData returns false when the request could not be made. The same
            // object is reused with only the message changed, so the failure reply carries the
            // same userId.
            if (!am.clearApplicationUserData()) {
                jsonObject2.put("message", "Factory reset failed");
                this.sender.send(EVENT, jsonObject2.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
