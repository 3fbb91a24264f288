/*
 * Lifecycle states the HttpWebSocket client moves through and reports to its listeners.
 */
package com.dalrotra.mtssistb.service.httpwebsocket;

public enum WebSocketState {
    CLOSED,
    CLOSING,

    CONNECT_ERROR,
    RECONNECT_ATTEMPT,
    RECONNECTING,

    OPENING,
    OPEN
}
