/*
 * The Xiaomi push channel. A static wrapper over MiPushClient that registers the app, reports the
 * registration id to GPushInterface, and passes pause, resume, alias, tag, clear and accept-time
 * calls straight on.
 */
package com.ralbelio.pushnotificationservice;

import android.content.Context;

import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.Set;

/**
 * The Xiaomi push channel, used on a Xiaomi ROM in place of the push service.
 */
public class GPushMiPushClientWrap {
    static void init(Context context, String appId, String appKey) {
        MiPushClient.registerPush(context, appId, appKey, new MiPushClient.RegisterCallback() {
            @Override
            public void onRegisterResult(String regId) {
                // The registration id from Xiaomi is passed on to GPushInterface.
                GPushInterface.recievedMiPushRegisterResult(regId);
            }
        });
    }

    static void stopPush(Context context) {
        // The null arguments here and below mean no category or callback is passed.
        MiPushClient.pausePush(context, null);
    }

    static void resumePush(Context context) {
        MiPushClient.resumePush(context, null);
    }

    static boolean isPushStopped(Context context) {
        return MiPushClient.isPushPaused(context);
    }

    static void setAliasAndTags(Context context, String alias, Set<String> tags) {
        if (alias != null) {
            MiPushClient.setAlias(context, alias, null);
        }
        if (tags != null) {
            // Each valid tag is subscribed with its own call.
            for (String tag : GPushInterface.filterValidTags(tags)) {
                MiPushClient.subscribe(context, tag, null);
            }
        }
    }

    static void clearAllNotifications(Context context) {
        MiPushClient.clearNotification(context);
    }

    static void clearNotificationById(Context context, int notificationId) {
        MiPushClient.clearNotification(context, notificationId);
    }

    /**
     * The Xiaomi channel has no push days; only the hours are handed on.
     */
    static void setPushTime(Context context, Set<Integer> pushDays, int startHour, int endHour) {
        // Hours become minute-level times from startHour:00 to endHour:59, so the end hour is
        // inclusive. For example, 8 and 22 accept pushes from 08:00 to 22:59.
        MiPushClient.setAcceptTime(context, startHour, 0, endHour, 59, null);
    }
}
