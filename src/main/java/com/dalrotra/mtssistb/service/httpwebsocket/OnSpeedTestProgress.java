/*
 * Callback that receives keyed progress data strings while a speed test runs.
 */
package com.dalrotra.mtssistb.service.httpwebsocket;

public interface OnSpeedTestProgress {
    void currentProgress(String key, String data);
}
