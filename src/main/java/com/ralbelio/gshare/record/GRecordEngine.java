/*
 * Drives screen recording through static state shared by all its methods, so one recording session
 * exists per process. initRecordService must run first: it starts and binds RecordService and,
 * once the service connects, configures it from the high-quality camcorder profile and the screen
 * density. startRecord requests any missing storage or audio permission, and the host activity
 * must forward onRequestPermissionsResult and onActivityResult, which lead to the screen capture
 * prompt and then start recording. stopRecord ends it and reports the file path, and doRecordShare
 * lets the user send that file to the Weixin or QQ platform.
 */
package com.ralbelio.gshare.record;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.CamcorderProfile;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ralbelio.gshare.GShareInterface;
import com.ralbelio.gshare.GSharePlatformType;
import com.ralbelio.gshare.listener.GShareListener;
import com.ralbelio.gshare.listener.GShareRecordListener;
import com.ralbelio.gshare.share_media.GShareSystemPrimalVideoMedia;

/**
 * 录屏功能，需要WRITE_EXTERNAL_STORAGE权限，RECORD_AUDIO权限
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class GRecordEngine {
	private static final String TAG = "GRecordEngine";

	/**
	 * Null until initRecordService sets IDLE. getRecordStatus returns its ordinal, so the order of
	 * the RecordStatus constants is what callers see.
	 */
	static RecordStatus mStatus;

	/**
	 * Request codes that let the two result callbacks pick out this engine's requests; a request
	 * for both permissions at once uses 14405 instead.
	 */
	private static final int RECORD_REQUEST_CODE = 7201;
	private static final int STORAGE_REQUEST_CODE = 7202;
	private static final int AUDIO_REQUEST_CODE = 7203;

	/**
	 * recordService stays null until the service connects, and startRecord, stopRecord and
	 * getRecordFilePath all call it directly.
	 */
	static MediaProjection mediaProjection;
	static MediaProjectionManager mediaManager;
	static RecordService recordService;

	static Context mcontext;
	static Activity mActivity;
	static ServiceConnection mConnection;
	static GShareRecordListener mListener;

	public GRecordEngine() {
	}

	/**
	 * Returns 0 when bindService succeeds, -1 below Lollipop, -2 if starting the service or
	 * getting the projection manager throws, -3 with no application context, and -4 if bindService
	 * returns false. The service is both started and bound, so as a started service it keeps
	 * running after an unbind.
	 */
	public static int initRecordService(Activity activity) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			Log.w(TAG, "initRecordService failed! current SDK version :  " + Build.VERSION.SDK_INT);
			return -1;
		}
		try {
			mActivity = activity;
			mcontext = mActivity.getApplicationContext();
			Intent intent = new Intent(mcontext, RecordService.class);
			mcontext.startService(intent);
			// 获取媒体投影对象管理实例
			mediaManager = (MediaProjectionManager) mActivity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
			mStatus = RecordStatus.IDLE;
		} catch (Exception e) {
			Log.e(TAG, "initRecordService failed: " + e.getMessage());
			return -2;
		}

		if (mcontext == null) {
			Log.e(TAG, "initRecordService param null!");
			return -3;
		}

		mConnection = new ServiceConnection() {

			@Override
			public void onServiceDisconnected(ComponentName name) {

			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// Runs asynchronously after the bind. The recorder size comes from the
				// high-quality camcorder profile, not the screen; the display metrics supply only
				// the density, e.g. a 1920x1080 profile on a 440 dpi screen gives setConfig(1920,
				// 1080, 440).
				DisplayMetrics metrics = new DisplayMetrics();
				mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
				recordService = ((RecordService.RecordBinder) service).getRecordService();
				recordService.setContext(mcontext);
				CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
				recordService.setConfig(profile.videoFrameWidth, profile.videoFrameHeight, metrics.densityDpi);
			}
		};

		Intent intent = new Intent(mActivity, RecordService.class);
		boolean ret = mActivity.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		Log.i(TAG, "initRecordService bind ret: " + ret);
		return ret ? 0 : -4;
	}

	/**
	 * Exposed so the caller can unbind with the same connection object.
	 */
	public static ServiceConnection getMConnection() {
		return mConnection;
	}

	// 简单录屏模式
	public static void startRecord(GShareRecordListener listener) {

		// The listener is kept for every later start, stop and permission callback. With both
		// permissions held it goes straight to doStartRecord; otherwise it requests only the
		// missing ones, and the flow resumes in onRequestPermissionsResult.
		mListener = listener;

		boolean hasStorage = ContextCompat.checkSelfPermission(mActivity,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

		boolean hasAudio = ContextCompat.checkSelfPermission(mActivity,
				Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;

		// 已经有存储权限又有录音权限
		if (hasStorage && hasAudio) {
			doStartRecord();
		} else { // 没有存储权限里没有录音权限
			// Both missing gives one request with code 14405; exactly one missing gives a request
			// with STORAGE_REQUEST_CODE or AUDIO_REQUEST_CODE.
			if (!hasStorage && !hasAudio) {
				// 同时请求这两个权限
				ActivityCompat.requestPermissions(mActivity,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
								Manifest.permission.RECORD_AUDIO}, 14405);
			} else { // 之只有录音，没存储
				if (!hasStorage && hasAudio) {
					ActivityCompat.requestPermissions(mActivity,
							new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
							STORAGE_REQUEST_CODE);
				} else { // 仅仅缺录音权限
					if (hasStorage && !hasAudio) {
						ActivityCompat.requestPermissions(mActivity,
								new String[]{Manifest.permission.RECORD_AUDIO},
								AUDIO_REQUEST_CODE);
					}
				}
			}
		}
	}

	// 录屏权限授权成功,可以开始录屏
	private static void doStartRecord() {
		// 如果当前正在录屏
		if (recordService.isRunning()) {
			// If a recording is running, this call stops it instead of starting a new one, and
			// the listener hears of its end.
			stopRecord();
		} else {
			// 如果当前没有屏幕录制，先启动媒体投影服务获取权限
			Intent captureIntent = mediaManager.createScreenCaptureIntent();
			// The user's answer to the capture prompt returns through onActivityResult with
			// RECORD_REQUEST_CODE.
			mActivity.startActivityForResult(captureIntent, RECORD_REQUEST_CODE);
		}
	}

	//自定义录屏
	private static void startCustomRecord(int width, int height, String binRate, String dirPath,
										  GShareRecordListener listener) {
		// Applies the custom size, bit rate and output directory to the service before the normal
		// start flow, so they apply to the next recording.
		recordService.setRecorderConfig(width, height, binRate, dirPath);
		startRecord(listener);
	}

	// 结束录屏
	public static boolean stopRecord() {
		// The status reads STOPRECORDING while the service stops and returns to IDLE whether or
		// not the stop succeeded. On success the listener receives the service's file path.
		mStatus = RecordStatus.STOPRECORDING;
		boolean ret = recordService.stopRecord();
		if (ret) {
			String fileName = GRecordEngine.getRecordFilePath();
			if (mListener != null) {
				mListener.onEndRecordSuccess(fileName);
			}
			mStatus = RecordStatus.IDLE;
		} else {
			if (mListener != null) {
				mListener.onEndRecordFailed("录屏结束失败");
			}
			mStatus = RecordStatus.IDLE;
		}
		return ret;
	}

	/**
	 * 录屏状态
	 *
	 */
	public static int getRecordStatus() {
		// Requires initRecordService first, since before that mStatus is null.
		return mStatus.ordinal();
	}

	/**
	 * 录屏申请权限回调
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result for RECORD_REQUEST_CODE starts recording: the projection from the
		// result data goes to the service, and the status becomes RECORDING only if the service
		// reports a start. A refused prompt reports a failure and leaves the status unchanged, and
		// other request codes are ignored.
		if (requestCode == RECORD_REQUEST_CODE && resultCode == mActivity.RESULT_OK) {
			mediaProjection = mediaManager.getMediaProjection(resultCode, data);
			recordService.setMediaProject(mediaProjection);
			boolean ret = recordService.startRecord();
			if (ret) {
				if (mListener != null) {
					mListener.onStartRecordSuccess();
				}
				mStatus = RecordStatus.RECORDING;
			} else {
				if (mListener != null) {
					mListener.onStartRecordFailed("启动录屏服务失败");
				}
				mStatus = RecordStatus.IDLE;
			}
		} else if (requestCode == RECORD_REQUEST_CODE) {
			if (mListener != null) {
				mListener.onStartRecordFailed("录屏权限请求失败，录屏结束");
			}
		}
	}

	/**
	 * 录屏权限申请结果回调
	 */
	public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Reacts only to the three permission request codes this engine uses.
		if (requestCode == STORAGE_REQUEST_CODE
				|| requestCode == AUDIO_REQUEST_CODE
				|| requestCode == 14405) {
			// An interrupted request gives empty arrays, which grant nothing.
			boolean granted = grantResults.length > 0;
			String tip = "";
			// Any denial clears granted, and tip collects the denied names; e.g. storage then
			// audio both denied gives 存储权限、录音权限, and the listener hears 存储权限、录音权限请求失败，录屏结束.
			for(int i=0; i<grantResults.length; ++i) {
				int result = grantResults[i];
				if (result != PackageManager.PERMISSION_GRANTED) {
					granted = false;
				}
				String perstr = permissions[i];
				if (TextUtils.equals(perstr, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						tip += "存储权限";
					}
				} else if (TextUtils.equals(perstr, Manifest.permission.RECORD_AUDIO)){
					if (result != PackageManager.PERMISSION_GRANTED) {
						if (tip.length() > 0) {
							tip += "、";
						}
						tip += "录音权限";
					}
				}
			}
			// When everything asked for is granted, the flow goes on to the capture prompt as if
			// startRecord had found the permissions already held.
			if (granted) {
				doStartRecord();
			} else {
				if (mListener != null) {
					mListener.onStartRecordFailed(tip + "请求失败，录屏结束");
				}
			}
		}
	}

	/**
	 * 录屏文件完整路径
	 */
	public static String getRecordFilePath() {
		// Depends on the bound service, so it works only after the service has connected.
		return recordService.getRecordFilePath();
	}

	/**
	 * 录屏分享
	 */
	public static void doRecordShare(final Activity activity, final GShareListener shareListener) {
		// The path is read once when the dialog is built, so it names the file of the last
		// recording at that moment.
		final String videoPath = GRecordEngine.getRecordFilePath();
		//分享dialog选择微信或QQ
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("请选择分享平台");             //弹出框标题
		final String[] platforms = {"微信", "QQ"};         //弹出框内容
		// A one-element array lets the click listeners change the choice. It starts as QQ to match
		// the item preselected at index 1.
		final GSharePlatformType[] type = {GSharePlatformType.QQ_PLATFORM};
		builder.setSingleChoiceItems(platforms, 1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Index 0 is 微信 and maps to the Weixin platform; any other index maps to QQ.
				if (which == 0) {
					type[0] = GSharePlatformType.WEIXIN_PLATFORM;
				} else {
					type[0] = GSharePlatformType.QQ_PLATFORM;
				}
			}
		});
		builder.setPositiveButton("分享", new DialogInterface.OnClickListener() { //确定
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Builds a system video share of the single recorded file with a fixed
				// description.
				GShareSystemPrimalVideoMedia media = new GShareSystemPrimalVideoMedia();
				media.setDescription("视频分享.");
				media.addMediaPath(videoPath);
				//调用前已保证platformType不为null
				GShareInterface.doShareWithSystemPrimal(activity, type[0], media, shareListener);
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() { //取消
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		// The dialog is not cancelable, so only the share or cancel button closes it, and cancel
		// does nothing else.
		builder.setCancelable(false).show();

	}

}
