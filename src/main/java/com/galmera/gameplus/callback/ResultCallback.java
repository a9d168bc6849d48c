package com.galmera.gameplus.callback;

import java.util.Map;

/**
 * A result for the game: its code, message and data.
 */
public interface ResultCallback {
    void callback(int code, String msg, Map data);
}
