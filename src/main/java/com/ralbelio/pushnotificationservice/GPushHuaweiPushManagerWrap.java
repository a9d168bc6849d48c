package com.ralbelio.pushnotificationservice;

import android.content.Context;
import com.huawei.hms.aaid.HmsInstanceId;
import com.tellanix.glog.util.Utils;

/**
 * The Huawei push channel, used on a Huawei ROM: its device token goes to the push service.
 */
public class GPushHuaweiPushManagerWrap {
    /**
     * The HMS app id of the manifest meta-data "com.huawei.hms.client.appid" ("appid=ID"); ""
     * when unset.
     */
    static String getHmsAppId(Context context) {
        return Utils.getMetaDataText(context, "com.huawei.hms.client.appid").replace("appid=", "");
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
