/*
 * Sending contract for the socket clients: an event name plus a data string.
 */
package com.dalrotra.mtssistb.service.httpwebsocket;

public interface WebsocketSender {
    void send(String event, String data);
}
