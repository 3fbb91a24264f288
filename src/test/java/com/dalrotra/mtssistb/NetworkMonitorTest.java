/*
 * Checks the JSON each network monitor builds from the platform's connectivity and Wi-Fi state.
 * The Robolectric shadows are set with known bandwidth and Wi-Fi link values, and each monitor's
 * fields are compared with them.
 */
package com.dalrotra.mtssistb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.dalrotra.mtssistb.service.network.EthernetNetworkMonitor;
import com.dalrotra.mtssistb.service.network.MobileNetworkMonitor;
import com.dalrotra.mtssistb.service.network.WifiNetworkMonitor;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkMonitorTest {

    @Test
    public void monitorsGiveTheirNetworkStats() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Upstream 20000 and downstream 100000 kbps are set on the active network. The Ethernet
        // monitor must report them as _max_upstream and _max_downstream.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), new NetworkCapabilities.Builder()
                .setLinkUpstreamBandwidthKbps(20000).setLinkDownstreamBandwidthKbps(100000).build());
        JSONObject ethernet = new EthernetNetworkMonitor().monitor(activity, "Brand", "Box", "stb-1");
        assertEquals("Ethernet", ethernet.getString("_network_class"));
        assertEquals(20000, ethernet.getInt("_max_upstream"));
        assertEquals(100000, ethernet.getInt("_max_downstream"));
        assertEquals("stb-1", ethernet.getString("host"));

        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setRssi(-50);
        shadowOf(info).setLinkSpeed(300);
        shadowOf(info).setFrequency(5180);
        // The Wi-Fi monitor reads RSSI -50, link speed 300 and frequency 5180 from this connection
        // info.
        shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        JSONObject wifi = new WifiNetworkMonitor().monitor(activity, "Brand", "Box", "stb-1");
        assertEquals("WIFI", wifi.getString("_network_class"));
        assertEquals(-50, wifi.getInt("_rssi"));
        assertEquals(300, wifi.getInt("_link_speed"));
        assertEquals(5180, wifi.getInt("_frequency"));
        // signal_info is the RSSI mapped to one of five levels, 0 to 4, by the platform's
        // calculateSignalLevel.
        assertEquals(WifiManager.calculateSignalLevel(-50, 5), wifi.getInt("signal_info"));

        // In this setup the mobile monitor returns no report.
        assertNull(new MobileNetworkMonitor().monitor(activity, "Brand", "Box", "stb-1"));
    }
}
