/*
 * Base for named-event listeners: the client-facing onMessage reposts the message to the main
 * thread, where subclasses receive it.
 */
package com.dalrotra.mtssistb.service.httpwebsocket;

import android.os.Handler;
import android.os.Looper;

public abstract class OnEventListener {

    protected void onMessage(HttpWebSocket client, final String message) {
        new Handler(Looper.getMainLooper()).post(() -> onMessage(message));
    }

    protected abstract void onMessage(final String message);

}
