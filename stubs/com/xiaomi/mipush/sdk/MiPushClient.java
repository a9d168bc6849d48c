/*
 * Stand-in for the Xiaomi push client (a vendor's device service, absent here): registration
 * answers with a registration id; pausing is kept; notifications are cleared from the status
 * bar. Alias, topics and accept time belong to the vendor's server, absent here.
 */
package com.xiaomi.mipush.sdk;

import android.app.NotificationManager;
import android.content.Context;

import java.util.UUID;

public class MiPushClient {
    public interface RegisterCallback {
        void onRegisterResult(String regId);
    }

    private static boolean sm_paused;

    public static void registerPush(Context context, final String appId, String appKey, final RegisterCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                callback.onRegisterResult("mi-" + appId + "-" + UUID.randomUUID());
            }
        }).start();
    }

    public static void pausePush(Context context, String category) {
        sm_paused = true;
    }

    public static void resumePush(Context context, String category) {
        sm_paused = false;
    }

    public static boolean isPushPaused(Context context) {
        return sm_paused;
    }

    public static void setAlias(Context context, String alias, String category) {
    }

    public static void subscribe(Context context, String topic, String category) {
    }

    public static void setAcceptTime(Context context, int startHour, int startMin, int endHour, int endMin, String category) {
    }

    public static void clearNotification(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    public static void clearNotification(Context context, int notifyId) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notifyId);
    }
}
