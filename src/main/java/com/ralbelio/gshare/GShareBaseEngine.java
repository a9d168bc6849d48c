package com.ralbelio.gshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.ralbelio.gshare.listener.GShareListener;
import com.ralbelio.gshare.share_media.GShareBaseMedia;

/**
 * 分享引擎基类：onCreate runs with the platform config before every share.
 */
public abstract class GShareBaseEngine {
	public abstract void onCreate(Context context, GSharePlatformConfig.GSharePlatform platform);

	public abstract void share(Activity activity, GShareBaseMedia media, GShareListener listener);

	/**
	 * Results of the platform app; engines that get none ignore them.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public boolean isInstall() {
		return true;
	}
}
