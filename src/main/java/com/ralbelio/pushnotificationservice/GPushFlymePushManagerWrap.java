/*
 * The Meizu push channel. init registers with Meizu's PushManager and keeps the app id, the key
 * and the push id that the callback returns, and the later alias, tag and switch calls pass these
 * back. Calls made before registration finishes send a null push id.
 */
package com.ralbelio.pushnotificationservice;

import android.content.Context;

import com.meizu.cloud.pushsdk.PushManager;

import java.util.Set;

/**
 * The Meizu (Flyme) push channel, used on a Meizu ROM.
 */
public class GPushFlymePushManagerWrap {
    /**
     * Static state shared by every call, so each call uses the values of the last init.
     */
    private static String sm_strAppId;
    private static String sm_strAppKey;
    private static String sm_strPushId;

    static void init(Context context, String appId, String appKey) {
        sm_strAppId = appId;
        sm_strAppKey = appKey;
        PushManager.register(context, appId, appKey, new PushManager.RegisterCallback() {
            @Override
            public void onRegister(String pushId) {
                // The push id is stored before it is reported, so calls made from GPushInterface's
                // handler already have it.
                sm_strPushId = pushId;
                GPushInterface.recievedFlymePushRegisterResult(pushId);
            }
        });
    }

    static void setAliasAndTags(Context context, String alias, Set<String> tags) {
        if (alias != null) {
            // A null alias or null tags leave that subscription untouched.
            PushManager.subScribeAlias(context, sm_strAppId, sm_strAppKey, sm_strPushId, alias);
        }
        if (tags != null) {
            // Tags are filtered by GPushInterface.filterValidTags and sent as one comma-separated
            // string.
            PushManager.subScribeTags(context, sm_strAppId, sm_strAppKey, sm_strPushId, android.text.TextUtils.join(",", GPushInterface.filterValidTags(tags)));
        }
    }

    static void startPush(Context context) {
        PushManager.switchPush(context, sm_strAppId, sm_strAppKey, sm_strPushId, true);
    }
}
