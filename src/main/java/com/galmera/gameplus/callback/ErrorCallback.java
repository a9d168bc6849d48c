package com.galmera.gameplus.callback;

/**
 * A result code (0 success) and its message.
 */
public interface ErrorCallback {
    void callback(int code, String msg);
}
