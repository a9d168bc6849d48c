/*
 * Abstract base for login-dialog pages. Subclasses supply init with the activity and dialog, while
 * show and hide report page entry and exit under getPageName, which defaults to the runtime class
 * name.
 */
package com.galmera.gameplus.login.ui;

import android.app.Activity;

import com.galmera.gameplus.login.LoginDialog;
import com.tellanix.glog.GLog;
import com.sqo.eventcollection.EventLog;

abstract class BaseView {

    public BaseView() {
    }

    public abstract void init(Activity act, LoginDialog loginDialog);

    public void show() {
        EventLog.onPageIn(getPageName());
    }

    public String getPageName() {
        Class<?> cls = getClass();
        return cls != null ? cls.getName() : "";
    }

    public void hide() {
        GLog.onPageEnd(getPageName());
    }

}
