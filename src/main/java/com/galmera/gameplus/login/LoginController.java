package com.galmera.gameplus.login;

import android.app.Activity;
import android.content.Context;

import com.galmera.gameplus.callback.ErrorCallback;
import com.galmera.gameplus.callback.HttpCallback;
import com.galmera.gameplus.callback.ResultCallback;
import com.galmera.gameplus.impl.ServerApi;
import com.galmera.gameplus.login.thirdLogin.WeiboLogin;
import com.galmera.gameplus.login.ui.ActivateView;
import com.galmera.gameplus.login.ui.BindPhoneView;
import com.galmera.gameplus.login.ui.LoginView;
import com.galmera.gameplus.utils.PhoneStrUtil;
import com.galmera.gameplus.utils.SharedPreferencesUtil;
import com.galmera.gameplus.utils.ToastUtil;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Runs the login: a third-party login through the account server, then the views the account
 * still needs in a LoginDialog (activation, then binding a phone unless the user refused it
 * lately), then the result to the game's callback: 0 logged in, 1 closed, else the server's code.
 */
public class LoginController {
    private static final LoginController instance = new LoginController();

    private Activity activity;
    private LoginDialog loginDialog;
    private LoginView currentView;
    private final Deque<LoginView> history = new ArrayDeque<LoginView>();
    private final Deque<LoginView> pending = new ArrayDeque<LoginView>();
    private String inputPhoneStr;
    private ResultCallback loginCallback;

    public static LoginController getInstance() {
        return instance;
    }

    /**
     * The game's callback for the end of a login, set before the login starts.
     */
    public void setLoginCallback(ResultCallback callback) {
        loginCallback = callback;
    }

    public void doThirdLogin(WeiboLogin weiboLogin, Context context, String token, String type, ResultCallback callback) {
        if (callback != null) {
            loginCallback = callback;
        }
        final Activity act = (Activity) context;
        ServerApi.thirdLogin(weiboLogin, act, token, type, new HttpCallback() {
            @Override
            public void callback(int code, String msg, Map<?, ?> data) {
                if (code != 0) {
                    ToastUtil.showMessage(act, msg);
                    report(code, msg);
                    return;
                }
                LoginData.save(act, data);
                LoginData login = LoginData.getLoginInfo(act);
                pending.clear();
                if (login.needActivate) {
                    pending.add(new ActivateView(false));
                }
                if (login.bindPhone.isEmpty() && !refusedBindPhone(act, login.userId)) {
                    pending.add(new BindPhoneView(act, ""));
                }
                activity = act;
                goOn();
            }
        });
    }

    /**
     * Whether the user refused to bind a phone with "no remind" checked, fewer than the server's
     * refuse days ago.
     */
    private static boolean refusedBindPhone(Activity act, String userId) {
        boolean noRemind = SharedPreferencesUtil.getSharedPreferencesValue(act, userId + "isCheckRefuse", false);
        long refusedAt = SharedPreferencesUtil.getSharedPreferencesValue(act, userId, 0L);
        int days = SharedPreferencesUtil.getSharedPreferencesValue(act, "KEY_THIRD_BIND_PHONE_REFUSE_DAYS", 0);
        return noRemind && System.currentTimeMillis() - refusedAt < TimeUnit.DAYS.toMillis(days);
    }

    /**
     * Shows the view in the login dialog; the view shown before it is where back returns to.
     */
    public void showView(Activity act, LoginView view) {
        if (loginDialog == null || activity != act) {
            loginDialog = new LoginDialog(act);
            activity = act;
        }
        if (currentView != null) {
            currentView.hide();
            history.push(currentView);
        }
        currentView = view;
        view.init(act, loginDialog);
        view.show();
        if (!loginDialog.isShowing()) {
            loginDialog.show();
        }
    }

    /** The next view the login needs, or its end. */
    private void goOn() {
        LoginView next = pending.poll();
        if (next != null) {
            showView(activity, next);
            return;
        }
        if (loginDialog != null) {
            loginDialog.dismiss();
        }
        report(0, "登录成功");
    }

    private void report(int code, String msg) {
        if (loginCallback != null) {
            Map<String, String> data = new HashMap<String, String>();
            data.put("user_id", getLoginUserId());
            loginCallback.callback(code, msg, data);
        }
    }

    public void onClickAndroidBack() {
        if (currentView != null) {
            currentView.onClickAndroidBack();
        }
    }

    public void doBack() {
        if (history.isEmpty()) {
            return;
        }
        currentView.hide();
        currentView = history.pop();
        currentView.show();
    }

    public void doClose() {
        if (currentView != null) {
            currentView.hide();
        }
        currentView = null;
        history.clear();
        pending.clear();
        if (loginDialog != null) {
            loginDialog.dismiss();
        }
        report(1, "登录取消");
    }

    public void doCloseView() {
        if (currentView != null) {
            currentView.hide();
        }
        currentView = null;
        history.clear();
        goOn();
    }

    public void doActivate(LoginView view, final Activity act, String code, final ErrorCallback callback) {
        ServerApi.activate(view, act, code, new HttpCallback() {
            @Override
            public void callback(int resultCode, String msg, Map<?, ?> data) {
                if (resultCode == 0) {
                    LoginData.setActivated(act);
                    doCloseView();
                } else {
                    ToastUtil.showMessage(act, msg);
                }
                callback.callback(resultCode, msg);
            }
        });
    }

    public void doThirdBindPhone(LoginView view, final Activity act, final String phone, String code, final ErrorCallback callback) {
        ServerApi.thirdAccountBindPhone(view, act, phone, code, new HttpCallback() {
            @Override
            public void callback(int resultCode, String msg, Map<?, ?> data) {
                if (resultCode == 0) {
                    LoginData.setBindPhone(act, phone);
                    ToastUtil.showMessage(act, "绑定成功");
                    doCloseView();
                } else {
                    ToastUtil.showMessage(act, msg);
                }
                callback.callback(resultCode, msg);
            }
        });
    }

    /**
     * Asks the account server to send a code to the phone, by SMS or by a voice call.
     */
    public void doClickSendSms(Object caller, Activity act, String phone, String type, boolean voice, final ErrorCallback callback) {
        ServerApi.sendCode(caller, act, phone, type, voice, new HttpCallback() {
            @Override
            public void callback(int code, String msg, Map<?, ?> data) {
                callback.callback(code, msg);
            }
        });
    }

    /**
     * The phone a code was last asked for, as "countrycode-number".
     */
    public void setInputPhoneStr(String phoneStr) {
        inputPhoneStr = phoneStr;
    }

    /**
     * The number as the account server took it when the code was sent to it.
     */
    public String getRequestPhone(String phone) {
        if (inputPhoneStr != null && inputPhoneStr.endsWith("-" + phone)) {
            return PhoneStrUtil.getPhoneStr(inputPhoneStr.substring(0, inputPhoneStr.length() - phone.length() - 1), phone);
        }
        return phone;
    }

    public String getLoginUserId() {
        LoginData login = activity == null ? null : LoginData.getLoginInfo(activity);
        return login == null ? "" : login.userId;
    }
}
