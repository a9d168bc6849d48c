/*
 * Reports the start and the end of a screen recording; a finished one gives its video path.
 */
package com.ralbelio.gshare.listener;

/**
 * 录屏结果回调
 */
public interface GShareRecordListener {
	void onStartRecordSuccess();
	void onStartRecordFailed(String errorMsg);
	void onEndRecordSuccess(String videoPath);
	void onEndRecordFailed(String errorMsg);
}
