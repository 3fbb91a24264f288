/*
 * Callback that receives each text frame together with the client that received it.
 */
package com.dalrotra.mtssistb.service.httpwebsocket;

public abstract class OnMessageListener {

    public abstract void onMessage(HttpWebSocket client, final String message);

}
