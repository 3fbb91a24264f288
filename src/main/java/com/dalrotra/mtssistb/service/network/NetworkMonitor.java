/*
 * Contract for per-network-type monitors that return a stats report as JSON, or null.
 */
package com.dalrotra.mtssistb.service.network;

import android.app.Activity;

import org.json.JSONObject;

public interface NetworkMonitor {
    JSONObject monitor(Activity currentActivity,String brand,String model,String host);
}
