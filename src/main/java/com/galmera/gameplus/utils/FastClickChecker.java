package com.galmera.gameplus.utils;

import android.os.SystemClock;

/**
 * Tells a click that comes within 500 ms of the previous one.
 */
public class FastClickChecker {
    private static final long MIN_INTERVAL_MILLIS = 500;
    private long lastClickTime = -MIN_INTERVAL_MILLIS;

    public boolean isFastClick() {
        long now = SystemClock.elapsedRealtime();
        boolean fast = now - lastClickTime < MIN_INTERVAL_MILLIS;
        lastClickTime = now;
        return fast;
    }
}
