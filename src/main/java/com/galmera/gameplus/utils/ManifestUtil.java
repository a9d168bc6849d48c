package com.galmera.gameplus.utils;

import android.content.Context;

import com.ralbelio.gshare.util.GShareBaseUtility;

public class ManifestUtil {
    /**
     * The app's channel, the manifest meta-data "channel_id".
     */
    public static String getApplicationChannel(Context context) {
        return GShareBaseUtility.getChannelID(context);
    }
}
