/*
 * Handles a CPU-monitor request. It records the requester's userId in the shared ID, gathers
 * thermal readings off the calling thread, and replies with thermal zones, CPU and RAM usage,
 * uptime and userId. The reply goes out on an event named with the device MAC, from the async
 * completion, after process has returned.
 */
package com.dalrotra.mtssistb.service.socketactions;

import android.app.Activity;
import android.util.Log;

import com.dalrotra.mtssistb.MainActivity;
import com.dalrotra.mtssistb.service.httpwebsocket.WebsocketSender;
import com.dalrotra.mtssistb.utils.HardwareUtils;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WSCpuMonitorProcessor extends WSMessageProcessor {
    private final WebsocketSender sender;

    private final String EVENT;


    public WSCpuMonitorProcessor(Activity activity, WebsocketSender sender) {
        this.sender = sender;
        this.EVENT = String.format("cpuMonitoring-%s", ((MainActivity)activity).mSysApi.getMacAddr());
    }

    @Override
    public void process(String payload) {
        try {
            // Backslashes are stripped before parsing, so an escaped payload such as
            // {\"userId\":3} still parses. A missing or non-int userId leaves the previous shared
            // ID in place.
            final JSONObject jsonObject = new JSONObject(payload.replace("\\", ""));
            setUserID(jsonObject.getInt("userId"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // supplyAsync without an executor runs getThermal on the common ForkJoinPool.
        final CompletableFuture<Map<String,String>> future = CompletableFuture.supplyAsync(HardwareUtils::getThermal);

        // thenRun fires only after normal completion, so the get below returns at once. If
        // getThermal throws, this step is skipped and nothing is sent.
        future.thenRun(() -> {
            try {
                final Map<String,String> thermal = future.get();

                final JSONObject jsonObject2 = new JSONObject();
                final JSONArray thermalZones = new JSONArray();

                // Each entry becomes its own single-key object; for example, {zone0=45} yields
                // [{"zone0":"45"}].
                thermal.forEach((k, v) -> {
                    try {
                        JSONObject zone = new JSONObject();
                        zone.put(k,v);
                        thermalZones.put(zone);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                });

                jsonObject2.put("thermal", thermalZones);
                jsonObject2.put("cpuUsage", HardwareUtils.getCpuUsage());
                jsonObject2.put("ramUsage", HardwareUtils.calculateRamUsage());
                jsonObject2.put("userId",getUserID());
                jsonObject2.put("sysUptime",HardwareUtils.getSysUptime());

                Log.d("TAG", "process: CPU_MONITOR " + EVENT + "   " + jsonObject2);

                this.sender.send(EVENT,jsonObject2.toString());
            } catch (ExecutionException | InterruptedException | JSONException e) {
                e.printStackTrace();
            }

        });
    }
}
