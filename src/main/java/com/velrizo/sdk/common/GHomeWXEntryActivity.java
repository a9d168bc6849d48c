package com.velrizo.sdk.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The activity WeChat answers the app's requests to; its intents go to the listener set, which
 * finishes it. Without a listener it finishes at once.
 */
public class GHomeWXEntryActivity extends Activity {
    private static GHomeActivityListener sm_listener;

    public static void setWXEntryListener(GHomeActivityListener listener) {
        sm_listener = listener;
    }

    public static void destroy() {
        sm_listener = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (sm_listener != null) {
            sm_listener.onCreate(this);
        } else {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (sm_listener != null) {
            sm_listener.onNewIntent(intent, this);
        } else {
            finish();
        }
    }
}
