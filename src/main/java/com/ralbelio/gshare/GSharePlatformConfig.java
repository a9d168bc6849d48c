/*
 * Holds one process-wide, static registry of share-platform descriptors keyed by
 * GSharePlatformType. Each descriptor carries a display name and the name of its related app. The
 * setWeixin, setQQ and setSinaWB methods store the registration ids or keys on the matching
 * entries, and getPlatform hands the shared descriptor objects to callers.
 */
package com.ralbelio.gshare;

import java.util.HashMap;
import java.util.Map;

/**
 * 渠道相应的基本配置信息，用于标识应用注册的唯一ID，以及应用对应的渠道名称
 */
public class GSharePlatformConfig 
{
	/**
	 * Filled once in the static block with five entries; later setter calls change these same
	 * objects, so getPlatform callers see the updates.
	 */
	private static Map<GSharePlatformType, GSharePlatform> sm_mapShareConfigs = new HashMap<GSharePlatformType, GSharePlatform>();

	static
	{
		sm_mapShareConfigs.put(GSharePlatformType.WEIXIN_PLATFORM,
				new GShareWeiXinPlatform(GSharePlatformType.WEIXIN_PLATFORM, "微信好友", "微信"));
		sm_mapShareConfigs.put(GSharePlatformType.WEIXIN_CIRCLE_PLATFORM,
				new GShareWeiXinPlatform(GSharePlatformType.WEIXIN_CIRCLE_PLATFORM, "微信朋友圈", "微信"));
		
		sm_mapShareConfigs.put(GSharePlatformType.QQ_PLATFORM,
				new GShareQQPlatform(GSharePlatformType.QQ_PLATFORM, "QQ好友", "腾讯QQ"));
		sm_mapShareConfigs.put(GSharePlatformType.QZONE_PLATFORM,
				new GShareQQPlatform(GSharePlatformType.QZONE_PLATFORM, "QQ空间", "QQ空间"));
		
		sm_mapShareConfigs.put(GSharePlatformType.SINA_WB_PLATFORM,
				new GShareSinaWBPlatform(GSharePlatformType.SINA_WB_PLATFORM, "新浪微博", "新浪微博"));
	}

	/**
	 * 设置微信平台（好友与朋友圈）的appID
	 */
	public static void setWeixin(String appID) 
	{
		// The cast holds because the static block puts a GShareWeiXinPlatform under this key.
		// Friends and circle are separate objects, so both have to be updated.
		GShareWeiXinPlatform weixinPlatform = (GShareWeiXinPlatform)sm_mapShareConfigs.get(GSharePlatformType.WEIXIN_PLATFORM);
		
		weixinPlatform.setAppID(appID);
		
		GShareWeiXinPlatform weixinCirclePlatform = (GShareWeiXinPlatform)sm_mapShareConfigs.get(GSharePlatformType.WEIXIN_CIRCLE_PLATFORM);
		
		weixinCirclePlatform.setAppID(appID);
	}

	/**
	 * 设置QQ平台（好友与空间）的appID
	 */
	public static void setQQ(String appID) 
	{
		// The QQ friend and QZone entries each receive the same appID, in the same way as the
		// WeChat pair.
		GShareQQPlatform qqPlatform = (GShareQQPlatform)sm_mapShareConfigs.get(GSharePlatformType.QQ_PLATFORM);
		qqPlatform.setAppID(appID);
		
		GShareQQPlatform qzonePlatform = (GShareQQPlatform)sm_mapShareConfigs.get(GSharePlatformType.QZONE_PLATFORM);
		qzonePlatform.setAppID(appID);
	}

	/**
	 * 设置新浪微博的appKey
	 */
	public static void setSinaWB(String appKey) 
	{
		// Sina Weibo takes a key rather than an id; calling this again overwrites the earlier key.
		GShareSinaWBPlatform sinaWBPlatform = (GShareSinaWBPlatform)sm_mapShareConfigs.get(GSharePlatformType.SINA_WB_PLATFORM);
		
		sinaWBPlatform.setAppKey(appKey);
	}

	/**
	 * 获取指定的平台配置信息 
	 */
	public static GSharePlatform getPlatform(GSharePlatformType platformType) 
	{
		// HashMap.get returns null for any type not put in the static block, including a null
		// argument.
		return sm_mapShareConfigs.get(platformType);
	}
	
	/**
	 * The type and both names are fixed by the constructor; the subclasses add only the mutable
	 * credential.
	 */
	public static class GSharePlatform
	{
		private String m_strPlatformName = null;
		private String m_strRelatedAppName = null;
		
		private final GSharePlatformType m_platformType;
		
		public GSharePlatform(GSharePlatformType platformType, String strPlatformName, String strRelatedAppName)
		{
			m_platformType = platformType;
			m_strPlatformName = strPlatformName;
			m_strRelatedAppName = strRelatedAppName;
		}
		
		public GSharePlatformType getPlatformType()
		{
			return m_platformType;
		}
		
		public String getPlatformName()
		{
			return m_strPlatformName;
		}
		
		public String getRelatedAppName()
		{
			return m_strRelatedAppName;
		}
	}
	
	/**
	 * WeChat friends and circle share this class, so the same setter fills either entry.
	 */
	public static class GShareWeiXinPlatform extends GSharePlatform
	{
		private String m_strAppID = null;

		public GShareWeiXinPlatform(GSharePlatformType platformType, String strPlatformName, String strRelatedAppName)
		{
			super(platformType, strPlatformName, strRelatedAppName);
		}
		
		public void setAppID(String strAppID)
		{
			m_strAppID = strAppID;
		}
		
		public String getAppID()
		{
			return m_strAppID;
		}
	}
	
	/**
	 * Used for both the QQ friend and QZone entries.
	 */
	public static class GShareQQPlatform extends GSharePlatform
	{
		private String m_strAppID = null;

		public GShareQQPlatform(GSharePlatformType platformType, String strPlatformName, String strRelatedAppName)
		{
			super(platformType, strPlatformName, strRelatedAppName);
		}
		
		public void setAppID(String strAppID)
		{
			m_strAppID = strAppID;
		}
		
		public String getAppID()
		{
			return m_strAppID;
		}
	}
	
	/**
	 * Holds an app key, filled by setSinaWB, instead of an app id.
	 */
	public static class GShareSinaWBPlatform extends GSharePlatform
	{
		private String m_strAppKey = null;

		public GShareSinaWBPlatform(GSharePlatformType platformType, String strPlatformName, String strRelatedAppName)
		{
			super(platformType, strPlatformName, strRelatedAppName);
		}
		
		public void setAppKey(String strAppKey)
		{
			m_strAppKey = strAppKey;
		}
		
		public String getAppKey()
		{
			return m_strAppKey;
		}
	}
}
