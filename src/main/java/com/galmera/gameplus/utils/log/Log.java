package com.galmera.gameplus.utils.log;

/**
 * The SDK's logcat wrapper.
 */
public class Log {
    public static void debug(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }
}
