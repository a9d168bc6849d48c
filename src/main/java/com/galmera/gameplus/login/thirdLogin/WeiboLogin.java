/*
 * Runs Weibo single sign-on and hands the resulting access token to LoginController for a
 * third-party login. startLogin registers the app's Weibo credentials with the SDK, creates an
 * SsoHandler kept in a static field, and starts authorization with the inner listener. The host
 * activity must forward its onActivityResult to the static method here, which delivers the result
 * to that handler and then drops it. Success forwards the token string, while cancel and failure
 * are only logged.
 */
package com.galmera.gameplus.login.thirdLogin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.galmera.gameplus.config.Config;
import com.galmera.gameplus.login.LoginController;
import com.galmera.gameplus.utils.log.Log;
import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.auth.WbConnectErrorMessage;
import com.sina.weibo.sdk.auth.sso.SsoHandler;

public class WeiboLogin {
    private static final String TAG = "WeiboLogin";
    private LoginController loginController;
    /**
     * Static so that the activity result, which arrives without a WeiboLogin instance, can reach
     * the handler from the latest startLogin call.
     */
    public static SsoHandler mSsoHandler;
    /**
     * 封装了 "access_token"，"expires_in"，"refresh_token"，并提供了他们的管理功能
     */
    private Oauth2AccessToken mAccessToken;
    private Context context;

    public WeiboLogin(Context context, LoginController loginController) {
        this.context = context;
        this.loginController = loginController;
    }

    public void startLogin() {
        Log.debug(TAG, Config.WEIBO_REDIRECTURL);
        WbSdk.install(context, new AuthInfo(
                context,
                Config.WEIBO_APPKEY,
                Config.WEIBO_REDIRECTURL.replaceAll("\\\\", ""),
                "all"));

        // The context given to the constructor must be an Activity, or this cast throws
        // ClassCastException.
        mSsoHandler = new SsoHandler((Activity) context);
        mSsoHandler.authorize(new SelfWbAuthListener());
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
        if (mSsoHandler != null) {
            mSsoHandler.authorizeCallBack(requestCode, resultCode, intent);
            // Cleared after one delivery, so a later result that arrives without a new startLogin
            // is ignored.
            mSsoHandler = null;
        }
    }

    private class SelfWbAuthListener implements WbAuthListener {

        @Override
        public void onSuccess(Oauth2AccessToken token) {
            Log.debug(TAG, "com.sina.weibo.sdk.auth.WbAuthListener onSuccess");
            loginController.doThirdLogin(WeiboLogin.this, context, token.getToken(), "302", null);
        }

        @Override
        public void cancel() {
            Log.debug(TAG, "com.sina.weibo.sdk.auth.WbAuthListener cancel");
        }

        @Override
        public void onFailure(WbConnectErrorMessage wbConnectErrorMessage) {
            Log.debug(TAG, "com.sina.weibo.sdk.auth.WbAuthListener onFailure");
        }
    }

}
