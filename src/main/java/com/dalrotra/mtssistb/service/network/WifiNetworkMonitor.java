/*
 * Reads the current Wi-Fi connection from WifiManager and returns it as a JSON stats report tagged
 * with brand, model and host, in the same layout as the Ethernet monitor. It adds RSSI, link
 * speed, frequency and a signal bar level. On Android 10 and later it also adds the receive and
 * transmit link speeds. Returns null when a JSONException occurs.
 */
package com.dalrotra.mtssistb.service.network;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class WifiNetworkMonitor implements NetworkMonitor {

    @Override
    public JSONObject monitor(Activity currentActivity,String brand,String model,String host) {
        WifiManager wifiManager = (WifiManager) currentActivity.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("version", "1.1");
            jsonObject.put("host", host);
            jsonObject.put("short_message","Network stats");
            jsonObject.put("_brand",brand);
            jsonObject.put("_model",model);
            jsonObject.put("_network_class","WIFI");
            jsonObject.put("_rssi",wifiInfo.getRssi());
            jsonObject.put("_link_speed",wifiInfo.getLinkSpeed());
            jsonObject.put("_frequency",wifiInfo.getFrequency());
            // With 5 levels the bar value ranges from 0 to 4, derived from the same RSSI stored in
            // _rssi.
            jsonObject.put("signal_info", WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 5));

            // getRxLinkSpeedMbps and getTxLinkSpeedMbps exist only from API 29, so older devices
            // omit both keys.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                // Values are already in Mbps, like _link_speed
                jsonObject.put("_rx_link_speed", wifiInfo.getRxLinkSpeedMbps());
                jsonObject.put("_tx_link_speed", wifiInfo.getTxLinkSpeedMbps());
            }
            Log.d("TAG", "monitor: WIFI CHECK");

            return jsonObject;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
