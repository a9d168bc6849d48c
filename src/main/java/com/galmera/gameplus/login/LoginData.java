package com.galmera.gameplus.login;

import android.content.Context;

import com.galmera.gameplus.utils.SharedPreferencesUtil;

import java.util.Map;

/**
 * The logged-in account, kept in the SDK's stored values: its user id, bound phone ("gl_bindphone",
 * empty when none) and whether it still needs activation; with it the server's refuse days and
 * skip-bind values that BindPhoneView reads.
 */
public class LoginData {
    public final String userId;
    public final String bindPhone;
    public final boolean needActivate;

    private LoginData(String userId, String bindPhone, boolean needActivate) {
        this.userId = userId;
        this.bindPhone = bindPhone;
        this.needActivate = needActivate;
    }

    /**
     * null until a login is saved.
     */
    public static LoginData getLoginInfo(Context context) {
        String userId = SharedPreferencesUtil.getSharedPreferencesValue(context, "gl_login_user_id", (String) null);
        if (userId == null) {
            return null;
        }
        return new LoginData(userId, SharedPreferencesUtil.getSharedPreferencesValue(context, "gl_bindphone", ""),
                SharedPreferencesUtil.getSharedPreferencesValue(context, "gl_need_activate", false));
    }

    /**
     * Saves the account server's login data: user_id, bind_phone, need_activate, refuse_days,
     * skip_bind.
     */
    static void save(Context context, Map<?, ?> data) {
        SharedPreferencesUtil.setSharedPreferences(context, "gl_login_user_id", String.valueOf(data.get("user_id")));
        SharedPreferencesUtil.setSharedPreferences(context, "gl_bindphone", String.valueOf(data.get("bind_phone")));
        SharedPreferencesUtil.setSharedPreferences(context, "gl_need_activate", Boolean.TRUE.equals(data.get("need_activate")));
        SharedPreferencesUtil.setSharedPreferences(context, "KEY_THIRD_BIND_PHONE_REFUSE_DAYS", ((Number) data.get("refuse_days")).intValue());
        SharedPreferencesUtil.setSharedPreferences(context, "KEY_LOGIN_SKIP_BIND", ((Number) data.get("skip_bind")).intValue());
    }

    static void setActivated(Context context) {
        SharedPreferencesUtil.setSharedPreferences(context, "gl_need_activate", false);
    }

    static void setBindPhone(Context context, String phone) {
        SharedPreferencesUtil.setSharedPreferences(context, "gl_bindphone", phone);
    }
}
