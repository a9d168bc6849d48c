/*
 * Routes WX API callbacks from an entry activity to a listener supplied by the caller. handle must
 * run first: it creates the IWXAPI once, registers the app id, stores the listener and passes this
 * object to GHomeWXEntryActivity as its entry listener. When onCreate, onNewIntent or
 * onActivityResult is called, the intent goes to handleIntent, which calls back onReq or onResp
 * here, and those forward to the stored listener. getInstance hands out one shared instance.
 */
package com.velrizo.sdk.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.galmera.gameplus.config.Config;
import com.galmera.gameplus.utils.log.Log;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryThirdHandler implements GHomeActivityListener, IWXAPIEventHandler {
    private final String TAG = getClass().getSimpleName();

    private static WXEntryThirdHandler INSTANCE;
    private IWXAPI api;
    private WXEntryThirdHandlerListener wxEntryThirdHandlerListener;

    private WXEntryThirdHandler() {
    }

    @Override
    public void onReq(BaseReq baseReq) {
        Log.debug(TAG, "onReq");
        if (wxEntryThirdHandlerListener != null) {
            wxEntryThirdHandlerListener.onReq(baseReq);
        }
    }

    @Override
    public void onResp(BaseResp baseResp) {
        Log.debug(TAG, "onResp");
        if (wxEntryThirdHandlerListener != null) {
            wxEntryThirdHandlerListener.onResp(baseResp);
        }
    }

    public void destroy() {
        Log.debug(TAG, "destroy");
        GHomeWXEntryActivity.destroy();
    }

    @Override
    public void onCreate(Activity activity) {
        Log.debug(TAG, "onCreate");
        // Before handle has created the api, the intent is ignored, but the activity still
        // finishes.
        if (api != null) {
            api.handleIntent(activity.getIntent(), this);
        }
        activity.finish();
    }

    @Override
    public void onNewIntent(Intent intent, Activity activity) {
        Log.debug(TAG, "onNewIntent");
        // setIntent keeps getIntent in step with the newest intent.
        activity.setIntent(intent);
        if (api != null) {
            api.handleIntent(intent, this);
        }
        activity.finish();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.debug(TAG, "onActivityResult");
        if (api != null) {
            api.handleIntent(data, this);
        }
    }

    /**
     * Creates the instance on the first call and returns that same one afterwards.
     */
    public static WXEntryThirdHandler getInstance() {
        Log.debug("WXEntryThirdHandler", "getInstance");
        if (INSTANCE == null) {
            INSTANCE = new WXEntryThirdHandler();
        }
        return INSTANCE;
    }

    public void handle(Context context, WXEntryThirdHandlerListener wxEntryThirdHandlerListener){
        Log.debug(TAG, "getInstance");
        // The api is created once and reused, but registerApp and the listener are refreshed on
        // each call, so the latest caller's listener receives the callbacks.
        if (api == null) {
            api = WXAPIFactory.createWXAPI(context, Config.WEIXIN_APPID, true);
        }
        api.registerApp(Config.WEIXIN_APPID);
        this.wxEntryThirdHandlerListener = wxEntryThirdHandlerListener;
        GHomeWXEntryActivity.setWXEntryListener(this);
    }

    public interface WXEntryThirdHandlerListener {
        void onReq(BaseReq baseReq);
        void onResp(BaseResp baseResp);
    }
}
