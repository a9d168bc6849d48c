/*
 * Sets out what every third-party plug-in must do: one abstract method per game event (init, pay,
 * order checkout, register, role creation and level, server entry, login), one per activity
 * lifecycle step, and one for the application's creation. Each event gets the activity and the raw
 * string map the caller passes on. The only behaviour this base gives is setUserID, which fills
 * the shared userID field. Subclasses hold the rest of the state, isSDKInit included.
 */
package com.galmera.gameplus.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.util.Map;

/**
 * A third-party plug-in of the SDK: it is inited with its settings, hears the game's events and
 * the activity's lifecycle.
 */
public abstract class Sdk {
    /** Whether init succeeded; the events report nothing until it did. */
    protected boolean isSDKInit = false;
    /**
     * Null until setUserID is called; nothing in this base reads it.
     */
    protected String userID;

    public abstract String getConfigTypeName();

    public abstract void init(Activity context, Map<String, String> data);

    public abstract void pay(Activity context, Map<String, String> data);

    public abstract void checkOutOrder(Activity context, Map<String, String> data);

    public abstract void register(Activity context, Map<String, String> data);

    public abstract void createRole(Activity context, Map<String, String> data);

    public abstract void updateRoleLevel(Activity context, Map<String, String> data);

    public abstract void enterServer(Activity context, Map<String, String> data);

    public abstract void login(Activity context, Map<String, String> data);

    /**
     * Only stores the id; the activity is not used here, so an override that still wants userID
     * filled has to call super.
     */
    public void setUserID(Activity context, String userID) {
        this.userID = userID;
    }

    public abstract void onNewIntent(Activity context, Intent intent);

    public abstract void onCreate(Activity context);

    public abstract void onStart(Activity context);

    public abstract void onResume(Activity context);

    public abstract void onPause(Activity context);

    public abstract void onStop(Activity context);

    public abstract void onRestart(Activity context);

    public abstract void onDestroy(Activity context);

    /**
     * Takes a plain Context and the Application, not an Activity, unlike every other callback
     * here.
     */
    public abstract void onApplicationCreate(Context context, Application application);
}
