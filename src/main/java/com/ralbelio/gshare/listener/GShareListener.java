/*
 * Callback interface a share engine uses to report when a share opens, completes, fails with a
 * message, or is cancelled, each tagged with its platform.
 */
package com.ralbelio.gshare.listener;

import com.ralbelio.gshare.GSharePlatformType;

/**
 * 分享结果回调
 * 
 *
 */
public interface GShareListener {
	void onComplete(GSharePlatformType platformType);
	void onError(GSharePlatformType platformType, String errMsg);
	void onCancel(GSharePlatformType platformType);
	void onOpen(GSharePlatformType platformType);
}
