/*
 * Single-method callback that receives a title and body for a notification.
 */
package com.dalrotra.mtssistb.service.httpwebsocket;

public interface FcmServiceCallback {
    void showNotification(String title, String body);
}
