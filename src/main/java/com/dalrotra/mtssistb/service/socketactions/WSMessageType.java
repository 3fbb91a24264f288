/*
 * Command names accepted from the websocket; getInstance matches them against the upper-cased
 * action string.
 */
package com.dalrotra.mtssistb.service.socketactions;

public enum WSMessageType {
    CHECK_DEVICE,
    NOTIFICATION,
    PING,
    STOP_PING,
    SPEED_TEST,
    CPU_MONITOR,
    RESTART_DEVICE,
    STOP_SPEED_TEST,
    FACTORY_RESET,
    OTA_UPDATE,
    SIGNAL_STRENGTH,
    SIGNAL_QUALITY
};
