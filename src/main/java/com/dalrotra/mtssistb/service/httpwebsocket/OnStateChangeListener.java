/*
 * Base for state listeners: the client-facing onChange reposts each new state to the main thread
 * for the subclass to handle.
 */
package com.dalrotra.mtssistb.service.httpwebsocket;

import android.os.Handler;
import android.os.Looper;

public abstract class OnStateChangeListener {

    public void onChange(HttpWebSocket client, final WebSocketState newState) {
        new Handler(Looper.getMainLooper()).post(() -> onChange(newState));
    }

    public abstract void onChange(final WebSocketState newState);

}
