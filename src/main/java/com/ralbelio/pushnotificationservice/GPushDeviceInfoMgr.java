package com.ralbelio.pushnotificationservice;

import android.content.Context;
import android.os.Build;

import com.tellanix.glog.model.DeviceInfo;

/**
 * The device: its ROM's push channel and its ids, read through the app's DeviceInfo.
 */
public class GPushDeviceInfoMgr {
    /**
     * 1 Xiaomi, 2 Huawei, 3 Meizu, else 0.
     */
    public static int getROMType() {
        String manufacturer = Build.MANUFACTURER;
        if ("Xiaomi".equalsIgnoreCase(manufacturer)) {
            return 1;
        } else if ("HUAWEI".equalsIgnoreCase(manufacturer)) {
            return 2;
        } else if ("Meizu".equalsIgnoreCase(manufacturer)) {
            return 3;
        }
        return 0;
    }

    public static String getImei(Context context) {
        return DeviceInfo.getImei(context);
    }

    public static String getAndroidID(Context context) {
        return DeviceInfo.getAndroidId(context);
    }

    /**
     * The IMEI and the Android ID joined by "-".
     */
    public static String getDeviceID(Context context) {
        return DeviceInfo.getDeviceId(context);
    }
}
