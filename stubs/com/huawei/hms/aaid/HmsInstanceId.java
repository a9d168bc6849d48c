/*
 * Stand-in for Huawei Mobile Services' instance id (a vendor's device service, absent here): the
 * device token for an app id, the same for each call.
 */
package com.huawei.hms.aaid;

import android.content.Context;

import java.util.UUID;

public class HmsInstanceId {
    private static final String DEVICE = UUID.randomUUID().toString();

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId();
    }

    public String getToken(String appId, String scope) {
        return "hw-" + appId + "-" + DEVICE;
    }
}
