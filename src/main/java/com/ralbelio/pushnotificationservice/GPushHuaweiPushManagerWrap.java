package com.ralbelio.pushnotificationservice;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.huawei.hms.aaid.HmsInstanceId;

/**
 * The Huawei push channel, used on a Huawei ROM: its device token goes to the push service.
 */
public class GPushHuaweiPushManagerWrap {
    /**
     * The HMS app id of the manifest meta-data "com.huawei.hms.client.appid" ("appid=ID"); ""
     * when unset.
     */
    static String getHmsAppId(Context context) {
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            Object value = metaData == null ? null : metaData.get("com.huawei.hms.client.appid");
            return value == null ? "" : value.toString().replace("appid=", "");
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    static void init(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String token = HmsInstanceId.getInstance(context).getToken(getHmsAppId(context), "HCM");
                GPushInterface.receivedHuaweiPushDeviceToken(token);
            }
        }).start();
    }
}
