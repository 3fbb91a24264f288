/*
 * Callback that receives a key and a data string when a task finishes.
 */
package com.dalrotra.mtssistb.service.httpwebsocket;

public interface OnAsyncTaskFinished {
    void onFinished(String key, String data);
}
