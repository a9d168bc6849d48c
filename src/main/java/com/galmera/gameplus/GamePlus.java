package com.galmera.gameplus;

import android.app.Activity;
import android.content.Context;

import com.galmera.gameplus.callback.HttpCallback;
import com.galmera.gameplus.impl.ServerApi;
import com.galmera.gameplus.login.ui.BindPhoneDialog;
import com.galmera.gameplus.utils.ManifestUtil;

/**
 * The login SDK's entry points.
 */
public class GamePlus {
    /**
     * The app's CPS sub-channel: its channel.
     */
    public static String getCPSChildChannelCode(Context context) {
        return ManifestUtil.getApplicationChannel(context);
    }

    /**
     * Binds the phone to the logged-in third-party account with the code sent to it.
     */
    public static void changeThirdBindPhone(BindPhoneDialog dialog, Activity activity, String phone, String code, HttpCallback callback) {
        ServerApi.thirdAccountBindPhone(dialog, activity, phone, code, callback);
    }
}
