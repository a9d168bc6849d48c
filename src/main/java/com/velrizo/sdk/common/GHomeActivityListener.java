/*
 * Receives the entry activity itself when it is created and with each new intent, so the listener
 * can read and finish it.
 */
package com.velrizo.sdk.common;

import android.app.Activity;
import android.content.Intent;

/**
 * Hears GHomeWXEntryActivity's intents.
 */
public interface GHomeActivityListener {
    void onCreate(Activity activity);

    void onNewIntent(Intent intent, Activity activity);
}
