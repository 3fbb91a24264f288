/*
 * Implements the monitor contract for mobile data but always returns null, so callers get no
 * report for this network class.
 */
package com.dalrotra.mtssistb.service.network;

import android.app.Activity;

import org.json.JSONObject;

public class MobileNetworkMonitor implements NetworkMonitor {
    @Override
    public JSONObject monitor(Activity currentActivity, String brand, String model, String host) {
        return null;
    }
}
