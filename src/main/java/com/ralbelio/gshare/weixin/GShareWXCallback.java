package com.ralbelio.gshare.weixin;

import android.app.Activity;

import com.ralbelio.gshare.GShareInterface;
import com.ralbelio.gshare.GSharePlatformType;

/**
 * 微信回调处理：hands the WeChat entry activity's intent to the WeChat engines, whose handler
 * keeps only the reply to its own last request, then finishes the activity.
 */
public class GShareWXCallback {
	public void onCreate(Activity activity) {
		handleIntent(activity);
	}

	public void onNewIntent(Activity activity) {
		handleIntent(activity);
	}

	private void handleIntent(Activity activity) {
		for (GSharePlatformType platformType : new GSharePlatformType[] {GSharePlatformType.WEIXIN_PLATFORM, GSharePlatformType.WEIXIN_CIRCLE_PLATFORM}) {
			GShareWXEngine engine = (GShareWXEngine) GShareInterface.getShareEngine(platformType);
			if (engine.getWXApi() != null) {
				engine.getWXApi().handleIntent(activity.getIntent(), engine.getWXEventHandler());
			}
		}
		activity.finish();
	}
}
