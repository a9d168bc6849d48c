package com.galmera.gameplus.dialog;

import android.app.Activity;
import android.app.Dialog;

/**
 * The base of the login SDK's dialogs, in one of its themes.
 */
public class BaseDialog extends Dialog {
    public BaseDialog(Activity activity, int theme) {
        super(activity, theme);
    }
}
