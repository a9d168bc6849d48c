package com.galmera.gameplus.config;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The login SDK's settings, read by init from the manifest meta-data.
 */
public class Config {
    public static String WEIXIN_APPID = "";
    public static String WEIBO_APPKEY = "";
    public static String WEIBO_REDIRECTURL = "";
    /** Seconds between two SMS code requests. */
    public static int SMS_WAIT_TIME = 60;
    public static String DEVICE_OAID = "";
    public static String ACCOUNT_SERVER_URL = "";
    /** The third-party plug-ins to start, comma-separated, such as "HeadlineSdk". */
    public static String THIRD_SDKS = "";
    public static String THIRD_APP_ID = "";

    public static void init(Context context) {
        Bundle metaData;
        try {
            metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        WEIXIN_APPID = text(metaData, "weixin_appid");
        WEIBO_APPKEY = text(metaData, "weibo_appkey");
        WEIBO_REDIRECTURL = text(metaData, "weibo_redirect_url");
        SMS_WAIT_TIME = metaData.getInt("sms_wait_time", 60);
        DEVICE_OAID = text(metaData, "device_oaid");
        ACCOUNT_SERVER_URL = text(metaData, "account_server_url");
        THIRD_SDKS = text(metaData, "gameplus_sdks");
        THIRD_APP_ID = text(metaData, "third_app_id");
    }

    private static String text(Bundle metaData, String key) {
        Object value = metaData.get(key);
        return value == null ? "" : value.toString();
    }
}
