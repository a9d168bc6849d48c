package com.galmera.gameplus.utils;

import android.content.Context;

import com.tellanix.glog.GLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Records the SDK's calls in GLog: one event per call, named by its category, with the call's
 * name under "api" and its params.
 */
public class GLogUtil {
    public static void gLogPost(Context context, String category, String api) {
        gLogPost(context, category, api, "{}");
    }

    public static void gLogPost(Context context, String category, String api, String paramsJson) {
        try {
            GLog.onEvent(category, new JSONObject(paramsJson).put("api", api).toString());
        } catch (JSONException e) {
            GLog.onEvent(category, "{\"api\":" + JSONObject.quote(api) + "}");
        }
    }

    /**
     * The params as a JSON object's text; the default when they can't be.
     */
    public static String getJsonParams(Map<String, String> params, String defaultJson) {
        try {
            return new JSONObject(params).toString();
        } catch (RuntimeException e) {
            return defaultJson;
        }
    }
}
