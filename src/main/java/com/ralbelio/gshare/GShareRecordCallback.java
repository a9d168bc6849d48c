/*
 * Reacts to screen-recording results on the given Activity. A successful recording opens a dialog
 * that lets the user pick a platform and then shares the video file through GShareInterface,
 * passing on the supplied share listener. A failed recording, and a successful start, show a short
 * toast. The inner listener class reports share results as toasts on the same Activity.
 */
package com.ralbelio.gshare;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import com.ralbelio.gshare.listener.GShareListener;
import com.ralbelio.gshare.listener.GShareRecordListener;
import com.ralbelio.gshare.share_media.GShareSystemPrimalVideoMedia;

/**
 * 进行录制 录制回调接口
 */
public class GShareRecordCallback implements GShareRecordListener 
{
	private Activity myActivity = null;
	private GShareListener myShareListener = null;

	public GShareRecordCallback(Activity activity,GShareListener myShareListener) 
	{
		this.myShareListener = myShareListener;
		this.myActivity = activity;
	}

	@Override
	public void onEndRecordSuccess(final String videoPath) 
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(myActivity);
		builder.setTitle("请选择分享平台");
		final String[] items = new String[] {"微信", "QQ"};
		// A one-element array lets the choice listener change the selection that the share button
		// reads later, because anonymous classes can only capture final locals.
		final GSharePlatformType[] platformType = {GSharePlatformType.QQ_PLATFORM};
		// Index 1 is checked at first to match the QQ default above; choosing index 0 selects
		// WeChat friends, and any other index selects QQ.
		builder.setSingleChoiceItems(items, 1, 
				new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) {
						if(which == 0){
							platformType[0] = GSharePlatformType.WEIXIN_PLATFORM;
						}else{
							platformType[0] = GSharePlatformType.QQ_PLATFORM;
						}
					}
		});
		builder.setPositiveButton("分享", 
				new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						GShareSystemPrimalVideoMedia mediaObject = new 
								GShareSystemPrimalVideoMedia();
						mediaObject.setDescription("视频分享.");
						mediaObject.addMediaPath(videoPath);
						// The media is built only when the share button is pressed, so the video
						// path reaches the share call exactly as the recorder reported it.
						GShareInterface.doShareWithSystemPrimal(myActivity,
								platformType[0], mediaObject, myShareListener);
						}
					});

		builder.setNegativeButton("取消", 
				new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		// Not cancelable, so back or an outside touch cannot close it; the user has to choose
		// share or cancel.
		builder.setCancelable(false).show();
	}

	@Override
	public void onEndRecordFailed(String errorMsg) {
		Toast.makeText(myActivity, errorMsg, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onStartRecordSuccess() {
		Toast.makeText(myActivity, "开始录制", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onStartRecordFailed(String errorMsg) {
		Toast.makeText(myActivity, errorMsg, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * 设计注册的分享监听类
	 */
	public class MyShareListener implements GShareListener
	{
		@Override
		public void onComplete(GSharePlatformType platformType) 
		{
			// This is a non-static inner class, so it uses the enclosing callback's Activity, and
			// the platform appears in the text through its enum name.
			Toast.makeText(myActivity, platformType + " share onComplete", Toast.LENGTH_SHORT).show();
		}
	
		@Override
		public void onError(GSharePlatformType platformType, String errorMessage) 
		{
			Toast.makeText(myActivity, platformType + " share onError:" + errorMessage, Toast.LENGTH_SHORT).show();
		}
	
		@Override
		public void onCancel(GSharePlatformType platformType) 
		{
			Toast.makeText(myActivity, platformType + " share onCancel", Toast.LENGTH_SHORT).show();
		}
	
		@Override
		public void onOpen(GSharePlatformType platformType) 
		{
			Toast.makeText(myActivity, platformType + " app onOpen", Toast.LENGTH_SHORT).show();
		}
	}

}
