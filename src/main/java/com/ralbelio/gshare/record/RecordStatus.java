package com.ralbelio.gshare.record;

/**
 * 录屏状态; getRecordStatus reports the ordinal.
 */
public enum RecordStatus {
	IDLE,
	RECORDING,
	STOPRECORDING
}
