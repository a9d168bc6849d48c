/*
 * Shares text, web pages, images or local videos to Sina Weibo through the Weibo SDK, and reports
 * each outcome to a GShareListener and to GShareDataSubmitMgr. onCreate must run first: it stores
 * the context and the platform config, then installs the SDK with an AuthInfo built from the app
 * key and the static redirect URL. share reuses or rebuilds a WbShareHandler for the calling
 * activity, runs its checks (app key, handler, installed client), fires onOpen and sends one
 * WeiboMultiMessage. The client's answer arrives later through onActivityResult, which routes the
 * response code to onWbShareSuccess, onWbShareCancel or onWbShareFail; these read the listener and
 * platform that share and onCreate left in fields.
 */
package com.ralbelio.gshare.sina;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.ralbelio.gshare.GShareBaseEngine;
import com.ralbelio.gshare.GShareDataSubmitMgr;
import com.ralbelio.gshare.GSharePlatformConfig;
import com.ralbelio.gshare.listener.GShareListener;
import com.ralbelio.gshare.share_media.GShareBaseMedia;
import com.ralbelio.gshare.share_media.GShareTextMedia;
import com.ralbelio.gshare.share_media.GShareVendorSDKImageMedia;
import com.ralbelio.gshare.share_media.GShareVendorSDKVideoMedia;
import com.ralbelio.gshare.share_media.GShareWebMedia;
import com.ralbelio.gshare.util.GShareBaseUtility;
import com.ralbelio.gshare.util.GShareLogUtils;
import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.VideoSourceObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.share.WbShareHandler;
import com.sina.weibo.sdk.utils.Utility;

import java.io.File;

/**
 * <p>
 * 文件名称：GShareSinaWBEngine.java
 * <p>
 * 文件描述：新浪微博分享引擎类。
 */
public class GShareSinaWBEngine extends GShareBaseEngine {

    /**
     * 新浪微博APP的回调URL。
     */
    private static String sm_strRedirctUrl = "https://api.weibo.com/oauth2/default.html";

    /** 分享监听 */
    private GShareListener m_shareListener;

    /** 分享API */
    private WbShareHandler m_sinaWBShareHandler;

    /** 新浪微博平台信息 */
    private GSharePlatformConfig.GShareSinaWBPlatform m_platform;

    /** activity */
    private Activity m_activity;

    /** 上下文 */
    private Context m_context;

    /** 授权范围 */
    private final String SCOPE = null;

    /** 认证信息 */
    private AuthInfo m_authInfo;

    @Override
    public void onCreate(Context context, GSharePlatformConfig.GSharePlatform platform) {
        m_context = context;
        // The cast assumes the caller passes the Weibo subclass of the platform config; any other
        // subclass throws ClassCastException here.
        m_platform = (GSharePlatformConfig.GShareSinaWBPlatform) platform;

        // SCOPE is null, so no scope is requested; the redirect URL is always the value of the
        // static field.
        m_authInfo = new AuthInfo(m_context, m_platform.getAppKey(), sm_strRedirctUrl, SCOPE);
        // share reads m_platform and m_context, so it depends on this method having run first.
        WbSdk.install(m_context, m_authInfo);
    }

    @Override
    public void share(Activity activity, GShareBaseMedia media,
            GShareListener shareListener) {
        // A different activity drops the cached handler, because each WbShareHandler is built
        // around the activity passed to its constructor.
        if (m_activity != activity) {
            m_sinaWBShareHandler = null;
        }
        m_activity = activity;
        // The listener is kept in a field so the callbacks reached later from onActivityResult can
        // use it; each new share call replaces it.
        m_shareListener = shareListener;
        if (m_platform != null) {
            // The handler is created for the activity passed and reused while later calls pass
            // the same one.
            if (null == m_sinaWBShareHandler) {
                m_sinaWBShareHandler = new WbShareHandler(m_activity);
                if (null != m_sinaWBShareHandler) {
                    // registerApp runs only when a new handler is built, not on reuse.
                    m_sinaWBShareHandler.registerApp();
                }
            }
        }

        // A missing app key ends the share at once: the listener gets onError, then setMsg is
        // called before startupDataSubmit, the same order every failure path below uses.
        if (null == m_platform.getAppKey()) {
            String strMsg = "新浪微博平台暂未设置其APPID相关信息，导致分享失败。";
            GShareLogUtils.e(
                    strMsg);
            if (m_shareListener != null) {
                m_shareListener.onError(m_platform.getPlatformType(),
                        strMsg);
            }
            GShareDataSubmitMgr.getInstance().setMsg(strMsg);
            GShareDataSubmitMgr.getInstance()
                    .startupDataSubmit(GShareDataSubmitMgr.DATA_SUBMIT_SHARE_FAILED_CODE);
            return;
        }

        // The package name, signature MD5 and app key are logged together only when onCreate
        // stored a context.
        if (null != m_context) {
            // 当前应用的APP_KEY和包名
            GShareBaseUtility.doLogger("into sina weibo share engine share API, current package name is:"
                    + m_context.getPackageName() + ", app signature is: "
                    + GShareBaseUtility.getSignatureMD5(m_context) + ", sina weibo app key is:"
                    + m_platform.getAppKey());
        }

        // 微博分享接口对象创建失败
        if (null == m_sinaWBShareHandler) {
            String strMsg = "创建IWeiboShareAPI实例失败，当前应用可能未在新浪微博接入平台审核通过。";
            GShareLogUtils.e(
                    strMsg);
            if (m_shareListener != null) {
                m_shareListener.onError(m_platform.getPlatformType(), strMsg);
            }
            GShareDataSubmitMgr.getInstance().setMsg(strMsg);
            GShareDataSubmitMgr.getInstance()
                    .startupDataSubmit(GShareDataSubmitMgr.DATA_SUBMIT_SHARE_FAILED_CODE);
        }

        // When the Weibo client is not installed the share stops after onError and a failed
        // submit, before onOpen fires.
        if (!m_sinaWBShareHandler.isWbAppInstalled()) {
            if (m_shareListener != null) {
                m_shareListener.onError(m_platform.getPlatformType(),
                        "新浪微博APP未安装。");
            }
            GShareDataSubmitMgr.getInstance().setMsg("新浪微博APP未安装。");
            GShareDataSubmitMgr.getInstance()
                    .startupDataSubmit(GShareDataSubmitMgr.DATA_SUBMIT_SHARE_FAILED_CODE);
            GShareLogUtils.e(
                    "sina weibo not install");
            return;
        }

        // onOpen fires only after all precondition checks pass; the video and unsupported-media
        // branches below can still report onError after it.
        if (m_shareListener != null) {
            m_shareListener.onOpen(m_platform.getPlatformType());
        }

        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
        // 初始化从第三方到微博的消息请求

        if (media instanceof GShareWebMedia) {
            GShareWebMedia tempSinaWBWebPageMedia = (GShareWebMedia) media;

            WebpageObject mediaObject = new WebpageObject();
            // generateGUID gives each web page object a fresh identifier on every share.
            mediaObject.identify = Utility.generateGUID();
            mediaObject.title = tempSinaWBWebPageMedia.getTitle();
            mediaObject.description = tempSinaWBWebPageMedia.getDescription();

            // 设置缩略图。
            mediaObject.setThumbImage(tempSinaWBWebPageMedia.getThumb());
            // actionUrl is the page link that the shared card carries.
            mediaObject.actionUrl = tempSinaWBWebPageMedia.getWebPageUrl();
            weiboMessage.mediaObject = mediaObject;

        } else if (media instanceof GShareTextMedia) {
            GShareTextMedia tempWBTextMedia = (GShareTextMedia) media;
            TextObject textObject = new TextObject();
            textObject.text = tempWBTextMedia.getText();
            weiboMessage.textObject = textObject;
        } else if (media instanceof GShareVendorSDKImageMedia) {
            GShareVendorSDKImageMedia tempSinaWBImageMedia = (GShareVendorSDKImageMedia) media;

            ImageObject imageObject = new ImageObject();

            // The image object receives whatever getImage returns, unconverted.
            imageObject.setImageObject(tempSinaWBImageMedia.getImage());
            weiboMessage.imageObject = imageObject;
        } else if (media instanceof GShareVendorSDKVideoMedia) {
            GShareVendorSDKVideoMedia tempSinaWBVideoMedia = (GShareVendorSDKVideoMedia) media;
            // getVideoUrl is treated as a local file path; a path that does not exist or names a
            // directory ends the share with the 媒体资源为空 error.
            File file = new File(tempSinaWBVideoMedia.getVideoUrl());
            if (!file.exists() || !file.isFile()) {
                if (m_shareListener != null) {
                    m_shareListener.onError(m_platform.getPlatformType(),
                            "媒体资源为空。");
                }
                GShareDataSubmitMgr.getInstance().setMsg("媒体资源为空。");
                GShareDataSubmitMgr.getInstance()
                        .startupDataSubmit(GShareDataSubmitMgr.DATA_SUBMIT_SHARE_FAILED_CODE);
                return;
            }

            VideoSourceObject videoObject = new VideoSourceObject();
            // The video reaches the SDK as a file URI built from the checked file.
            videoObject.videoPath = Uri.fromFile(file);

            weiboMessage.videoSourceObject = videoObject;

            TextObject textObject = new TextObject();
            // 文本
            if (tempSinaWBVideoMedia.getDescription() != null) {
                textObject.text = tempSinaWBVideoMedia.getDescription();
            } else {
                // A null description becomes an empty string, so the text object sent with the
                // video never holds null text.
                textObject.text = "";
            }
            weiboMessage.textObject = textObject;
        } else {
            // Any other media subclass, for example the system-primal image or video classes, is
            // rejected here even though onOpen has already fired.
            if (m_shareListener != null) {
                m_shareListener.onError(m_platform.getPlatformType(), "不支持的媒体类型。");
            }
            GShareDataSubmitMgr.getInstance().setMsg("不支持的媒体类型。");
            GShareDataSubmitMgr.getInstance()
                    .startupDataSubmit(GShareDataSubmitMgr.DATA_SUBMIT_SHARE_FAILED_CODE);
            return;
        }

        // The outcome is not returned here; it arrives later through onActivityResult.
        m_sinaWBShareHandler.shareMessage(weiboMessage, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 接收微博客户端返回的分享数据
        if (1 == requestCode) {
            // Results whose request code is not 1, or that carry null data or a null extras
            // bundle, are dropped without any listener callback or submit.
            if (data != null) {
                Bundle bundle = data.getExtras();
                GShareBaseUtility.doLogger("into onActivityResult. requestCode = " + requestCode
                        + ", resultCode = " + resultCode + ",bundle = " + bundle);

                if (bundle != null) {
                    // The code defaults to -1 when the extra is absent; -1 and any value other
                    // than 0, 1 and 2 hit default and produce no callback. For example, a bundle
                    // holding 2 reaches onWbShareFail with the same bundle so it can read the
                    // error string.
                    switch (bundle.getInt("_weibo_resp_errcode", -1)) {
                    case 0:
                        // 分享成功
                        this.onWbShareSuccess();
                        break;
                    case 1:
                        // 分享取消
                        this.onWbShareCancel();
                        break;
                    case 2:
                        // 分享出错
                        this.onWbShareFail(bundle);
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * 分享取消。
     */
    public void onWbShareCancel() {
        GShareBaseUtility.doLogger("sina weibo share canceled.");
        if (m_shareListener != null) {
            // m_platform comes from onCreate and the listener from the last share call.
            m_shareListener.onCancel(m_platform.getPlatformType());
        }
        // Cancel submits its code without calling setMsg, unlike the failure paths.
        GShareDataSubmitMgr.getInstance()
                .startupDataSubmit(GShareDataSubmitMgr.DATA_SUBMIT_SHARE_CANCELED_CODE);
    }

    /**
     * 分享失败。
     * 
     * @param bundle 微博返回的数据
     */
    public void onWbShareFail(Bundle bundle) {
        // Both extras go into the message; a missing error string appears as the text null, so
        // code 2 with no string gives "error code is: 2 error msg is: null".
        String strError = "error code is: " + bundle.getInt("_weibo_resp_errcode", -1)
                + " error msg is: " + bundle.getString("_weibo_resp_errstr");
        GShareBaseUtility.doLogger("sina weibo share error, " + strError);
        if (m_shareListener != null) {
            m_shareListener.onError(m_platform.getPlatformType(), strError);
        }
        GShareDataSubmitMgr.getInstance().setMsg(strError);
        GShareDataSubmitMgr.getInstance()
                .startupDataSubmit(GShareDataSubmitMgr.DATA_SUBMIT_SHARE_FAILED_CODE);
    }

    /**
     * 分享成功。
     */
    public void onWbShareSuccess() {
        GShareBaseUtility.doLogger("sina weibo share complete.");
        if (m_shareListener != null) {
            // onComplete is reached only from onActivityResult when the response code is 0.
            m_shareListener.onComplete(m_platform.getPlatformType());
        }
        GShareDataSubmitMgr.getInstance()
                .startupDataSubmit(GShareDataSubmitMgr.DATA_SUBMIT_SHARE_SUCCEED_CODE);
    }

    /**
     * 设置重定向URL，当前不生效，固定使用默认的回调URL。
     * 
     * @param mRedirctUrl 重定向URL
     */
    public static void setRedirctUrl(String mRedirctUrl) {
    }
}
