/*
 * Shows a pushed notification. It parses naslov, poruka and group from the payload, stores a
 * message built from the first two on MainActivity, and after five seconds dispatches a
 * notification event to the page in the activity's WebView. An acknowledgement with customerId and
 * group is sent on recvMessage right away, before that delay.
 */
package com.dalrotra.mtssistb.service.socketactions;

import android.app.Activity;
import android.util.Log;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

import com.dalrotra.mtssistb.MainActivity;
import com.dalrotra.mtssistb.model.WebSocketMessage;
import com.dalrotra.mtssistb.service.httpwebsocket.WebsocketSender;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class WSNotificationProcessor extends WSMessageProcessor {
    private final Activity activity;
    private final WebView webView;

    private final WebsocketSender sender;

    public WSNotificationProcessor(Activity activity, WebsocketSender sender) {
        this.activity = activity;
        this.webView = ((MainActivity)activity).myWebView;
        this.sender = sender;
    }

    @Override
    public void process(String action) {
        try {
            Log.d("TAG", "PORUKAAAAA: " + action);
            final JSONObject jsonObject = new JSONObject(action);
            // getString throws if any of the three keys is missing, which skips both the stored
            // message and the acknowledgement.
            final String naslov = jsonObject.getString("naslov");
            final String poruka = jsonObject.getString("poruka");
            final String group = jsonObject.getString("group");
            final MainActivity activity = (MainActivity)this.activity;
            activity.notification = WebSocketMessage.Builder.builder()
                    .naslov(naslov)
                    .poruka(poruka)
                    .build();

            // A one-shot timer: cancelling it inside run ends its thread after the single firing.
            Timer s = new Timer();

            s.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The timer thread must not touch the WebView, so loadUrl is posted to the
                    // main thread's executor.
                    ContextCompat.getMainExecutor(activity.getApplicationContext()).execute(() -> {
                        webView.loadUrl("javascript: window.dispatchEvent(new Event(\"notification\"));");
                    });
                    s.cancel();
                }
            }, 5000);

            final JSONObject jsonObject2 = new JSONObject();
            jsonObject2.put("customerId", activity.mSysApi.getSharedVar("customerId"));
            jsonObject2.put("group", group);
            this.sender.send("recvMessage", jsonObject2.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
