package com.galmera.gameplus.config;

import android.content.Context;

import com.tellanix.glog.util.Utils;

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
        WEIXIN_APPID = Utils.getMetaDataText(context, "weixin_appid");
        WEIBO_APPKEY = Utils.getMetaDataText(context, "weibo_appkey");
        WEIBO_REDIRECTURL = Utils.getMetaDataText(context, "weibo_redirect_url");
        SMS_WAIT_TIME = Utils.getMetaData(context).getInt("sms_wait_time", 60);
        DEVICE_OAID = Utils.getMetaDataText(context, "device_oaid");
        ACCOUNT_SERVER_URL = Utils.getMetaDataText(context, "account_server_url");
        THIRD_SDKS = Utils.getMetaDataText(context, "gameplus_sdks");
        THIRD_APP_ID = Utils.getMetaDataText(context, "third_app_id");
    }
}
