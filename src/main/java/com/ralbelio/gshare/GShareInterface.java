/*
 * Static facade for a multi-platform share library: it keeps the application context, cached
 * per-platform share engines, cloud-configured channel app IDs and the entries of a
 * platform-choice dialog, and offers share, record and lifecycle-forwarding calls. getInstance
 * must run first with a non-null context, because most static methods read m_context to resolve
 * drawables, signatures or file directories. A share request enters doShareWithVendorSDK, which
 * either shows the choice dialog and calls itself again with the picked platform, or checks SDK
 * availability and the signature and then uses a vendor engine or falls back to
 * doShareWithSystemPrimal with converted media. initChannelShareEnv fills platform app IDs from a
 * downloaded JSON config on a background thread, and the channel it selects later drives the
 * signature check.
 */
package com.ralbelio.gshare;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.ralbelio.gshare.listener.GShareListener;
import com.ralbelio.gshare.listener.GShareRecordListener;
import com.ralbelio.gshare.qq.GShareQQEngine;
import com.ralbelio.gshare.record.GRecordEngine;
import com.ralbelio.gshare.share_dialog.GShareDialog;
import com.ralbelio.gshare.share_media.GShareBaseMedia;
import com.ralbelio.gshare.share_media.GShareSystemPrimalImageMedia;
import com.ralbelio.gshare.share_media.GShareSystemPrimalMusicMedia;
import com.ralbelio.gshare.share_media.GShareSystemPrimalVideoMedia;
import com.ralbelio.gshare.share_media.GShareTextMedia;
import com.ralbelio.gshare.share_media.GShareVendorSDKImageMedia;
import com.ralbelio.gshare.share_media.GShareVendorSDKMusicMedia;
import com.ralbelio.gshare.share_media.GShareVendorSDKVideoMedia;
import com.ralbelio.gshare.share_media.GShareWebMedia;
import com.ralbelio.gshare.sina.GShareSinaWBEngine;
import com.ralbelio.gshare.system_primal.GShareSystemPrimalEngine;
import com.ralbelio.gshare.util.GShareBaseUtility;
import com.ralbelio.gshare.util.GShareBitmapUtils;
import com.ralbelio.gshare.weixin.GShareWXCallback;
import com.ralbelio.gshare.weixin.GShareWXEngine;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field and most methods are static; the single instance from getInstance exists so that its
 * constructor runs once and fills the shared state. Nothing here is synchronized, so callers share
 * that state across the UI thread and the channel-config thread without locking.
 */
public class GShareInterface {
    /**
     * Passed to the data submit manager in the constructor and written to the log each time an
     * instance is built.
     */
    private static final String GSHARE_SDK_VERSION = "2.4.2.2";
    /**
     * The three values below are the platform_id codes read from the cloud config;
     * setPlatformAppID maps 0 to WeChat, 1 to QQ and 2 to Sina Weibo and ignores any other code.
     */
    private static final int WEIXIN_PLATFORM_LARGE_ASSORTMENT_TYPE = 0;
    private static final int QQ_PLATFORM_LARGE_ASSORTMENT_TYPE = 1;
    private static final int SINA_WB_PLATFORM_LARGE_ASSORTMENT_TYPE = 2;
    /**
     * Created lazily by getInstance; once set it is never replaced, so a second call with another
     * context has no effect.
     */
    private static GShareInterface sm_shareInterface;

    /**
     * Assigned only by the constructor and only when its context is non-null; every later lookup
     * of drawables, signatures and external files goes through it.
     */
    private static Context m_context;

    /**
     * Lazily filled by getShareEngine, keyed by platform. WeChat and WeChat circle get separate
     * engine instances, as do QQ and QZone. onActivityResult forwards to every engine stored here.
     */
    private static final Map<GSharePlatformType, GShareBaseEngine> m_mapShareEngine =
            new HashMap<GSharePlatformType, GShareBaseEngine>();

    /**
     * Created by onCreateWXEntryActivity and reused by onNewIntentWXEntryActivity when one already
     * exists.
     */
    private static GShareWXCallback m_wxCallback = null;

    /**
     * Becomes true as soon as initSubmitDataConfig receives non-empty text, which stops the
     * constructor from loading the asset config afterward.
     */
    private static boolean m_bIsSubmitDataConfigInitSucceed = false;

    /**
     * Filled by setAppVersion; the constructor only falls back to the installed version name while
     * this is null or empty.
     */
    private static String m_strAppVersion = null;
    /**
     * Set only inside setPlatformAppID, so it stays false when the download fails or no channel or
     * package entry matches, and a later initChannelShareEnv call then downloads again.
     */
    private static boolean m_bIsChannelShareEnvInitSucceed = false;
    /**
     * Package name to channel entry, filled while parsing; the first entry seen for a package is
     * kept, and entries without a package name share the null key.
     */
    private static Map<String, GShareChannelInfos> m_mapPackageNameShareInfos = new HashMap<String, GShareChannelInfos>();
    /**
     * Platform entries from default_gshare_infos; created on first use and appended to on every
     * parse, so repeated parses accumulate entries here.
     */
    private static GShareChannelInfos m_defaultChannelInfos = null;
    /**
     * Channel entry chosen by the config thread; while it is non-null with a signature, non-QQ
     * vendor shares require the app signature to match it.
     */
    private static GShareChannelInfos m_curChannelShareInfos = null;

    /**
     * Bit flags combined with OR for setPlatformSupportOptions; each occupies its own bit, so 1|4
     * = 5 selects only WeChat friends and QQ friends.
     */
    public static int WEIXIN_PLATFORM_SUPPORT_OPTION = 1;
    public static int WEIXIN_CIRCLE_PLATFORM_SUPPORT_OPTION = 2;
    public static int QQ_PLATFORM_SUPPORT_OPTION = 4;
    public static int QZONE_PLATFORM_SUPPORT_OPTION = 8;
    public static int SINA_WB_PLATFORM_SUPPORT_OPTION = 16;
    /**
     * Defaults to all five bits (31). Only doRecordShare reads this mask; the normal share dialogs
     * read the three lists below instead.
     */
    private static int m_platformOptions = WEIXIN_PLATFORM_SUPPORT_OPTION|
            WEIXIN_CIRCLE_PLATFORM_SUPPORT_OPTION|
            QQ_PLATFORM_SUPPORT_OPTION|
            QZONE_PLATFORM_SUPPORT_OPTION|
            SINA_WB_PLATFORM_SUPPORT_OPTION;

    /**
     * The three dialog lists are index-aligned: position i in the text list, the image list and
     * the platform list describes the same entry, so any removal must use the same index in all
     * three.
     */
    private static List<String> m_GShareDialog_Texts = new ArrayList<String>();  //要显示的文字
    private static List<Integer> m_GShareDialog_Imgs = new ArrayList<Integer>(); //要显示的图片

    private static List<GSharePlatformType> m_GShareDialog_platformTypes = new ArrayList<GSharePlatformType>();

    /**
     * Builds the dialog entries for all five platforms, records SDK and channel data for
     * submission, and loads defaults for the app version and the submit-data config. When context
     * is null it returns before any of this, leaving m_context null while getInstance still keeps
     * the instance.
     */
    private GShareInterface(Context context)
    {
        GShareBaseUtility.doLogger("current share engine version name is:" + GSHARE_SDK_VERSION);

        if(context == null)
        {
            GShareBaseUtility.doLogger("the context param is null.");
            return;
        }

        GShareDataSubmitMgr.getInstance().setSdkVersion(GSHARE_SDK_VERSION);
        GShareDataSubmitMgr.getInstance().setChannelID(GShareBaseUtility.getChannelID(context));

        m_context = context;
        String[] strTexts = new String[]{"微信好友", "微信朋友圈", "QQ好友", "QQ空间", "新浪微博"};

        // Drawable IDs are resolved by name from the host app's package, so the host must ship
        // these drawables under these names.
        int wxImg = GShareBaseUtility.getResourceId(m_context,"ic_share_wx","drawable",m_context.getPackageName());
        int wxFriendImg = GShareBaseUtility.getResourceId(m_context,"ic_share_wx_friends","drawable",m_context.getPackageName());
        int qqImg = GShareBaseUtility.getResourceId(m_context,"ic_share_qq","drawable",m_context.getPackageName());
        int qzoneImg = GShareBaseUtility.getResourceId(m_context,"ic_share_qq_space","drawable",m_context.getPackageName());
        int sinaImg = GShareBaseUtility.getResourceId(m_context,"ic_share_xl","drawable",m_context.getPackageName());
        Integer[] intImgs = new Integer[] { wxImg, wxFriendImg, qqImg, qzoneImg, sinaImg};

        GSharePlatformType[] platformTypes = new GSharePlatformType[] {GSharePlatformType.WEIXIN_PLATFORM,
                GSharePlatformType.WEIXIN_CIRCLE_PLATFORM,
                GSharePlatformType.QQ_PLATFORM,
                GSharePlatformType.QZONE_PLATFORM,
                GSharePlatformType.SINA_WB_PLATFORM
        };

        // The constructor appends to the lists instead of replacing them; because getInstance
        // builds only once, the default order is WeChat friends, WeChat circle, QQ friends, QZone,
        // Sina Weibo.
        m_GShareDialog_Texts.addAll(Arrays.asList(strTexts));
        m_GShareDialog_Imgs.addAll(Arrays.asList(intImgs));
        m_GShareDialog_platformTypes.addAll(Arrays.asList(platformTypes));

        // A version set through setAppVersion before getInstance wins over the version name read
        // from the installed package.
        if(m_strAppVersion == null || TextUtils.isEmpty(m_strAppVersion))
        {
            setAppVersion(GShareBaseUtility.getLocalVersionName(context));
        }

        // Calling initSubmitDataConfig with non-empty text before getInstance means the bundled
        // asset file is never read.
        if(!m_bIsSubmitDataConfigInitSucceed)
        {
            String strConfigText = GShareBaseUtility.readTxtFileInAssets(context, "submit_data_config.json");
            initSubmitDataConfig(strConfigText);
        }

        // Runs on every first construction, so the VM policy is reset when the facade is created.
        initPhotoError();
    }

    /**
     * Lazy singleton; the context given on the first call is the one kept, and later arguments are
     * ignored.
     */
    public static GShareInterface getInstance(Context context)
    {
        if(sm_shareInterface == null)
        {
            sm_shareInterface = new GShareInterface(context);
        }

        return sm_shareInterface;
    }

    /**
     * Records the scene name when one is given, otherwise keeps the previously set scene, and then
     * submits the intent-to-share event code.
     */
    public static void intentToShare(String strSceneName)
    {
        if(strSceneName != null && !TextUtils.isEmpty(strSceneName))
        {
            setSceneName(strSceneName);
        }

        GShareDataSubmitMgr.getInstance().startupDataSubmit(GShareDataSubmitMgr.DATA_SUBMIT_INTENT_TO_SHARE_CODE);
    }

    /**
     * Null or empty names are ignored, so the last non-empty scene name remains in the data submit
     * manager.
     */
    public static void setSceneName(String strSceneName)
    {
        if(strSceneName != null && !TextUtils.isEmpty(strSceneName))
        {
            GShareDataSubmitMgr.getInstance().setSceneName(strSceneName);
        }
    }

    /**
     * Stores the version locally as well, which is what lets the constructor skip its own fallback
     * lookup.
     */
    public static void setAppVersion(String strAppVersion)
    {
        if(strAppVersion != null && !TextUtils.isEmpty(strAppVersion))
        {
            m_strAppVersion = strAppVersion;
            GShareDataSubmitMgr.getInstance().setAppVersion(strAppVersion);
        }
    }

    /**
     * Null or empty IDs are ignored and leave any earlier user ID in place.
     */
    public static void setUserID(String strUserID)
    {
        if(strUserID != null && !TextUtils.isEmpty(strUserID))
        {
            GShareDataSubmitMgr.getInstance().setUserID(strUserID);
        }
    }

    /**
     * Returns -1 without touching state when the text is null or empty; otherwise the flag is set
     * before delegating, whatever result code the manager returns.
     */
    public static int initSubmitDataConfig(String strConfigText)
    {
        if(strConfigText != null && !TextUtils.isEmpty(strConfigText))
        {
            m_bIsSubmitDataConfigInitSucceed = true;
            return GShareDataSubmitMgr.getInstance().initSubmitDataConfig(strConfigText);
        }

        return -1;
    }

    /**
     * Both calls pass straight through to the data submit manager without checking their
     * arguments.
     */
    public static void AddCustomFieldToDataCode(String strDataCode, String strCustomField)
    {
        GShareDataSubmitMgr.getInstance().addCustomDataField(strDataCode, strCustomField);
    }

    public static void setCustomDataValue(String strCustomField, String strCustomValue)
    {
        GShareDataSubmitMgr.getInstance().setCustomDataValue(strCustomField, strCustomValue);
    }

    /**
     * Returns the cached engine for a platform, creating it on first request. Types outside the
     * five listed, such as SDK_CHOOSE_PLATFORM, store nothing and return null. A null platform
     * type reaches the switch on an enum and throws a NullPointerException.
     */
    public static GShareBaseEngine getShareEngine(GSharePlatformType platformType)
    {
        if(m_mapShareEngine.get(platformType) == null)
        {
            switch (platformType)
            {
                case WEIXIN_PLATFORM:
                {
                    m_mapShareEngine.put(platformType, new GShareWXEngine());
                }
                break;
                case WEIXIN_CIRCLE_PLATFORM:
                {
                    m_mapShareEngine.put(platformType, new GShareWXEngine());
                }
                break;
                case QQ_PLATFORM:
                {
                    m_mapShareEngine.put(platformType, new GShareQQEngine());
                }
                break;
                case QZONE_PLATFORM:
                {
                    m_mapShareEngine.put(platformType, new GShareQQEngine());
                }
                break;
                case SINA_WB_PLATFORM:
                {
                    m_mapShareEngine.put(platformType, new GShareSinaWBEngine());
                }
                break;
                default:
                {
                }
                break;
            }
        }

        return m_mapShareEngine.get(platformType);
    }

    /**
     * Logs the package name, signature MD5 and ID only when a context is known, then stores a
     * non-empty ID in GSharePlatformConfig; an empty ID leaves the earlier value in place.
     */
    public static void setWXAppID(String strWXAppID)
    {
        if(m_context != null)
        {
            GShareBaseUtility.doLogger("into setWXAppID API, current package name is:" + m_context.getPackageName() +
                ", app signature is: " + GShareBaseUtility.getSignatureMD5(m_context) +
                ", WX app id is:" + strWXAppID);
        }

        if(strWXAppID != null && !TextUtils.isEmpty(strWXAppID))
        {
            GSharePlatformConfig.setWeixin(strWXAppID);
        }
    }

    /**
     * Same pattern as setWXAppID: log when a context exists, and store only a non-empty ID.
     */
    public static void setQQAppID(String strTencentQQAppID)
    {
        if(m_context != null)
        {
            GShareBaseUtility.doLogger("into setQQAppID API, current package name is:" + m_context.getPackageName() +
                ", app signature is: " + GShareBaseUtility.getSignatureMD5(m_context) +
                ", Tencent QQ app id is:" + strTencentQQAppID);
        }

        if(strTencentQQAppID != null && !TextUtils.isEmpty(strTencentQQAppID))
        {
            GSharePlatformConfig.setQQ(strTencentQQAppID);
        }
    }

    /**
     * Same pattern for the Sina Weibo key, which isSupportedShareWithVendorSDK later reads through
     * getAppKey.
     */
    public static void setSinaWBAppKey(String strSinaWBAppKey)
    {
        if(m_context != null)
        {
            GShareBaseUtility.doLogger("into setSinaWBAppKey API, current package name is:" + m_context.getPackageName() +
                    ", app signature is: " + GShareBaseUtility.getSignatureMD5(m_context) +
                    ", Sina weibo app key is:" + strSinaWBAppKey);
        }

        if(strSinaWBAppKey != null && !TextUtils.isEmpty(strSinaWBAppKey))
        {
            GSharePlatformConfig.setSinaWB(strSinaWBAppKey);
        }
    }

    /**
     * One channel entry from the cloud config: its channel ID, package name, expected signature
     * MD5 and the platform app IDs that apply to it.
     */
    private static class GShareChannelInfos
    {
        public String m_strChannelID;
        public String m_strPackageName;
        public String m_strSignature;
        public List<GShareChannelSharePlatformInfo> m_lstSharePlatformsInfos = new ArrayList<GShareChannelSharePlatformInfo>();
    }

    /**
     * A platform_id code (0, 1 or 2) with the app ID or key to apply for that platform.
     */
    private static class GShareChannelSharePlatformInfo
    {
        public int m_nPlatformID;
        public String m_strAppID;
    }

    /**
     * Does nothing when a previous run already applied a channel; otherwise downloads the config
     * on a new thread and returns at once, so app IDs and m_curChannelShareInfos appear only after
     * that thread finishes, and shares started before then use whatever IDs were already set.
     */
    public static void initChannelShareEnv(final Context context, final String strCloudConfigUrl)
    {
        if(m_bIsChannelShareEnvInitSucceed)
        {
            GShareBaseUtility.doLogger("the channel share env is already initialized succeed.");
            return;
        }

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // The download runs on this worker thread, so its blocking does not hold the
                // caller.
                String strResult = GShareBaseUtility.downloadTxtFile(strCloudConfigUrl);
                if(strResult != null && !TextUtils.isEmpty(strResult))
                {
                    GShareBaseUtility.doLogger("the cloud config file info is:" + strResult);
                    Map<String, GShareChannelInfos> mapRes = parseChannelsCloudConfig(strResult);
                    String channelID = GShareBaseUtility.getChannelID(context);
                    GShareChannelInfos channelInfos = null;
                    // The channel ID from the host app is tried first; the package-name map is
                    // consulted only when the channel is missing from the config.
                    if(channelID != null && !TextUtils.isEmpty(channelID) && mapRes.containsKey(channelID))
                    {
                        channelInfos = mapRes.get(channelID);
                        setPlatformAppID(channelInfos);
                    }
                    else
                    {
                        String packageName = context.getPackageName();
                        if(packageName != null && !TextUtils.isEmpty(packageName) &&
                                m_mapPackageNameShareInfos.containsKey(packageName))
                        {
                            channelInfos = m_mapPackageNameShareInfos.get(packageName);
                            setPlatformAppID(channelInfos);
                            GShareBaseUtility.doLogger("current channel is not exist in the share cloud config file. " +
                                    "set platform app ID With package name");
                        }
                        else
                        {
                            GShareBaseUtility.doLogger("current channel is not exist in the share cloud config file.");
                        }
                    }

                    // Assigned even when nothing matched, so a failed match clears any earlier
                    // channel and disables the signature check for later shares.
                    m_curChannelShareInfos = channelInfos;
                }
                else
                {
                    GShareBaseUtility.doLogger("init with cloud config file failed, because the file download failed.");
                }
            }

            // Merges the defaults into the chosen entry, then applies each platform's app ID. For
            // example, a channel listing only platform 0 with defaults for 0 and 1 ends with its
            // own WeChat ID plus the default QQ ID.
            private void setPlatformAppID(GShareChannelInfos channelInfos)
            {
                // The default entries are added by reference into the channel's own list, so that
                // list grows each time this runs for the same entry.
                if(m_defaultChannelInfos != null)
                {
                    // Fill in default platform entries the channel does not override
                    for(GShareChannelSharePlatformInfo defaultPlatformInfo : m_defaultChannelInfos.m_lstSharePlatformsInfos)
                    {
                        boolean bIsExist = false;
                        for(GShareChannelSharePlatformInfo platformInfo : channelInfos.m_lstSharePlatformsInfos)
                        {
                            if(defaultPlatformInfo.m_nPlatformID == platformInfo.m_nPlatformID)
                            {
                                bIsExist = true;
                            }
                        }

                        if(!bIsExist)
                        {
                            channelInfos.m_lstSharePlatformsInfos.add(defaultPlatformInfo);
                        }
                    }
                }

                // Marked as succeeded before any ID is applied, since reaching this point means a
                // channel or package entry was found.
                m_bIsChannelShareEnvInitSucceed = true;
                for(GShareChannelSharePlatformInfo platformInfo : channelInfos.m_lstSharePlatformsInfos)
                {
                    // Codes other than 0, 1 and 2 fall through the switch and are ignored.
                    switch (platformInfo.m_nPlatformID)
                    {
                        case WEIXIN_PLATFORM_LARGE_ASSORTMENT_TYPE:
                        {
                            GShareBaseUtility.doLogger("current channel wechat app id is:" + platformInfo.m_strAppID);
                            setWXAppID(platformInfo.m_strAppID);
                        }
                        break;
                        case QQ_PLATFORM_LARGE_ASSORTMENT_TYPE:
                        {
                            GShareBaseUtility.doLogger("current channel qq app id is:" + platformInfo.m_strAppID);
                            setQQAppID(platformInfo.m_strAppID);
                        }
                        break;
                        case SINA_WB_PLATFORM_LARGE_ASSORTMENT_TYPE:
                        {
                            GShareBaseUtility.doLogger("current channel sina weibo app id is:" + platformInfo.m_strAppID);
                            setSinaWBAppKey(platformInfo.m_strAppID);
                        }
                        break;
                    }
                }
            }
        }).start();
    }

    /**
     * Parses the config into a channel-ID map and, as side effects, appends defaults to
     * m_defaultChannelInfos and first-seen entries to m_mapPackageNameShareInfos. A JSONException
     * is caught after printing, so entries parsed before the bad element are kept and returned.
     */
    private static Map<String, GShareChannelInfos> parseChannelsCloudConfig(String strConfig)
    {
        Map<String, GShareChannelInfos> mapRes = new HashMap<String, GShareChannelInfos>();
        try
        {
            JSONObject jsonObject = new JSONObject(strConfig);
            // Missing or non-array sections are skipped without error; a missing platform_id
            // leaves the int at 0, which is the WeChat code.
            if(!jsonObject.isNull("default_gshare_infos"))
            {
                Object objValue_DefaultSharePlatformInfos = jsonObject.get("default_gshare_infos");
                if(objValue_DefaultSharePlatformInfos instanceof JSONArray)
                {
                    JSONArray defaultSharePlatformInfosArray = (JSONArray)objValue_DefaultSharePlatformInfos;
                    for(int m = 0; m < defaultSharePlatformInfosArray.length(); m++)
                    {
                        JSONObject defaultSharePlatformInfosObj = defaultSharePlatformInfosArray.getJSONObject(m);
                        GShareChannelSharePlatformInfo defaultSharePlatformInfo = new GShareChannelSharePlatformInfo();
                        if(!defaultSharePlatformInfosObj.isNull("platform_id"))
                        {
                            defaultSharePlatformInfo.m_nPlatformID = defaultSharePlatformInfosObj.getInt("platform_id");
                        }
                        if(!defaultSharePlatformInfosObj.isNull("app_id"))
                        {
                            defaultSharePlatformInfo.m_strAppID = defaultSharePlatformInfosObj.getString("app_id");
                        }

                        // Created only when at least one default element exists, so
                        // m_defaultChannelInfos stays null for configs without defaults.
                        if(m_defaultChannelInfos == null)
                        {
                            m_defaultChannelInfos = new GShareChannelInfos();
                        }

                        m_defaultChannelInfos.m_lstSharePlatformsInfos.add(defaultSharePlatformInfo);
                    }
                }
            }

            if(!jsonObject.isNull("channels_gshare_infos"))
            {
                Object objValue_ChannelsShareInfos = jsonObject.get("channels_gshare_infos");
                if(objValue_ChannelsShareInfos instanceof JSONArray)
                {
                    JSONArray channelsSharePlatformInfosArray = (JSONArray)objValue_ChannelsShareInfos;
                    for(int i = 0; i < channelsSharePlatformInfosArray.length(); i++)
                    {
                        GShareChannelInfos channelInfos = new GShareChannelInfos();
                        JSONObject channelSharePlatformInfosObj = channelsSharePlatformInfosArray.getJSONObject(i);
                        if(!channelSharePlatformInfosObj.isNull("channel_id"))
                        {
                            channelInfos.m_strChannelID =
                                    channelSharePlatformInfosObj.getString("channel_id");
                        }

                        if(!channelSharePlatformInfosObj.isNull("package_name"))
                        {
                            channelInfos.m_strPackageName =
                                    channelSharePlatformInfosObj.getString("package_name");
                        }

                        if(!channelSharePlatformInfosObj.isNull("signature"))
                        {
                            channelInfos.m_strSignature =
                                    channelSharePlatformInfosObj.getString("signature");
                        }

                        if(!channelSharePlatformInfosObj.isNull("gshare_infos"))
                        {
                            Object objValue_ShareInfos =
                                    channelSharePlatformInfosObj.get("gshare_infos");
                            if(objValue_ShareInfos instanceof JSONArray)
                            {
                                JSONArray sharePlatformInfosArray = (JSONArray)objValue_ShareInfos;
                                for(int x = 0; x < sharePlatformInfosArray.length(); x++)
                                {
                                    JSONObject sharePlatformInfosObj = sharePlatformInfosArray.getJSONObject(x);
                                    GShareChannelSharePlatformInfo sharePlatformInfo = new GShareChannelSharePlatformInfo();
                                    if(!sharePlatformInfosObj.isNull("platform_id"))
                                    {
                                        sharePlatformInfo.m_nPlatformID = sharePlatformInfosObj.getInt("platform_id");
                                    }
                                    if(!sharePlatformInfosObj.isNull("app_id"))
                                    {
                                        sharePlatformInfo.m_strAppID = sharePlatformInfosObj.getString("app_id");
                                    }

                                    channelInfos.m_lstSharePlatformsInfos.add(sharePlatformInfo);
                                }
                            }
                        }

                        // A repeated channel ID replaces the earlier entry in the result, while
                        // the package map below keeps the first entry for each package.
                        mapRes.put(channelInfos.m_strChannelID, channelInfos);
                        if(!m_mapPackageNameShareInfos.containsKey(channelInfos.m_strPackageName))
                        {
                            m_mapPackageNameShareInfos.put(channelInfos.m_strPackageName, channelInfos);
                        }
                    }
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return mapRes;
    }

    /**
     * Compares the current app signature MD5 with the selected channel's signature and returns
     * true only when both are non-empty and equal; with no selected channel it returns false.
     */
    private static boolean isMatchSignatureMD5()
    {
        if(m_curChannelShareInfos != null)
        {
            String strCurSignatureMD5 = GShareBaseUtility.getSignatureMD5(m_context);
            if(!strCurSignatureMD5.isEmpty() && !m_curChannelShareInfos.m_strSignature.isEmpty() &&
                    strCurSignatureMD5.equals(m_curChannelShareInfos.m_strSignature))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * True only when the platform's app ID or key is set, the vendor SDK class is on the classpath
     * and the needed activities are declared. QQ and QZone need both AuthActivity and
     * AssistActivity; a missing platform config or an unlisted type gives false.
     */
    private static boolean isSupportedShareWithVendorSDK(GSharePlatformType platformType)
    {
        boolean bIsClassExist = false;
        boolean bIsActivityExist = false;
        GSharePlatformConfig.GSharePlatform platform = GSharePlatformConfig.getPlatform(platformType);
        if(platform == null)
        {
            return false;
        }

        switch (platformType)
        {
            case WEIXIN_PLATFORM:
            case WEIXIN_CIRCLE_PLATFORM:
            {
                // The cast relies on GSharePlatformConfig returning the WeChat platform type for
                // both WeChat entries; the QQ and Sina branches rely on the same pairing.
                GSharePlatformConfig.GShareWeiXinPlatform weixinPlatform = (GSharePlatformConfig.GShareWeiXinPlatform)platform;
                String strWXAppId = weixinPlatform.getAppID();
                if(strWXAppId != null && !TextUtils.isEmpty(strWXAppId))
                {
                    bIsClassExist = GShareBaseUtility.isClassExist("com.tencent.mm.opensdk.openapi.IWXAPI");
                    GShareBaseUtility.doLogger("the com.tencent.mm.opensdk.openapi.IWXAPI exist status is:" + bIsClassExist);
                    bIsActivityExist = GShareBaseUtility.isActivityExist(m_context, "com.ralbelio.gshare.weixin.GShareWXCallbackActivity");
                    GShareBaseUtility.doLogger("the com.ralbelio.gshare.weixin.GShareWXCallbackActivity exist status is:" + bIsActivityExist);
                }
                else
                {
                    GShareBaseUtility.doLogger("the wechat app id is does not set.");
                }
            }
            break;
            case QQ_PLATFORM:
            case QZONE_PLATFORM:
            {
                GSharePlatformConfig.GShareQQPlatform qqPlatform = (GSharePlatformConfig.GShareQQPlatform)platform;
                String strQQAppId = qqPlatform.getAppID();
                if(strQQAppId != null && !TextUtils.isEmpty(strQQAppId))
                {
                    bIsClassExist = GShareBaseUtility.isClassExist("com.tencent.tauth.Tencent");
                    GShareBaseUtility.doLogger("the com.tencent.tauth.Tencent exist status is:" + bIsClassExist);
                    boolean bAuth =
                            GShareBaseUtility.isActivityExist(m_context, "com.tencent.tauth.AuthActivity");
                    GShareBaseUtility.doLogger("the com.tencent.tauth.AuthActivity exist status is:" + bAuth);
                    boolean bAssist =
                            GShareBaseUtility.isActivityExist(m_context, "com.tencent.connect.common.AssistActivity");
                    GShareBaseUtility.doLogger("the com.tencent.connect.common.AssistActivity exist status is:" + bAssist);
                    if(bAuth && bAssist)
                    {
                        bIsActivityExist = true;
                    }
                }
                else
                {
                    GShareBaseUtility.doLogger("the qq app id is does not set.");
                }
            }
            break;
            case SINA_WB_PLATFORM:
            {
                GSharePlatformConfig.GShareSinaWBPlatform sinaWBPlatform = (GSharePlatformConfig.GShareSinaWBPlatform)platform;
                String strSinaWBAppKey = sinaWBPlatform.getAppKey();
                if(strSinaWBAppKey != null && !TextUtils.isEmpty(strSinaWBAppKey))
                {
                    bIsClassExist = GShareBaseUtility.isClassExist("com.sina.weibo.sdk.share.WbShareHandler");
                    GShareBaseUtility.doLogger("the com.sina.weibo.sdk.share.WbShareHandler exist status is:" + bIsClassExist);
                    bIsActivityExist = GShareBaseUtility.isActivityExist(m_context, "com.sina.weibo.sdk.share.WbShareTransActivity");
                    GShareBaseUtility.doLogger("the com.sina.weibo.sdk.web.WbShareTransActivity exist status is:" + bIsActivityExist);
                }
                else
                {
                    GShareBaseUtility.doLogger("the sina weibo app id is does not set.");
                }
            }
            break;
        }

        return bIsClassExist && bIsActivityExist;
    }

    /**
     * Entry point for a share. SDK_CHOOSE_PLATFORM shows a dialog on the UI thread and calls this
     * method again with the picked platform; any other type first checks the media, SDK support
     * and signature, and then shares through the vendor engine or falls back to the system share.
     */
    @SuppressLint("LongLogTag")
    public static void doShareWithVendorSDK(final Activity activity, final GSharePlatformType platformType,
                                            final GShareBaseMedia baseMedia,
                                            final GShareListener shareListener)
    {
        Log.i("into doShareWithVendorSDK, thread id:", String.valueOf(Thread.currentThread().getId()));
        // With a null activity the choice path does nothing at all, not even a listener callback.
        if(platformType == GSharePlatformType.SDK_CHOOSE_PLATFORM)
        {
            if(activity != null)
            {
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    @SuppressLint("LongLogTag")
                    public void run()
                    {
                        Log.i("doShareWithVendorSDK: runOnUiThread thread id:", String.valueOf(Thread.currentThread().getId()));
                        // Copies are filtered so the shared lists keep every configured entry for
                        // later calls.
                        final List<String> strDialogTextsList = new ArrayList<String>(m_GShareDialog_Texts);
                        final List<Integer> strDialogImgsList = new ArrayList<Integer>(m_GShareDialog_Imgs);
                        final List<GSharePlatformType> strDialogPlatformTypesList = new ArrayList<GSharePlatformType>(m_GShareDialog_platformTypes);

                        // Only web media keeps QZone; text and vendor video also drop QQ friends,
                        // and vendor music drops Sina. With the default five entries, text media
                        // leaves WeChat friends, WeChat circle and Sina Weibo.
                        if(!(baseMedia instanceof GShareWebMedia))
                        {
                            if(strDialogTextsList.contains("QQ空间"))
                            {
                                int removeIndex = strDialogTextsList.indexOf("QQ空间");
                                strDialogTextsList.remove(removeIndex);
                                strDialogImgsList.remove(removeIndex);
                                strDialogPlatformTypesList.remove(removeIndex);
                            }
                        }

                        if(baseMedia instanceof GShareTextMedia || baseMedia instanceof GShareVendorSDKVideoMedia)
                        {
                            if(strDialogTextsList.contains("QQ好友"))
                            {
                                int removeIndex = strDialogTextsList.indexOf("QQ好友");
                                strDialogTextsList.remove(removeIndex);
                                strDialogImgsList.remove(removeIndex);
                                strDialogPlatformTypesList.remove(removeIndex);
                            }
                        }
                        else if(baseMedia instanceof GShareVendorSDKMusicMedia)
                        {
                            if(strDialogTextsList.contains("新浪微博"))
                            {
                                int removeIndex = strDialogTextsList.indexOf("新浪微博");
                                strDialogTextsList.remove(removeIndex);
                                strDialogImgsList.remove(removeIndex);
                                strDialogPlatformTypesList.remove(removeIndex);
                            }
                        }

                        GShareDialog shareDialog = new GShareDialog(activity, strDialogTextsList, strDialogImgsList);
                        shareDialog.SetDialogCancelListener(new GShareDialog.GShareDialogCancelListener()
                        {
                            @Override
                            public void onClickCancel()
                            {
                                // The cancel callbacks assume a non-null listener, unlike the
                                // null-media path below, which checks it.
                                shareListener.onCancel(platformType);
                            }

                            @Override
                            public void saveFile()
                            {
                                // Only vendor image media is saved, written to a timestamp-named
                                // JPEG in the app's external files directory; when that directory
                                // lookup throws, the path stays empty.
                                if(baseMedia instanceof GShareVendorSDKImageMedia)
                                {
                                    String strRecordSavePath = "";
                                    String strRecordSaveName = System.currentTimeMillis() + ".jpg";
                                    try {
                                        File _file = m_context.getExternalFilesDir(null);
                                        strRecordSavePath = _file.toString() + "/" + strRecordSaveName;
                                    } catch (Exception e) {
                                        GShareBaseUtility.doLogger("get external files dir failed. Exception message is : " + e.getMessage());
                                    }

                                    GShareBaseUtility.doLogger("SDK_CHOOSE_PLATFORM share, save image path is:" + strRecordSavePath);

                                    GShareBitmapUtils.saveBitmapFile(((GShareVendorSDKImageMedia)baseMedia).getImage(), strRecordSavePath);
                                }
                            }
                        });
                        shareDialog.setOnClickListener(new GShareDialog.OnClickListener()
                        {
                            @Override
                            public void OnClick(View v, int which)
                            {
                                // The index comes from the filtered list shown in the dialog, so
                                // it maps to the filtered platform list and not the shared one.
                                doShareWithVendorSDK(activity, strDialogPlatformTypesList.get(which), baseMedia, shareListener);
                            }
                        });
                        shareDialog.show();
                    }
                });
            }

            return;
        }
        else
        {
            // A null media is reported through onError when a listener exists and otherwise
            // ignored.
            if(baseMedia == null)
            {
                GShareBaseUtility.doLogger("share error, because the share media is null.");
                if(shareListener != null)
                {
                    shareListener.onError(platformType, "分享出错,因传入的Media为空.");
                }
                return;
            }

            boolean bIsSupportShareWithSystemPrimal = false;

            if(!isSupportedShareWithVendorSDK(platformType))
            {
                GShareBaseUtility.doLogger("current app does not support sdk share, we will use the system primal share instead.");
                bIsSupportShareWithSystemPrimal = true;
            }

            // The signature check is skipped for QQ and QZone and whenever no channel or no
            // channel signature is known.
            if(platformType != GSharePlatformType.QQ_PLATFORM &&
                    platformType != GSharePlatformType.QZONE_PLATFORM &&
                    m_curChannelShareInfos != null && m_curChannelShareInfos.m_strSignature != null)
            {
                if(!isMatchSignatureMD5())
                {
                    GShareBaseUtility.doLogger("current app signatureMD5 is not match, curChannelSignature is " +
                            m_curChannelShareInfos.m_strSignature +
                            ", we will use the system primal share instead.");
                    bIsSupportShareWithSystemPrimal = true;
                }
            }

            if(bIsSupportShareWithSystemPrimal)
            {
                // The converted media goes to the system path with the same platform, so any
                // further checks and errors come from doShareWithSystemPrimal.
                GShareBaseMedia systemPrimalMedia = translateMediaFromSDKToPrimal(baseMedia);
                doShareWithSystemPrimal(activity, platformType, systemPrimalMedia, shareListener);

                return;
            }

            // Share type and start event are submitted only on the vendor path here; the system
            // path submits its own.
            GShareDataSubmitMgr.getInstance().setShareType(platformType);
            GShareDataSubmitMgr.getInstance().startupDataSubmit(GShareDataSubmitMgr.DATA_SUBMIT_STARTUP_SHARE_CODE);

            GShareBaseEngine shareEngine = getShareEngine(platformType);
            if(shareEngine != null)
            {
                // onCreate runs before every share with the current platform config, so app IDs
                // changed after a previous share are applied on the next one.
                shareEngine.onCreate(m_context, GSharePlatformConfig.getPlatform(platformType));
                shareEngine.share(activity, baseMedia, shareListener);
            }
        }
    }

    /**
     * Converts vendor media for the system share path. Web, vendor image, music and video media
     * become a system image media holding their description and a saved bitmap file; text media is
     * returned unchanged, and any other type gives null.
     */
    private static GShareBaseMedia translateMediaFromSDKToPrimal(GShareBaseMedia baseMedia)
    {
        if(baseMedia == null)
        {
            return null;
        }

        GShareBaseMedia shareMedia = null;

        String strRecordSavePath = "";
        // The file name is the current time in milliseconds, for example 1700000000000.jpg, placed
        // in the app's external files directory.
        String strRecordSaveName = System.currentTimeMillis() + ".jpg";
        try {
            File _file = m_context.getExternalFilesDir(null);
            strRecordSavePath = _file.toString() + "/" + strRecordSaveName;
        } catch (Exception e) {
            GShareBaseUtility.doLogger("get external files dir failed. Exception message is : " + e.getMessage());
        }

        // Any file already at that path is deleted before the new bitmap is written; with an empty
        // path this check runs against an empty File.
        File file_delete = new File(strRecordSavePath);
        if(file_delete.exists())
        {
            file_delete.delete();
        }

        if(baseMedia instanceof GShareWebMedia)
        {
            // Web media is turned into an image share of its thumbnail, so it never reaches the
            // web-media rejection in doShareWithSystemPrimal through this fallback.
            shareMedia = new GShareSystemPrimalImageMedia();
            GShareWebMedia webMedia = (GShareWebMedia)baseMedia;

            // 保存临时分享文件
            GShareBitmapUtils.saveBitmapFile(webMedia.getThumb(), strRecordSavePath);

            ((GShareSystemPrimalImageMedia) shareMedia).setDescription(webMedia.getDescription());
            ((GShareSystemPrimalImageMedia) shareMedia).addMediaPath(strRecordSavePath);
        }
        else if(baseMedia instanceof GShareTextMedia)
        {
            shareMedia = baseMedia;
        }
        else if(baseMedia instanceof GShareVendorSDKImageMedia)
        {
            shareMedia = new GShareSystemPrimalImageMedia();
            GShareVendorSDKImageMedia imageMedia = (GShareVendorSDKImageMedia)baseMedia;

            // 保存临时分享文件
            GShareBitmapUtils.saveBitmapFile(imageMedia.getImage(), strRecordSavePath);

            ((GShareSystemPrimalImageMedia)shareMedia).setDescription(imageMedia.getDescription());
            ((GShareSystemPrimalImageMedia)shareMedia).addMediaPath(strRecordSavePath);
        }
        else if(baseMedia instanceof GShareVendorSDKMusicMedia)
        {
            shareMedia = new GShareSystemPrimalImageMedia();
            GShareVendorSDKMusicMedia musicMedia =  (GShareVendorSDKMusicMedia)baseMedia;

            // 保存临时分享文件
            GShareBitmapUtils.saveBitmapFile(musicMedia.getThumb(), strRecordSavePath);

            ((GShareSystemPrimalImageMedia)shareMedia).setDescription(musicMedia.getDescription());
            ((GShareSystemPrimalImageMedia)shareMedia).addMediaPath(strRecordSavePath);
        }
        else if(baseMedia instanceof GShareVendorSDKVideoMedia)
        {
            shareMedia = new GShareSystemPrimalImageMedia();
            GShareVendorSDKVideoMedia videoMedia = (GShareVendorSDKVideoMedia)baseMedia;

            // 保存临时分享文件
            GShareBitmapUtils.saveBitmapFile(videoMedia.getThumb(), strRecordSavePath);

            ((GShareSystemPrimalImageMedia)shareMedia).setDescription(videoMedia.getDescription());
            ((GShareSystemPrimalImageMedia)shareMedia).addMediaPath(strRecordSavePath);
        }

        return shareMedia;
    }

    /**
     * Shares through the system share engine. SDK_CHOOSE_PLATFORM shows a filtered dialog on the
     * UI thread and calls back with the picked platform; other types submit data and hand the
     * media to GShareSystemPrimalEngine.
     */
    @SuppressLint("LongLogTag")
    public static void doShareWithSystemPrimal(final Activity activity, final GSharePlatformType platformType,
                                               final GShareBaseMedia baseMedia,
                                               final GShareListener shareListener)
    {
        Log.i("into doShareWithVendorSDK, thread id:", String.valueOf(Thread.currentThread().getId()));
        if(platformType == GSharePlatformType.SDK_CHOOSE_PLATFORM)
        {
            if(activity != null)
            {
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    @SuppressLint("LongLogTag")
                    public void run()
                    {
                        Log.i("doShareWithVendorSDK: runOnUiThread thread id:", String.valueOf(Thread.currentThread().getId()));
                        final List<String> strDialogTextsList = new ArrayList<String>(m_GShareDialog_Texts);
                        final List<Integer> strDialogImgsList = new ArrayList<Integer>(m_GShareDialog_Imgs);
                        final List<GSharePlatformType> strDialogPlatformTypesList = new ArrayList<GSharePlatformType>(m_GShareDialog_platformTypes);

                        // Web media is rejected before any dialog appears, and the listener
                        // receives the error text.
                        if(baseMedia instanceof GShareWebMedia)
                        {
                            String strError = "系统分享失败，系统分享不支持网页分享";
                            GShareBaseUtility.doLogger(strError);
                            shareListener.onError(platformType, strError);
                            return;
                        }

                        // Non-image media loses WeChat circle; video and music also lose QZone and
                        // Sina, and music further loses WeChat friends. With the default five
                        // entries, video leaves WeChat friends and QQ friends, and music leaves
                        // only QQ friends.
                        if(!(baseMedia instanceof GShareSystemPrimalImageMedia))
                        {
                            if(strDialogTextsList.contains("微信朋友圈"))
                            {
                                int removeIndex = strDialogTextsList.indexOf("微信朋友圈");
                                strDialogTextsList.remove(removeIndex);
                                strDialogImgsList.remove(removeIndex);
                                strDialogPlatformTypesList.remove(removeIndex);
                            }
                        }

                        if(baseMedia instanceof GShareSystemPrimalVideoMedia || baseMedia instanceof GShareSystemPrimalMusicMedia)
                        {
                            if(strDialogTextsList.contains("QQ空间"))
                            {
                                int removeIndex = strDialogTextsList.indexOf("QQ空间");
                                strDialogTextsList.remove(removeIndex);
                                strDialogImgsList.remove(removeIndex);
                                strDialogPlatformTypesList.remove(removeIndex);
                            }

                            if(strDialogTextsList.contains("新浪微博"))
                            {
                                int removeIndex = strDialogTextsList.indexOf("新浪微博");
                                strDialogTextsList.remove(removeIndex);
                                strDialogImgsList.remove(removeIndex);
                                strDialogPlatformTypesList.remove(removeIndex);
                            }

                            if(baseMedia instanceof GShareSystemPrimalMusicMedia)
                            {
                                if(strDialogTextsList.contains("微信好友"))
                                {
                                    int removeIndex = strDialogTextsList.indexOf("微信好友");
                                    strDialogTextsList.remove(removeIndex);
                                    strDialogImgsList.remove(removeIndex);
                                    strDialogPlatformTypesList.remove(removeIndex);
                                }
                            }
                        }

                        GShareDialog shareDialog = new GShareDialog(activity, strDialogTextsList, strDialogImgsList);
                        shareDialog.SetDialogCancelListener(new GShareDialog.GShareDialogCancelListener()
                        {
                            @Override
                            public void onClickCancel()
                            {
                                shareListener.onCancel(platformType);
                            }

                            @Override
                            public void saveFile()
                            {
                                // This test matches vendor image media only, so system image media
                                // passed here is not saved when the dialog calls saveFile.
                                if(baseMedia instanceof GShareVendorSDKImageMedia)
                                {
                                    String strRecordSavePath = "";
                                    String strRecordSaveName = System.currentTimeMillis() + ".jpg";
                                    try {
                                        File _file = m_context.getExternalFilesDir(null);
                                        strRecordSavePath = _file.toString() + "/" + strRecordSaveName;
                                    } catch (Exception e) {
                                        GShareBaseUtility.doLogger("get external files dir failed. Exception message is : " + e.getMessage());
                                    }

                                    GShareBaseUtility.doLogger("SDK_CHOOSE_PLATFORM share, save image path is:" + strRecordSavePath);

                                    GShareBitmapUtils.saveBitmapFile(((GShareVendorSDKImageMedia)baseMedia).getImage(), strRecordSavePath);
                                }
                            }
                        });

                        shareDialog.setOnClickListener(new GShareDialog.OnClickListener()
                        {
                            @Override
                            public void OnClick(View v, int which)
                            {
                                // Recursion with a concrete platform skips the dialog branch and
                                // reaches the engine below.
                                doShareWithSystemPrimal(activity, strDialogPlatformTypesList.get(which), baseMedia, shareListener);
                            }
                        });
                        shareDialog.show();
                    }
                });
            }

            return;
        }
        else
        {
            // Unlike the vendor path, the error is logged only when a listener exists.
            if(baseMedia == null)
            {
                if(shareListener != null)
                {
                    GShareBaseUtility.doLogger("share error, because the share media is null.");
                    shareListener.onError(platformType, "分享出错,因传入的Media为空.");
                }
                return;
            }

            GShareDataSubmitMgr.getInstance().setShareType(platformType);
            GShareDataSubmitMgr.getInstance().startupDataSubmit(GShareDataSubmitMgr.DATA_SUBMIT_STARTUP_SHARE_CODE);

            // The system engine is a singleton keyed on the stored context, so it needs
            // getInstance to have set m_context.
            GShareSystemPrimalEngine systemPrimalEngine = GShareSystemPrimalEngine.getInstance(m_context);
            if(systemPrimalEngine != null)
            {
                systemPrimalEngine.share(activity, platformType, baseMedia, shareListener);
            }
        }
    }

    /**
     * Always builds a fresh callback, replacing any earlier one, and lets it handle the activity's
     * launch intent.
     */
    public static void onCreateWXEntryActivity(Activity activity)
    {
        m_wxCallback = new GShareWXCallback();
        m_wxCallback.onCreate(activity);
    }

    /**
     * Reuses the callback from onCreateWXEntryActivity, creating one only if this runs first.
     */
    public static void onNewIntentWXEntryActivity(Activity activity)
    {
        if(m_wxCallback == null)
        {
            m_wxCallback = new GShareWXCallback();
        }

        m_wxCallback.onNewIntent(activity);
    }

    /**
     * Forwards the result to every engine created so far and then to the record engine; platforms
     * never requested through getShareEngine receive nothing.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        for(Map.Entry<GSharePlatformType, GShareBaseEngine> item : m_mapShareEngine.entrySet())
        {
            item.getValue().onActivityResult(requestCode, resultCode, data);
        }

        GRecordEngine.onActivityResult(requestCode, resultCode, data);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        GRecordEngine.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Rebuilds the three dialog lists from the bit mask in the fixed platform order and stores the
     * mask for the record dialog. For options 5 the lists hold WeChat friends then QQ friends; for
     * 0 they are empty. Needs m_context set, since drawable lookup reads its package name.
     */
    public static void setPlatformSupportOptions(int options)
    {
        m_platformOptions = options;

        m_GShareDialog_Texts.clear();
        m_GShareDialog_Imgs.clear();
        m_GShareDialog_platformTypes.clear();

        if((WEIXIN_PLATFORM_SUPPORT_OPTION&options) != 0)
        {
            m_GShareDialog_Texts.add("微信好友");
            int wxImg = GShareBaseUtility.getResourceId(m_context,"ic_share_wx","drawable",m_context.getPackageName());
            m_GShareDialog_Imgs.add(wxImg);
            m_GShareDialog_platformTypes.add(GSharePlatformType.WEIXIN_PLATFORM);
        }

        if((WEIXIN_CIRCLE_PLATFORM_SUPPORT_OPTION&options) != 0)
        {
            m_GShareDialog_Texts.add("微信朋友圈");
            int wxFriendImg = GShareBaseUtility.getResourceId(m_context,"ic_share_wx_friends","drawable",m_context.getPackageName());
            m_GShareDialog_Imgs.add(wxFriendImg);
            m_GShareDialog_platformTypes.add(GSharePlatformType.WEIXIN_CIRCLE_PLATFORM);
        }

        if((QQ_PLATFORM_SUPPORT_OPTION&options) != 0)
        {
            m_GShareDialog_Texts.add("QQ好友");
            int qqImg = GShareBaseUtility.getResourceId(m_context,"ic_share_qq","drawable",m_context.getPackageName());
            m_GShareDialog_Imgs.add(qqImg);
            m_GShareDialog_platformTypes.add(GSharePlatformType.QQ_PLATFORM);
        }

        if((QZONE_PLATFORM_SUPPORT_OPTION&options) != 0)
        {
            m_GShareDialog_Texts.add("QQ空间");
            int qzoneImg = GShareBaseUtility.getResourceId(m_context,"ic_share_qq_space","drawable",m_context.getPackageName());
            m_GShareDialog_Imgs.add(qzoneImg);
            m_GShareDialog_platformTypes.add(GSharePlatformType.QZONE_PLATFORM);
        }

        if((SINA_WB_PLATFORM_SUPPORT_OPTION&options) != 0)
        {
            m_GShareDialog_Texts.add("新浪微博");
            int sinaImg = GShareBaseUtility.getResourceId(m_context,"ic_share_xl","drawable",m_context.getPackageName());
            m_GShareDialog_Imgs.add(sinaImg);
            m_GShareDialog_platformTypes.add(GSharePlatformType.SINA_WB_PLATFORM);
        }
    }

    public static void startRecord(GShareRecordListener shareRecordListener)
    {
        GRecordEngine.startRecord(shareRecordListener);
    }

    /**
     * Stops the recording and, only if the stop succeeds, offers the file at the record path in
     * the record dialog; on failure the listener is not called.
     */
    public static void stopRecordAndShare(final Activity activity, final GShareListener shareListener)
    {
        boolean bIsStopRecordSucceed = GRecordEngine.stopRecord();
        GShareBaseUtility.doLogger("stopRecordAndShare : GRecordEngine.stopRecord() = " + (bIsStopRecordSucceed ? "true" : "false"));

        if(bIsStopRecordSucceed)
        {
            String strRecordSavePath = getRecordFilePath();
            GShareBaseUtility.doLogger("doShare  = strRecordSavePath = " + strRecordSavePath);
            doRecordShare(activity, shareListener, strRecordSavePath);
        }
    }

    /**
     * Discards GRecordEngine's stop result, unlike stopRecordAndShare.
     */
    public static void stopRecord()
    {
        GRecordEngine.stopRecord();
    }

    public static int getRecordStatus()
    {
        return GRecordEngine.getRecordStatus();
    }

    public static void initRecordService(Activity activity)
    {
        GRecordEngine.initRecordService(activity);
    }

    public static String getRecordFilePath()
    {
        return GRecordEngine.getRecordFilePath();
    }

    /**
     * Builds its own dialog from m_platformOptions with at most WeChat friends and QQ friends,
     * ignoring the shared dialog lists. A click wraps the video path in system video media with a
     * fixed description and shares it on the system path.
     */
    private static void doRecordShare(final Activity activity, final GShareListener shareListener, final String strVideoPath)
    {
        final List<String> strDialogTextsList = new ArrayList<String>();
        final List<Integer> strDialogImgsList = new ArrayList<Integer>();
        final List<GSharePlatformType> strDialogPlatformTypesList = new ArrayList<GSharePlatformType>();

        if((m_platformOptions&WEIXIN_PLATFORM_SUPPORT_OPTION) != 0)
        {
            strDialogTextsList.add("微信好友");
            int wxImg = GShareBaseUtility.getResourceId(m_context,"ic_share_wx","drawable",m_context.getPackageName());
            strDialogImgsList.add(wxImg);
            strDialogPlatformTypesList.add(GSharePlatformType.WEIXIN_PLATFORM);
        }

        if((m_platformOptions&QQ_PLATFORM_SUPPORT_OPTION) != 0)
        {
            strDialogTextsList.add("QQ好友");
            int qqImg = GShareBaseUtility.getResourceId(m_context,"ic_share_qq","drawable",m_context.getPackageName());
            strDialogImgsList.add(qqImg);
            strDialogPlatformTypesList.add(GSharePlatformType.QQ_PLATFORM);
        }

        GShareDialog shareDialog = new GShareDialog(activity, strDialogTextsList, strDialogImgsList);
        shareDialog.setOnClickListener(new GShareDialog.OnClickListener()
        {
            @Override
            public void OnClick(View v, int which)
            {
                GShareSystemPrimalVideoMedia videoMedia = new GShareSystemPrimalVideoMedia();
                videoMedia.setDescription("视频分享.");
                videoMedia.addMediaPath(strVideoPath);

                // The clicked index maps into the local platform list, which is built in the same
                // order as the text list.
                GSharePlatformType platformType = strDialogPlatformTypesList.get(which);
                doShareWithSystemPrimal(activity, platformType, videoMedia, shareListener);
            }
        });
        // Both cancel and save only print to standard output, so the listener is not told about a
        // cancelled record share.
        shareDialog.SetDialogCancelListener(new GShareDialog.GShareDialogCancelListener()
        {
            @Override
            public void onClickCancel()
            {
                System.out.println("取消了分享。。。。。。。。。。。。。。");
            }

            @Override
            public void saveFile()
            {
                System.out.println("取消了分享。。。。。。。。。。。。。。");
            }
        });
        shareDialog.show();
    }

    // Replaces the VM policy with an empty one so that file:// URIs can be shared
    @TargetApi(18)
    public static void initPhotoError(){
        StrictMode.VmPolicy.Builder builder =  new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();
    }
}
