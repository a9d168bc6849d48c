package com.ralbelio.gshare;

/**
 * 分享平台类型
 */
public enum GSharePlatformType {
	WEIXIN_PLATFORM,
	WEIXIN_CIRCLE_PLATFORM,
	QQ_PLATFORM,
	QZONE_PLATFORM,
	SINA_WB_PLATFORM,
	/**
	 * Lets the user pick the platform in the share dialog.
	 */
	SDK_CHOOSE_PLATFORM
}
