/*
 * Bound service that records the screen. A client binds and takes the instance from RecordBinder.
 * It sets the context, sizes, bit rate, folder and MediaProjection, then calls startRecord and
 * later stopRecord. startRecord prepares a MediaRecorder and points a VirtualDisplay at its
 * surface. stopRecord releases the recorder, the display and the projection in that order. The
 * running flag guards both calls.
 */
package com.ralbelio.gshare.record;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * 录屏服务：records the screen of the given MediaProjection through a VirtualDisplay into an mp4
 * file with MediaRecorder (microphone sound included).
 */
public class RecordService extends Service {
	private static final String TAG = "RecordService";

	private MediaProjection mediaProjection;
	private MediaRecorder mediaRecorder;
	private VirtualDisplay virtualDisplay;
	/**
	 * Needed before startRecord when saveDir is null, since it supplies the default folder.
	 */
	private Context context;
	private boolean running;
	/**
	 * Defaults until setConfig or setRecorderConfig: 720 by 1280 at 320 dpi, and 5 × 1024 × 1024 =
	 * 5,242,880 bits per second.
	 */
	private int width = 720;
	private int height = 1280;
	private int dpi = 320;
	private int bitRate = 5 * 1024 * 1024;
	/**
	 * Null means the "record" folder of the context's external files dir.
	 */
	private String saveDir;
	private String recordFilePath;

	public class RecordBinder extends Binder {
		public RecordService getRecordService() {
			return RecordService.this;
		}
	}

	/**
	 * From Android 10 on, a MediaProjection is handed out only while a foreground service of the
	 * mediaProjection type runs, so the service runs in the foreground from its start.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// The tag doubles as channel id; creating a channel that already exists again does not
			// add a second one.
			manager.createNotificationChannel(new NotificationChannel(TAG, "录屏", NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, TAG);
		} else {
			builder = new Notification.Builder(this);
		}
		Notification notification = builder.setSmallIcon(getApplicationInfo().icon).setContentTitle("录屏").build();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
		} else {
			startForeground(1, notification);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder, all returning this one service.
		return new RecordBinder();
	}

	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * Keeps bit rate and folder; setRecorderConfig sets those but keeps dpi.
	 */
	public void setConfig(int width, int height, int dpi) {
		this.width = width;
		this.height = height;
		this.dpi = dpi;
	}

	/**
	 * bitRate in bits per second, as a number string; dir is where recordings are saved.
	 */
	public void setRecorderConfig(int width, int height, String bitRate, String dir) {
		this.width = width;
		this.height = height;
		// A non-number string throws NumberFormatException here, after width and height are
		// already changed and before saveDir is.
		this.bitRate = Integer.parseInt(bitRate);
		this.saveDir = dir;
	}

	/**
	 * One projection serves one recording, since stopRecord stops it; a new one must be set before
	 * the next startRecord.
	 */
	public void setMediaProject(MediaProjection projection) {
		mediaProjection = projection;
	}

	public boolean isRunning() {
		return running;
	}

	public String getRecordFilePath() {
		return recordFilePath;
	}

	public boolean startRecord() {
		// Fails with no projection, and refuses a second start while a recording runs.
		if (mediaProjection == null || running) {
			return false;
		}
		File dir = saveDir != null ? new File(saveDir) : context.getExternalFilesDir("record");
		dir.mkdirs();
		// Named by System.currentTimeMillis, so each start writes a new file in the folder.
		recordFilePath = new File(dir, System.currentTimeMillis() + ".mp4").getAbsolutePath();
		mediaRecorder = new MediaRecorder();
		// Sources, format, file, then encoders: MediaRecorder needs this order before prepare, or
		// it throws IllegalStateException.
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
		mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		mediaRecorder.setOutputFile(recordFilePath);
		mediaRecorder.setVideoSize(width, height);
		mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
		mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		mediaRecorder.setVideoEncodingBitRate(bitRate);
		mediaRecorder.setVideoFrameRate(30);
		try {
			mediaRecorder.prepare();
		} catch (IOException e) {
			Log.e(TAG, "prepare recorder failed: " + e.getMessage());
			// The half-set recorder is released; running stays false while recordFilePath still
			// names a file that was never recorded.
			mediaRecorder.release();
			return false;
		}
		// The display mirrors onto the recorder's surface at the set size and dpi, and only then
		// does start begin capturing.
		virtualDisplay = mediaProjection.createVirtualDisplay("GShareRecord", width, height, dpi,
				DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mediaRecorder.getSurface(), null, null);
		mediaRecorder.start();
		running = true;
		return true;
	}

	public boolean stopRecord() {
		if (!running) {
			return false;
		}
		// Cleared before teardown, so a second stopRecord returns false even if stop throws.
		running = false;
		mediaRecorder.stop();
		mediaRecorder.release();
		virtualDisplay.release();
		// Ends the projection for good; see setMediaProject.
		mediaProjection.stop();
		return true;
	}
}
