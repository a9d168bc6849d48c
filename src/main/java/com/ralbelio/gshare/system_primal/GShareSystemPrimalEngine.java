/*
 * Shares text or local media files to fixed target apps by building an ACTION_SEND or
 * ACTION_SEND_MULTIPLE intent aimed at a hard-coded activity per platform type. One instance,
 * created by getInstance with the first context passed, caches each platform's ComponentName in a
 * map, decides through isPlatformSupportTheMedia which media classes each platform accepts, and in
 * share runs its checks in order: config and component present, target app installed, media
 * supported. File paths become content URIs from a FileProvider whose authority is the package
 * name plus .gshare.fileprovider, or, below Android 11, MediaStore entries for images. Outcomes go
 * to the listener and, on all but the empty-path failure, GShareDataSubmitMgr.
 */
package com.ralbelio.gshare.system_primal;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.ralbelio.gshare.GShareDataSubmitMgr;
import com.ralbelio.gshare.GSharePlatformConfig;
import com.ralbelio.gshare.GSharePlatformType;
import com.ralbelio.gshare.listener.GShareListener;
import com.ralbelio.gshare.share_media.GShareBaseMedia;
import com.ralbelio.gshare.share_media.GShareSystemPrimalImageMedia;
import com.ralbelio.gshare.share_media.GShareSystemPrimalMedia;
import com.ralbelio.gshare.share_media.GShareSystemPrimalMusicMedia;
import com.ralbelio.gshare.share_media.GShareSystemPrimalVideoMedia;
import com.ralbelio.gshare.share_media.GShareTextMedia;
import com.ralbelio.gshare.util.GShareBaseUtility;
import com.ralbelio.gshare.util.GShareLogUtils;
import com.ralbelio.gshare.util.GShareUtils;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * 文件名：GShareSystemPrimalEngine.java
 * <p>
 * 描述：<pre>
 *     系统原生分享引擎类：通过系统原生的分享功能实现分享。<br/>
 *     Android 11 及以上通过FileProvider分享本地文件，其authority为"应用包名.gshare.fileprovider"。<br/>
 *     </pre>
 */
public class GShareSystemPrimalEngine {

    /**
     * 单例实例。
     */
    private static GShareSystemPrimalEngine sm_systemPrimalEngine;

    /**
     * 平台对应的ComponentName。
     */
    private final Map<GSharePlatformType, ComponentName> m_mapComponentName = new HashMap<GSharePlatformType, ComponentName>();

    private IWXAPI api;

    /**
     * 上下文。
     */
    private Context m_context = null;

    /**
     * 构造函数。
     * 
     * @param context 上下文
     */
    private GShareSystemPrimalEngine(Context context) {
        // The context is kept for the life of the instance and serves package lookups,
        // FileProvider URIs, MediaStore inserts and the activity launch.
        m_context = context;
    }

    /**
     * 获取系统原生分享引擎类的实例。
     * 
     * @param context 上下文
     * @return GShareSystemPrimalEngine 系统原生分享引擎类的实例
     */
    public static GShareSystemPrimalEngine getInstance(Context context) {
        // Only the first call's context is stored; later calls get the same instance and their
        // context argument has no effect.
        if (sm_systemPrimalEngine == null) {
            sm_systemPrimalEngine = new GShareSystemPrimalEngine(context);
        }

        return sm_systemPrimalEngine;
    }

    /**
     * 获取指定分享平台的包名应用内定Activity信息。
     *
     * @param eSharePlatformType 分享平台类型
     * @return ComponentName 指定分享平台的包名应用内定Activity信息
     */
    private ComponentName getPlatformComponentName(GSharePlatformType eSharePlatformType) {
        // A cache hit returns the stored object; a miss builds the component for one of the five
        // handled platform types and caches it. Any other type returns null and is not cached,
        // which share reports as an unsupported platform.
        ComponentName tempComponentName = m_mapComponentName.get(eSharePlatformType);
        if (tempComponentName == null) {
            switch (eSharePlatformType) {
            case QQ_PLATFORM:
                tempComponentName = new ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity");
                m_mapComponentName.put(eSharePlatformType, tempComponentName);
                break;
            case QZONE_PLATFORM:
                tempComponentName = new ComponentName("com.qzone",
                        "com.qzonex.module.operation.ui.QZonePublishMoodActivity");
                m_mapComponentName.put(eSharePlatformType, tempComponentName);
                break;
            case WEIXIN_PLATFORM:
                tempComponentName = new ComponentName("com.tencent.mm",
                        "com.tencent.mm.ui.tools.ShareImgUI");
                m_mapComponentName.put(eSharePlatformType, tempComponentName);
                break;
            case WEIXIN_CIRCLE_PLATFORM:
                tempComponentName = new ComponentName("com.tencent.mm",
                        "com.tencent.mm.ui.tools.ShareToTimeLineUI");
                m_mapComponentName.put(eSharePlatformType, tempComponentName);
                break;
            case SINA_WB_PLATFORM:
                tempComponentName = new ComponentName("com.sina.weibo",
                        "com.sina.weibo.composerinde.ComposerDispatchActivity");
                m_mapComponentName.put(eSharePlatformType, tempComponentName);
                break;
            default:
                break;
            }
        }

        return tempComponentName;
    }

    /**
     * 判断指定平台是否支持传入的媒体形式的分享。
     * 
     * @param eSharePlatformType 分享平台类型
     * @param shareMedia 分享的媒体形式
     * @return boolean true-支持 false-不支持
     */
    private boolean isPlatformSupportTheMedia(GSharePlatformType eSharePlatformType,
            GShareBaseMedia shareMedia) {
        // Only the listed platform and media class pairs return true, with subclasses matching
        // through instanceof; for example, WEIXIN_CIRCLE_PLATFORM accepts images only, so text to
        // it returns false. Unlisted platforms always return false.
        boolean isSupport = false;
        switch (eSharePlatformType) {
        case WEIXIN_PLATFORM:
            if ((shareMedia instanceof GShareTextMedia)
                    || (shareMedia instanceof GShareSystemPrimalImageMedia)
                    || (shareMedia instanceof GShareSystemPrimalVideoMedia)) {
                isSupport = true;
            }
            break;
        case WEIXIN_CIRCLE_PLATFORM:
            if (shareMedia instanceof GShareSystemPrimalImageMedia) {
                isSupport = true;
            }
            break;
        case QQ_PLATFORM:
            if ((shareMedia instanceof GShareTextMedia)
                    || (shareMedia instanceof GShareSystemPrimalVideoMedia)
                    || (shareMedia instanceof GShareSystemPrimalImageMedia)
                    || (shareMedia instanceof GShareSystemPrimalMusicMedia)) {
                isSupport = true;
            }
            break;
        case QZONE_PLATFORM:
            if ((shareMedia instanceof GShareTextMedia)
                    || (shareMedia instanceof GShareSystemPrimalImageMedia)) {
                isSupport = true;
            }
            break;
        case SINA_WB_PLATFORM:
            if ((shareMedia instanceof GShareTextMedia)
                    || (shareMedia instanceof GShareSystemPrimalImageMedia)) {
                isSupport = true;
            }
            break;
        default:
            break;
        }

        return isSupport;
    }

    /**
     * 系统原生分享媒体。
     * 
     * @param activity 当前Activity
     * @param eSharePlatform 要分享的平台
     * @param shareMedia 要分享的内容
     * @param listener 分享回调
     */
    public void share(Activity activity, GSharePlatformType eSharePlatform, GShareBaseMedia shareMedia,
            GShareListener listener) {
        // A null context or null media makes the whole call a silent no-op, with no listener
        // callback and no submit.
        if ((m_context != null) && (null != shareMedia)) {
            GSharePlatformConfig.GSharePlatform tempPlatformConfigBase = GSharePlatformConfig
                    .getPlatform(eSharePlatform);
            ComponentName componentName = getPlatformComponentName(eSharePlatform);

            // Both a config entry and a component are required; if either is missing the platform
            // is reported as unsupported.
            if ((tempPlatformConfigBase != null) && (componentName != null)) {
                if (!GShareUtils.isInstalled(m_context, componentName)) {
                    // The error text uses the config's related app name followed by 未安装。.
                    String platType = tempPlatformConfigBase.getRelatedAppName() + "未安装。";
                    GShareLogUtils.e(
                            platType);
                    if (listener != null) {
                        listener.onError(eSharePlatform, platType);
                    }
                    GShareBaseUtility.doLogger(platType);
                    GShareDataSubmitMgr.getInstance().setMsg(platType);
                    GShareDataSubmitMgr.getInstance()
                            .startupDataSubmit(GShareDataSubmitMgr.DATA_SUBMIT_SHARE_FAILED_CODE);
                    return;
                }
            } else {
                String platType = "暂不支持当前选择的分享平台。" + "平台类型：" + eSharePlatform;
                GShareLogUtils.e(
                        platType);
                if (listener != null) {
                    listener.onError(eSharePlatform, platType);
                }
                GShareBaseUtility.doLogger(platType);
                GShareDataSubmitMgr.getInstance().setMsg(platType);
                GShareDataSubmitMgr.getInstance()
                        .startupDataSubmit(GShareDataSubmitMgr.DATA_SUBMIT_SHARE_FAILED_CODE);
                return;
            }

            // Media support is checked only after installation, so unsupported media sent to an
            // uninstalled app reports the install error first.
            if (!this.isPlatformSupportTheMedia(eSharePlatform, shareMedia)) {
                String msg = tempPlatformConfigBase.getPlatformName() + "不支持分享" + shareMedia.getMediaName();
                GShareLogUtils.e(msg);
                if (listener != null) {
                    listener.onError(eSharePlatform, msg);
                }
                GShareBaseUtility.doLogger(msg);
                GShareDataSubmitMgr.getInstance().setMsg(msg);
                GShareDataSubmitMgr.getInstance()
                        .startupDataSubmit(GShareDataSubmitMgr.DATA_SUBMIT_SHARE_FAILED_CODE);
                return;
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);

            if (shareMedia instanceof GShareTextMedia) {
                GShareTextMedia shareTextMedia = (GShareTextMedia) shareMedia;
                // Text goes out as text/plain with only EXTRA_TEXT; the stream, type and
                // description handling below is skipped.
                shareIntent.setType("text/plain");

                shareIntent.putExtra(Intent.EXTRA_TEXT, shareTextMedia.getText());
            } else {
                GShareSystemPrimalMedia tempSystemPrimalMedia = (GShareSystemPrimalMedia) shareMedia;
                List<String> tempListPaths = tempSystemPrimalMedia.getMediaPaths();
                // An empty path list calls onError but, unlike the other failures, sets no message
                // and starts no data submit.
                if (tempListPaths.isEmpty()) {
                    if (listener != null) {
                        listener.onError(eSharePlatform, "未传入媒体资源。");
                    }
                    GShareBaseUtility.doLogger("通过系统分享失败，未传入所需分享媒体的路径。");
                    return;
                } else if (1 == tempListPaths.size()) {
                    shareIntent.setAction(Intent.ACTION_SEND);
                    // 路径
                    File file = new File(tempListPaths.get(0));
                    Uri imageUri;
                    // Any compareVersion result other than -1 (release taken as 11.0 or higher)
                    // takes the FileProvider branch, which does not check that the file exists
                    // first.
                    if (GShareUtils.compareVersion(Build.VERSION.RELEASE, "11.0")
                            != -1) {
                        // The authority must match a FileProvider declared with this name,
                        // otherwise getUriForFile throws IllegalArgumentException.
                        String authority = m_context.getPackageName() + ".gshare.fileprovider";
                        imageUri = FileProvider.getUriForFile(m_context, authority, file);
                        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                    } else {
                        // Below Android 11 a missing file or a directory attaches no stream, and
                        // the intent is still launched with only its type and text.
                        if (file.exists() && file.isFile()) {
                            // Android 11 之前
                            if ((shareMedia instanceof GShareSystemPrimalVideoMedia)
                                    || (shareMedia instanceof GShareSystemPrimalMusicMedia)) {
                                // Android 7 and later refuse a file URI in an intent.
                                imageUri = FileProvider.getUriForFile(m_context, m_context.getPackageName() + ".gshare.fileprovider", file);
                            } else {
                                // Images are decoded and inserted into MediaStore, so each share
                                // adds a new gallery entry titled "IMG" plus the current time. An
                                // image that can't be decoded or stored attaches no stream.
                                Bitmap bmp = BitmapFactory.decodeFile(tempListPaths.get(0));
                                String inserted = MediaStore.Images.Media.insertImage(
                                        m_context.getContentResolver(), bmp,
                                        "IMG" + Calendar.getInstance().getTime(), null);
                                imageUri = inserted == null ? null : Uri.parse(inserted);
                            }

                            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                        }
                    }

                } else {
                    // multiple
                    shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);

                    // Paths are converted one by one, so below Android 11 missing files and images
                    // that MediaStore refuses are skipped and the list can end up shorter than the
                    // input or empty; from 11 on every path is added unchecked.
                    ArrayList<Uri> imageUris = new ArrayList<Uri>();
                    for (String path : tempListPaths) {
                        File file = new File(path);
                        if (GShareUtils.compareVersion(Build.VERSION.RELEASE, "11.0")
                                != -1) {
                            String authority = m_context.getPackageName() + ".gshare.fileprovider";
                            imageUris.add(FileProvider.getUriForFile(m_context, authority, file));
                        } else {
                            if (!file.exists() || !file.isFile()) {
                                continue;
                            }

                            Uri imageUri;
                            if ((shareMedia instanceof GShareSystemPrimalVideoMedia)
                                    || (shareMedia instanceof GShareSystemPrimalMusicMedia)) {
                                imageUri = FileProvider.getUriForFile(m_context, m_context.getPackageName() + ".gshare.fileprovider", file);
                            } else {
                                // Each image is decoded and inserted as its own new MediaStore
                                // entry, titled "IMG" plus the current time.
                                Bitmap bmp = BitmapFactory.decodeFile(path);
                                String inserted = MediaStore.Images.Media.insertImage(
                                        m_context.getContentResolver(), bmp,
                                        "IMG" + Calendar.getInstance().getTime(), null);
                                if (inserted == null) {
                                    continue;
                                }
                                imageUri = Uri.parse(inserted);
                            }

                            imageUris.add(imageUri);
                        }
                    }

                    // All URIs go in one EXTRA_STREAM list, matching ACTION_SEND_MULTIPLE.
                    shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
                }

                // The MIME type comes from the media object for both the single and the multiple
                // case.
                shareIntent.setType(tempSystemPrimalMedia.getMediaType());

                // 文字说明
                switch (eSharePlatform) {
                case WEIXIN_PLATFORM:
                case QQ_PLATFORM:
                case QZONE_PLATFORM:
                case SINA_WB_PLATFORM:
                    // Four platforms receive the description as EXTRA_TEXT, while
                    // WEIXIN_CIRCLE_PLATFORM gets it under the Kdescription key instead.
                    shareIntent.putExtra(Intent.EXTRA_TEXT, tempSystemPrimalMedia.getDescription());
                    break;
                case WEIXIN_CIRCLE_PLATFORM:
                    shareIntent.putExtra("Kdescription", tempSystemPrimalMedia.getDescription());
                default:
                    break;
                }
            }

            // NEW_TASK is needed because the launch goes through the stored context, which need
            // not be an activity.
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Setting the component makes the intent explicit, so it is sent straight to the
            // platform's activity.
            shareIntent.setComponent(componentName);

            try {
                // The chooser is a new intent, so NEW_TASK is set on it as well; the inner
                // intent's flags do not apply to launching the chooser.
                Intent chooser = Intent.createChooser(shareIntent, "Share");
                chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                m_context.startActivity(chooser);

                // onComplete and the success submit fire as soon as startActivity returns; no
                // result is requested, so what the user does in the target app is never seen.
                if (listener != null) {
                    listener.onComplete(eSharePlatform);
                }

                GShareBaseUtility.doLogger("通过系统分享成功。");

                // 数据上传
                GShareDataSubmitMgr.getInstance()
                        .startupDataSubmit(GShareDataSubmitMgr.DATA_SUBMIT_SHARE_SUCCEED_CODE);
            } catch (Exception e) {
                // Any launch exception, such as ActivityNotFoundException when the component is
                // missing, becomes onError plus a failure submit carrying the exception message.
                String msg = "通过系统分享失败，启动对应的APP失败，平台类型：" + eSharePlatform + "，错误信息为："
                        + e.getMessage();
                GShareBaseUtility.doLogger(msg);
                if (listener != null) {
                    listener.onError(eSharePlatform, msg);
                }
                // 数据上传
                GShareDataSubmitMgr.getInstance().setMsg(msg);
                GShareDataSubmitMgr.getInstance()
                        .startupDataSubmit(GShareDataSubmitMgr.DATA_SUBMIT_SHARE_FAILED_CODE);
            }
        }
    }
}
