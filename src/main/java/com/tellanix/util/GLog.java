/*
 * Passes debug, warning and error messages unchanged to android.util.Log under the caller's tag.
 */
package com.tellanix.util;

import android.util.Log;

/**
 * The SDK's logcat wrapper.
 */
public class GLog {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
