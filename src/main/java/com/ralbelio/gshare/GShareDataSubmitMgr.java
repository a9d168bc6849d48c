/*
 * Records share-flow analytics events through a single submit handle obtained from
 * GDataSubmitInterface when the singleton is first created. The constructor registers which named
 * fields each event code carries, then starts a clock. The setters store field values on the
 * handle, and startupDataSubmit stamps the elapsed time and fires one event code.
 * initSubmitDataConfig must succeed (return 0) before the game-init event is sent. Every method
 * does nothing, or returns -1, when CreateSubmitHandler returned -1.
 */
package com.ralbelio.gshare;

import android.text.TextUtils;

import com.ralbelio.sdk.datasubmit.GDataSubmitInterface;

/**
 * share analytic.
 */

public class GShareDataSubmitMgr
{
	/**
	 * Field names as registered with the submitter; each event code below carries a fixed subset
	 * of them, set up in initDataCodeFields.
	 */
	private static final String
		DATA_SUBMIT_CHANNEL_ID_FIELD_NAME = "channelid",
		DATA_SUBMIT_SDK_VERSION_FIELD_NAME = "sdk_version",
		DATA_SUBMIT_APP_EXTIME_FIELD_NAME = "extime",
		DATA_SUBMIT_GAME_VERSION_FIELD_NAME = "gameversion",
		DATA_SUBMIT_SHARE_TYPE_FIELD_NAME = "sharetype",
		DATA_SUBMIT_SCENE_NAME_FIELD_NAME = "scenename",
		DATA_SUBMIT_USERID_FIELD_NAME = "userid",
		DATA_SUBMIT_MSG_FIELD_NAME = "msg";

	/**
	 * Event codes accepted by startupDataSubmit; they are public so callers outside the class can
	 * fire them directly.
	 */
	public static final String
		DATA_SUBMIT_SHARE_GAME_INIT_CODE = "20000001",
		DATA_SUBMIT_INTENT_TO_SHARE_CODE = "20000101",
		DATA_SUBMIT_STARTUP_SHARE_CODE = "20000102",
		DATA_SUBMIT_SHARE_SUCCEED_CODE = "20000103",
		DATA_SUBMIT_SHARE_CANCELED_CODE = "20990101",
		DATA_SUBMIT_SHARE_FAILED_CODE = "20990102";

	/**
	 * Passed as the operation type on every InvokeSubmitter call from this class.
	 */
	private static int DATA_SUBMIT_SHARE_OPERATION_TYPE = 1;
	/**
	 * Sentinel for a failed CreateSubmitHandler, and the value the int-returning methods report
	 * when they refuse to submit.
	 */
	private static final int INVALID_DATA_SUBMIT_HANDLER = -1;

	/**
	 * Handle created once in the constructor and never replaced, so a -1 here disables the whole
	 * instance for the life of the process.
	 */
	private int m_nDataSubmitHandler = INVALID_DATA_SUBMIT_HANDLER;
	private static GShareDataSubmitMgr sm_dataSubmitMgr = null;

	/**
	 * Set only by the constructor, so elapsed times are measured from the moment the singleton was
	 * created.
	 */
	private long m_lStartTick = 0;
	private long m_lEndTick = 0;

	/**
	 * The handle must exist before the fields are registered, because initDataCodeFields skips
	 * everything when the handle is -1; the clock starts last.
	 */
	private GShareDataSubmitMgr()
	{
		m_nDataSubmitHandler = GDataSubmitInterface.CreateSubmitHandler();
		initDataCodeFields();
		
		startTick();
	}
	
	/**
	 * Creates the instance lazily on the first call; that first call is what starts the extime
	 * clock.
	 */
	public static GShareDataSubmitMgr getInstance()
	{
		if ( null == sm_dataSubmitMgr )
		{
			sm_dataSubmitMgr = new GShareDataSubmitMgr();
		}
		
		return sm_dataSubmitMgr;
	}
	
	/**
	 * Registers the field list for each event code. The init code gets four fields: channelid,
	 * sdk_version, gameversion and userid. The intent code adds extime and scenename. The startup,
	 * succeed and canceled codes also add sharetype. The failed code has the same set plus msg.
	 */
	private void initDataCodeFields()
	{
		if ( INVALID_DATA_SUBMIT_HANDLER != m_nDataSubmitHandler )
		{
			GDataSubmitInterface.AddOperationDataField(
					m_nDataSubmitHandler, DATA_SUBMIT_SHARE_GAME_INIT_CODE, DATA_SUBMIT_CHANNEL_ID_FIELD_NAME ) ;
			
			GDataSubmitInterface.AddOperationDataField(
					m_nDataSubmitHandler, DATA_SUBMIT_SHARE_GAME_INIT_CODE, DATA_SUBMIT_SDK_VERSION_FIELD_NAME ) ;
			
			GDataSubmitInterface.AddOperationDataField(
					m_nDataSubmitHandler, DATA_SUBMIT_SHARE_GAME_INIT_CODE, DATA_SUBMIT_GAME_VERSION_FIELD_NAME ) ;
			
			GDataSubmitInterface.AddOperationDataField(
					m_nDataSubmitHandler, DATA_SUBMIT_SHARE_GAME_INIT_CODE, DATA_SUBMIT_USERID_FIELD_NAME ) ;
			
			
			GDataSubmitInterface.AddOperationDataField(
					m_nDataSubmitHandler, DATA_SUBMIT_INTENT_TO_SHARE_CODE, DATA_SUBMIT_CHANNEL_ID_FIELD_NAME ) ;
			
			GDataSubmitInterface.AddOperationDataField(
					m_nDataSubmitHandler, DATA_SUBMIT_INTENT_TO_SHARE_CODE, DATA_SUBMIT_SDK_VERSION_FIELD_NAME ) ;
			
			GDataSubmitInterface.AddOperationDataField(
					m_nDataSubmitHandler, DATA_SUBMIT_INTENT_TO_SHARE_CODE, DATA_SUBMIT_GAME_VERSION_FIELD_NAME ) ;
			
			GDataSubmitInterface.AddOperationDataField(
					m_nDataSubmitHandler, DATA_SUBMIT_INTENT_TO_SHARE_CODE, DATA_SUBMIT_APP_EXTIME_FIELD_NAME ) ;
			
			GDataSubmitInterface.AddOperationDataField(
					m_nDataSubmitHandler, DATA_SUBMIT_INTENT_TO_SHARE_CODE, DATA_SUBMIT_SCENE_NAME_FIELD_NAME ) ;
			
			GDataSubmitInterface.AddOperationDataField(
					m_nDataSubmitHandler, DATA_SUBMIT_INTENT_TO_SHARE_CODE, DATA_SUBMIT_USERID_FIELD_NAME ) ;
			
			
			GDataSubmitInterface.AddOperationDataField(
					m_nDataSubmitHandler, DATA_SUBMIT_STARTUP_SHARE_CODE, DATA_SUBMIT_CHANNEL_ID_FIELD_NAME ) ;
			
			GDataSubmitInterface.AddOperationDataField(
					m_nDataSubmitHandler, DATA_SUBMIT_STARTUP_SHARE_CODE, DATA_SUBMIT_SDK_VERSION_FIELD_NAME ) ;
			
			GDataSubmitInterface.AddOperationDataField(
					m_nDataSubmitHandler, DATA_SUBMIT_STARTUP_SHARE_CODE, DATA_SUBMIT_GAME_VERSION_FIELD_NAME ) ;
			
			GDataSubmitInterface.AddOperationDataField(
					m_nDataSubmitHandler, DATA_SUBMIT_STARTUP_SHARE_CODE, DATA_SUBMIT_APP_EXTIME_FIELD_NAME ) ;
			
			GDataSubmitInterface.AddOperationDataField(
					m_nDataSubmitHandler, DATA_SUBMIT_STARTUP_SHARE_CODE, DATA_SUBMIT_SHARE_TYPE_FIELD_NAME ) ;
			
			GDataSubmitInterface.AddOperationDataField(
					m_nDataSubmitHandler, DATA_SUBMIT_STARTUP_SHARE_CODE, DATA_SUBMIT_SCENE_NAME_FIELD_NAME ) ;
			
			GDataSubmitInterface.AddOperationDataField(
					m_nDataSubmitHandler, DATA_SUBMIT_STARTUP_SHARE_CODE, DATA_SUBMIT_USERID_FIELD_NAME ) ;
			
			
			GDataSubmitInterface.AddOperationDataField(
					m_nDataSubmitHandler, DATA_SUBMIT_SHARE_SUCCEED_CODE, DATA_SUBMIT_CHANNEL_ID_FIELD_NAME ) ;
			
			GDataSubmitInterface.AddOperationDataField(
					m_nDataSubmitHandler, DATA_SUBMIT_SHARE_SUCCEED_CODE, DATA_SUBMIT_SDK_VERSION_FIELD_NAME ) ;
			
			GDataSubmitInterface.AddOperationDataField(
					m_nDataSubmitHandler, DATA_SUBMIT_SHARE_SUCCEED_CODE, DATA_SUBMIT_GAME_VERSION_FIELD_NAME ) ;
			
			GDataSubmitInterface.AddOperationDataField(
					m_nDataSubmitHandler, DATA_SUBMIT_SHARE_SUCCEED_CODE, DATA_SUBMIT_APP_EXTIME_FIELD_NAME ) ;
			
			GDataSubmitInterface.AddOperationDataField(
					m_nDataSubmitHandler, DATA_SUBMIT_SHARE_SUCCEED_CODE, DATA_SUBMIT_SHARE_TYPE_FIELD_NAME ) ;
			
			GDataSubmitInterface.AddOperationDataField(
					m_nDataSubmitHandler, DATA_SUBMIT_SHARE_SUCCEED_CODE, DATA_SUBMIT_SCENE_NAME_FIELD_NAME ) ;
			
			GDataSubmitInterface.AddOperationDataField(
					m_nDataSubmitHandler, DATA_SUBMIT_SHARE_SUCCEED_CODE, DATA_SUBMIT_USERID_FIELD_NAME ) ;
			
			
			GDataSubmitInterface.AddOperationDataField(
					m_nDataSubmitHandler, DATA_SUBMIT_SHARE_CANCELED_CODE, DATA_SUBMIT_CHANNEL_ID_FIELD_NAME ) ;
			
			GDataSubmitInterface.AddOperationDataField(
					m_nDataSubmitHandler, DATA_SUBMIT_SHARE_CANCELED_CODE, DATA_SUBMIT_SDK_VERSION_FIELD_NAME ) ;
			
			GDataSubmitInterface.AddOperationDataField(
					m_nDataSubmitHandler, DATA_SUBMIT_SHARE_CANCELED_CODE, DATA_SUBMIT_GAME_VERSION_FIELD_NAME ) ;
			
			GDataSubmitInterface.AddOperationDataField(
					m_nDataSubmitHandler, DATA_SUBMIT_SHARE_CANCELED_CODE, DATA_SUBMIT_APP_EXTIME_FIELD_NAME ) ;
			
			GDataSubmitInterface.AddOperationDataField(
					m_nDataSubmitHandler, DATA_SUBMIT_SHARE_CANCELED_CODE, DATA_SUBMIT_SHARE_TYPE_FIELD_NAME ) ;
			
			GDataSubmitInterface.AddOperationDataField(
					m_nDataSubmitHandler, DATA_SUBMIT_SHARE_CANCELED_CODE, DATA_SUBMIT_SCENE_NAME_FIELD_NAME ) ;
			
			GDataSubmitInterface.AddOperationDataField(
					m_nDataSubmitHandler, DATA_SUBMIT_SHARE_CANCELED_CODE, DATA_SUBMIT_USERID_FIELD_NAME ) ;
			
			
			GDataSubmitInterface.AddOperationDataField(
					m_nDataSubmitHandler, DATA_SUBMIT_SHARE_FAILED_CODE, DATA_SUBMIT_CHANNEL_ID_FIELD_NAME ) ;
			
			GDataSubmitInterface.AddOperationDataField(
					m_nDataSubmitHandler, DATA_SUBMIT_SHARE_FAILED_CODE, DATA_SUBMIT_SDK_VERSION_FIELD_NAME ) ;
			
			GDataSubmitInterface.AddOperationDataField(
					m_nDataSubmitHandler, DATA_SUBMIT_SHARE_FAILED_CODE, DATA_SUBMIT_GAME_VERSION_FIELD_NAME ) ;
			
			GDataSubmitInterface.AddOperationDataField(
					m_nDataSubmitHandler, DATA_SUBMIT_SHARE_FAILED_CODE, DATA_SUBMIT_APP_EXTIME_FIELD_NAME ) ;
			
			GDataSubmitInterface.AddOperationDataField(
					m_nDataSubmitHandler, DATA_SUBMIT_SHARE_FAILED_CODE, DATA_SUBMIT_SHARE_TYPE_FIELD_NAME ) ;
			
			GDataSubmitInterface.AddOperationDataField(
					m_nDataSubmitHandler, DATA_SUBMIT_SHARE_FAILED_CODE, DATA_SUBMIT_SCENE_NAME_FIELD_NAME ) ;
			
			// msg is registered only for the failed code, which matches setMsg storing it
			// privately under that code alone.
			GDataSubmitInterface.AddOperationDataField(
					m_nDataSubmitHandler, DATA_SUBMIT_SHARE_FAILED_CODE, DATA_SUBMIT_MSG_FIELD_NAME ) ;
			
			GDataSubmitInterface.AddOperationDataField(
					m_nDataSubmitHandler, DATA_SUBMIT_SHARE_FAILED_CODE, DATA_SUBMIT_USERID_FIELD_NAME ) ;
		}
	}
	
	private void startTick()
	{
		m_lStartTick = System.currentTimeMillis();
	}
	
	/**
	 * Returns milliseconds since construction and also stores the end time. For example, with
	 * creation at 1000 ms and a call at 4500 ms, the result is 3500.
	 */
	private long EndTick()
	{
		m_lEndTick = System.currentTimeMillis();
		
		return m_lEndTick - m_lStartTick;
	}
	
	/**
	 * Stores a value under any field name without tying it to an event code; empty or null names
	 * or values are dropped silently.
	 */
	protected void setCustomDataValue( String strFieldName, String strFieldValue )
	{
		if ( (INVALID_DATA_SUBMIT_HANDLER == m_nDataSubmitHandler)
			|| ( null == strFieldName )
			||TextUtils.isEmpty(strFieldName)
			|| (null == strFieldValue)
			|| TextUtils.isEmpty(strFieldValue) )
		{
			return ;
		}
		
		GDataSubmitInterface.SetOperationData(
				m_nDataSubmitHandler,
				strFieldName,
				strFieldValue ) ;
	}
	
	/**
	 * Lets callers add a field to an event code after construction, in addition to the fixed
	 * table; calls with empty arguments are ignored.
	 */
	protected void addCustomDataField( String strDataCode, String strFieldName )
	{
		if ( (INVALID_DATA_SUBMIT_HANDLER == m_nDataSubmitHandler)
			|| ( null == strDataCode )
			|| TextUtils.isEmpty(strDataCode)
			|| (null == strFieldName)
			|| TextUtils.isEmpty(strFieldName) )
		{
			return ;
		}
		
		GDataSubmitInterface.AddOperationDataField(
				m_nDataSubmitHandler, strDataCode, strFieldName ) ;
	}
	
	/**
	 * Like the other plain setters, this stores a handle-wide value that every code registering
	 * the field can use; an empty id leaves any earlier value in place.
	 */
	protected void setUserID( String strUserID )
	{
		if ( (INVALID_DATA_SUBMIT_HANDLER == m_nDataSubmitHandler)
			|| ( null == strUserID )
			|| TextUtils.isEmpty(strUserID) )
		{
			return ;
		}
		
		GDataSubmitInterface.SetOperationData(
				m_nDataSubmitHandler,
				DATA_SUBMIT_USERID_FIELD_NAME,
				strUserID ) ;
	}
	
	protected void setSceneName( String strSceneName)
	{
		if ( (INVALID_DATA_SUBMIT_HANDLER == m_nDataSubmitHandler)
			|| ( null == strSceneName)
			|| TextUtils.isEmpty(strSceneName) )
		{
			return ;
		}
		
		GDataSubmitInterface.SetOperationData(
				m_nDataSubmitHandler,
				DATA_SUBMIT_SCENE_NAME_FIELD_NAME,
				strSceneName ) ;
	}
	
	/**
	 * Unlike the other setters, this stores the message privately for the failed code only, so
	 * other events never pick it up.
	 */
	public void setMsg( String strMsg )
	{
		if ( (INVALID_DATA_SUBMIT_HANDLER == m_nDataSubmitHandler)
			|| (null == strMsg)
			|| TextUtils.isEmpty(strMsg) )
		{
			return ;
		}
		
		GDataSubmitInterface.SetDataCodePrivateOperationData(
				m_nDataSubmitHandler,
				DATA_SUBMIT_SHARE_FAILED_CODE,
				DATA_SUBMIT_MSG_FIELD_NAME,
				strMsg ) ;
	}

	/**
	 * Converts the platform to the numeric sharetype value: WEIXIN 2, WEIXIN_CIRCLE 3, QQ 4, QZONE
	 * 5, and any other type stays at 1 (for example SINA_WB_PLATFORM gives "1"). A null
	 * platformType throws NullPointerException at the switch.
	 */
	protected void setShareType( GSharePlatformType platformType )
	{
		int nShareType = 1;
		
		switch ( platformType )
		{
		case WEIXIN_PLATFORM:
			nShareType = 2;
		
			break;
			
		case WEIXIN_CIRCLE_PLATFORM:
			nShareType = 3;
			
			break;
			
		case QQ_PLATFORM:
			nShareType = 4;
			
			break;
			
		case QZONE_PLATFORM:
			nShareType = 5;
			
			break;
		}
		
		// The check comes after the mapping, so an invalid handle still evaluates the switch but
		// stores nothing.
		if ( INVALID_DATA_SUBMIT_HANDLER == m_nDataSubmitHandler )
		{
			return ;
		}
		
		GDataSubmitInterface.SetOperationData(
				m_nDataSubmitHandler,
				DATA_SUBMIT_SHARE_TYPE_FIELD_NAME,
				String.valueOf(nShareType)) ;
	}
	
	protected void setAppVersion( String strAppVersion)
	{
		if ( (INVALID_DATA_SUBMIT_HANDLER == m_nDataSubmitHandler)
			|| ( null == strAppVersion )
			|| TextUtils.isEmpty(strAppVersion) )
		{
			return ;
		}
		
		GDataSubmitInterface.SetOperationData(
				m_nDataSubmitHandler,
				DATA_SUBMIT_GAME_VERSION_FIELD_NAME,
				strAppVersion ) ;
	}
	
	protected void setSdkVersion( String strSdkVersion )
	{
		if ( (INVALID_DATA_SUBMIT_HANDLER == m_nDataSubmitHandler)
				|| ( null == strSdkVersion )
				|| TextUtils.isEmpty(strSdkVersion) )
		{
			return ;
		}
		
		GDataSubmitInterface.SetOperationData(
				m_nDataSubmitHandler,
				DATA_SUBMIT_SDK_VERSION_FIELD_NAME,
				strSdkVersion ) ;
	}

	protected void setChannelID( String strChannelID )
	{
		if ( (INVALID_DATA_SUBMIT_HANDLER == m_nDataSubmitHandler)
				|| ( null == strChannelID )
				|| TextUtils.isEmpty(strChannelID) )
		{
			return ;
		}

		GDataSubmitInterface.SetOperationData(
				m_nDataSubmitHandler,
				DATA_SUBMIT_CHANNEL_ID_FIELD_NAME,
				strChannelID ) ;
	}

	/**
	 * Returns -1 without calling the library when the handle is invalid or the config is empty;
	 * otherwise it returns the library's result unchanged.
	 */
	protected int initSubmitDataConfig( String strDataConfig )
	{
		if ( INVALID_DATA_SUBMIT_HANDLER == m_nDataSubmitHandler )
		{
			return INVALID_DATA_SUBMIT_HANDLER;
		}
		
		if ( (null == strDataConfig) || TextUtils.isEmpty(strDataConfig) )
		{
			return INVALID_DATA_SUBMIT_HANDLER ;
		}
		
		int nResult = GDataSubmitInterface.InitSubmitDataConfig( m_nDataSubmitHandler, strDataConfig ) ;
		
		// The game-init event is sent only after a successful config load, once for each
		// successful call.
		if ( 0 == nResult )
		{
			startupDataSubmit(DATA_SUBMIT_SHARE_GAME_INIT_CODE);
		}
		
		return nResult;
	}
	
	/**
	 * Fires one event. First it stores the current elapsed time as extime, scoped to this code,
	 * then it invokes the submitter. For example, called 3500 ms after creation with the succeed
	 * code, that event is sent with extime "3500".
	 */
	public int startupDataSubmit( String strOperationCode )
	{
		if ( INVALID_DATA_SUBMIT_HANDLER == m_nDataSubmitHandler )
		{
			return INVALID_DATA_SUBMIT_HANDLER;
		}
		
		if ( (null == strOperationCode) || TextUtils.isEmpty(strOperationCode) )
		{
			return INVALID_DATA_SUBMIT_HANDLER ;
		}
		
		// EndTick is read on every submission, so each event reports the time since creation, not
		// since the previous event.
		GDataSubmitInterface.SetDataCodePrivateOperationData(
				m_nDataSubmitHandler,
				strOperationCode,
				DATA_SUBMIT_APP_EXTIME_FIELD_NAME,
				String.valueOf(EndTick())) ;
		
		return GDataSubmitInterface.InvokeSubmitter( m_nDataSubmitHandler, DATA_SUBMIT_SHARE_OPERATION_TYPE, strOperationCode  );
	}
}
