/*
 * Stand-in for the Weibo SDK's single sign-on (not served): authorize asks the Weibo app for a
 * result with request code 32973; the app answers RESULT_OK with the extra "access_token", or
 * with "error" and "error_code" when it failed; any other answer is a cancel.
 */
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.auth.WbConnectErrorMessage;

public class SsoHandler {
    public static final int REQUEST_CODE_SSO_AUTH = 32973;
    private final Activity m_activity;
    private WbAuthListener m_listener;

    public SsoHandler(Activity activity) {
        m_activity = activity;
    }

    public void authorize(WbAuthListener listener) {
        m_listener = listener;
        Intent intent = new Intent("com.sina.weibo.action.SSO_AUTHORIZE").setPackage("com.sina.weibo");
        intent.putExtra("appKey", WbSdk.getAuthInfo().getAppKey());
        m_activity.startActivityForResult(intent, REQUEST_CODE_SSO_AUTH);
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_SSO_AUTH || m_listener == null) {
            return;
        }
        if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra("access_token") != null) {
            m_listener.onSuccess(new Oauth2AccessToken(data.getStringExtra("access_token")));
        } else if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra("error") != null) {
            m_listener.onFailure(new WbConnectErrorMessage(data.getStringExtra("error_code"), data.getStringExtra("error")));
        } else {
            m_listener.cancel();
        }
    }
}
