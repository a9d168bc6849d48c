/*
 * Provides a static client API for a push service. init builds an Intent aimed either at this
 * app's own push service or at a compatible service already running in another package. It can
 * first register with a ROM vendor channel, then starts the service and binds to it through the
 * IGPushService binder. Each setter then does one of three things: it forwards to a vendor wrapper
 * for ROM types 1 to 3, calls the binder when connected, or stores its values in m_pushInfo with a
 * pending flag. onServiceConnected replays those stored values through effectivePushSettings. All
 * fields are static, and several worker threads sleep and poll shared flags.
 */
package com.ralbelio.pushnotificationservice;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GPushInterface {
    public static final String TAG = "GPushInterface";
    
    //GPush通知相关的广播名称，通知栏消息的到达和点击事件通过这些广播回调到App
    public static final String NOTIFICATION_RECEIVED_RECEIVER_NAME = "gbase.gpush.android.intent.NOTIFICATION_RECEIVED";//通知栏消息到达
    public static final String USER_CLICKED_NOTIFICATION_RECEIVER_NAME = "gbase.gpush.android.intent.USER_CLICKED_NOTIFICATION";//通知栏消息被点击
    public static final String CUSTOM_MSG_RECEIVED_RECEIVER_NAME = "gbase.gpush.android.intent.CUSTOM_MSG_RECEIVED";
    
    //GPush通知的接收广播，GPush通过此广播来回调消息
    public static final String NOTIFICATION_RECEIVER_ACTION_NAME = "android.intent.action.GPushNotificationReceiver";//接收GPUSH通知
    public static final String NOTIFICATION_MONITOR_RECEIVER_ACTION_NAME = "android.intent.action.GPushNotificationMonitorReceiver";
    //通知栏消息的扩展数据字段，内容自定义，放进去什么取出什么 
    public static final String NOTIFICATION_EXTRA = "notification_extra";
    public static final String NOTIFICATION_MSG_ID = "notification_msg_id";
    public static final String NOTIFICATION_ID = "notification_id";
    public static final String NOTIFICATION_CONTENT_TITLE = "notification_content_title";//try to get received notification content title field.
    public static final String NOTIFICATION_CONTENT_TEXT = "notification_content_text";//try to get received notification content text field.
    
    public static final String CUSTOM_MSG_APP_PACKAGE_NAME = "package_name";
    public static final String CUSTOM_MSG_EXTRA = "custom_msg_extra";
    public static final String CUSTOM_MSG_ID = "custom_msg_id";
    
    protected static String GPUSH_USER_DATA_PARAM = "gpush_user_data"; //GPUSH的自定义消息体
    protected static String GPUSH_MSG_ID_PARAM = "gpush_msg_id"; //服务器指定的GPUSH消息ID
    
    //厂商推送参数的键名
    public static String MI_PUSH_APP_ID_PARAM = "mi_push_app_id";
    public static String MI_PUSH_APP_KEY_PARAM = "mi_push_app_key";
    public static String MI_PUSH_APP_SECRET_PARAM = "mi_push_app_secret";
    /**
     * These protected keys are added only inside this class. The wait methods put each vendor's
     * registration result under them in the map handed to the service.
     */
    protected static String MI_PUSH_REG_ID_PARAM = "mi_push_reg_id";
    
    public static String HUAWEI_PUSH_APP_ID_PARAM = "huawei_push_app_id";
    public static String HUAWEI_PUSH_APP_SECRET_PARAM = "huawei_push_app_secret";
    protected static String HUAWEI_PUSH_DEVICE_TOKEN_PARAM = "huawei_push_device_token";
    
    public static String FLYME_PUSH_APP_ID_PARAM = "flyme_push_app_id";
    public static String FLYME_PUSH_APP_KEY_PARAM = "flyme_push_app_key";
    public static String FLYME_PUSH_APP_SECRET_PARAM = "flyme_push_app_secret";
    protected static String FLYME_PUSH_APP_PUSH_ID_PARAM = "flyme_push_id";
    
    /**
     * This action names the Intent used to start, bind and stop the push service. Each start and
     * stop also calls setPackage, so the Intent targets one package.
     */
    public final static String GPUSH_SERVICE_ACTION_NAME = "com.ralbelio.pushnotificationservice.IGPushService";
    
    public static final boolean USE_FOREGROUND_SERVICE = false;
    
    public static final String GPUSH_SDK_VERSION_NAME = "3.2.0.0";
    /**
     * checkValidRunningPush compares this with the versionCode meta-data of a running service from
     * another package. That service is reused only if its code is at least this value.
     */
    public static final int GPUSH_SDK_VERSION_CODE = 320;
    
    /**
     * Holds one vendor channel's credentials, parsed from a gpush_infos entry. m_nRomID stays 0
     * when rom_id is missing, and the switch in initWithCloudConfig ignores 0.
     */
    private static class GPushChannelRomPushInfo
    {
        public int m_nRomID;
        public String m_strAppID;
        public String m_strAppKey;
        public String m_strAppSecret;
    }
    
    /**
     * Holds one entry of channels_gpush_infos, keyed by m_strPackageName in
     * parseChannelsCloudConfig. The constructor creates the list, so it can be iterated even when
     * gpush_infos is absent.
     */
    private static class GPushChannelRomsPushInfo
    {
        public String m_strChannelID;
        public String m_strPackageName;
        public List<GPushChannelRomPushInfo> m_lstRomsPushInfos;
        
        public GPushChannelRomsPushInfo()
        {
            this.m_lstRomsPushInfos = new ArrayList<GPushInterface.GPushChannelRomPushInfo>();
        }
    }
    
    /**
     * This single connection object serves both init's bind and the watchdog's rebind. On connect
     * it wraps the binder and replays the cached settings, so setters called before connection
     * take effect at that point.
     */
    private static ServiceConnection m_pushServiceConnection = new ServiceConnection() 
    {
        @Override  
        public void onServiceConnected(ComponentName name, IBinder service) 
        {  
            m_pushServiceBinder = IGPushService.Stub.asInterface(service);
            if(null != m_pushServiceBinder)
            {
                GPushBaseUtility.doPushServiceLogger("bind remote push service succeed.");
                // The binder field is already set here, so each setter that effectivePushSettings
                // calls takes its binder path instead of caching again.
                effectivePushSettings();
            }
        }
        
        @Override  
        public void onServiceDisconnected(ComponentName name) 
        {
            // Cleared when the service goes away. Until a later onServiceConnected, setters go
            // back to caching their values.
            m_pushServiceBinder = null;
        }
    };
    
    /**
     * Holds the context passed to init. The replay and watchdog code use it because they have no
     * context of their own.
     */
    private static Context m_context = null;
    /**
     * Non-null only between onServiceConnected and a disconnect or unInit. Every setter checks it
     * to choose between the remote call and the cache.
     */
    private static IGPushService m_pushServiceBinder = null;
    
    private static String m_strAppID = null;
    private static String m_strAppVersion = null;
    
    private static GPushContextPushInfo m_pushInfo = new GPushContextPushInfo(); //用来缓存用户在push init前的配置，push service就绪后立即生效。
    /**
     * Each pending flag marks one group of m_pushInfo fields that was set before the binder
     * existed. effectivePushSettings replays that group and clears the flag. The stop state has no
     * flag and is always replayed.
     */
    private static boolean m_bIsPushTimePending = false;
    private static boolean m_bIsMaxReservedNotificationsPending = false;
    private static boolean m_bIsSlienceTimePending = false;
    private static boolean m_bIsAliasAndTagsPending = false;
    private static boolean m_bIsBasicBuilderPending = false;
    private static boolean m_bIsCustomBuilderPending = false;
    
    private static boolean m_bIsAdaptCurrentRom = true;//设置是否适配当前手机
    /**
     * Stays 0 until init reads GPushDeviceInfoMgr.getROMType. When m_bIsAdaptCurrentRom is true,
     * values 1, 2 and 3 route calls to GPushMiPushClientWrap, GPushHuaweiPushManagerWrap and
     * GPushFlymePushManagerWrap. Any other value uses the standalone service.
     */
    private static int m_nRomType = 0;
    
    /**
     * These are handshake pairs. The received methods set the flag and the identifier from vendor
     * callbacks, and the wait methods poll the flag from a worker thread before building the
     * service's vendor parameters.
     */
    private static boolean m_bIsReceivedHuaweiPushDeviceToken = false;
    private static String m_strHuaweiPushDeviceToken = "";
    
    /**
     * Holds the Intent built by init. startPushService and its watchdog reuse it, and the wait
     * methods replace its vendor_pushs_params extra before the service first starts.
     */
    private static Intent m_intentPushService = null;
    
    private static boolean m_bIsReceivedMiPushRegisterResult = false;
    private static String m_strMiPushRegID = "";
    
    private static boolean m_bIsReceivedFlymePushRegisterResult = false;
    private static String m_strFlymePushID = "";
    
    private static Notification.Builder m_foreGroundServiceBuilder = null;//前台service使用的通知栏builder
    
    
    /**
     * Identifies the calling app to the service. It records the package name and the runtime class
     * name of the given context, plus the app ID and version cached by the last init. A null
     * context yields an info with none of these filled.
     */
    private static GPushContextInfo generateGPushContextInfo(Context context)
    {
        GPushContextInfo contextInfo = new GPushContextInfo();
        if(null == context)
        {
            return contextInfo;
        }
        
        contextInfo.m_strPackageName = context.getPackageName();
        contextInfo.m_strClassName = context.getClass().getName();
        contextInfo.m_strAppID = m_strAppID;
        contextInfo.m_strAppVersion = m_strAppVersion;
        
        return contextInfo;
    }
    
    /**
    * @Title: stopPush 
    * @Description: 停止推送
    * @param context
    */
    public static void stopPush(Context context)
    {
        // stopPush takes one of three routes. With adaptation on ROM type 1 it goes to the vendor
        // client, and with a live binder it goes to the service. Otherwise the stop is remembered
        // in m_pushInfo and sent once connected. The vendor route does not update the cached flag.
        if(m_bIsAdaptCurrentRom && 1 == m_nRomType)
        {
            GPushMiPushClientWrap.stopPush(context);
        }
        else if(null != m_pushServiceBinder && null != context)
        {
            try
            {
                m_pushServiceBinder.stopPush(generateGPushContextInfo(context));
            }
            catch (RemoteException e) 
            {
                e.printStackTrace();
            }
        }
        else
        {
            m_pushInfo.m_bIsPushStoped = true;
        }
    }
    
    /**
    * @Title: resumePush 
    * @Description: 重新开启推送
    * @param context
    */
    public static void resumePush(Context context)
    {
        // Mirrors stopPush. The cached route sets m_bIsPushStoped to false, so calling resume
        // before connection cancels an earlier cached stop.
        if(m_bIsAdaptCurrentRom && 1 == m_nRomType)
        {
            GPushMiPushClientWrap.resumePush(context);
        }
        else if(null != m_pushServiceBinder && null != context)
        {
            try
            {
                m_pushServiceBinder.resumePush(generateGPushContextInfo(context));
            }
            catch (RemoteException e) 
            {
                e.printStackTrace();
            }
        }
        else
        {
            m_pushInfo.m_bIsPushStoped = false;
        }
    }
    
    /**
     * Returns true whenever the state cannot be fetched: no binder yet, a null context, or a
     * RemoteException. It does not read the cached m_bIsPushStoped, so before connection it
     * returns true even after resumePush.
     */
    public static boolean isPushStopped(Context context)
    {
        if(m_bIsAdaptCurrentRom && 1 == m_nRomType)
        {
            return GPushMiPushClientWrap.isPushStopped(context);
        }
        else if(null != m_pushServiceBinder && null != context)
        {
            try
            {
                return m_pushServiceBinder.isPushStopped(generateGPushContextInfo(context));
            }
            catch (RemoteException e) 
            {
                e.printStackTrace();
            }
        }
        
        return true;
    }
    
    /**
     * Called from onServiceConnected to replay settings cached while disconnected. Stop or resume
     * goes first, so the service has the on/off state before the other settings. Each pending flag
     * is cleared after its call. The custom-builder map is iterated but not emptied.
     */
    private static void effectivePushSettings()
    {
        if(m_pushInfo.m_bIsPushStoped)
        {
            stopPush(m_context);
        }
        else
        {
            resumePush(m_context);
        }
        
        if(m_bIsAliasAndTagsPending)
        {
            setAliasAndTags(m_context, m_pushInfo.m_strAlias, m_pushInfo.m_setTags);
            m_bIsAliasAndTagsPending = false;
        }
        if (m_bIsPushTimePending)
        {
            setPushTime(m_context, m_pushInfo.m_setPushDays, m_pushInfo.m_nPushStartHour, m_pushInfo.m_nPushEndHour);
            m_bIsPushTimePending = false;
        }
        if(m_bIsMaxReservedNotificationsPending)
        {
            setLatestNotificationNumber(m_context, m_pushInfo.m_nMaxReservedNotifications);
            m_bIsMaxReservedNotificationsPending = false;
        }
        if(m_bIsSlienceTimePending)
        {
            setSilenceTime(m_context, m_pushInfo.m_nSlienceTimeStartHour, m_pushInfo.m_nSlienceTimeStartMinute, 
                           m_pushInfo.m_nSlienceTimeEndHour, m_pushInfo.m_nSlienceTimeEndMinute);
            m_bIsSlienceTimePending = false;
        }
        if (m_bIsBasicBuilderPending)
        {
            setBasicNotificationBuilder(m_context, m_pushInfo.m_basicBuilder);
            m_bIsBasicBuilderPending = false;
        }
        if (m_bIsCustomBuilderPending)
        {
            // Sends each cached builder ID in map iteration order. An ID set several times before
            // connection sends only its last builder.
            Iterator<Map.Entry<Integer, GPushCustomNotificationBuilder>> itCustomBuilder = m_pushInfo.m_mapCustomBuilder.entrySet().iterator();
            while (itCustomBuilder.hasNext())
            {
                Map.Entry<Integer, GPushCustomNotificationBuilder> customBuilder = itCustomBuilder.next();
                
                setCustomNotificationBuilder(m_context, customBuilder.getKey(), customBuilder.getValue());
            }
            m_bIsCustomBuilderPending = false;
        }
    }
    
    /**
     * Reads the integer meta-data named versionCode from the service declaration. Missing
     * meta-data, an unknown component or a null context all give 0. Zero is below
     * GPUSH_SDK_VERSION_CODE, so such a service counts as unusable.
     */
    private static int getPushServiceVersionCode(Context context, ComponentName componentName)
    {
        if(null == context)
        {
            return 0;
        }
        
        int nServiceVersionCode = 0;
        PackageManager packageManager = context.getPackageManager();
        if(null != packageManager)
        {
            try 
            {
                ServiceInfo serviceInfo = packageManager.getServiceInfo(componentName, PackageManager.GET_META_DATA);
                if(null != serviceInfo && null != serviceInfo.metaData)
                {
                    nServiceVersionCode = serviceInfo.metaData.getInt("versionCode");
                }
            } 
            catch (PackageManager.NameNotFoundException e) 
            {
                e.printStackTrace();
            }
        }
        
        return nServiceVersionCode;
    }
    
    /**
     * Returns the service's exported attribute. An unknown component or a null context gives
     * false, which also rules out a service from another package.
     */
    private static boolean getServiceExportedAttri(Context context, ComponentName componentName)
    {
        if(null == context)
        {
            return false;
        }
        
        PackageManager packageManager = context.getPackageManager();
        if(null != packageManager)
        {
            try 
            {
                ServiceInfo serviceInfo = packageManager.getServiceInfo(componentName, 0);
                if(null != serviceInfo)
                {
                    return serviceInfo.exported;
                }
            } 
            catch (PackageManager.NameNotFoundException e) 
            {
                e.printStackTrace();
            }
        }
        
        return false;
    }
    
    /////////////////////////////////////////////////////////////////////////////////
    // 启动service的包名
    protected static String getPushServicePackageName(Context context) {
        
        // Defaults to the app's own package. A non-empty result from checkValidRunningPush
        // replaces it, and that result may name another app's compatible running service. A null
        // context returns null.
        if ( context == null ) return null;
        
        // 获取当前app的包名
        String strPackageName = context.getPackageName();
        // 检查是否有合法版本的服务运行
        String strCheckRunningPushPackageName = checkValidRunningPush(context);
        if ( strCheckRunningPushPackageName != null && !strCheckRunningPushPackageName.isEmpty() ) {
            // 已经有服务运行，用已经运行的包名
            strPackageName = strCheckRunningPushPackageName;
        }
        
        return strPackageName;
    }
    
    /**
     * Scans the running services for the first one whose class is GPushService, decides from that
     * one alone, and then breaks. A service in the same package returns the own package name. A
     * service from another package is reused only if its versionCode meta-data is at least 320 and
     * it is exported. Otherwise that service is stopped and null is returned, so the caller falls
     * back to its own package. For example, versionCode 330 and exported returns that package,
     * while 310 stops it.
     */
    private static String checkValidRunningPush(Context context) 
    {
        if(null == context)
        {
            return null;
        }
        
        String strValidRunningPushPackageName = null;
        
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> runningServices = activityManager.getRunningServices(Integer.MAX_VALUE);
        if(null != runningServices && !runningServices.isEmpty())
        {
            for(ActivityManager.RunningServiceInfo runningServiceInfo : runningServices)
            {
                if(null == runningServiceInfo
                        || null == runningServiceInfo.service)
                {
                    continue;
                }

                if(GPushService.class.getName().equals(runningServiceInfo.service.getClassName()))
                {//在运行队列中寻找"com.ralbelio.pushnotificationservice.GPushService"的service
                    if(runningServiceInfo.service.getPackageName().equalsIgnoreCase(context.getPackageName()))
                    {//该运行的service与当前app在同一package下
                        strValidRunningPushPackageName = context.getPackageName();
                        GPushBaseUtility.doPushServiceLogger("the push service is running now, and it is the current package push service.");
                        break;
                    }
                    else
                    {//跨包，则判断版本号，判断是否可用
                        int nServiceVersionCode = getPushServiceVersionCode(context, runningServiceInfo.service);
                        boolean bServiceExportedAttri = getServiceExportedAttri(context, 
                                new ComponentName(runningServiceInfo.service.getPackageName(), runningServiceInfo.service.getClassName()));
                        if(GPushInterface.GPUSH_SDK_VERSION_CODE <= nServiceVersionCode
                                && bServiceExportedAttri)
                        {//如果跨包的push service版本等于或者高于当前版本并且exported="true"，则返回跨包的push service包名
                            strValidRunningPushPackageName = runningServiceInfo.service.getPackageName();
                            GPushBaseUtility.doPushServiceLogger("the push service is running now, its package name is: " + strValidRunningPushPackageName
                                    + ", and its version code is higher than current package.");
                        }
                        else
                        {//跨包且版本低，则跨包的服务不可用，停止之
                            strValidRunningPushPackageName = null;
                            GPushBaseUtility.doPushServiceLogger("the push service is running now, its package name is: " + runningServiceInfo.service.getPackageName()
                                    + ", but and its version code is lower than current package. it will be stopped.");
                            Intent iStopIgnoreService = new Intent(GPushInterface.GPUSH_SERVICE_ACTION_NAME);
                            iStopIgnoreService.setPackage(runningServiceInfo.service.getPackageName());//stop and start service时都设置包名
                            context.stopService(iStopIgnoreService);//停止跨包的服务
                        }
                        break;
                    }
                }
            }
        }
        
        return strValidRunningPushPackageName;
    }
    
    /**
     * @Title: setAdaptCurrentRom 
     * @param bIsAdapt:true尝试适配当前rom，并使用第三方厂商推送，false不适配当前rom，仅使用standalone推送
     */
    public static void setAdaptCurrentRom(boolean bIsAdapt)
    {
        // Set this before init and the other calls. Every router reads it at call time, and init
        // uses it to decide whether to take the vendor path.
        GPushInterface.m_bIsAdaptCurrentRom = bIsAdapt;
    }
    
    /**
     * Downloads the ROM channel config on a new thread and picks the entry for this app's package.
     * It maps that entry's rom_id 1, 2 and 3 credentials to the vendor parameter keys, then calls
     * init on the same worker thread. A failed or empty download, or no entry for the package,
     * still calls init with an empty map. An empty map makes init skip vendor registration. This
     * method returns at once, and init runs later.
     */
    public static void initWithCloudConfig(final Context context, final String strAppId, final String strRomPushCloudConfigUrl)
    {
        GPushBaseUtility.doPushServiceLogger("into initWithCloudConfig."
                + "the appid is:" + strAppId + ", the url is:" + strRomPushCloudConfigUrl);
        new Thread(new Runnable() 
        {
            @Override
            public void run() 
            {
                Map<String, String> mapRomsPushInfos = new HashMap<String, String>();
                
                // downloadTxtFile runs here on the worker thread, which keeps network I/O off the
                // caller's thread.
                String strRomPushCloudConfig = GPushBaseUtility.downloadTxtFile(strRomPushCloudConfigUrl);
                if(null == strRomPushCloudConfig ||  TextUtils.isEmpty(strRomPushCloudConfig))
                {
                    GPushBaseUtility.doPushServiceLogger("request the rom push config file failed.");
                }
                else
                {
                    Map<String, GPushChannelRomsPushInfo> mapChannelsPushInfos = 
                            parseChannelsCloudConfig(strRomPushCloudConfig);
                    String strPackageName = context.getPackageName(); //应用包名
                    if(null != strPackageName 
                            && !TextUtils.isEmpty(strPackageName) 
                            && mapChannelsPushInfos.containsKey(strPackageName))
                    {
                        List<GPushChannelRomPushInfo> lstRomsPushInfos = mapChannelsPushInfos.get(strPackageName).m_lstRomsPushInfos;
                        // A later entry with the same rom_id overwrites the keys of an earlier
                        // one. rom_id values other than 1 to 3 add nothing to the map.
                        for(GPushChannelRomPushInfo romPushInfo : lstRomsPushInfos)
                        {
                            switch(romPushInfo.m_nRomID)
                            {
                                case 1:
                                {
                                    GPushBaseUtility.doPushServiceLogger("the mi rom push info is: appid:"
                                            + romPushInfo.m_strAppID + ", appkey is:" + romPushInfo.m_strAppKey);
                                    mapRomsPushInfos.put(MI_PUSH_APP_ID_PARAM, romPushInfo.m_strAppID);
                                    mapRomsPushInfos.put(MI_PUSH_APP_KEY_PARAM, romPushInfo.m_strAppKey);
                                    mapRomsPushInfos.put(MI_PUSH_APP_SECRET_PARAM, romPushInfo.m_strAppSecret);
                                }
                                break;
                                case 2:
                                {
                                    GPushBaseUtility.doPushServiceLogger("the huawei rom push info is: appid:"
                                            + romPushInfo.m_strAppID);
                                    // For rom_id 2 only the app ID and secret are copied; the app
                                    // key is not used.
                                    mapRomsPushInfos.put(HUAWEI_PUSH_APP_ID_PARAM, romPushInfo.m_strAppID);
                                    mapRomsPushInfos.put(HUAWEI_PUSH_APP_SECRET_PARAM, romPushInfo.m_strAppSecret);
                                }
                                break;
                                case 3:
                                {
                                    GPushBaseUtility.doPushServiceLogger("the meizu rom push info is: appid:"
                                            + romPushInfo.m_strAppID + ", appkey is:" + romPushInfo.m_strAppKey);
                                    mapRomsPushInfos.put(FLYME_PUSH_APP_ID_PARAM, romPushInfo.m_strAppID);
                                    mapRomsPushInfos.put(FLYME_PUSH_APP_KEY_PARAM, romPushInfo.m_strAppKey);
                                    mapRomsPushInfos.put(FLYME_PUSH_APP_SECRET_PARAM, romPushInfo.m_strAppSecret);
                                }
                                break;
                            }
                        }
                    }
                }
                
                GPushInterface.init(context, strAppId, mapRomsPushInfos);
            }
        }).start();
    }
    
    /**
    * @Title: parseChannelsCloudConfig 
    * @Description: 解析云端channel的配置，得到各包名对应的ROM推送配置
    * @param strChannelCloudConfig:渠道云端配置的json数据，"channels_gpush_infos"数组中每项包含
    *        "channel_id"、"package_name"以及"gpush_infos"数组（"rom_id"、"app_id"、"app_key"、"app_secret"）
    * @return 以包名为键的渠道推送配置
    */
    private static Map<String, GPushChannelRomsPushInfo> parseChannelsCloudConfig(String strChannelCloudConfig)
    {
        //解析时，应考虑数据填写不全面的情况
        Map<String, GPushChannelRomsPushInfo> mapChannelRomPushs = new HashMap<String, GPushInterface.GPushChannelRomsPushInfo>();
        
        // Missing or null fields are skipped and keep their defaults: null strings and rom_id 0.
        // Any JSONException, such as an array element that is not an object, ends parsing and
        // returns the entries built so far.
        try
        {
            JSONObject jsonObjectChannelsCloudConfig = new JSONObject(strChannelCloudConfig);
            if(!jsonObjectChannelsCloudConfig.isNull("channels_gpush_infos"))
            {
                Object objChannelsGPushInfos = jsonObjectChannelsCloudConfig.get("channels_gpush_infos");
                if(objChannelsGPushInfos instanceof JSONArray)
                {
                    JSONArray jsonArrayChannelPush = (JSONArray)objChannelsGPushInfos;
                    for(int i = 0; i < jsonArrayChannelPush.length(); i++)
                    {
                        // For example, one element with package_name "a.b" and a single
                        // gpush_infos item carrying rom_id 1, app_id and app_key yields the key
                        // "a.b". Its list then holds one entry with a null secret.
                        GPushChannelRomsPushInfo channelPushInfo = new GPushChannelRomsPushInfo();
                        JSONObject jsonObjectChannelPush = jsonArrayChannelPush.getJSONObject(i);
                        if(!jsonObjectChannelPush.isNull("channel_id"))
                        {
                            channelPushInfo.m_strChannelID = jsonObjectChannelPush.getString("channel_id");
                        }
                        if(!jsonObjectChannelPush.isNull("package_name"))
                        {
                            channelPushInfo.m_strPackageName = jsonObjectChannelPush.getString("package_name");
                        }
                        if(!jsonObjectChannelPush.isNull("gpush_infos"))
                        {
                            Object objGPushInfos = jsonObjectChannelPush.get("gpush_infos");
                            if(objGPushInfos instanceof JSONArray)
                            {
                                JSONArray jsonArrayGPushInfo = (JSONArray)objGPushInfos;
                                for(int j = 0; j < jsonArrayGPushInfo.length(); j++)
                                {
                                    JSONObject jsonObjectGPushInfo = jsonArrayGPushInfo.getJSONObject(j);
                                    GPushChannelRomPushInfo romPushInfo = new GPushChannelRomPushInfo();
                                    if(!jsonObjectGPushInfo.isNull("rom_id"))
                                    {
                                        romPushInfo.m_nRomID = jsonObjectGPushInfo.getInt("rom_id");
                                    }
                                    if(!jsonObjectGPushInfo.isNull("app_id"))
                                    {
                                        romPushInfo.m_strAppID = jsonObjectGPushInfo.getString("app_id");
                                    }
                                    if(!jsonObjectGPushInfo.isNull("app_key"))
                                    {
                                        romPushInfo.m_strAppKey = jsonObjectGPushInfo.getString("app_key");
                                    }
                                    if(!jsonObjectGPushInfo.isNull("app_secret"))
                                    {
                                        romPushInfo.m_strAppSecret = jsonObjectGPushInfo.getString("app_secret");
                                    }
                                    
                                    channelPushInfo.m_lstRomsPushInfos.add(romPushInfo);
                                }
                            }
                        }
                        
                        // An entry without package_name is stored under a null key. A repeated
                        // package name replaces the earlier entry, so the last one in the array
                        // wins.
                        mapChannelRomPushs.put(channelPushInfo.m_strPackageName, channelPushInfo);
                    }
                }
            }
        } 
        catch (JSONException e) 
        {
            e.printStackTrace();
        }
        
        return mapChannelRomPushs;
    }
    
    public static void unInit()
    {
        // Only unbinds and clears the binder. The started service is not stopped, and the vendor
        // channel state and the cached settings are left as they are.
        unRegisterPushService();
    }
    //--------------------------------------------------------------------------------------------
    // 函 数 名 : init
    // 功能描述 : 初始化push sdk
    // 参 数 : context:Android 唯一标识
    //        strAppID:开发者申请的app id
    //        mapVendorParams:厂商推送参数
    //---------------------------------------------------------------------------------------------
    public static void init(Context context, String strAppID, Map<String, String> mapVendorParams) 
    {
        // The context and the ROM type are stored before the null check, so routing by m_nRomType
        // works even if init returns early. A null context ends init before any Intent is built.
        GPushBaseUtility.doPushServiceLogger("into init, current sdk version is:" + GPUSH_SDK_VERSION_NAME);
        
        m_context = context;
        
        m_nRomType = GPushDeviceInfoMgr.getROMType();
        
        if(null == m_context)
        {
            GPushBaseUtility.doPushServiceLogger("context is not valid, init failed");
            return;
        }
        
        // Vendor registration is attempted only when this map has entries. init(context, appId)
        // passes null, so it always goes straight to the standalone service.
        boolean bIsHasExternParams = true;
        if(null == mapVendorParams || 0 == mapVendorParams.size())
        {
            bIsHasExternParams = false;
        }
        
        // The Intent carries the caller's package, context class, app ID and version as extras. It
        // is stored in m_intentPushService for later restarts.
        Intent intentPushService = new Intent(GPUSH_SERVICE_ACTION_NAME);
        
        String strPushServicePackageName = getPushServicePackageName(context);
        intentPushService.setPackage(strPushServicePackageName);//stop and start service时都设置包名
        intentPushService.putExtra("packagename", m_context.getPackageName());
        intentPushService.putExtra("classname", m_context.getClass().getName());
        intentPushService.putExtra("appid", strAppID);
        
        String strAppVersion = GPushBaseUtility.getAppVersion(context);
        intentPushService.putExtra("appversion", strAppVersion);
        
        m_strAppID = strAppID;
        m_strAppVersion = strAppVersion;
        m_intentPushService = intentPushService;
        
        // On the vendor path, init registers with the ROM's channel and puts the full map on the
        // Intent. handleVendorPushInit then starts the service from a worker thread. Types 1 and 3
        // need both app ID and key to be non-empty; otherwise control falls through to
        // startPushService with no vendor extras. Type 2 always takes the vendor path.
        if(m_bIsAdaptCurrentRom && bIsHasExternParams)
        {
            GPushBaseUtility.doPushServiceLogger("auto adapt current rom, params: " + bIsHasExternParams);
            if(1 == m_nRomType)
            {
                String strMiPushAppid = mapVendorParams.get(MI_PUSH_APP_ID_PARAM);
                String strMiPushAppKey = mapVendorParams.get(MI_PUSH_APP_KEY_PARAM);
                if(null != strMiPushAppid && !TextUtils.isEmpty(strMiPushAppid)
                        && null != strMiPushAppKey && !TextUtils.isEmpty(strMiPushAppKey))
                {
                    GPushMiPushClientWrap.init(m_context, strMiPushAppid, strMiPushAppKey);
                    intentPushService.putExtra("vendor_pushs_params", (Serializable)mapVendorParams);
                    handleVendorPushInit(intentPushService);
                    return;
                }
            }
            else if(2 == m_nRomType)
            {
                String strHMSAppId = GPushHuaweiPushManagerWrap.getHmsAppId(m_context);
                if(!TextUtils.isEmpty(strHMSAppId))
                {//自动适配华为新的通道，自动填入appid
                    // This writes into the caller's own map, so a non-empty ID from getHmsAppId
                    // overrides any app ID the caller passed.
                    mapVendorParams.put(HUAWEI_PUSH_APP_ID_PARAM, strHMSAppId);
                }
                
                GPushHuaweiPushManagerWrap.init(m_context);
                intentPushService.putExtra("vendor_pushs_params", (Serializable)mapVendorParams);
                handleVendorPushInit(intentPushService);
                return;
            }
            else if(3 == m_nRomType)
            {
                String strFlymePushAppid = mapVendorParams.get(FLYME_PUSH_APP_ID_PARAM);
                String strFlymePushAppKey = mapVendorParams.get(FLYME_PUSH_APP_KEY_PARAM);
                if(null != strFlymePushAppid && !TextUtils.isEmpty(strFlymePushAppid)
                        && null != strFlymePushAppKey && !TextUtils.isEmpty(strFlymePushAppKey))
                {
                    GPushFlymePushManagerWrap.init(m_context, strFlymePushAppid, strFlymePushAppKey);
                    intentPushService.putExtra("vendor_pushs_params", (Serializable)mapVendorParams);
                    handleVendorPushInit(intentPushService);
                    return;
                }
            }
        }
        
        // Reached when no vendor branch returned. It starts and binds the service at once on the
        // calling thread.
        startPushService();
    }

    /**
     * Decides whether startService may be called. Before Android O it always allows it. From O on
     * it allows it only when some process at IMPORTANCE_FOREGROUND lists this package. Any
     * exception during the check is logged and treated as allowed.
     */
    private static boolean isEnableBackgroundService(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return true;
        }
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(android.content.Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo appProcessInfo : appProcesses) {
                if (appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    String[] components = appProcessInfo.pkgList;
                    for (String component : components) {
                        if (component.equals(context.getPackageName())) {
                            // our process is in the foreground , we can enable background service
                            return true;
                        }
                    }
                }
            }
            GPushBaseUtility.doPushServiceLogger(" not enable backgroundService!");
        }catch (Exception e){
            e.printStackTrace();
            return true;
        }
        return false;
    }

    private static void startPushService(){

        // When starting is not allowed, nothing is started or bound. The binder stays null, so
        // settings keep caching until init runs again.
        if (!isEnableBackgroundService(m_context)) {
            return;
        }

        GPushBaseUtility.doPushServiceLogger("starting push service...");
        // The service is started as well as bound, so it keeps running after unbinding.
        // BIND_AUTO_CREATE also creates it if the start was not delivered.
        m_context.startService(m_intentPushService);

        m_context.bindService(m_intentPushService, m_pushServiceConnection, Context.BIND_AUTO_CREATE);

        // Acts as a watchdog. If no binder has arrived after 5 seconds, it stops the target
        // service and retries with the app's own package.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    Thread.sleep(5000);
                    if(null == m_pushServiceBinder) {
                        GPushBaseUtility.doPushServiceLogger("bind remote push service failed, stop the remote servie, and reboot it.");
                        m_context.stopService(m_intentPushService);

                        //stop and start service时都设置包名
                        m_intentPushService.setPackage(m_context.getPackageName());

                        m_context.startService(m_intentPushService);

                        m_context.bindService(m_intentPushService, m_pushServiceConnection, Context.BIND_AUTO_CREATE);
                    }
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private static void unRegisterPushService()
    {
        // unbindService throws IllegalArgumentException when nothing is bound, and that exception
        // is ignored. The binder is cleared here because onServiceDisconnected is not called when
        // the client unbinds itself.
        if(null == m_context) return;
        
        if(null != m_pushServiceConnection)
        {
            try
            {
                m_context.unbindService(m_pushServiceConnection);
            }
            catch (IllegalArgumentException e)
            {
                // Nothing bound: init bound nothing yet, or unInit already ran.
            }
        }
        m_pushServiceBinder = null;
    }
    
    private static void handleVendorPushInit(final Intent intentPushService)
    {
        // Keeps vendor registration and service start off the caller's thread. It pauses a fixed 1
        // second, runs the ROM-specific wait, then calls startPushService. The service therefore
        // starts roughly 1 to 7 seconds after init.
        new Thread(new Runnable() 
        {
            @Override
            public void run() 
            {
                GPushBaseUtility.doPushServiceLogger("waiting rom push register, type: " + m_nRomType);
                try 
                {
                   Thread.sleep(1000);
                } 
                catch (InterruptedException e) 
                {
                   e.printStackTrace();
                }
                if(1 == m_nRomType)
                {
                    waitMiPushRegister();
                }
                else if(2 == m_nRomType)
                {
                    waitHuaweiPushRequestToken();
                }
                else if(3 == m_nRomType)
                {
                    waitFlymePushRegister();
                }
                
                startPushService();
            }
        }).start();
    }
    
    private static void waitMiPushRegister()
    {
        // Polls once a second for recievedMiPushRegisterResult and gives up after the third sleep,
        // about 3 seconds. With a registration ID, it replaces vendor_pushs_params with only the
        // non-empty ROM type 1 keys plus MI_PUSH_REG_ID_PARAM. Without an ID, the full map from
        // init stays on the Intent.
        int nTryCount = 0;
        while(false == m_bIsReceivedMiPushRegisterResult)
        {
            nTryCount++;
            try
            {
                Thread.sleep(1000);
                if(3 == nTryCount)
                {
                    GPushBaseUtility.doPushServiceLogger("waitMiPushRegister failed!");
                    break;
                }
            } 
            catch (InterruptedException e) 
            {
                e.printStackTrace();
            }
        }
        
        if(null == m_intentPushService)return;
        
        Map<String, String> mapMiPushExtraParams = new HashMap<String, String>();
        if(!TextUtils.isEmpty(m_strMiPushRegID))
        {
            // Reads back the map that init stored, so this only works after init put
            // vendor_pushs_params on the same Intent.
            Map<String, String> mapVendorParams = ((HashMap<String, String>)m_intentPushService.getSerializableExtra("vendor_pushs_params"));
            String strMiPushAppid = mapVendorParams.get(MI_PUSH_APP_ID_PARAM);
            if(null != strMiPushAppid && !TextUtils.isEmpty(strMiPushAppid))
            {
                mapMiPushExtraParams.put(MI_PUSH_APP_ID_PARAM, strMiPushAppid);
            }
            
            String strMiPushAppKey = mapVendorParams.get(MI_PUSH_APP_KEY_PARAM);
            if(null != strMiPushAppKey && !TextUtils.isEmpty(strMiPushAppKey))
            {
                mapMiPushExtraParams.put(MI_PUSH_APP_KEY_PARAM, strMiPushAppKey);
            }
            
            String strMiPushAppSecret = mapVendorParams.get(MI_PUSH_APP_SECRET_PARAM);
            if(null != strMiPushAppSecret && !TextUtils.isEmpty(strMiPushAppSecret))
            {
                mapMiPushExtraParams.put(MI_PUSH_APP_SECRET_PARAM, strMiPushAppSecret);
            }
            
            mapMiPushExtraParams.put(MI_PUSH_REG_ID_PARAM, m_strMiPushRegID);
            
            m_intentPushService.putExtra("vendor_pushs_params", (Serializable)mapMiPushExtraParams);
        }
    }
    
    private static void waitHuaweiPushRequestToken()
    {
        // Uses the same polling with one retry. After 3 seconds without a token it calls
        // GPushHuaweiPushManagerWrap.init again and resets the count, then gives up after a second
        // 3 seconds, about 6 in all. An interrupted sleep skips the increment.
        int nTryCount = 0;
        int nTryInitAgainCount = 0;
        while(false == m_bIsReceivedHuaweiPushDeviceToken)
        {
            try
            {
                Thread.sleep(1000);
                nTryCount++;
                
                if(3 == nTryCount)
                {
                    if(nTryInitAgainCount < 1)
                    {//服务初始化，自动重试一次
                        GPushHuaweiPushManagerWrap.init(m_context);
                        nTryCount = 0;
                        nTryInitAgainCount ++;
                    }
                    else
                    {
                        GPushBaseUtility.doPushServiceLogger("waitHuaweiPushRequestToken failed!");
                        break;
                    }
                }
            } 
            catch (InterruptedException e) 
            {
                e.printStackTrace();
            }
        }
        
        Map<String, String> mapHuaweiPushExtraParams = new HashMap<String, String>();
        if(!TextUtils.isEmpty(m_strHuaweiPushDeviceToken))
        {
            // The app ID sent to the service comes from the wrapper, not from the map given to
            // init. The secret does come from that map.
            String strHMSAppId = GPushHuaweiPushManagerWrap.getHmsAppId(m_context);
            if(!TextUtils.isEmpty(strHMSAppId))
            {//自动适配华为新的通道，直接获到app id
                mapHuaweiPushExtraParams.put(HUAWEI_PUSH_APP_ID_PARAM, strHMSAppId);
            }
            
            Map<String, String> mapVendorParams = ((HashMap<String, String>)m_intentPushService.getSerializableExtra("vendor_pushs_params"));
            String strHuaweiPushAppSecret = mapVendorParams.get(HUAWEI_PUSH_APP_SECRET_PARAM);
            if(!TextUtils.isEmpty(strHuaweiPushAppSecret))
            {
                mapHuaweiPushExtraParams.put(HUAWEI_PUSH_APP_SECRET_PARAM, strHuaweiPushAppSecret);
            }
            
            mapHuaweiPushExtraParams.put(HUAWEI_PUSH_DEVICE_TOKEN_PARAM, m_strHuaweiPushDeviceToken);
            
            m_intentPushService.putExtra("vendor_pushs_params", (Serializable)mapHuaweiPushExtraParams);
        }
    }
    
    private static void waitFlymePushRegister()
    {
        // Runs the same 3-second wait as waitMiPushRegister, for ROM type 3. With a push ID it
        // builds the reduced parameter map, then asks the wrapper to start push.
        int nTryCount = 0;
        while(false == m_bIsReceivedFlymePushRegisterResult)
        {
            nTryCount++;
            try
            {
                Thread.sleep(1000);
                if(3 == nTryCount)
                {
                    GPushBaseUtility.doPushServiceLogger("waitFlymePushRegister failed!");
                    break;
                }
            } 
            catch (InterruptedException e) 
            {
                e.printStackTrace();
            }
        }
        
        if(null == m_intentPushService)return;
        
        Map<String, String> mapFlymePushExtraParams = new HashMap<String, String>();
        if(!TextUtils.isEmpty(m_strFlymePushID))
        {
            Map<String, String> mapVendorParams = ((HashMap<String, String>)m_intentPushService.getSerializableExtra("vendor_pushs_params"));
            String strFlymePushAppid = mapVendorParams.get(FLYME_PUSH_APP_ID_PARAM);
            if(null != strFlymePushAppid && !TextUtils.isEmpty(strFlymePushAppid))
            {
                mapFlymePushExtraParams.put(FLYME_PUSH_APP_ID_PARAM, strFlymePushAppid);
            }
            
            String strFlymePushAppKey = mapVendorParams.get(FLYME_PUSH_APP_KEY_PARAM);
            if(null != strFlymePushAppKey && !TextUtils.isEmpty(strFlymePushAppKey))
            {
                mapFlymePushExtraParams.put(FLYME_PUSH_APP_KEY_PARAM, strFlymePushAppKey);
            }
            
            String strFlymePushAppSecret = mapVendorParams.get(FLYME_PUSH_APP_SECRET_PARAM);
            if(null != strFlymePushAppSecret && !TextUtils.isEmpty(strFlymePushAppSecret))
            {
                mapFlymePushExtraParams.put(FLYME_PUSH_APP_SECRET_PARAM, strFlymePushAppSecret);
            }
            
            mapFlymePushExtraParams.put(FLYME_PUSH_APP_PUSH_ID_PARAM, m_strFlymePushID);
            m_intentPushService.putExtra("vendor_pushs_params", (Serializable)mapFlymePushExtraParams);
            
            GPushFlymePushManagerWrap.startPush(m_context);
        }
    }

    protected static void recievedMiPushRegisterResult(String strRegisterID)
    {
        // Receives the vendor registration result. Setting the flag ends waitMiPushRegister's
        // loop, and the ID decides whether the service gets the reduced map. An empty ID ends the
        // wait but keeps the full map.
        GPushInterface.m_bIsReceivedMiPushRegisterResult = true;
        GPushInterface.m_strMiPushRegID = strRegisterID;
    }
    
    protected static void receivedHuaweiPushDeviceToken(String strDeviceToken)
    {
        // Ends waitHuaweiPushRequestToken's loop. An empty token leaves the full vendor map on the
        // Intent.
        GPushInterface.m_bIsReceivedHuaweiPushDeviceToken = true;
        GPushInterface.m_strHuaweiPushDeviceToken = strDeviceToken;
    }
    
    protected static void recievedFlymePushRegisterResult(String strRegisterID)
    {
        // Ends waitFlymePushRegister's loop. A non-empty ID also triggers
        // GPushFlymePushManagerWrap.startPush.
        GPushInterface.m_bIsReceivedFlymePushRegisterResult = true;
        GPushInterface.m_strFlymePushID = strRegisterID;
    }
    
    //--------------------------------------------------------------------------------------------
    // 函 数 名 : init
    // 功能描述 : 初始化push sdk
    // 参 数 : context:Android 唯一标识
    //        strAppID:开发者申请的app id
    //---------------------------------------------------------------------------------------------
    public static void init(Context context, String strAppID) 
    {   
        // Passes null vendor parameters, so this path never registers with a vendor channel.
        init(context, strAppID, null);
    }

    //---------------------------------------------------------------------------------------------
    // 函 数 名 : appUnregister
    // 功能描述 : 解除当前应用的注册
    // 参 数 : strAppID:应用ID
    //---------------------------------------------------------------------------------------------
    protected static void appUnregister(String strAppID)
    {
        // Without a binder the call is dropped, not cached.
        if(null == m_pushServiceBinder) return;

        try
        {
            m_pushServiceBinder.unregisterApp(strAppID);
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }
    }
    //--------------------------------------------------------------------------------------------
    // 函 数 名 : setUserID
    // 功能描述 : 设置用户ID，以别名的方式设置
    // 参 数 : context:android 标识，strUserID:用户ID
    //---------------------------------------------------------------------------------------------
    public static void setUserID(Context context, String strUserID)
    {
        // The user ID becomes the alias with null tags, so the service receives a null tag list.
        setAliasAndTags(context, strUserID, null);
    }
    //--------------------------------------------------------------------------------------------
    // 函 数 名 : setAliasAndTags
    // 功能描述 : 设置别名和标签
    // 参 数 : context:android 标识，strAlias:别名，setTags:标签集合
    //---------------------------------------------------------------------------------------------
    public static void setAliasAndTags(Context context, String strAlias, Set<String> setTags)
    {
        // With adaptation, ROM types 1 and 3 send the alias and tags to the vendor channel and
        // then also continue to the service path. Most other setters return after their vendor
        // call instead. The raw tag set is cached while disconnected and filtered when it is
        // replayed.
        if(m_bIsAdaptCurrentRom)
        { //适配时标签和别名同时设置到小米和魅族通道
            if(1 == m_nRomType){
                GPushMiPushClientWrap.setAliasAndTags(context, strAlias, setTags);
            }else if(3 == m_nRomType){
                GPushFlymePushManagerWrap.setAliasAndTags(context, strAlias, setTags);
            }
        }
        
        if(null == m_pushServiceBinder || null == context)
        {
            m_pushInfo.m_strAlias = strAlias;
            m_pushInfo.m_setTags = setTags;
            m_bIsAliasAndTagsPending = true;
            return;
        }
        
        // Drops tags that fail isTagValid, and drops empty strings here because isTagValid accepts
        // them. listTags stays null when no tag remains. For example, {"vip_1", "a-b", ""} sends
        // ["vip_1"].
        List<String> listTags = null;
        if(null != setTags)
        {//非法的tag不添加
            Set<String> tags=GPushInterface.filterValidTags(setTags);
            for(String strTag : tags)
            {
                if(null != setTags && !strTag.isEmpty())
                {
                    if(null == listTags) listTags = new ArrayList<String>();
                    listTags.add(strTag);
                }
            }
        }
        
        try
        {
            m_pushServiceBinder.setAliasAndTags(generateGPushContextInfo(context), strAlias, listTags);
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }
    }
    //--------------------------------------------------------------------------------------------
    // 函 数 名 : setAliasAndTagArray
    // 功能描述 : 设置别名和标签
    // 参 数 : context:android 标识，strAlias:别名，tagArray:标签集合
    //---------------------------------------------------------------------------------------------
    public static void setAliasAndTagArray(Context context, String strAlias, String[] tagArray) 
    {
        // Duplicate entries collapse in the HashSet before filtering.
        Set<String> setTags=new HashSet<String>(Arrays.asList(tagArray));
        setAliasAndTags(context, strAlias,setTags);
    }
    
    private static boolean isTagValid(String strTag)
    {
        // A tag is accepted only if every character is a letter, Chinese character, digit or
        // underscore, as judged by GPushBaseUtility. The empty string has no characters, so it
        // passes.
        for(int i=0;i<strTag.length();i++)
        {
            char cTmpChar=strTag.charAt(i);
            if(GPushBaseUtility.isAlpha(cTmpChar)||GPushBaseUtility.isChineseChar(cTmpChar)||GPushBaseUtility.isDigit(cTmpChar)||'_'==cTmpChar)continue;
            return false;
        }
        return true;
    }
    
    public static Set<String> filterValidTags(Set<String> setTags)
    {
        // Returns null for null input and otherwise a new set; the input set is left unchanged.
        if(null==setTags)return null;
        Set<String> setValidTags=new HashSet<String>();
         Iterator<String> iterTag=setTags.iterator(); 
         while(iterTag.hasNext())
         {
             String strTmpTag=iterTag.next();
             if(isTagValid(strTmpTag))setValidTags.add(strTmpTag);
         }
         
         return setValidTags;
    }
    
    /**
    * @Title: clearAllNotifications 
    * @Description: 清除所有通知
    * @param context
    */
    public static void clearAllNotifications(Context context)
    {
        if (context == null) return;

        // With adaptation, type 1 clears through the vendor client only, and types 2 and 3 do
        // nothing at all. Otherwise every notification this app posted is cancelled locally. Then
        // either the cached notification IDs are cleared or the service is asked to clear its
        // records.
        if(m_bIsAdaptCurrentRom)
        {//小米的单独处理，华为和魅族不处理
            if(1 == m_nRomType)
            {
                GPushMiPushClientWrap.clearAllNotifications(context);
                return;
            }
            else if(2 == m_nRomType)
            {
                return;
            }
            else if(3 == m_nRomType)
            {
                return;
            }
        }
        
        //清除通知栏的消息
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
        
        //服务未就绪时清空缓存的通知ID
        if(null == m_pushServiceBinder || null == context)
        {
            // Before connection there is no service state to clear, so only the locally cached
            // notification IDs are emptied.
            m_pushInfo.m_listNotificationIDs.clear();
            return;
        }
        
        //通知服务进程清除消息
        {
            try
            {
                m_pushServiceBinder.clearAllNotifications(generateGPushContextInfo(context));
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
    * @Title: clearNotificationById 
    * @Description: 清除通知
    * @param context
    * @param nNotificationID 应用中的消息ID
    */
    public static void clearNotificationById(Context context, int nNotificationID)
    {
        if (context == null) return;
        // Routes the same way as clearAllNotifications. With no binder, nothing is cached; only
        // the local cancel of this ID happens.
        if(m_bIsAdaptCurrentRom)
        {
            //小米的单独处理，华为和魅族不处理
            if(1 == m_nRomType)
            {
                GPushMiPushClientWrap.clearNotificationById(context, nNotificationID);
                return;
            }
            else if(2 == m_nRomType)
            {
                return;
            }
            else if(3 == m_nRomType)
            {
                return;
            }
        }
        
        //清除系统通知栏中的消息
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(nNotificationID);
        }

        //通知服务进程清除消息
        if(null == m_pushServiceBinder || null == context)return;
        
        {
            try
            {
                m_pushServiceBinder.clearNotificationById(generateGPushContextInfo(context), nNotificationID);
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
    }
    
    //---------------------------------------------------------------------------------------------
    // 函 数 名 : setPushTime
    // 功能描述 : 设置接收推送的时间
    // 参 数 :  context:android 唯一标识
    //         setPushDays:推送日期，null或空表示没有日期限制
    //         nPushStartHour:一天中接收推送的开始时间
    //         nPushEndHour:一天中接收推送的结束时间
    //---------------------------------------------------------------------------------------------
    public static void setPushTime(Context context, Set<Integer> setPushDays, int nPushStartHour, int nPushEndHour) 
    {
        // With adaptation, type 1 passes the raw values to the vendor client, and types 2 and 3
        // ignore them. Otherwise the values are cached while disconnected or sent to the service,
        // with the days converted to strings.
        if(m_bIsAdaptCurrentRom)
        {
            //小米的单独处理，华为和魅族不处理
            if(1 == m_nRomType)
            {
                GPushMiPushClientWrap.setPushTime(context, setPushDays, nPushStartHour, nPushEndHour);
                return;
            }
            else if(2 == m_nRomType)
            {
                return;
            }
            else if(3 == m_nRomType)
            {
                return;
            }       
        }
        
        if(null == m_pushServiceBinder || null == context)
        {
            m_pushInfo.m_setPushDays = setPushDays;
            m_pushInfo.m_nPushStartHour = nPushStartHour;
            m_pushInfo.m_nPushEndHour = nPushEndHour;
            m_bIsPushTimePending = true;
            return;
        }
        
        List<String> listPushDays=null;//表示没有日期限制
        // For example, {1, 5} becomes the strings "1" and "5", in the set's iteration order. The
        // hours are passed through without a range check.
        if(null!=setPushDays&&!setPushDays.isEmpty())
        {
            listPushDays=new ArrayList<String>();
            Iterator<Integer> iterPushDay = setPushDays.iterator(); 
            while (iterPushDay.hasNext())
            {
                Integer nTmpPushDay=iterPushDay.next();
                listPushDays.add(Integer.toString(nTmpPushDay));
            }
        }
        
        //通知服务进程设置推送时间
        {
            try
            {
                m_pushServiceBinder.setPushTime(generateGPushContextInfo(context), listPushDays, nPushStartHour, nPushEndHour);
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
    }
    
    /**
    * @Title: setSilenceTime 
    * @Description: 设置静默时间
    * @param context
    * @param nSlienceTimeStartHour
    * @param nSlienceTimeStartMinute
    * @param nSlienceTimeEndHour
    * @param nSlienceTimeEndMinute
    */
    public static void setSilenceTime(Context context, int nSlienceTimeStartHour, int nSlienceTimeStartMinute, 
    		                          int nSlienceTimeEndHour, int nSlienceTimeEndMinute)
    {
        //适配厂商通道时不处理
        if(m_bIsAdaptCurrentRom && (1 == m_nRomType
                                 || 2 == m_nRomType
                                 || 3 == m_nRomType))
        {
            return;
        }
        
        // Silence time is ignored entirely when adapting to ROM types 1 to 3. Otherwise it is
        // cached or sent, with the start and end values passed exactly as given.
        if(null == m_pushServiceBinder || null == context)
        {
            m_pushInfo.m_nSlienceTimeStartHour = nSlienceTimeStartHour;
            m_pushInfo.m_nSlienceTimeEndHour = nSlienceTimeEndHour;
            m_pushInfo.m_nSlienceTimeStartMinute = nSlienceTimeStartMinute;
            m_pushInfo.m_nSlienceTimeEndMinute = nSlienceTimeEndMinute;
            m_bIsSlienceTimePending = true;
            return;
        }
        
        try
        {
            m_pushServiceBinder.setSilenceTime(generateGPushContextInfo(context), nSlienceTimeStartHour, nSlienceTimeStartMinute, nSlienceTimeEndHour, nSlienceTimeEndMinute);
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }
    }
    
    /**
    * @Title: setLatestNotificationNumber 
    * @Description: 设置服务保存的最大消息数
    * @param context
    * @param nMaxNum
    */
    public static void setLatestNotificationNumber(Context context, int nMaxNum)
    {
        //适配厂商通道时不处理
        if(m_bIsAdaptCurrentRom && (1 == m_nRomType
                                 || 2 == m_nRomType
                                 || 3 == m_nRomType))
        {
            return;
        }
        
        // The value is sent only when there is a binder, a context and a positive nMaxNum. In
        // every other case it is stored in the cache with the pending flag set.
        if(null == m_pushServiceBinder || null == context || nMaxNum <= 0)
        {
            m_pushInfo.m_nMaxReservedNotifications = nMaxNum;
            m_bIsMaxReservedNotificationsPending = true;
            return;
        }
        
        try
        {
            m_pushServiceBinder.setLatestNotificationNumber(generateGPushContextInfo(context), nMaxNum);
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }
    }
    
    /**
    * @Title: setBasicNotificationBuilder 
    * @Description: 设置基础的消息通知效果
    * @param context
    * @param basicBuilder
    */
    public static void setBasicNotificationBuilder(Context context, GPushBasicNotificationBuilder basicBuilder)
    {
        if(m_bIsAdaptCurrentRom && (1 == m_nRomType
                                 || 2 == m_nRomType
                                 || 3 == m_nRomType))
        {
            return;
        }
        
        // Ignored when adapting to ROM types 1 to 3. Otherwise the builder is either cached,
        // replacing any earlier one, or sent to the service.
        if(null == m_pushServiceBinder || null == context)
        {
            m_pushInfo.m_basicBuilder = basicBuilder;
            m_bIsBasicBuilderPending = true;
            return;
        }
        
        try
        {
            m_pushServiceBinder.setBasicNotificationBuilder(generateGPushContextInfo(context), basicBuilder);
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * 简化消息通知配置方式，增加默认功能。
     * @param context
     * @param nDefaultFlag
     * @param nFlag
     * @param strIconName
     */
    public static void setBasicNotificationBuilder(Context context, int nDefaultFlag, int nFlag, String strIconName) {
        // Looks the icon name up as a drawable in the app's package. A failed lookup or an
        // exception leaves 0, and the builder then keeps its default icon. The flag values go to
        // the builder unchanged.
        int icon = 0;
        try {
            icon = context.getResources().getIdentifier(strIconName, "drawable", context.getPackageName());//查找图标资源，找不到时为0
        } catch (Exception e) {
            e.printStackTrace();
        }

        GPushBasicNotificationBuilder basicNotificationBuilder = new GPushBasicNotificationBuilder();
        basicNotificationBuilder.setNotificationDefaults(nDefaultFlag);
        basicNotificationBuilder.setNotificationFlags(nFlag);

        if (icon > 0) basicNotificationBuilder.setStatusbarIcon(icon);

        // Goes through the routing overload, so by ROM type and connection state the builder may
        // be cached, sent or ignored.
        GPushInterface.setBasicNotificationBuilder(context, basicNotificationBuilder);
    }
    
    /**
     * Builders are keyed by nBuilderID, so caching the same ID twice keeps only the last builder
     * for replay. Ignored when adapting to ROM types 1 to 3.
     */
    public static void setCustomNotificationBuilder(Context context, int nBuilderID, GPushCustomNotificationBuilder customBuilder)
    {
        if(m_bIsAdaptCurrentRom && (1 == m_nRomType
                                 || 2 == m_nRomType
                                 || 3 == m_nRomType))
        {
            return;
        }
        
        if(null == m_pushServiceBinder || null == context)
        {
            m_pushInfo.m_mapCustomBuilder.put(nBuilderID, customBuilder);
            m_bIsCustomBuilderPending = true;
            return;
        }
        
        try
        {
            m_pushServiceBinder.setCustomNotificationBuilder(generateGPushContextInfo(context), nBuilderID, customBuilder);
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }
    }
    
    public static String getImei(Context context){
        // These are plain delegates to GPushDeviceInfoMgr, and they do not depend on init.
        return GPushDeviceInfoMgr.getImei(context);
    }
    
    public static String getAndroidID(Context context){
        return GPushDeviceInfoMgr.getAndroidID(context);
    }
    
    public static String getDeviceID(Context context){
        return GPushDeviceInfoMgr.getDeviceID(context);
    }
    
    public static void setForeGroundServiceBuilder(Notification.Builder builder)
    {
        // The builder is only held in a static field here and returned by the getter below.
        m_foreGroundServiceBuilder = builder;
    }
    
    public static Notification.Builder getForeGroundServiceBuilder()
    {
        return m_foreGroundServiceBuilder;
    }

    public static Context getContext() {
        // Returns the context from the last init call, or null before any init.
        return m_context;
    }
}
