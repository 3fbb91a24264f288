/*
 * Builds a network-stats JSON report for a wired connection. The report is tagged with device
 * brand, model and host, and carries the maximum upstream and downstream speeds that NetworkUtils
 * reads for the activity. Returns null when a JSONException occurs.
 */
package com.dalrotra.mtssistb.service.network;

import android.app.Activity;

import com.dalrotra.mtssistb.model.NetworkSpeed;
import com.dalrotra.mtssistb.utils.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class EthernetNetworkMonitor implements NetworkMonitor {
    @Override
    public JSONObject monitor(Activity currentActivity, String brand, String model, String host) {
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("version", "1.1");
            jsonObject.put("host", host);
            jsonObject.put("short_message", "Network stats");
            jsonObject.put("_brand", brand);
            jsonObject.put("_model", model);
            jsonObject.put("_network_class", "Ethernet");

            // The two speeds are stored exactly as NetworkUtils returns them, with no unit
            // conversion here.
            NetworkSpeed networkSpeed = NetworkUtils.getEthernetSpeed(currentActivity);
            jsonObject.put("_max_upstream", networkSpeed.getUpstream());
            jsonObject.put("_max_downstream", networkSpeed.getDownstream());

            return jsonObject;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
