/*
 * Stand-in for the Meizu (Flyme) push manager (a vendor's device service, absent here):
 * registration answers with a push id. Alias, tags and the push switch belong to the vendor's
 * server, absent here.
 */
package com.meizu.cloud.pushsdk;

import android.content.Context;

import java.util.UUID;

public class PushManager {
    public interface RegisterCallback {
        void onRegister(String pushId);
    }

    public static void register(Context context, final String appId, String appKey, final RegisterCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                callback.onRegister("flyme-" + appId + "-" + UUID.randomUUID());
            }
        }).start();
    }

    public static void subScribeAlias(Context context, String appId, String appKey, String pushId, String alias) {
    }

    public static void subScribeTags(Context context, String appId, String appKey, String pushId, String tags) {
    }

    public static void switchPush(Context context, String appId, String appKey, String pushId, boolean on) {
    }
}
