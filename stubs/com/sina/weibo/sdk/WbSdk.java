/*
 * Stand-in for the Weibo SDK (not served): keeps the app's auth info for the share handler.
 */
package com.sina.weibo.sdk;

import android.content.Context;

import com.sina.weibo.sdk.auth.AuthInfo;

public class WbSdk {
	private static AuthInfo sm_authInfo;

	public static void install(Context context, AuthInfo authInfo) {
		sm_authInfo = authInfo;
	}

	public static AuthInfo getAuthInfo() {
		return sm_authInfo;
	}
}
