package com.ralbelio.pushnotificationservice;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.ralbelio.gshare.util.GShareBaseUtility;

public class GPushBaseUtility {
    public static void doPushServiceLogger(String msg) {
        Log.i(GPushInterface.TAG, msg);
    }

    /**
     * The body of a 200 answer to a GET of the url; null on any failure.
     */
    public static String downloadTxtFile(String url) {
        return GShareBaseUtility.downloadTxtFile(url);
    }

    public static String getAppVersion(Context context) {
        return GShareBaseUtility.getLocalVersionName(context);
    }

    /**
     * Whether id names a resource of the type ("layout", "id", "drawable", "raw") in the app.
     */
    public static boolean isIdInResources(Context context, String type, int id) {
        try {
            return type.equals(context.getResources().getResourceTypeName(id));
        } catch (Resources.NotFoundException e) {
            return false;
        }
    }

    public static boolean isAlpha(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }

    public static boolean isChineseChar(char c) {
        return c >= '\u4e00' && c <= '\u9fa5';
    }

    public static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }
}
