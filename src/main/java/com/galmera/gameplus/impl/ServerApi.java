/*
 * Each public call lists its fields as key and value strings in turn. post builds the JSON body,
 * then starts one new thread per call that posts it to Config.ACCOUNT_SERVER_URL plus the path,
 * copies the answer's data object into a map, and hands code, message and map back through the
 * main looper. act is read only by userId, for the stored user id. The phone calls rewrite the
 * number with LoginController.getRequestPhone to the form the code was sent to.
 */
package com.galmera.gameplus.impl;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.galmera.gameplus.callback.HttpCallback;
import com.galmera.gameplus.config.Config;
import com.galmera.gameplus.login.LoginController;
import com.galmera.gameplus.login.LoginData;
import com.galmera.gameplus.utils.log.Log;
import com.ralbelio.gshare.util.GShareBaseUtility;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The account server calls. Each posts its JSON off the main thread to Config.ACCOUNT_SERVER_URL
 * and calls back on the main thread with the answer {"code", "msg", "data"}; -1 when the server
 * can't be reached.
 */
public class ServerApi {
    private static final String TAG = "ServerApi";
    /**
     * Bound to the main looper at class load, so callbacks run on the main thread whatever thread
     * made the call.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void thirdLogin(Object caller, Activity act, String token, String type, HttpCallback callback) {
        post(caller, "/third_login", new String[] {"token", token, "type", type}, callback);
    }

    /**
     * Sends a code to the phone by SMS, or by a voice call.
     */
    public static void sendCode(Object caller, Activity act, String phone, String type, boolean voice, HttpCallback callback) {
        // voice goes as the string "true" or "false", since every field value is a string.
        post(caller, "/send_code", new String[] {"phone", phone, "type", type, "voice", String.valueOf(voice)}, callback);
    }

    public static void thirdAccountBindPhone(Object caller, Activity act, String phone, String code, HttpCallback callback) {
        post(caller, "/bind_phone", new String[] {"user_id", userId(act), "phone", LoginController.getInstance().getRequestPhone(phone), "code", code}, callback);
    }

    public static void thirdAccountChangePhone(Object caller, Activity act, String phone, String code, HttpCallback callback) {
        post(caller, "/change_phone", new String[] {"user_id", userId(act), "phone", LoginController.getInstance().getRequestPhone(phone), "code", code}, callback);
    }

    public static void activate(Object caller, Activity act, String code, HttpCallback callback) {
        post(caller, "/activate", new String[] {"user_id", userId(act), "code", code}, callback);
    }

    private static String userId(Activity act) {
        LoginData loginData = LoginData.getLoginInfo(act);
        // With no saved login the user id is empty, and the request is still sent.
        return loginData == null ? "" : loginData.userId;
    }

    private static void post(Object caller, final String path, String[] fields, final HttpCallback callback) {
        final JSONObject body = new JSONObject();
        try {
            // fields must hold an even count, each key followed by its value.
            for (int i = 0; i < fields.length; i += 2) {
                body.put(fields[i], fields[i + 1]);
            }
        } catch (JSONException e) {
            // If a field is rejected, nothing is sent and the callback never runs.
            return;
        }
        Log.debug(TAG, caller.getClass().getSimpleName() + " posts " + path);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // These stand for an unreachable server and stay if postJson, parsing or reading
                // "code" throws.
                int code = -1;
                String msg = "网络连接失败";
                final Map<String, Object> data = new HashMap<String, Object>();
                try {
                    JSONObject answer = new JSONObject(GShareBaseUtility.postJson(Config.ACCOUNT_SERVER_URL + path, body.toString()));
                    code = answer.getInt("code");
                    msg = answer.optString("msg");
                    JSONObject answerData = answer.optJSONObject("data");
                    if (answerData != null) {
                        // Values keep their org.json types, such as Integer or a nested
                        // JSONObject; an answer without "data" leaves the map empty.
                        for (Iterator<String> keys = answerData.keys(); keys.hasNext(); ) {
                            String key = keys.next();
                            data.put(key, answerData.get(key));
                        }
                    }
                } catch (Exception e) {
                    Log.debug(TAG, path + " failed: " + e.getMessage());
                }
                // Copied because the inner Runnable can capture only effectively final locals.
                final int finalCode = code;
                final String finalMsg = msg;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.callback(finalCode, finalMsg, data);
                    }
                });
            }
        }).start();
    }
}
