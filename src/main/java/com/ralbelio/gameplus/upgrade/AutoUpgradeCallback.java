/*
 * Static bridge from the upgrade's worker threads to the game. The max value and the custom
 * callback are set up front. Each progress or result event is posted to the main looper. The
 * callback is read only when the post runs, so an event is skipped when no callback is set by
 * then.
 */
package com.ralbelio.gameplus.upgrade;

import android.os.Handler;
import android.os.Looper;

/**
 * Hands the upgrade's events to the game's custom callback on the main thread, with the download
 * progress scaled to the max value.
 */
public class AutoUpgradeCallback {
	private static int sm_nMaxValue = 100;
	private static GApkUpdateCustomCallback sm_customCallback;
	private static final Handler sm_mainHandler = new Handler(Looper.getMainLooper());

	public static void setMobileDownloadMaxValue(int maxValue) {
		sm_nMaxValue = maxValue;
	}

	public static void setCustomCallback(GApkUpdateCustomCallback callback) {
		sm_customCallback = callback;
	}

	static void onProgress(long downloaded, long total) {
		// Scaled on the calling thread: 5,000 of 10,000 bytes with max 100 gives 50, and an
		// unknown (-1) or zero total gives 0.
		final int progress = total > 0 ? (int) (downloaded * sm_nMaxValue / total) : 0;
		sm_mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (sm_customCallback != null) {
					sm_customCallback.onProgress(progress);
				}
			}
		});
	}

	static void onResult(final int result, final String message) {
		sm_mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (sm_customCallback != null) {
					sm_customCallback.onResult(result, message);
				}
			}
		});
	}
}
