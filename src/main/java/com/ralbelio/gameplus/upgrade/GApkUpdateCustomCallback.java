package com.ralbelio.gameplus.upgrade;

/**
 * The game's receiver of the upgrade's progress and results, on the main thread.
 */
public interface GApkUpdateCustomCallback {
	int RESULT_NO_NEW_VERSION = 0;
	int RESULT_INSTALL_STARTED = 1;
	int RESULT_DECLINED = 2;
	int RESULT_CHECK_FAILED = -1;
	int RESULT_DOWNLOAD_FAILED = -2;
	int RESULT_INSTALL_NOT_ALLOWED = -3;

	/**
	 * Download progress from 0 to the max value given to GApkUpdateWithUI.
	 */
	void onProgress(int progress);

	void onResult(int result, String message);
}
