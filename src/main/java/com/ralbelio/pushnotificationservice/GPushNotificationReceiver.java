/*
 * Posts a push notification described by an incoming broadcast, but only when the broadcast names
 * the running app's package. onReceive picks a channel-aware builder on Oreo and later, then calls
 * helpers in a fixed order: icon choice (its result feeds the custom layout), a monitor broadcast,
 * content, sound, and click and delete intents. Defaults, flags and the posting step come last.
 * The intent's extras act as the message format, and -1 marks most integer extras as absent.
 */
package com.ralbelio.pushnotificationservice;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.widget.RemoteViews;

import java.util.List;

public class GPushNotificationReceiver extends BroadcastReceiver {

	public void onReceive(Context context, Intent intent) {
		
		String strPushPkgName = intent.getStringExtra("package_name");
		String strPkgName = context.getPackageName();
		
		GPushBaseUtility.doPushServiceLogger("into GPushNotificationReceiver onReceive."
				+ "the notification package name is: "
				+ strPushPkgName
				+ " current package name is: "
				+ strPkgName);
		
		// Returns without posting unless the intent's package name matches this app's package,
		// ignoring case.
		if(!strPushPkgName.equalsIgnoreCase(strPkgName)) {
			return;
		}
		
		NotificationManager notiManager = (NotificationManager)context.getSystemService(context.NOTIFICATION_SERVICE);
		Notification.Builder builder = null;
		
		final int iCurAndroidVer = android.os.Build.VERSION.SDK_INT;
		final int iCurAppTargetVer = context.getApplicationInfo().targetSdkVersion;
		
		GPushBaseUtility.doPushServiceLogger("android os ver: "
				+ iCurAndroidVer
				+ " target ver: "
				+ iCurAppTargetVer);
		
		//Android Oreo need new notification channel
		if(iCurAndroidVer >= android.os.Build.VERSION_CODES.O
				&& iCurAppTargetVer >= android.os.Build.VERSION_CODES.O) {
			// The channel id is the package name, so every notification for this package shares
			// one high-importance channel. It is created on first use and reused after that.
			String strChannelId = strPushPkgName;
			String strChannelName = "GPUSH_" + strPushPkgName;
			final int iImportanceHigh = NotificationManager.IMPORTANCE_HIGH;
			
			if(notiManager.getNotificationChannel(strChannelId)==null) {
				NotificationChannel channel = new NotificationChannel(strChannelId,strChannelName,iImportanceHigh);
				notiManager.createNotificationChannel(channel);
				GPushBaseUtility.doPushServiceLogger("create gpush notification channel, id: " + strChannelId);
			}
				
			GPushBaseUtility.doPushServiceLogger("received notification with channel: " + strChannelId);
				
			builder = new Notification.Builder(context,strChannelId);
			
		} else {			
			// Also taken on newer devices when the app targets a level below O, where channels are
			// not required.
			builder = new Notification.Builder(context);
		}
		
		// The returned value is the large icon resource id; setNotificationRemoteViews draws it
		// into the custom layout.
		int iShowNotificationIcon = setNotificationIcon(builder,context,intent,strPushPkgName);
		
		notifyNotificationMonitor(context,intent,strPushPkgName);
		
		setNotificationRemoteViews(builder,context,intent,iShowNotificationIcon,strPushPkgName);
		
		boolean bShouldSetDefaultSound = setNotificationSound(builder,context,intent,strPushPkgName);
		
		// Auto-cancel is turned on when the extra is absent (-1) or 1; any other value leaves the
		// builder's default.
		int iAutoCancel = intent.getIntExtra("auto_cancel", -1);
		if(-1==iAutoCancel ||
			1==iAutoCancel) {
			builder.setAutoCancel(true);
		}
		
		setNotificationIntent(builder,context,intent,strPushPkgName);
		
		// setNotificationSound returns false when a sound id was given but is not a raw resource.
		// The system default sound is then OR-ed in so the notification still plays a sound; for
		// example, notification_defaults 0 becomes DEFAULT_SOUND.
		int iCurDefaultValue = intent.getIntExtra("notification_defaults", 0);
		if(bShouldSetDefaultSound) {
			builder.setDefaults(iCurDefaultValue);
		} else {
			iCurDefaultValue |= Notification.DEFAULT_SOUND;
			builder.setDefaults(iCurDefaultValue);
		}
		int iNewNotiFlags;
		
		Notification gPushNotification = builder.build();
		
		//remove old notification
		int iShouldRemoveNotificationID = intent.getIntExtra("should_remove_notification_id", -1);
		// Lets one message replace an earlier notification that used a different id.
		if(-1!=iShouldRemoveNotificationID) {
			notiManager.cancel(iShouldRemoveNotificationID);
		}
		
		iNewNotiFlags = intent.getIntExtra("notification_flags", -1);
		if(-1!=iNewNotiFlags) {
			// Assigning the flags replaces everything the builder set, including auto-cancel, so
			// that bit is added back under the same rule as above.
			gPushNotification.flags = iNewNotiFlags;
			if(-1==iAutoCancel ||
			1==iAutoCancel) {
				gPushNotification.flags |= Notification.FLAG_AUTO_CANCEL;
			}
		}
		
		// Posting with an id already on screen replaces that notification.
		int iNotificationID = intent.getIntExtra("notification_id", -1);
		notiManager.notify(iNotificationID, gPushNotification);
		
		GPushBaseUtility.doPushServiceLogger("show notification succeed, the notification id is: "
				+ String.valueOf(iNotificationID));
		
		return;
	}
	
	/**
	 * Broadcasts a "notification_received" event carrying the original real_intent, message id and
	 * notification id to receivers of the monitor action. Nothing is sent when context is null.
	 */
	private void notifyNotificationMonitor(Context context,Intent getNotificationIntent,String packageName) {
		
		if(null==context) {
			return;
		}
		
		Intent showNotificaIntent = new Intent("android.intent.action.GPushNotificationMonitorReceiver");
		int iMsgId = getNotificationIntent.getIntExtra("msg_id", -1);
		
		showNotificaIntent.putExtra("real_intent", (Intent)getNotificationIntent.getParcelableExtra("real_intent"));
		showNotificaIntent.putExtra("package_name", packageName);
		showNotificaIntent.putExtra("msg_id", iMsgId);
		
		showNotificaIntent.putExtra("notification_id", getNotificationIntent.getIntExtra("notification_id", -1));
		showNotificaIntent.putExtra("type", "notification_received");
		
		context.sendBroadcast(showNotificaIntent);
		
		return;
	}
	
	/**
	 * Uses the custom layout only when all four layout ids are supplied. If any is -1, the plain
	 * title and text are used instead.
	 */
	private void setNotificationRemoteViews(Notification.Builder gPushBuilder,Context context,Intent gPushIntent,
			int iNotificationIcon,String strPushPkgName) {
		if(null==gPushBuilder||null==gPushIntent) {
			return;
		}
		
		int layoutId = gPushIntent.getIntExtra("layout_id", -1);
		int iconId = gPushIntent.getIntExtra("layout_icon_id", -1);
		int titleId = gPushIntent.getIntExtra("layout_title_id", -1);
		int textId = gPushIntent.getIntExtra("layout_text_id", -1);
		String strTitle = gPushIntent.getStringExtra("notification_title");
		String strContents = gPushIntent.getStringExtra("notification_contents");
		
		if(-1!=layoutId
				&& -1!=iconId
				&& -1!=titleId
				&& -1!=textId) {
			boolean bIsLayoutExisting = GPushBaseUtility.isIdInResources(context, "layout", layoutId);
			boolean bIsIconIdExisting = GPushBaseUtility.isIdInResources(context, "id", iconId);
			boolean bIsTitleIdExisting = GPushBaseUtility.isIdInResources(context, "id", titleId);
			boolean bIsTextIdExisting = GPushBaseUtility.isIdInResources(context, "id", textId);
			
			if(!bIsLayoutExisting
					||!bIsIconIdExisting
					||!bIsTitleIdExisting
					||!bIsTextIdExisting) {
				// If an id is supplied but not found in this app's resources, neither the layout
				// nor the plain title and text are set.
				return;
			}
			// strPushPkgName equals this app's package after the check in onReceive, so the layout
			// is inflated from this app's resources.
			RemoteViews rv = new RemoteViews(strPushPkgName,layoutId);
			rv.setTextViewText(titleId, strTitle);
			rv.setTextViewText(textId, strContents);
			
			// Zero means no icon was chosen. A BitmapDrawable is used as is, and a nine-patch is
			// drawn into a new bitmap at its intrinsic size. That bitmap is ARGB_8888 unless the
			// drawable is opaque, then RGB_565. Other drawable types leave the icon view
			// unchanged.
			if(0!=iNotificationIcon) {
				Drawable draw = context.getResources().getDrawable(iNotificationIcon);
				Bitmap iconBitmap = null;
				if(draw instanceof BitmapDrawable) {
					iconBitmap =  ((BitmapDrawable)draw).getBitmap();
				} else if(draw instanceof NinePatchDrawable) {
					iconBitmap = Bitmap.createBitmap(
				            draw.getIntrinsicWidth(),
				            draw.getIntrinsicHeight(),
				            draw.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
				                    : Bitmap.Config.RGB_565);
					Canvas canvas = new Canvas(iconBitmap);
					draw.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
					draw.draw(canvas);
				}
				if(null!=iconBitmap) {
					rv.setImageViewBitmap(iconId, iconBitmap);
				}
			}
			gPushBuilder.setContent(rv);
		} else {
			gPushBuilder.setContentTitle(strTitle);
			gPushBuilder.setContentText(strContents);
		}
		return;
	}
	
	/**
	 * Returns true when no sound was requested or the sound was set. It returns false only when
	 * sound_id names no raw resource, which makes onReceive fall back to the default sound.
	 */
	private boolean setNotificationSound(Notification.Builder gPushBuilder,Context context,Intent gPushIntent,String strPushPkgName) {
		if(null==gPushBuilder||null==gPushIntent) {
			return true;
		}
		
		int iCurSoundId = gPushIntent.getIntExtra("sound_id", -1);
		if(-1 != iCurSoundId) {
			if(!GPushBaseUtility.isIdInResources(context, "raw", iCurSoundId)) {
				return false;
			}
			
			gPushBuilder.setSound(Uri.parse("android.resource://" + strPushPkgName + "/" + iCurSoundId));
		}
		return true;
	}
	
	/**
	 * Sets the small icon and returns the large icon id without applying it to the builder.
	 * Returns 0 on null input.
	 */
	private int setNotificationIcon(Notification.Builder gPushBuilder,Context context,Intent gPushIntent,String strPushPkgName) {
		
		if(null==gPushBuilder||null==context||null==gPushIntent) {
			return 0;
		}
		
		PackageManager pm = context.getPackageManager();
		// Scans the installed packages for the matching name and uses its application icon as the
		// fallback. That fallback stays 0 when no package matches.
		List<PackageInfo> listPkgInfo = pm.getInstalledPackages(0);
		int iPackageDefaultIcon = 0;
		
		for(PackageInfo pkgInfo : listPkgInfo) {
			if(pkgInfo.applicationInfo.packageName.equalsIgnoreCase(strPushPkgName)) {
				ApplicationInfo appInfo = pkgInfo.applicationInfo;
				iPackageDefaultIcon = appInfo.icon;
				break;
			}
		}
		
		int iCurStatusBarIcon = -1;
		int iCurLargeIcon = -1;
		
		iCurStatusBarIcon = gPushIntent.getIntExtra("status_bar_icon_id", -1);
		GPushBaseUtility.doPushServiceLogger("current statusbar icon id is:" + iCurStatusBarIcon);
		// Falls back to the app icon when the extra is absent or is not a drawable resource.
		if(-1 == iCurStatusBarIcon
				|| !(GPushBaseUtility.isIdInResources(context, "drawable", iCurStatusBarIcon))) {
			iCurStatusBarIcon = iPackageDefaultIcon;
		}
		GPushBaseUtility.doPushServiceLogger("final statusbar icon id is:" + iCurStatusBarIcon);
		gPushBuilder.setSmallIcon(iCurStatusBarIcon);
		
		iCurLargeIcon = gPushIntent.getIntExtra("large_icon_id", -1);
		GPushBaseUtility.doPushServiceLogger("current large icon id is:" + iCurLargeIcon);
		// Falls back to the chosen small icon, so the returned id is never -1.
		if(-1 == iCurLargeIcon
				|| !(GPushBaseUtility.isIdInResources(context, "drawable", iCurLargeIcon))) {
			iCurLargeIcon = iCurStatusBarIcon;
		}
		GPushBaseUtility.doPushServiceLogger("final large icon id is:" + iCurLargeIcon);
	
		return iCurLargeIcon;
		
	}
	
	/**
	 * Sends clicks and dismissals as PendingIntents to the push service action, resolved within
	 * the push service package and tagged "click" or "cancel".
	 */
	private void setNotificationIntent(Notification.Builder gPushBuilder,Context context,Intent gPushIntent,String strPushPkgName) {
		if(null==gPushBuilder||null==context||null==gPushIntent) {
			return;
		}
		int iMsgId = gPushIntent.getIntExtra("msg_id", -1);
		int iNotificationID = gPushIntent.getIntExtra("notification_id", -1);
		Intent intent = (Intent)gPushIntent.getParcelableExtra("real_intent");
		Intent mIntent = new Intent("com.ralbelio.pushnotificationservice.IGPushService");
		mIntent.setPackage(GPushInterface.getPushServicePackageName(context));
		mIntent.putExtra("real_intent", intent);
		mIntent.putExtra("package_name", strPushPkgName);
		mIntent.putExtra("msg_id", iMsgId);
		mIntent.putExtra("notification_id", iNotificationID);
		mIntent.putExtra("type", "click");
		// Using the notification id as request code keeps separate PendingIntents per
		// notification, so FLAG_UPDATE_CURRENT refreshes only that notification's extras.
		PendingIntent gPushPendingIntent = PendingIntent.getService(context,iNotificationID,mIntent,PendingIntent.FLAG_UPDATE_CURRENT);
		gPushBuilder.setContentIntent(gPushPendingIntent);
		
		//setDeleteIntent
		Intent cancelIntent = new Intent("com.ralbelio.pushnotificationservice.IGPushService");
		cancelIntent.setPackage(GPushInterface.getPushServicePackageName(context));
		cancelIntent.putExtra("msg_id", iMsgId);
		cancelIntent.putExtra("package_name", strPushPkgName);
		cancelIntent.putExtra("notification_id", iNotificationID);
		cancelIntent.putExtra("type", "cancel");
		// The request code id+1 keeps the delete intent apart from the click intent. Both share
		// the same action and package, so with one code FLAG_UPDATE_CURRENT would merge them.
		PendingIntent gPushCancelIntent = PendingIntent.getService(context,iNotificationID+1,cancelIntent,PendingIntent.FLAG_UPDATE_CURRENT);
		gPushBuilder.setDeleteIntent(gPushCancelIntent);
	}

}
