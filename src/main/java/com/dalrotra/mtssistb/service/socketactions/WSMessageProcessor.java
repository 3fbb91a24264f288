/*
 * Base class and factory for websocket command handlers. getInstance maps an action name to a new
 * processor bound to the activity and sender, and the caller then passes the payload to process.
 * The requesting user's ID is held in one static AtomicInteger shared by every processor. Each
 * command that sets it therefore overwrites the value that any still-running reply will read.
 */
package com.dalrotra.mtssistb.service.socketactions;

import android.app.Activity;
import android.util.Log;

import com.dalrotra.mtssistb.service.httpwebsocket.WebsocketSender;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class WSMessageProcessor {
    protected static final AtomicBoolean speedTestAlreadyStarted = new AtomicBoolean(false);
    protected ExecutorService executorService;
    protected CompletableFuture<String> reusableFuture;

    /**
     * Starts at -1, which processors treat as no user; for example, WSPingProcessor omits meta and
     * userId from progress messages while the ID is -1.
     */
    static private final AtomicInteger userID = new AtomicInteger(-1);


    static public WSMessageProcessor getInstance(String action, Activity activity, WebsocketSender sender) {
        Log.d("TAG", "socketActions: action = " + action);

        // The action is upper-cased before lookup, so "ping" maps to PING. A name with no matching
        // constant makes valueOf throw IllegalArgumentException instead of reaching default.
        final WSMessageType type = WSMessageType.valueOf(action.toUpperCase());

        switch (type) {

            case CHECK_DEVICE:
                return new WSCheckDeviceProcessor(activity, sender);

            case PING:
                return new WSPingProcessor(activity, sender);
            case SPEED_TEST:
                return new WSSpeedTestProcessor(activity, sender);
            case STOP_SPEED_TEST:
                return new WSStopSpeedTestProcessor(activity, sender);
            case STOP_PING:
                return new WSStopPingProcessor(activity, sender);
            case CPU_MONITOR:
                return new WSCpuMonitorProcessor(activity, sender);

            case RESTART_DEVICE:
                return new WSRestartProcessor(activity, sender);

            case FACTORY_RESET:
                return new WSFactoryResetProcessor(activity, sender);

            case OTA_UPDATE:
                return new WSForceOtaUpdateProcessor(activity, sender);
            case SIGNAL_STRENGTH:
                return new WSGetDVBSignalStrengthProcessor(activity, sender);
            case SIGNAL_QUALITY:
                return new WSGetDVBSignalQualityProcessor(activity, sender);

            // NOTIFICATION has no case of its own and is handled here.
            default:
                return new WSNotificationProcessor(activity, sender);
        }

    }

    protected static Integer getUserID() {
        return userID.get();
    }

    protected static void setUserID(int backendUserID) {
        WSMessageProcessor.userID.set(backendUserID);
    }

    public abstract void process(String action);
}
