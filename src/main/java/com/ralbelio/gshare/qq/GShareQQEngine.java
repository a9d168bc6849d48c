/*
 * Shares web pages, images and music to QQ friends, and web pages to QQ Zone, through the Tencent
 * SDK. onCreate must run first: it keeps the context and QQ config and creates the Tencent
 * instance that share relies on. share stores the activity and listener, checks the APPID, the
 * Tencent instance and that QQ is installed, then saves the media's bitmap as a JPEG in the app's
 * external files directory and passes a Bundle to shareToQzone or shareToQQ. The SDK answers
 * through m_uiListener, which forwards to the stored GShareListener and submits a success, failure
 * or cancel code to GShareDataSubmitMgr.
 */
package com.ralbelio.gshare.qq;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.ralbelio.gshare.GShareBaseEngine;
import com.ralbelio.gshare.GShareDataSubmitMgr;
import com.ralbelio.gshare.GSharePlatformConfig;
import com.ralbelio.gshare.GSharePlatformType;
import com.ralbelio.gshare.listener.GShareListener;
import com.ralbelio.gshare.share_media.GShareBaseMedia;
import com.ralbelio.gshare.share_media.GShareVendorSDKImageMedia;
import com.ralbelio.gshare.share_media.GShareVendorSDKMusicMedia;
import com.ralbelio.gshare.share_media.GShareWebMedia;
import com.ralbelio.gshare.util.GShareBaseUtility;
import com.ralbelio.gshare.util.GShareBitmapUtils;
import com.ralbelio.gshare.util.GShareLogUtils;
import com.ralbelio.gshare.util.GShareUtils;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.util.ArrayList;

/**
 * QQ分享引擎 该引擎可处理分享图文、图片、音乐给QQ好友，分享图文到QQ空间
 */
public class GShareQQEngine extends GShareBaseEngine {

    /**
     * 应用上下文
     */
    private Context m_context = null;

    /**
     * QQAPI接口实例
     */
    private Tencent m_tencent = null;

    /**
     * QQ平台配置
     */
    private GSharePlatformConfig.GShareQQPlatform m_platform;

    /**
     * 当前Activity
     */
    private Activity m_shareActivity = null;

    /**
     * 分享监听
     */
    private GShareListener m_shareListener;

    /**
     * Must run before share, which reads the m_platform and m_tencent set here. The platform
     * config is cast to the QQ type, so any other config type throws ClassCastException, and a
     * null config leaves m_tencent null.
     */
    @Override
    public void onCreate(Context context, GSharePlatformConfig.GSharePlatform platform) {
        m_context = context;
        m_platform = (GSharePlatformConfig.GShareQQPlatform)platform;
        if (m_platform != null) {
            // The file provider authority is the host package name plus a fixed suffix, e.g.
            // package com.example.app gives com.example.app.gshare.fileprovider.
            String fileProvider = m_context.getApplicationInfo().packageName + ".gshare.fileprovider";
            m_tencent = Tencent.createInstance(m_platform.getAppID(), m_context, fileProvider);
        }
    }

    /**
     * Runs its checks in order and stops at the first failure. Each failure goes to the listener
     * when it is non-null, and to GShareDataSubmitMgr as a message plus the failed code. On
     * success this method only starts the SDK share, and the outcome arrives later through
     * m_uiListener.
     */
    @Override
    public void share(Activity activity, GShareBaseMedia shareMedia, final GShareListener listener)
    {
        // Kept in fields because m_uiListener reads the listener when the SDK reports back. A new
        // share call replaces the listener of any earlier share that is still pending.
        m_shareActivity = activity;
        m_shareListener = listener;

        // Only a null APPID is rejected here; an empty one goes on to the later checks.
        if (m_platform.getAppID() == null) {
            GShareLogUtils.e("QQ平台暂未设置其APPID相关信息，导致分享失败。");
            if (m_shareListener != null) {
                m_shareListener.onError(m_platform.getPlatformType(), "QQ平台暂未设置其APPID相关信息，导致分享失败。");
            }

            GShareDataSubmitMgr.getInstance().setMsg("QQ平台暂未设置其APPID相关信息，导致分享失败。");
            GShareDataSubmitMgr.getInstance().startupDataSubmit(GShareDataSubmitMgr.DATA_SUBMIT_SHARE_FAILED_CODE);
            return;
        }

        // Diagnostic log of the package name, signature MD5 and APPID; it does not change the
        // share.
        if (m_context != null) {
            GShareBaseUtility.doLogger("into tencent qq share engine share API, current package name is:"
                    + m_context.getPackageName() + ", app signature is: " + GShareBaseUtility.getSignatureMD5(m_context)
                    + ", Tencent QQ app id is:" + m_platform.getAppID());
        }

        // m_tencent stays null when Tencent.createInstance returned null in onCreate.
        if (m_tencent == null) {
            GShareLogUtils.e("创建Tencent实例失败，当前应用可能未在腾讯QQ接入平台审核通过。");
            if (m_shareListener != null) {
                m_shareListener.onError(m_platform.getPlatformType(),
                        "创建Tencent实例失败，当前应用可能未在腾讯QQ接入平台审核通过。");
            }

            GShareDataSubmitMgr.getInstance().setMsg("创建Tencent实例失败，当前应用可能未在腾讯QQ接入平台审核通过。");
            GShareDataSubmitMgr.getInstance().startupDataSubmit(GShareDataSubmitMgr.DATA_SUBMIT_SHARE_FAILED_CODE);
            return;
        } else {
            ComponentName name = new ComponentName("com.tencent.mobileqq", "");
            // QQ must be installed, checked by its package name, before any image is written or
            // any request is sent.
            if (!GShareUtils.isInstalled(m_context, name)) {
                GShareLogUtils.e("腾讯QQ未安装。");
                if (listener != null) {
                    listener.onError(m_platform.getPlatformType(), "腾讯QQ未安装。");
                }

                GShareDataSubmitMgr.getInstance().setMsg("腾讯QQ未安装。");
                GShareDataSubmitMgr.getInstance().startupDataSubmit(GShareDataSubmitMgr.DATA_SUBMIT_SHARE_FAILED_CODE);
                return;
            } else {
                // onOpen fires once every check has passed but before the media type is checked,
                // so an unsupported-media error can still follow it.
                if (listener != null) {
                    listener.onOpen(m_platform.getPlatformType());
                }

                String PATH = "";
                // Each share writes to a new file named by the current time in milliseconds, so
                // consecutive shares do not overwrite each other's image.
                String SAVE_IMG_NAME = System.currentTimeMillis() + ".jpg";
                try {
                    // getExternalFilesDir can return null when external storage is unavailable,
                    // which throws here; the exception is only logged and PATH keeps its initial
                    // value.
                    PATH = m_context.getExternalFilesDir(null).toString() + "/" + SAVE_IMG_NAME;
                } catch (Exception e) {
                    GShareBaseUtility.doLogger("get external files dir failed. Exception message is : " + e.getMessage());
                }

                GShareBaseUtility.doLogger("QQ share, save image path is:" + PATH);
                File filePath = new File(PATH);
                // Removes any file already at this path so the bitmap is written fresh.
                if (filePath.exists()) {
                    filePath.delete();
                }

                final Bundle params = new Bundle();
                // QQ Zone accepts only web media; every other platform type goes through the QQ
                // friend branch below.
                if (m_platform.getPlatformType() == GSharePlatformType.QZONE_PLATFORM) {
                    // 分享web到QQ空间
                    if (shareMedia instanceof GShareWebMedia) {
                        GShareWebMedia webMedia = (GShareWebMedia)shareMedia;
                        // The thumbnail saved to PATH is sent as the single entry of the imageUrl
                        // list, the only image the QQ Zone share carries.
                        GShareBitmapUtils.saveBitmapFile(webMedia.getThumb(), PATH);
                        // 这里是设置所分享内容的类型
                        params.putInt("req_type", 1);
                        params.putString("title", webMedia.getTitle());
                        params.putString("summary", webMedia.getDescription());
                        params.putString("targetUrl", webMedia.getWebPageUrl());
                        ArrayList<String> img_url_list = new ArrayList<>();
                        img_url_list.add(PATH);
                        params.putStringArrayList("imageUrl", img_url_list);
                        // 分享图文
                        m_tencent.shareToQzone(m_shareActivity, params, m_uiListener);
                        return;
                    } else {
                        if (listener != null) {
                            listener.onError(m_platform.getPlatformType(), "不支持的媒体类型。");
                        }

                        GShareDataSubmitMgr.getInstance().setMsg("不支持的媒体类型。");
                        GShareDataSubmitMgr.getInstance().startupDataSubmit(GShareDataSubmitMgr.DATA_SUBMIT_SHARE_FAILED_CODE);
                        return;
                    }
                } else {
                    // Each supported media type saves its bitmap to PATH and sets req_type: 1 for
                    // web, 5 for image, 2 for music. The image share carries only the local image
                    // path, with no title or summary.
                    if (shareMedia instanceof GShareWebMedia) {
                        GShareWebMedia webMedia = (GShareWebMedia) shareMedia;
                        GShareBitmapUtils.saveBitmapFile(webMedia.getThumb(), PATH);
                        params.putInt("req_type", 1);
                        params.putString("title", webMedia.getTitle());
                        params.putString("summary", webMedia.getDescription());
                        params.putString("targetUrl", webMedia.getWebPageUrl());
                        params.putString("imageLocalUrl", PATH);
                    } else if (shareMedia instanceof GShareVendorSDKImageMedia) {
                        GShareVendorSDKImageMedia imageMedia = (GShareVendorSDKImageMedia)shareMedia;
                        GShareBitmapUtils.saveBitmapFile(imageMedia.getImage(), PATH);
                        params.putInt("req_type", 5);
                        params.putString("imageLocalUrl", PATH);
                    } else if (shareMedia instanceof GShareVendorSDKMusicMedia) {
                        GShareVendorSDKMusicMedia musicMedia = (GShareVendorSDKMusicMedia)shareMedia;
                        GShareBitmapUtils.saveBitmapFile(musicMedia.getThumb(), PATH);
                        params.putInt("req_type", 2);
                        params.putString("title", musicMedia.getTitle());
                        params.putString("summary", musicMedia.getDescription());
                        // The music URL fills both targetUrl and audio_url.
                        params.putString("targetUrl", musicMedia.getMusicUrl());
                        params.putString("imageLocalUrl", PATH);
                        params.putString("audio_url", musicMedia.getMusicUrl());
                    } else {
                        if (listener != null) {
                            listener.onError(m_platform.getPlatformType(), "不支持的媒体类型。");
                        }

                        GShareDataSubmitMgr.getInstance().setMsg("不支持的媒体类型。");
                        GShareDataSubmitMgr.getInstance().startupDataSubmit(GShareDataSubmitMgr.DATA_SUBMIT_SHARE_FAILED_CODE);
                        return;
                    }

                    // Web, image and music shares all reach this single shareToQQ call with the
                    // bundle built above.
                    m_tencent.shareToQQ(m_shareActivity, params, m_uiListener);
                 }
            }
        }
    }

    /**
     * Handles only request codes 10103 and 10104 and ignores all others. The data goes to
     * Tencent.onActivityResultData with a null listener, and the key_action and result extras are
     * only logged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (10103 == requestCode || 10104 == requestCode) {
            GShareBaseUtility.doLogger("tencent qq share engine result, the requestCode is:"
                    + String.valueOf(requestCode) + ", the resultCode is:" + String.valueOf(resultCode));
            Tencent.onActivityResultData(requestCode, resultCode, data, null);
            if (data != null) {
                String action = data.getStringExtra("key_action");
                if (action != null && !TextUtils.isEmpty(action)) {
                    GShareBaseUtility.doLogger("tencent qq result, the action type is:" + action);
                }

                String result = data.getStringExtra("result");
                if (result != null && !TextUtils.isEmpty(result)) {
                    GShareBaseUtility.doLogger("tencent qq result, the result is:" + result);
                }
            }
        }
    }

    /**
     * 分享回调接口
     */
    private IUiListener m_uiListener = new IUiListener() {
        // One instance serves every share call, so it reports to whichever listener the most
        // recent share stored. Success submits the succeed code without setting a message.
        @Override
        public void onComplete(Object response) {
            GShareBaseUtility.doLogger("tencent qq share complete.");
            if (m_shareListener != null) {
                m_shareListener.onComplete(m_platform.getPlatformType());
            }

            GShareDataSubmitMgr.getInstance().startupDataSubmit(GShareDataSubmitMgr.DATA_SUBMIT_SHARE_SUCCEED_CODE);
        }

        @Override
        public void onError(UiError uiError) {
            // The SDK's code, message and detail are joined into one string, e.g. code -6 with
            // message fail and a null detail gives errcode=-6 errmsg=fail errdetail=null.
            String errMsg = "errcode=" + uiError.errorCode + " errmsg="
                    + uiError.errorMessage + " errdetail=" + uiError.errorDetail;
            GShareLogUtils.e(errMsg);
            GShareBaseUtility.doLogger("tencent qq share error, error msg is: " + errMsg);
            if (m_shareListener != null) {
                m_shareListener.onError(m_platform.getPlatformType(), errMsg);
            }

            GShareDataSubmitMgr.getInstance().setMsg(errMsg);
            GShareDataSubmitMgr.getInstance().startupDataSubmit(GShareDataSubmitMgr.DATA_SUBMIT_SHARE_FAILED_CODE);
        }

        @Override
        public void onCancel() {
            GShareBaseUtility.doLogger("tencent qq share canceled");
            if (m_shareListener != null) {
                m_shareListener.onCancel(m_platform.getPlatformType());
            }

            // Cancel, like success, submits only its code and no message.
            GShareDataSubmitMgr.getInstance().startupDataSubmit(GShareDataSubmitMgr.DATA_SUBMIT_SHARE_CANCELED_CODE);
        }

        @Override
        public void onWarning(int code) {
            // Only warning -19 is acted on, and only by printing to standard output; other warning
            // codes are ignored.
            if (code == -19) {
                System.out.println("请授权手Q访问分享的文件的读取权限");
            }
        }
    };
}
