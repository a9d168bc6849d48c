/*
 * Stand-in for the Weibo SDK's share handler (not served): hands the message to the Weibo app for
 * a result with request code 1; the app answers with the extras _weibo_resp_errcode (0 success,
 * 1 cancel, 2 failure) and _weibo_resp_errstr.
 */
package com.sina.weibo.sdk.share;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class WbShareHandler {
	private static final String WEIBO_PACKAGE = "com.sina.weibo";
	private final Activity m_activity;

	public WbShareHandler(Activity activity) {
		m_activity = activity;
	}

	/**
	 * false until WbSdk.install has given the app key.
	 */
	public boolean registerApp() {
		return WbSdk.getAuthInfo() != null;
	}

	public boolean isWbAppInstalled() {
		try {
			m_activity.getPackageManager().getPackageInfo(WEIBO_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public void shareMessage(WeiboMultiMessage message, boolean onlyClient) {
		Intent intent = new Intent(Intent.ACTION_SEND).setPackage(WEIBO_PACKAGE);
		intent.putExtra("_weibo_appkey", WbSdk.getAuthInfo().getAppKey());
		if (message.textObject != null) {
			intent.putExtra("_weibo_message_text", message.textObject.text);
		}
		if (message.imageObject != null) {
			intent.putExtra("_weibo_message_image", message.imageObject.imageData);
		}
		if (message.mediaObject != null) {
			intent.putExtra("_weibo_message_media_identify", message.mediaObject.identify);
			intent.putExtra("_weibo_message_media_title", message.mediaObject.title);
			intent.putExtra("_weibo_message_media_description", message.mediaObject.description);
			intent.putExtra("_weibo_message_media_url", message.mediaObject.actionUrl);
			intent.putExtra("_weibo_message_media_thumb", message.mediaObject.thumbData);
		}
		if (message.videoSourceObject != null) {
			intent.putExtra("_weibo_message_video", message.videoSourceObject.videoPath);
		}
		m_activity.startActivityForResult(intent, 1);
	}
}
