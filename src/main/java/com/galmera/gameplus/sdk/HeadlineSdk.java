/*
 * Adapts the game's generic Sdk callbacks to the AppLog analytics library. init starts AppLog with
 * the app id from the data map and a channel code from GamePlus, then sets the inherited isSDKInit
 * flag. Each event method (pay, register, login, createRole, updateRoleLevel, setUserID) returns
 * early until that flag is set. Otherwise it reads string fields from the map with fallbacks,
 * forwards them to GameReportHelper or AppLog, and posts the same values as a JSON record through
 * GLogUtil.gLogPost. onResume and onPause forward to AppLog without checking the flag, and a
 * static accessor hands out a cached OAID.
 */
package com.galmera.gameplus.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.bytedance.applog.AppLog;
import com.bytedance.applog.GameReportHelper;
import com.bytedance.applog.InitConfig;
import com.galmera.gameplus.GamePlus;
import com.galmera.gameplus.config.Config;
import com.galmera.gameplus.utils.GLogUtil;
import com.galmera.gameplus.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class HeadlineSdk extends Sdk {

    /**
     * Set once by the constructor and only returned from getConfigTypeName; this class never reads
     * it otherwise.
     */
    private String configTypeName;
    private String TAG = "HeadlineSdk";
    private static String mOaid = ""; // 缓存的oaid，为空时从Config.DEVICE_OAID读取
    /**
     * First label passed to every gLogPost call here, so all records from this class share one
     * group name, with the AppLog or GameReportHelper call name as the second label.
     */
    private final String HEADLINE_SDK_API_CALL = "HeadLineSdk";

    public HeadlineSdk(String configTypeName) {
        this.configTypeName = configTypeName;
    }

    @Override
    public String getConfigTypeName() {
        return configTypeName;
    }

    @Override
    public void init(Activity context, Map<String, String> data) {
        Log.i(TAG, "HeadlineSdk->init->context: ");
        // A null map skips both the AppLog start and the failure record, so isSDKInit stays false
        // and every gated method below does nothing.
        if (data == null) {
            return;
        }
        String channel = GamePlus.getCPSChildChannelCode(context);
        String appId = data.get("third_app_id");

        // A missing app id posts a success=false record and returns before AppLog.init, again
        // leaving isSDKInit false.
        if (StringUtils.isNull(appId)) {
            Log.w(TAG, "HeadlineSdk->init failed-> appId is empty");
            Map<String, String> initParams = new HashMap<>();
            initParams.put("success", "false");
            initParams.put("msg", "appId is empty");
            String initParamsJson = GLogUtil.getJsonParams(initParams, "{}");
            GLogUtil.gLogPost(context, HEADLINE_SDK_API_CALL, "AppLog.init", initParamsJson);
            return;
        }
        Log.d(TAG, "headline_appid: " + appId + ", channel: " + channel);
        InitConfig config = new InitConfig(appId, channel);
        config.setEnablePlay(true);
        AppLog.init(context.getApplication(), config);
        // The only place the flag becomes true, and only after AppLog.init has returned.
        isSDKInit = true;
        Map<String, String> initParams = new HashMap<>();
        initParams.put("setEnablePlay", "true");
        initParams.put("success", "true");
        String initParamsJson = GLogUtil.getJsonParams(initParams, "{}");
        GLogUtil.gLogPost(context, HEADLINE_SDK_API_CALL, "AppLog.init", initParamsJson);
        // Sends a pause and then a resume for the current activity right after init, so AppLog
        // sees the activity as resumed without waiting for the next lifecycle callback.
        AppLog.onPause(context);
        GLogUtil.gLogPost(context, HEADLINE_SDK_API_CALL, "AppLog.onPause");
        AppLog.onResume(context);
        GLogUtil.gLogPost(context, HEADLINE_SDK_API_CALL, "AppLog.onResume");
    }

    /**
     * 支付，头条sdk报支付事件
     */
    @Override
    public void pay(Activity context, Map<String, String> data) {
        if (!this.isSDKInit) {  return;
        }
        Log.i(TAG, "HeadlineSdk->pay: data");
        // These defaults are reported as they stand when data is null; isSuccess keeps true in
        // that case.
        String goodsType = "";// 商品种类
        String goodsName = ""; // 商品名称
        String goodsId = ""; // 商品ID
        int goodsNum = 0; // 商品数量
        String payChannel = ""; // 支付通道
        String currencyType = ""; // 货币类型
        boolean isSuccess = true; // 是否成功
        int currencyAmount = 0; //货币金额，四舍五入取整
        String actionName = ""; // 游戏内事件名称
        String orderInfoJson = "";

        if (data != null) {
            goodsType = data.get("goods_type"); // 商品种类
            goodsName = data.get("goods_name"); // 商品名称
            goodsId = data.get("goods_id"); // 商品ID
            String goodsNum_str = data.get("goods_num"); // 商品数量
            payChannel = data.get("pay_channel"); // 支付通道
            currencyType = data.get("currency_type"); // 货币类型
            String currencyAmount_str = data.get("currency_amount"); // 货币金额
            actionName = data.get("action_name"); // 游戏内事件名称
            orderInfoJson = data.get("order_info"); // 订单信息
            String isSuccess_str = data.get("is_success"); // 是否成功
            // Only the exact lowercase text "true" counts as success; "TRUE", "1" or a missing key
            // all give false.
            if (isSuccess_str != null && isSuccess_str.equals("true")) {
                isSuccess = true;
            } else {
                isSuccess = false;
            }
            if (goodsType == null) {
                goodsType = "";
            }
            if (goodsName == null) {
                goodsName = "";
            }
            if (goodsId == null) {
                goodsId = "";
            }
            // A missing goods_num leaves the count at 0; otherwise the text is converted by
            // str2Int with 0 as its second argument.
            if (goodsNum_str != null) {
                goodsNum = StringUtils.str2Int(goodsNum_str, 0);
            }
            if (payChannel == null) {
                payChannel = "";
            }
            if (currencyType == null) {
                currencyType = "";
            }
            // The amount is parsed as a float and rounded to the nearest whole number. For
            // example, "6.5" becomes 7, "12.49" becomes 12 and "0.4" becomes 0.
            if (currencyAmount_str != null && !"".equals(currencyAmount_str)) {
                float appCurrencyAmount = Float.parseFloat(currencyAmount_str);
                currencyAmount = Math.round(appCurrencyAmount);
            }
        }
        // A zero amount, whether absent, "0" or rounded down from "0.4", is reported as 1. A
        // negative amount is left as it is.
        if (currencyAmount == 0) {
            currencyAmount = 1;
        }
        Log.i(TAG, "goodsType:" + goodsType
                + ", goodsName: " + goodsName
                + ", goodsId: " + goodsId
                + ", goodsNum: " + goodsNum
                + "payChannel: " + payChannel
                + ", currencyType:" + currencyType
                + ", isSuccess: " + isSuccess
                + ", currencyAmount: " + currencyAmount);
        // action_name and order_info are not part of the purchase event; they only appear in the
        // posted log record below.
        GameReportHelper.onEventPurchase(goodsType, goodsName, goodsId, goodsNum, payChannel, currencyType, isSuccess, currencyAmount);

        Map<String, String> params = new HashMap<>();
        params.put("goodsType", goodsType);
        params.put("goodsName", goodsName);
        params.put("goodsId", goodsId);
        params.put("goodsNum", "" + goodsNum);
        params.put("payChannel", payChannel);
        params.put("currencyType", currencyType);
        params.put("isSuccess", "" + isSuccess);
        params.put("currencyAmount", "" + currencyAmount);
        // Unlike the fields above, orderInfoJson and actionName are not replaced with "" when
        // absent, so a missing key puts null into the logged map.
        params.put("orderInfoJson", orderInfoJson);
        params.put("actionName", actionName);
        String paramsJson = GLogUtil.getJsonParams(params, "{}");
        GLogUtil.gLogPost(context, HEADLINE_SDK_API_CALL, "GameReportHelper.onEventPurchase", paramsJson);
    }

    @Override
    public void checkOutOrder(Activity context, Map<String, String> data) {
        if (!this.isSDKInit) {
            return;
        }
        Log.i(TAG, "HeadlineSdk->checkOutOrder");
        Log.i(TAG, "data: " + data);
    }

    @Override
    public void register(Activity context, Map<String, String> data) {
        if (!this.isSDKInit) {
            return;
        }
        Log.i(TAG, "HeadlineSdk->register");
        Log.i(TAG, "data: " + data);
        // With no method key, registration is reported as "mobile".
        String method = "mobile"; // 注册方式，默认mobile
        boolean isSuccess = true; // 是否成功
        if (data != null) {
            String method_temp = data.get("method");
            String result_code = data.get("result_code");

            if (method_temp != null) {
                method = method_temp;
            }
            // Success requires result_code to be exactly "0"; any other code, or a missing one,
            // reports a failed registration. A null map keeps success true.
            if ("0".equals(result_code)) {
                isSuccess = true;
            } else {
                isSuccess = false;
            }
        }
        Log.i(TAG, "register GameReportHelper onEventRegister method : "+method+"data: " + data);
        GameReportHelper.onEventRegister(method, isSuccess);

        Map<String, String> params = new HashMap<>();
        params.put("method", method);
        params.put("isSuccess", "" + isSuccess);
        String paramsJson = GLogUtil.getJsonParams(params, "{}");
        GLogUtil.gLogPost(context, HEADLINE_SDK_API_CALL, "GameReportHelper.onEventRegister", paramsJson);
    }

    @Override
    public void createRole(Activity context, Map<String, String> data) {
        if (!this.isSDKInit) {
            return;
        }
        Log.i(TAG, "HeadlineSdk->createRole");
        Log.i(TAG, "data: " + data);
        try {
            // The role id is read from a JSON string under the "data" key. Any exception, such as
            // malformed JSON or a missing roleId, goes to the catch below, and then neither the
            // event nor the log record is sent.
            String data_str = data.get("data");
            JSONObject jsonObject = new JSONObject(data_str);
            // roleId may be a JSON string or number; a number is reported as its text.
            String roleId = jsonObject.getString("roleId");
            GameReportHelper.onEventCreateGameRole(roleId);
            Map<String, String> params = new HashMap<>();
            params.put("roleId", roleId);
            String paramsJson = GLogUtil.getJsonParams(params, "{}");
            GLogUtil.gLogPost(context, HEADLINE_SDK_API_CALL, "GameReportHelper.onEventCreateGameRole", paramsJson);
        } catch (Exception exception) {
            Log.i(TAG, Log.getStackTraceString(exception));
        }
    }

    @Override
    public void updateRoleLevel(Activity context, Map<String, String> data) {
        if (!this.isSDKInit) {
            return;
        }
        Log.i(TAG, "HeadlineSdk->updateRoleLevel");
        Log.i(TAG, "data: " + data);
        try {
            String data_str = data.get("data");
            // A missing entry becomes "", which JSONObject rejects, so this also ends in the catch
            // without reporting.
            data_str = (data_str == null) ? "" : data_str;
            JSONObject jsonObject = new JSONObject(data_str);
            // roleLevel may be a JSON string such as "12" or the number 12.
            String roleLevel = jsonObject.getString("roleLevel");
            // The level is converted to an int for the event, but the log record keeps the
            // original text. For example, "12" is sent as 12 and logged as "12".
            GameReportHelper.onEventUpdateLevel(StringUtils.str2Int(roleLevel, 0));
            Map<String, String> params = new HashMap<>();
            params.put("roleLevel", roleLevel);
            String paramsJson = GLogUtil.getJsonParams(params, "{}");
            GLogUtil.gLogPost(context, HEADLINE_SDK_API_CALL, "GameReportHelper.onEventUpdateLevel", paramsJson);
        } catch (Exception exception) {
            Log.i(TAG, Log.getStackTraceString(exception));
        }
    }

    @Override
    public void enterServer(Activity context, Map<String, String> data) {
        if (!this.isSDKInit) {
            return;
        }
        // Only logs; no AppLog event exists for entering a server here.
        Log.i(TAG, "HeadlineSdk->enterServer data: " + data + ", submitDataForEnterServer interface not need implement");
    }

    @Override
    public void login(Activity context, Map<String, String> data) {
        if (!this.isSDKInit) {
            return;
        }
        Log.i(TAG, "HeadlineSdk->login");
        Log.i(TAG, "data: " + data);

        String method = "mobile"; // 登录方式，默认mobile
        boolean isSuccess = true; // 是否成功
        if (data != null) {
            String method_temp = data.get("method");
            String result_code = data.get("result_code");
            if (method_temp != null) {
                method = method_temp;
            }
            // Same rule as register: only result_code "0" is a successful login, and a null map
            // reports "mobile" with success true.
            if ("0".equals(result_code)) {
                isSuccess = true;
            } else {
                isSuccess = false;
            }
        }
        Log.i(TAG, "register GameReportHelper onEventLogin method : " + method + "data: " + data);
        GameReportHelper.onEventLogin(method, isSuccess);
        Map<String, String> params = new HashMap<>();
        params.put("method", method);
        params.put("isSuccess", "" + isSuccess);
        String paramsJson = GLogUtil.getJsonParams(params, "{}");
        GLogUtil.gLogPost(context, HEADLINE_SDK_API_CALL, "GameReportHelper.onEventLogin", paramsJson);
    }

    /**
     * 设置UserID
     */
    @Override
    public void setUserID(Activity context, String user_id) {
        if (!this.isSDKInit) {
            return;
        }
        // The base class handles the id first; the AppLog unique id is set only while isSDKInit is
        // true.
        super.setUserID(context, user_id);
        Log.i(TAG, "HeadlineSdk->setUserID: userId: " + user_id);
        AppLog.setUserUniqueID(user_id);
        Map<String, String> params = new HashMap<>();
        params.put("UserUniqueID", user_id);
        String paramsJson = GLogUtil.getJsonParams(params, "{}");
        GLogUtil.gLogPost(context, HEADLINE_SDK_API_CALL, "AppLog.setUserUniqueID", paramsJson);
    }

    /**
     * These lifecycle hooks are intentionally empty; only resume and pause are forwarded to
     * AppLog.
     */
    @Override
    public void onNewIntent(Activity context, Intent intent) {
    }

    @Override
    public void onStart(Activity context) {
    }

    @Override
    public void onResume(Activity context) {
        // Not gated by isSDKInit, so it calls AppLog.onResume and posts a record even when init
        // never succeeded.
        Log.i(TAG, "HeadlineSdk->onResume");
        AppLog.onResume(context);
        GLogUtil.gLogPost(context, HEADLINE_SDK_API_CALL, "AppLog.onResume");
    }

    @Override
    public void onPause(Activity context) {
        // Also ungated, mirroring onResume.
        Log.i(TAG, "HeadlineSdk->onPause");
        AppLog.onPause(context);
        GLogUtil.gLogPost(context, HEADLINE_SDK_API_CALL, "AppLog.onPause");
    }

    @Override
    public void onStop(Activity context) {
    }

    @Override
    public void onRestart(Activity context) {
    }

    @Override
    public void onDestroy(Activity context) {
    }

    @Override
    public void onCreate(Activity context) {

    }

    @Override
    public void onApplicationCreate(Context context, Application application) {
    }

    // 获取头条的OAID变量
    public static String getJrttOaid() {
        // While the cache is still empty, each call re-reads Config.DEVICE_OAID. Once a non-empty
        // value is cached, it is returned from then on without checking Config again.
        if (mOaid.equals("")) {
            mOaid = Config.DEVICE_OAID;
        }
        Log.i("HeadlineSdk", "HeadlineSdk getJrttOaid :" + mOaid);
        return mOaid;
    }

}
