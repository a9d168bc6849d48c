package com.galmera.gameplus.login;

import android.app.Activity;

import com.galmera.gameplus.dialog.BaseDialog;
import com.galmera.gameplus.utils.ResourceFinder;

/**
 * The dialog the login views show in, one layout at a time. Back goes to the current view.
 */
public class LoginDialog extends BaseDialog {
    public LoginDialog(Activity activity) {
        super(activity, ResourceFinder.getStyleId(activity, "gl_app_theme_light"));
        setCanceledOnTouchOutside(false);
    }

    public void showView(int layoutId) {
        setContentView(layoutId);
    }

    @Override
    public void onBackPressed() {
        LoginController.getInstance().onClickAndroidBack();
    }
}
