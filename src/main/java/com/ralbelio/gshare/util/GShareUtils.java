package com.ralbelio.gshare.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

public class GShareUtils {
	/**
	 * Whether the component's activity is installed; with an empty class name, whether its
	 * package is.
	 */
	public static boolean isInstalled(Context context, ComponentName componentName) {
		PackageManager packageManager = context.getPackageManager();
		try {
			if (TextUtils.isEmpty(componentName.getClassName())) {
				packageManager.getPackageInfo(componentName.getPackageName(), 0);
			} else {
				packageManager.getActivityInfo(componentName, 0);
			}
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Compares dotted versions part by part, a missing part counting as 0: -1, 0 or 1. For
	 * example "15" against "11.0" gives 1 and "11" against "11.0" gives 0.
	 */
	public static int compareVersion(String version1, String version2) {
		String[] parts1 = version1.split("\\.");
		String[] parts2 = version2.split("\\.");
		for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
			int part1 = i < parts1.length ? Integer.parseInt(parts1[i]) : 0;
			int part2 = i < parts2.length ? Integer.parseInt(parts2[i]) : 0;
			if (part1 != part2) {
				return part1 < part2 ? -1 : 1;
			}
		}
		return 0;
	}
}
