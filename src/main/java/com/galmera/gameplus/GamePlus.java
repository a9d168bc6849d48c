/*
 * Keeps one static list of third-party plug-ins, rebuilt by init from the comma-separated
 * Config.THIRD_SDKS, and passes each lifecycle call of the host activity to every plug-in in list
 * order. Config is only read here, so its values must be loaded before init; with the default
 * empty setting no plug-in is made. The last two methods pass straight on to the manifest channel
 * lookup and the account server.
 */
package com.galmera.gameplus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.galmera.gameplus.callback.HttpCallback;
import com.galmera.gameplus.config.Config;
import com.galmera.gameplus.impl.ServerApi;
import com.galmera.gameplus.login.ui.BindPhoneDialog;
import com.galmera.gameplus.sdk.HeadlineSdk;
import com.galmera.gameplus.sdk.Sdk;
import com.galmera.gameplus.utils.ManifestUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The login SDK's entry points, and its third-party plug-ins: those the settings name
 * (Config.THIRD_SDKS) are created and inited by init and hear the activity's lifecycle.
 */
public class GamePlus {
    /**
     * Shared by all methods; getSdks returns this list itself, so changes made through it reach
     * later lifecycle calls.
     */
    private static final List<Sdk> sdks = new ArrayList<Sdk>();

    public static void init(Activity activity) {
        // Cleared first so a second init drops the plug-ins of the first instead of holding them
        // twice.
        sdks.clear();
        // Example: " HeadlineSdk,Other" gives " HeadlineSdk" and "Other"; trimming makes the first
        // match, and the second is skipped.
        for (String name : Config.THIRD_SDKS.split(",")) {
            if (name.trim().equals("HeadlineSdk")) {
                Map<String, String> settings = new HashMap<String, String>();
                settings.put("third_app_id", Config.THIRD_APP_ID);
                Sdk sdk = new HeadlineSdk(name.trim());
                // Inited before it joins the list, so a plug-in whose init throws never gets
                // lifecycle calls.
                sdk.init(activity, settings);
                sdks.add(sdk);
            }
        }
    }

    public static List<Sdk> getSdks() {
        return sdks;
    }

    public static void onCreate(Activity activity) {
        each(sdk -> sdk.onCreate(activity));
    }

    public static void onStart(Activity activity) {
        each(sdk -> sdk.onStart(activity));
    }

    public static void onRestart(Activity activity) {
        each(sdk -> sdk.onRestart(activity));
    }

    public static void onResume(Activity activity) {
        each(sdk -> sdk.onResume(activity));
    }

    public static void onPause(Activity activity) {
        each(sdk -> sdk.onPause(activity));
    }

    public static void onStop(Activity activity) {
        each(sdk -> sdk.onStop(activity));
    }

    public static void onDestroy(Activity activity) {
        each(sdk -> sdk.onDestroy(activity));
    }

    public static void onNewIntent(Activity activity, Intent intent) {
        each(sdk -> sdk.onNewIntent(activity, intent));
    }

    private static void each(Consumer<Sdk> call) {
        for (Sdk sdk : sdks) {
            call.accept(sdk);
        }
    }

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
