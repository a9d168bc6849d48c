/*
 * Stand-in for the Weibo SDK's app registration (not served).
 */
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class AuthInfo {
	private final String m_appKey;

	public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
		m_appKey = appKey;
	}

	public String getAppKey() {
		return m_appKey;
	}
}
