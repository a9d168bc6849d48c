/*
 * Static helpers for the share and push code: logging under the tag GShare, package and manifest
 * lookups, reading an asset, and a small HTTP client. downloadTxtFile (a GET) and postJson (a
 * POST) both go through one private request method, and that method and the asset reader both
 * decode bodies with readText. Each helper reports failure through its return value ("", null or
 * false) and the log, so callers never see a checked exception.
 */
package com.ralbelio.gshare.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import com.tellanix.glog.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class GShareBaseUtility {
	private static final String TAG = "GShare";

	public static void doLogger(String msg) {
		Log.i(TAG, msg);
	}

	/**
	 * 0 when there is no such resource.
	 */
	public static int getResourceId(Context context, String name, String type, String packageName) {
		// getIdentifier searches the package's resources by name and type, so the result is 0 when
		// they hold no match.
		return context.getResources().getIdentifier(name, type, packageName);
	}

	/**
	 * MD5 of the app's first signing certificate, 32 lowercase hex digits; "" when unsigned.
	 */
	public static String getSignatureMD5(Context context) {
		try {
			// GET_SIGNATURES fills PackageInfo.signatures. Only the first entry is hashed below.
			Signature[] signatures = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
			if (signatures == null || signatures.length == 0) {
				return "";
			}
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(signatures[0].toByteArray())) {
				// %02x prints each signed byte as two unsigned hex digits, so -1 becomes "ff" and
				// 10 becomes "0a". Sixteen digest bytes give 32 characters.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			doLogger("get signature failed: " + e.getMessage());
			return "";
		}
	}

	/**
	 * Whether the app's manifest declares the activity.
	 */
	public static boolean isActivityExist(Context context, String className) {
		try {
			// getActivityInfo throws NameNotFoundException when the manifest declares no such
			// activity. Any other outcome counts as present.
			context.getPackageManager().getActivityInfo(new ComponentName(context.getPackageName(), className), 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static boolean isClassExist(String className) {
		try {
			// forName also initializes the class, so a class that exists runs its static
			// initializers here.
			Class.forName(className);
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	/**
	 * The channel from the manifest meta-data "channel_id"; "" when unset.
	 */
	public static String getChannelID(Context context) {
		return Utils.getMetaDataText(context, "channel_id");
	}

	/**
	 * null when the asset can't be read.
	 */
	public static String readTxtFileInAssets(Context context, String fileName) {
		try {
			// readText closes the asset stream once it has read the whole asset.
			return readText(context.getAssets().open(fileName));
		} catch (IOException e) {
			doLogger("read asset " + fileName + " failed: " + e.getMessage());
			return null;
		}
	}

	public static String getLocalVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * The body of a 200 answer to a GET of the url; null on any failure.
	 */
	public static String downloadTxtFile(String url) {
		// A null body makes request send a GET.
		return request(url, null);
	}

	/**
	 * The body of a 200 answer to a POST of the JSON body to the url; null on any failure.
	 */
	public static String postJson(String url, String body) {
		return request(url, body);
	}

	/**
	 * Shared by the GET and POST helpers. A body that is not null switches to POST, and the status
	 * is checked before the answer is read.
	 */
	private static String request(String url, String body) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			// Both timeouts are 10 s, so connecting and each read can wait up to 10 s apiece
			// before failing with an IOException.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			if (body != null) {
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
				// The body is written and the stream closed before getResponseCode, which sends
				// the request and waits for the answer.
				OutputStream out = connection.getOutputStream();
				out.write(body.getBytes(StandardCharsets.UTF_8));
				out.close();
			}
			// Only 200 counts as success. Any other status, such as 201 or 204, returns null
			// without reading the body.
			if (connection.getResponseCode() != 200) {
				doLogger(url + " answered " + connection.getResponseCode());
				return null;
			}
			return readText(connection.getInputStream());
		} catch (IOException e) {
			doLogger(url + " failed: " + e.getMessage());
			return null;
		} finally {
			// disconnect runs on success, on a non-200 answer and on failure alike.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static String readText(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// read returns -1 at the end of the stream, which ends the loop.
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		in.close();
		// The bytes are decoded once all of them are in, so a UTF-8 character split across two
		// 4096-byte reads still comes out whole.
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}
}
