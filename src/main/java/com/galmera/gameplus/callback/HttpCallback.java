package com.galmera.gameplus.callback;

import java.util.Map;

/**
 * An account server answer: its code (0 success), message and data.
 */
public interface HttpCallback {
    void callback(int code, String msg, Map<?, ?> data);
}
