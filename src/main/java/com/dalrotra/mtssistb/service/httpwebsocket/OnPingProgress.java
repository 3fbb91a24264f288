/*
 * Callback that receives each data string a ping reports.
 */
package com.dalrotra.mtssistb.service.httpwebsocket;

public interface OnPingProgress {
    void process(String data);
}
