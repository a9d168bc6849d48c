/*
 * Stand-in for the ByteDance AppLog SDK (an ad attribution service, absent here): it keeps what
 * would be reported, in order, as "name key=value ..." lines that events() returns.
 */
package com.bytedance.applog;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AppLog {
    private static final List<String> sm_events = new ArrayList<String>();

    public static void init(Application application, InitConfig config) {
        report("init", "appId=" + config.appId + " channel=" + config.channel + " play=" + config.enablePlay);
    }

    public static void onResume(Context context) {
        report("onResume", "");
    }

    public static void onPause(Context context) {
        report("onPause", "");
    }

    public static void setUserUniqueID(String id) {
        report("setUserUniqueID", "id=" + id);
    }

    static synchronized void report(String name, String fields) {
        sm_events.add((name + " " + fields).trim());
    }

    /**
     * What was reported, oldest first; the reported list is emptied.
     */
    public static synchronized List<String> events() {
        List<String> events = new ArrayList<String>(sm_events);
        sm_events.clear();
        return events;
    }
}
