/*
 * Callback that receives an integer load value and its socket event name.
 */
package com.dalrotra.mtssistb.service.httpwebsocket;

public interface OnCpuMonitorProgress {
    void process(int cpuLoad, String socketEvent);
}
