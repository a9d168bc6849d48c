/*
 * Bridges the library's generic share call to the WeChat open SDK. onCreate must run first: it
 * builds and registers the IWXAPI from the platform's app ID. share then checks its preconditions,
 * turns one of five media kinds into a WXMediaMessage, sends it, and remembers the request's
 * transaction. The event handler later receives the SDK response and acts only on the one whose
 * transaction matches. Every outcome goes to the listener, if set, and to GShareDataSubmitMgr with
 * a succeed, cancel or failed code; most failures also set a message first.
 */
package com.ralbelio.gshare.weixin;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.ralbelio.gshare.GShareBaseEngine;
import com.ralbelio.gshare.GShareDataSubmitMgr;
import com.ralbelio.gshare.GSharePlatformConfig;
import com.ralbelio.gshare.GSharePlatformType;
import com.ralbelio.gshare.listener.GShareListener;
import com.ralbelio.gshare.share_media.GShareBaseMedia;
import com.ralbelio.gshare.share_media.GShareTextMedia;
import com.ralbelio.gshare.share_media.GShareVendorSDKImageMedia;
import com.ralbelio.gshare.share_media.GShareVendorSDKMusicMedia;
import com.ralbelio.gshare.share_media.GShareVendorSDKVideoMedia;
import com.ralbelio.gshare.share_media.GShareWebMedia;
import com.ralbelio.gshare.util.GShareBaseUtility;
import com.ralbelio.gshare.util.GShareBitmapUtils;
import com.ralbelio.gshare.util.GShareLogUtils;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class GShareWXEngine extends GShareBaseEngine{
	/**
	 * Created in onCreate; share, isInstall and getWXApi all rely on it having been called first.
	 */
	private IWXAPI 							m_wxApi;	
	private Context							m_context;
	/**
	 * Transaction id of the most recent request, starting empty; onResp drops any response whose
	 * transaction differs, so only the newest share gets callbacks.
	 */
	private String							m_lastTransaction = "";
	private Activity 						m_activtiy;
	/**
	 * Replaced on every share call, so a response is reported to the listener of the latest share.
	 */
	private GShareListener					m_shareListener;
	
	/**
	 * Byte limit for thumbData; a larger thumbnail is recompressed down to this length just before
	 * sending.
	 */
	private final static int      			sm_nMaxLenThumbSupported  = 128 * 128;			
	/**
	 * Byte limit passed to compressBitmap for the full image payload of an image share.
	 */
	private static int     					sm_nMaxLenImageSupported  = 131072;
	private GSharePlatformConfig.GShareWeiXinPlatform					m_platform;
	
	/**
	 * 微信事件回调对象
	 */
	private IWXAPIEventHandler m_wxAPIEventHandler = new IWXAPIEventHandler() {
		public void onReq(BaseReq req) {
			// do nothing
		}
		
		// Responses are filtered first by transaction and then by type; any type other than 2 is
		// ignored.
		public void onResp(BaseResp resp) {
			if(!m_lastTransaction.equals(resp.transaction)){
				return;
			}
			switch (resp.getType()) {
			case 2: // 发送消息到微信的响应
				onShareCallback((SendMessageToWX.Resp)resp);
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	public void onCreate(Context context, GSharePlatformConfig.GSharePlatform platform) {
		// The config is cast to the WeiXin subtype, so a config of another platform class throws
		// ClassCastException here.
		m_context = context;
		m_platform = (GSharePlatformConfig.GShareWeiXinPlatform)platform;
		
		// The application context is used so the API object does not hold the calling Activity.
		m_wxApi = WXAPIFactory.createWXAPI((context.getApplicationContext()), m_platform.getAppID());
		m_wxApi.registerApp(m_platform.getAppID());
	}
	
	@Override
	public boolean isInstall() {
		return m_wxApi.isWXAppInstalled();
	}
	
	@Override
	public void share(Activity activity, GShareBaseMedia media, GShareListener listener) {
		// Kept in fields because the result arrives later through onShareCallback, not from this
		// call.
		m_activtiy = activity;
		m_shareListener = listener;
		
		// Only a null app ID is rejected here; the failure is logged, sent to the listener and
		// submitted before returning.
		if(m_platform.getAppID() == null){
			String errorMessage = "微信平台暂未设置其APPID相关信息，导致分享失败。";
			GShareLogUtils.e(errorMessage);
			
			if (m_shareListener != null) {
				m_shareListener.onError(m_platform.getPlatformType(), errorMessage);
			}
			
			GShareDataSubmitMgr.getInstance().setMsg(errorMessage);
			GShareDataSubmitMgr.getInstance().startupDataSubmit(GShareDataSubmitMgr.DATA_SUBMIT_SHARE_FAILED_CODE);

			return;
		}
		
		// Logs package name, signature MD5 and app ID together, which helps match this app against
		// its WeChat registration.
		if(m_context != null){
			GShareBaseUtility.doLogger("into weixin share engine share API, " +
				"current package name is:" + m_context.getPackageName() + 
				", app signature is: " + GShareBaseUtility.getSignatureMD5(m_context) + 
				", weixin app id is:" + m_platform.getAppID());
		}
		
		// When WeChat is missing, the listener gets onError without any earlier onOpen.
		if (!isInstall()) {
			String errorMessage = "微信APP未安装。";
			if (m_shareListener != null) {
				m_shareListener.onError(m_platform.getPlatformType(), errorMessage);
			}
			
			GShareDataSubmitMgr.getInstance().setMsg(errorMessage);
			GShareDataSubmitMgr.getInstance().startupDataSubmit(GShareDataSubmitMgr.DATA_SUBMIT_SHARE_FAILED_CODE);
			
			GShareLogUtils.e(errorMessage);
			
			return;
		}
		
		// onOpen fires before the message is built, so a later unsupported-media or send error
		// still follows an onOpen.
		if (m_shareListener != null) {
			m_shareListener.onOpen(m_platform.getPlatformType());
		}
		if (m_wxApi == null) {
			String errorMessage = "创建IWXAPI实例失败，当前应用可能未在腾讯微信接入平台审核通过。";
			GShareLogUtils.e(errorMessage);
			
			if (m_shareListener != null) {
				m_shareListener.onError(m_platform.getPlatformType(), errorMessage);
			}
			
			GShareDataSubmitMgr.getInstance().setMsg(errorMessage);
			GShareDataSubmitMgr.getInstance().startupDataSubmit(GShareDataSubmitMgr.DATA_SUBMIT_SHARE_FAILED_CODE);
			
			return ;
		}
		
		// Each media branch sets a type prefix for the transaction, and all but the unsupported
		// case return with a filled message.
		String transaction = null;
		WXMediaMessage wxMediaMsg = new WXMediaMessage();
		if (media instanceof GShareWebMedia) { // 网页分享
			GShareWebMedia shareMedia = (GShareWebMedia) media;
			transaction = "webpage";
			
			WXWebpageObject webpageObject = new WXWebpageObject();
			webpageObject.webpageUrl = shareMedia.getWebPageUrl();
			wxMediaMsg.mediaObject = webpageObject;
			wxMediaMsg.title = shareMedia.getTitle();
			wxMediaMsg.description = shareMedia.getDescription();
			// Web, music and video shares convert their thumb directly; an oversized result is cut
			// down after the branches.
			wxMediaMsg.thumbData = GShareBitmapUtils.bitmap2Bytes(shareMedia.getThumb());
		} else if (media instanceof GShareTextMedia) { // 文本分享
			GShareTextMedia shareMedia = (GShareTextMedia)media;
			transaction = "text";

			WXTextObject textObject = new WXTextObject();
			textObject.text = shareMedia.getText();
			wxMediaMsg.mediaObject = textObject;
			wxMediaMsg.description = shareMedia.getText();
		} else if (media instanceof GShareVendorSDKImageMedia) { // 图片分享
			GShareVendorSDKImageMedia shareMedia = (GShareVendorSDKImageMedia)media;
			transaction = "image";
			
			WXImageObject imageObject = new WXImageObject();
			// The full image is compressed to the image limit, and a separate thumbnail is built
			// from the same bitmap.
			imageObject.imageData = GShareBitmapUtils.compressBitmap(shareMedia.getImage(), sm_nMaxLenImageSupported);
			wxMediaMsg.mediaObject = imageObject;
			
			// Keeps the aspect ratio at a fixed width of 200: a 400x300 image gives ratio 1.333
			// and a 200x150 thumbnail.
			float ratio = (float) (shareMedia.getImage().getWidth() / (shareMedia.getImage().getHeight() * 1.0));
			Bitmap thumbBitmap = Bitmap.createScaledBitmap(shareMedia.getImage(), 200, (int)(200.0F / ratio), true);
			wxMediaMsg.thumbData = GShareBitmapUtils.bitmap2Bytes(thumbBitmap);

			wxMediaMsg.title = shareMedia.getTitle();
			wxMediaMsg.description = shareMedia.getDescription();
			
			// Both bitmaps are recycled once encoded, so the caller's image can no longer be drawn
			// or reused after this share.
			thumbBitmap.recycle();
			shareMedia.getImage().recycle();
		} else if (media instanceof GShareVendorSDKMusicMedia) { // 音乐分享
			GShareVendorSDKMusicMedia shareMedia = (GShareVendorSDKMusicMedia) media;
			transaction = "music";
			
			WXMusicObject musicObject = new WXMusicObject();
			musicObject.musicUrl = shareMedia.getMusicUrl();
			wxMediaMsg.mediaObject = musicObject;
			wxMediaMsg.title = shareMedia.getTitle();
			wxMediaMsg.description = shareMedia.getDescription();
			wxMediaMsg.thumbData = GShareBitmapUtils.bitmap2Bytes(shareMedia.getThumb());
		} else if (media instanceof GShareVendorSDKVideoMedia) { // 视频分享
			GShareVendorSDKVideoMedia shareMedia = (GShareVendorSDKVideoMedia) media;
			transaction = "video";
			
			WXVideoObject videoObject = new WXVideoObject();
			videoObject.videoUrl = shareMedia.getVideoUrl();
			wxMediaMsg.mediaObject = videoObject;
			wxMediaMsg.title = shareMedia.getTitle();
			wxMediaMsg.description = shareMedia.getDescription();
			wxMediaMsg.thumbData = GShareBitmapUtils.bitmap2Bytes(shareMedia.getThumb());
		} else {
			if (m_shareListener != null) {
				m_shareListener.onError(m_platform.getPlatformType(), "不支持的媒体类型");
			}
			
			GShareDataSubmitMgr.getInstance().setMsg("不支持的媒体类型");
			GShareDataSubmitMgr.getInstance().startupDataSubmit(GShareDataSubmitMgr.DATA_SUBMIT_SHARE_FAILED_CODE);
			
			return;
		}

		// Applies to every media kind, including the image thumbnail; a thumbnail of 16384 bytes
		// or fewer is kept as is.
		if (wxMediaMsg.thumbData != null
				&& wxMediaMsg.thumbData.length > sm_nMaxLenThumbSupported) {
			wxMediaMsg.thumbData = GShareBitmapUtils
					.compressBitmap(
							wxMediaMsg.thumbData,
							sm_nMaxLenThumbSupported);
		}

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.message = wxMediaMsg;
		req.transaction = buildTransaction(transaction);
		// Stored before sendReq so that a response cannot arrive before the id it will be matched
		// against.
		m_lastTransaction = req.transaction;
		// The platform type picks the scene: chat session or timeline; any other type leaves the
		// scene at its default.
		if (m_platform.getPlatformType() == GSharePlatformType.WEIXIN_PLATFORM) {
			req.scene = SendMessageToWX.Req.WXSceneSession;
		} else if (m_platform.getPlatformType() == GSharePlatformType.WEIXIN_CIRCLE_PLATFORM) {
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
		}
		// A false return means the request never left; no response will come, so the error is
		// reported here.
		if(!m_wxApi.sendReq(req)){
			if (m_shareListener != null) {
				m_shareListener.onError(m_platform.getPlatformType(), "wxapi sendReq failed.");
			}
			
			GShareDataSubmitMgr.getInstance().setMsg("wxapi sendReq failed.");
			GShareDataSubmitMgr.getInstance().startupDataSubmit(GShareDataSubmitMgr.DATA_SUBMIT_SHARE_FAILED_CODE);
			
			GShareBaseUtility.doLogger("wxapi sendReq failed.");
			GShareLogUtils.e("wxapi sendReq failed.");
		}
	}
	
	/**
	 * 分享回调处理。
	 * 
	 * @param response 微信返回的分享结果
	 */
	protected void onShareCallback(SendMessageToWX.Resp response) {
		// Cancel maps to onCancel and OK to onComplete; every other code is treated as an error.
		switch (response.errCode) {
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			GShareBaseUtility.doLogger("weixin share canceled.");
			if (m_shareListener != null) {
				m_shareListener.onCancel(m_platform.getPlatformType());
			}
			
			GShareDataSubmitMgr.getInstance().startupDataSubmit(GShareDataSubmitMgr.DATA_SUBMIT_SHARE_CANCELED_CODE);
			
			break;
		case BaseResp.ErrCode.ERR_OK:
			GShareBaseUtility.doLogger("weixin share complete.");
			
			if (m_shareListener != null) {
				m_shareListener.onComplete(m_platform.getPlatformType());
			}
			
			GShareDataSubmitMgr.getInstance().startupDataSubmit(GShareDataSubmitMgr.DATA_SUBMIT_SHARE_SUCCEED_CODE);
			
			break;
		default:
			// Builds a message such as "weixin share error (-3):" followed by errStr, used for the
			// log, the listener and the submitted message.
			CharSequence tips = TextUtils.concat(
					"weixin share error (",
					String.valueOf(response.errCode),
					"):",
					response.errStr);
			
			GShareBaseUtility.doLogger("weixin share error, " + tips.toString());
			
			if (m_shareListener != null) {
				m_shareListener.onError(m_platform.getPlatformType(), tips.toString());
			}
			
			GShareDataSubmitMgr.getInstance().setMsg(tips.toString());
			GShareDataSubmitMgr.getInstance().startupDataSubmit(GShareDataSubmitMgr.DATA_SUBMIT_SHARE_FAILED_CODE);
			
			break;
		}
	}


	/**
	 * 创建Transaction
	 * 
	 * @param type 分享类型：webpage, text, image, music, video
	 * 
	 * @return 分享类型加当前时间戳
	 */
	private String buildTransaction(String type) {
		// Appends the current milliseconds to the type, so two shares of the same kind get
		// different ids, as long as they are not sent in the same millisecond.
		return (type == null) ? String.valueOf(System.currentTimeMillis()): type + System.currentTimeMillis();
	}
	
	/**
	 * Returns the instance created in onCreate, or null before onCreate runs.
	 */
	public IWXAPI getWXApi(){
		return m_wxApi;
	}
	
	/**
	 * The handler returned here must be the one passed to IWXAPI.handleIntent for onResp, and so
	 * the share callbacks, to run.
	 */
	public IWXAPIEventHandler getWXEventHandler(){
		return m_wxAPIEventHandler;
	}
}
