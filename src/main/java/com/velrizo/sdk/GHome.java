/*
 * Singleton that the game's activity calls from its own lifecycle methods. create must come first:
 * it keeps the activity that onNewIntent uses later and starts Config, GLog and GamePlus in that
 * order. All other lifecycle calls go to GamePlus only. Activity results go to GShareInterface,
 * WeiboLogin and WXEntryThirdHandler, while permission results go to GShareInterface alone.
 */
package com.velrizo.sdk;

import android.app.Activity;
import android.content.Intent;

import com.galmera.gameplus.GamePlus;
import com.galmera.gameplus.config.Config;
import com.galmera.gameplus.login.thirdLogin.WeiboLogin;
import com.ralbelio.gshare.GShareInterface;
import com.tellanix.glog.GLog;
import com.velrizo.sdk.common.WXEntryThirdHandler;

/**
 * Joins the game's activity to the SDK parts: create starts them (the login SDK's settings, GLog,
 * the GamePlus plug-ins), and each lifecycle call, intent and result goes on to the parts that
 * need it.
 */
public class GHome {
    private static final GHome instance = new GHome();
    private Activity activity;

    public static GHome getInstance() {
        return instance;
    }

    public void create(Activity activity) {
        // onNewIntent passes this stored activity along, so the field stays null until create has
        // run.
        this.activity = activity;
        Config.init(activity);
        // GLog.init runs before the GamePlus calls, so GLog is ready for any event they record;
        // onEvent drops events sent before init.
        GLog.init(activity);
        GamePlus.init(activity);
        GamePlus.onCreate(activity);
    }

    public void start(Activity activity) {
        GamePlus.onStart(activity);
    }

    public void restart(Activity activity) {
        GamePlus.onRestart(activity);
    }

    public void resume(Activity activity) {
        GamePlus.onResume(activity);
    }

    public void pause(Activity activity) {
        GamePlus.onPause(activity);
    }

    public void stop(Activity activity) {
        GamePlus.onStop(activity);
    }

    public void destroy(Activity activity) {
        GamePlus.onDestroy(activity);
    }

    public void onNewIntent(Intent intent) {
        GamePlus.onNewIntent(activity, intent);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Every handler is given every result in turn, whatever the request code; each one has to
        // ignore the codes that are not its own.
        GShareInterface.onActivityResult(requestCode, resultCode, data);
        WeiboLogin.onActivityResult(activity, requestCode, resultCode, data);
        WXEntryThirdHandler.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        GShareInterface.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * No part needs the focus.
     */
    public void onWindowFocusChanged(Activity activity, boolean hasFocus) {
    }
}
