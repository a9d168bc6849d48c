/*
 * GApkUpdateWithUI records the mobile download max value in AutoUpgradeCallback, then starts the
 * update through one shared UpgradeUtility; the custom-callback setter also routes to
 * AutoUpgradeCallback.
 */
package com.ralbelio.gameplus.upgrade;

import android.content.Context;

/**
 * 自动更新插件
 */

public class ApkUpdateWithUIInterface extends UtilityBase {
	
	private static UpgradeUtility upgradeutility = new UpgradeUtility();
	
	/**
	 * 自动更新插件
	 * 
	 * @param value
	 *            最大值的百分百
	 * @param context 主Activity*/
	
	public static void GApkUpdateWithUI(Context context, int value) {
		AutoUpgradeCallback.setMobileDownloadMaxValue(value);
		upgradeutility.GApkUpdate(context,value);
	}
	
	
	public void setUpgradeCustomCallback(GApkUpdateCustomCallback callback) {
		AutoUpgradeCallback.setCustomCallback(callback);
	}
}
