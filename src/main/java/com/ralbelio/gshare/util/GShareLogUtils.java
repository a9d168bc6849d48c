/*
 * Logs errors under the tag GShare, the same tag GShareBaseUtility.doLogger uses at info level.
 */
package com.ralbelio.gshare.util;

import android.util.Log;

public class GShareLogUtils {
	public static void e(String msg) {
		Log.e("GShare", msg);
	}
}
