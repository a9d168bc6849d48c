/*
 * Records a page_in event for the named page through GLog.
 */
package com.sqo.eventcollection;

import com.tellanix.glog.GLog;

public class EventLog {
    public static void onPageIn(String pageName) {
        GLog.onEvent("page_in", GLog.pageParams(pageName));
    }
}
