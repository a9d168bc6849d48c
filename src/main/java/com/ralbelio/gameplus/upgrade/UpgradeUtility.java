/*
 * The version check runs on a new thread. The dialog and the install are posted back to the main
 * thread, and every outcome is reported through AutoUpgradeCallback.onResult. setMainActivity must
 * be called before an install can need the unknown-sources screen, because install starts that
 * screen from the stored activity. sm_pendingApk carries the downloaded file across that round
 * trip.
 */
package com.ralbelio.gameplus.upgrade;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.tellanix.glog.util.Utils;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * APK upgrade: asks the update address (manifest meta-data "upgrade_url") for the newest release,
 * {"versionCode", "versionName", "apkUrl"}; when it is newer than the installed one a dialog asks,
 * and on confirmation the apk is downloaded into the external files dir and handed to the
 * installer. Where installing from unknown sources is not allowed, the settings screen is started
 * on the main activity first, and its result arrives through onActivityResult.
 */
public class UpgradeUtility {
	private static final String TAG = "UpgradeUtility";
	/**
	 * The main activity has to pass its results to onActivityResult with this code, or a parked
	 * install never continues.
	 */
	public static final int REQUEST_CODE_UNKNOWN_SOURCES = 10086;
	/**
	 * Used to move the dialog and the install from worker threads onto the main thread.
	 */
	private static final Handler sm_mainHandler = new Handler(Looper.getMainLooper());
	private static Activity sm_mainActivity;
	/**
	 * Apk waiting for the user's permission; install sets it and onActivityResult clears it before
	 * acting, so a repeated result does nothing.
	 */
	private static File sm_pendingApk;

	public static void setMainActivity(Activity activity) {
		sm_mainActivity = activity;
	}

	/**
	 * The unknown-sources settings screen's answer: installs the pending apk when allowed now.
	 */
	public static void onActivityResult(Context context, int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_CODE_UNKNOWN_SOURCES || sm_pendingApk == null) {
			return;
		}
		File apk = sm_pendingApk;
		sm_pendingApk = null;
		// Decides by asking the package manager again, not by resultCode; a pending apk exists
		// only from API 26 on, where this call is available.
		if (context.getPackageManager().canRequestPackageInstalls()) {
			startInstall(context, apk);
		} else {
			AutoUpgradeCallback.onResult(GApkUpdateCustomCallback.RESULT_INSTALL_NOT_ALLOWED, "installing from unknown sources is not allowed");
		}
	}

	/**
	 * Works only on static state; maxValue sets the scale of the progress reports for a later
	 * download.
	 */
	public void GApkUpdate(final Context context, int maxValue) {
		AutoUpgradeCallback.setMobileDownloadMaxValue(maxValue);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Any failure from here to the version compare, such as an unreachable address
					// or a body that is not JSON, lands in the catch as RESULT_CHECK_FAILED.
					String address = Utils.getMetaDataText(context, "upgrade_url");
					final JSONObject release = new JSONObject(new String(download(address, false), "UTF-8"));
					int installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
					// Integer version codes: a release versionCode of 12 against an installed 12
					// reports no new version, with the release's name as message.
					if (release.getInt("versionCode") <= installed) {
						AutoUpgradeCallback.onResult(GApkUpdateCustomCallback.RESULT_NO_NEW_VERSION, release.optString("versionName"));
						return;
					}
					// The dialog is shown on the main thread; the context must be able to host a
					// dialog, such as an activity.
					sm_mainHandler.post(new Runnable() {
						@Override
						public void run() {
							ask(context, release);
						}
					});
				} catch (Exception e) {
					Log.e(TAG, "check for a new version failed", e);
					AutoUpgradeCallback.onResult(GApkUpdateCustomCallback.RESULT_CHECK_FAILED, String.valueOf(e.getMessage()));
				}
			}
		}).start();
	}

	private static void ask(final Context context, final JSONObject release) {
		new AlertDialog.Builder(context)
				.setTitle("发现新版本 " + release.optString("versionName"))
				.setMessage("是否下载并安装新版本？")
				.setPositiveButton("更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						downloadAndInstall(context, release.optString("apkUrl"), release.optString("versionName"));
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AutoUpgradeCallback.onResult(GApkUpdateCustomCallback.RESULT_DECLINED, release.optString("versionName"));
					}
				})
				.setCancelable(false)
				.show();
	}

	private static void downloadAndInstall(final Context context, final String apkUrl, final String versionName) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Named package name, dash, versionName and ".apk" in the "upgrade" folder of the
				// external files dir; downloading the same version again overwrites the file.
				final File apk = new File(context.getExternalFilesDir("upgrade"), context.getPackageName() + "-" + versionName + ".apk");
				try {
					FileOutputStream out = new FileOutputStream(apk);
					// download holds the whole apk in memory before it is written out.
					out.write(download(apkUrl, true));
					out.close();
				} catch (Exception e) {
					Log.e(TAG, "download " + apkUrl + " failed", e);
					AutoUpgradeCallback.onResult(GApkUpdateCustomCallback.RESULT_DOWNLOAD_FAILED, String.valueOf(e.getMessage()));
					// Returns so that nothing is installed after a failed download.
					return;
				}
				sm_mainHandler.post(new Runnable() {
					@Override
					public void run() {
						install(context, apk);
					}
				});
			}
		}).start();
	}

	private static void install(Context context, File apk) {
		// Below API 26 the install goes straight on; from 26 on, without permission, the apk is
		// parked and the user is sent to this package's settings screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.getPackageManager().canRequestPackageInstalls()) {
			sm_pendingApk = apk;
			Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + context.getPackageName()));
			// Needs setMainActivity first; the answer returns through onActivityResult.
			sm_mainActivity.startActivityForResult(settings, REQUEST_CODE_UNKNOWN_SOURCES);
			return;
		}
		startInstall(context, apk);
	}

	private static void startInstall(Context context, File apk) {
		// The app's FileProvider (declared for the share SDK) covers the external files dir.
		Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".gshare.fileprovider", apk);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		// The read grant lets the installer open the content uri, and NEW_TASK lets a non-activity
		// context start it.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		// Reported once the installer is started, not when the install ends; the message is the
		// apk's file name.
		AutoUpgradeCallback.onResult(GApkUpdateCustomCallback.RESULT_INSTALL_STARTED, apk.getName());
	}

	/**
	 * The body of a 200 answer to a GET of the url.
	 */
	private static byte[] download(String url, boolean reportProgress) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Ten-second connect and read timeouts; a stalled read throws, and the caller reports
			// it as a check or download failure.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			if (connection.getResponseCode() != 200) {
				throw new Exception(url + " answered " + connection.getResponseCode());
			}
			// -1 when the server sends no length, which makes onProgress report 0.
			long total = connection.getContentLengthLong();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream in = connection.getInputStream();
			byte[] buffer = new byte[8192];
			// read answers -1 at end of stream; the loop also stops on a read of 0.
			for (int n; (n = in.read(buffer)) > 0; ) {
				body.write(buffer, 0, n);
				if (reportProgress) {
					// One report per chunk of up to 8192 bytes, each posting to the main thread.
					AutoUpgradeCallback.onProgress(body.size(), total);
				}
			}
			in.close();
			return body.toByteArray();
		} finally {
			// Disconnects in every case, including the non-200 throw.
			connection.disconnect();
		}
	}
}
