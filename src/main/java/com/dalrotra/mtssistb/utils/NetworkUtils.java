package com.dalrotra.mtssistb.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.util.Log;

import com.dalrotra.mtssistb.model.NetworkSpeed;
import com.dalrotra.mtssistb.service.httpwebsocket.OnPingProgress;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Network helpers for the management socket: link speed, name lookup and ping.
 */
public class NetworkUtils {
    private static final String TAG = "ContentValues";

    private static OnPingProgress onPingProgress;
    private static Process pingProcess;

    /** Up- and downstream bandwidth of the active network in kbps; 0 when it reports none. */
    public static NetworkSpeed getEthernetSpeed(Activity activity) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
        if (caps == null) return new NetworkSpeed(0, 0);
        return new NetworkSpeed(caps.getLinkUpstreamBandwidthKbps(), caps.getLinkDownstreamBandwidthKbps());
    }

    /**
     * The IP address of a URL's host or of a host name. A name that does not resolve is returned
     * as it was given.
     */
    public static String getIpAddr(String urlOrHost) {
        if (urlOrHost == null) return null;
        String host = urlOrHost.contains("://") ? Uri.parse(urlOrHost).getHost() : urlOrHost;
        try {
            return InetAddress.getByName(host).getHostAddress();
        } catch (UnknownHostException e) {
            Log.d(TAG, "PING HOST NOT RESOLVED: " + host);
            return host;
        }
    }

    public static void setOnPingProgress(OnPingProgress listener) {
        onPingProgress = listener;
    }

    /**
     * Pings ipAddr count times, handing each output line to the progress listener as it comes.
     * Returns the whole output, or "" when the ping could not run or was cancelled.
     */
    public static String ping(String ipAddr, int count) {
        StringBuilder result = new StringBuilder();
        try {
            Process process = new ProcessBuilder("ping", "-c", String.valueOf(count), ipAddr).redirectErrorStream(true).start();
            pingProcess = process;
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                result.append(line).append('\n');
                if (onPingProgress != null) onPingProgress.process(line);
            }
            process.waitFor();
            // A cancelled ping has been taken out of pingProcess.
            return pingProcess == process ? result.toString() : "";
        } catch (IOException | InterruptedException e) {
            Log.d(TAG, "PING ERROR: " + e);
            return "";
        }
    }

    public static void cancelPingRequest() {
        Process process = pingProcess;
        pingProcess = null;
        if (process != null) process.destroy();
    }
}
