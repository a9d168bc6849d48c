package com.tellanix.glog;

import android.content.Context;

import com.tellanix.glog.util.Utils;

/**
 * Upload addresses, read by GLog.init from the manifest meta-data "glog_url". The error and ANR
 * prefixes get the app id appended.
 */
public class GLogConfig {
    public static String UPLOAD_URL;
    public static String UPLOAD_ERROR_URL_PREFIX;
    public static String UPLOAD_URL_ANR;

    static void load(Context context) {
        String base = Utils.getMetaData(context).getString("glog_url");
        UPLOAD_URL = base + "/upload";
        UPLOAD_ERROR_URL_PREFIX = base + "/error/";
        UPLOAD_URL_ANR = base + "/anr/";
    }
}
