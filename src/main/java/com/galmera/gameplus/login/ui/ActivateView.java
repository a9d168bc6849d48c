/*
 * A login-dialog page where the user enters an activation code and submits it. show inflates the
 * layout into the shared login dialog and only then looks up and wires its views, so those lookups
 * depend on showView having run first. hasBack is fixed at construction and decides two things:
 * whether the back icon is visible, and whether the system Back key steps back. The close and
 * submit actions go through the LoginController singleton.
 */
package com.galmera.gameplus.login.ui;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galmera.gameplus.callback.ErrorCallback;
import com.galmera.gameplus.listener.NoFastClickListener;
import com.galmera.gameplus.login.LoginController;
import com.galmera.gameplus.uikit.BtnBgHelper;
import com.galmera.gameplus.uikit.UIKit;
import com.galmera.gameplus.utils.ResourceFinder;

public class ActivateView extends LoginView {

    private EditText activateEt;
    private boolean hasBack = false;

    public ActivateView(boolean hasBack) {
        this.hasBack = hasBack;
    }

    @Override
    public void onClickAndroidBack() {
        // Without hasBack, the Back key does nothing on this page.
        if (hasBack) {
            LoginController.getInstance().doBack();
        }
    }

    @Override
    public void show() {
        loginDialog.showView(ResourceFinder.getLayoutId(ctx, "gl_view_activate"));

        View ivBack = loginDialog.findViewById(ResourceFinder.getId(ctx, "iv_back"));
        ivBack.setOnClickListener(new NoFastClickListener() {
            @Override
            public void onNoFastClick(View v) {
                LoginController.getInstance().doBack();
            }
        });
        // INVISIBLE keeps the icon's layout space, and invisible views receive no clicks, so the
        // listener above only fires when hasBack is true.
        ivBack.setVisibility(hasBack ? View.VISIBLE : View.INVISIBLE);

        loginDialog.findViewById(ResourceFinder.getId(ctx, "iv_close")).setOnClickListener(new NoFastClickListener() {
            @Override
            public void onNoFastClick(View v) {
                LoginController.getInstance().doClose();
            }
        });
        // Kept in a field so the submit listener reads the text at click time, not at show time.
        activateEt = loginDialog.findViewById(ResourceFinder.getId(ctx, "et_input_activate"));
        TextView tvEnterGame = loginDialog.findViewById(ResourceFinder.getId(ctx, "tv_activate_enter_game"));
        BtnBgHelper.setBtnBg(activateEt, tvEnterGame);
        UIKit.initHint(loginDialog, activateEt, ResourceFinder.getAttrId(ctx, "gl_input_cue"));
        tvEnterGame.setOnClickListener(new NoFastClickListener() {
            @Override
            public void onNoFastClick(View v) {
                // The code is trimmed before submission, and the error callback passed here
                // ignores the code and message it receives.
                LoginController.getInstance().doActivate(ActivateView.this,
                        ctx,
                        activateEt.getText().toString().trim(),
                        new ErrorCallback() {
                            @Override
                            public void callback(int code, String msg) {
                            }
                        });
            }
        });
    }

    @Override
    public String getPageName() {
        // Replaces BaseView's default of the class name with a fixed Chinese label meaning
        // "activation code".
        return "激活码";
    }
}
