package com.galmera.gameplus.login.ui;

import android.app.Activity;

import com.galmera.gameplus.login.LoginDialog;

/**
 * A page of the login dialog.
 */
public abstract class LoginView extends BaseView {
    protected Activity ctx;
    protected LoginDialog loginDialog;

    @Override
    public void init(Activity act, LoginDialog loginDialog) {
        this.ctx = act;
        this.loginDialog = loginDialog;
    }

    /**
     * Android's back key on this page.
     */
    public abstract void onClickAndroidBack();
}
