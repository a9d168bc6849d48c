/*
 * Stand-in for the QQ open SDK (not served): a share hands its params to the QQ app for a result
 * (request code 10103 for QQ, 10104 for QZone); onActivityResultData reads that result back into
 * the share's listener.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
	private static IUiListener sm_shareListener;
	private final String m_appId;

	private Tencent(String appId) {
		m_appId = appId;
	}

	public static Tencent createInstance(String appId, Context context, String authority) {
		return new Tencent(appId);
	}

	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		share(activity, params, listener, 10103);
	}

	public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
		share(activity, params, listener, 10104);
	}

	private void share(Activity activity, Bundle params, IUiListener listener, int requestCode) {
		sm_shareListener = listener;
		Intent intent = new Intent(Intent.ACTION_SEND).setPackage("com.tencent.mobileqq");
		intent.putExtras(params);
		intent.putExtra("app_id", m_appId);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * QQ's answer: RESULT_OK with the extra "result", a JSON object whose "ret" is 0 on success
	 * (else an error with "msg"); any other result code is a cancel. A null listener means the
	 * share's own, which hears one result only.
	 */
	public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
		IUiListener target = listener != null ? listener : sm_shareListener;
		if (listener == null) {
			sm_shareListener = null;
		}
		if (target == null) {
			return false;
		}
		if (resultCode != Activity.RESULT_OK) {
			target.onCancel();
			return true;
		}
		String result = data == null ? null : data.getStringExtra("result");
		try {
			JSONObject response = new JSONObject(result);
			int ret = response.getInt("ret");
			if (ret == 0) {
				target.onComplete(response);
			} else {
				target.onError(new UiError(ret, response.optString("msg"), result));
			}
		} catch (JSONException | NullPointerException e) {
			target.onError(new UiError(-4, "bad result", result));
		}
		return true;
	}
}
