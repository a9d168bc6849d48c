package com.ralbelio.sdk.datasubmit;

import android.util.Log;

import com.ralbelio.gshare.util.GShareBaseUtility;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Operation data submit. A handler keeps, per data code, the field names registered for it, the
 * values set for every code and those set for one code. InvokeSubmitter builds the code's record
 * from its registered fields alone and posts it as a JSON object to the "submit_url" of the
 * handler's config, on a background thread.
 */
public class GDataSubmitInterface {
	private static final String TAG = "GDataSubmit";
	private static final List<SubmitHandler> sm_handlers = new ArrayList<SubmitHandler>();
	private static final ExecutorService sm_executor = Executors.newSingleThreadExecutor();

	private static class SubmitHandler {
		final Map<String, List<String>> codeFields = new HashMap<String, List<String>>();
		final Map<String, String> values = new HashMap<String, String>();
		final Map<String, Map<String, String>> codeValues = new HashMap<String, Map<String, String>>();
		String submitUrl;
	}

	public static int CreateSubmitHandler() {
		sm_handlers.add(new SubmitHandler());
		return sm_handlers.size() - 1;
	}

	public static void AddOperationDataField(int handler, String code, String field) {
		Map<String, List<String>> codeFields = sm_handlers.get(handler).codeFields;
		if (!codeFields.containsKey(code)) {
			codeFields.put(code, new ArrayList<String>());
		}
		if (!codeFields.get(code).contains(field)) {
			codeFields.get(code).add(field);
		}
	}

	public static void SetOperationData(int handler, String field, String value) {
		sm_handlers.get(handler).values.put(field, value);
	}

	/**
	 * A value for this code only; it wins over the value set for every code.
	 */
	public static void SetDataCodePrivateOperationData(int handler, String code, String field, String value) {
		Map<String, Map<String, String>> codeValues = sm_handlers.get(handler).codeValues;
		if (!codeValues.containsKey(code)) {
			codeValues.put(code, new HashMap<String, String>());
		}
		codeValues.get(code).put(field, value);
	}

	/**
	 * 0 when the config is a JSON object naming a "submit_url", -1 otherwise.
	 */
	public static int InitSubmitDataConfig(int handler, String config) {
		try {
			sm_handlers.get(handler).submitUrl = new JSONObject(config).getString("submit_url");
			return 0;
		} catch (JSONException e) {
			Log.e(TAG, "bad submit data config: " + e.getMessage());
			return -1;
		}
	}

	/**
	 * 0 when the record is on its way; -1 without a config or without fields for the code. A
	 * registered field with no value is sent as "".
	 */
	public static int InvokeSubmitter(int handler, int operationType, String code) {
		SubmitHandler submitHandler = sm_handlers.get(handler);
		List<String> fields = submitHandler.codeFields.get(code);
		if (submitHandler.submitUrl == null || fields == null) {
			return -1;
		}
		Map<String, String> codeValues = submitHandler.codeValues.get(code);
		final JSONObject record = new JSONObject();
		try {
			record.put("code", code);
			record.put("operation_type", operationType);
			for (String field : fields) {
				String value = codeValues != null && codeValues.containsKey(field) ? codeValues.get(field) : submitHandler.values.get(field);
				record.put(field, value == null ? "" : value);
			}
		} catch (JSONException e) {
			return -1;
		}
		final String submitUrl = submitHandler.submitUrl;
		sm_executor.execute(new Runnable() {
			@Override
			public void run() {
				post(submitUrl, record.toString());
			}
		});
		return 0;
	}

	private static void post(String submitUrl, String body) {
		Log.i(TAG, "submit " + body + (GShareBaseUtility.postJson(submitUrl, body) != null ? " done" : " failed"));
	}
}
