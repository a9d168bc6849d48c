/*
 * Schedules local notifications with AlarmManager and, as the broadcast receiver for those alarms,
 * posts them. sendNotification packs the id, title, text and icon name into a package-scoped
 * intent and sets a one-time or daily alarm after the given delay. It records the id in podList
 * and refuses another call with that id while the entry exists. onReceive removes the id, builds
 * the notification on a per-package channel on API 26+, and posts it under a running counter that
 * cancelNotification counts back down. All state is static and shared by every call in the
 * process.
 */
package com.mellelia.lovelive.allstars.global;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class LocalPushManager extends BroadcastReceiver 
{
	/**
	 * Set once init succeeds; from then on init keeps the first activity and never reads a new
	 * one.
	 */
	private static boolean inited = false;
	private static String mPackageName;
	private static String TAG = "LocalPushManager";
	private static NotificationManager mNotificationManager;
	private static String NOTIFY_ACTION = "LOCAL_PUSH";
	/**
	 * Id of the next posted notification and request code of its tap intent; it grows by one per
	 * post and resets only in cancelNotification.
	 */
	private static int mNotifyID = 0;
	private static Activity mActivity;
	/**
	 * Ids with an alarm set in this process; an entry leaves when that alarm's broadcast arrives.
	 */
	private static List<Pod> podList = new ArrayList<Pod>();//唯一标识存储器
	/**
	 * Scans the whole list without stopping early and returns true if any entry has the id.
	 */
	public static boolean PodIsContains(int M_ID)//判断当前通知是否重复
	{
		boolean isHas = false;
        if(podList.isEmpty()){
            return isHas;
        }
		for (int i = 0; i < podList.size(); i++) {
			if(podList.get(i).id == M_ID){
				isHas = true;
			}
		}
		return isHas;
	}
	/**
	 * sendNotification refuses an id already in the list, so each id appears at most once.
	 */
	public static void RemoveIntentByID(int M_ID){
        if(podList.isEmpty()){
            return;
        }
		for (int i = 0; i < podList.size(); i++) {
			if(podList.get(i).id == M_ID){
				Pod pod = podList.get(i);
				podList.remove(pod);
			}
		}
	}
	/**
	 * An alarm set by sendNotification, kept with its id.
	 */
	public static class Pod{
		public Pod(int M_ID, AlarmManager MM_AlarmManager, PendingIntent MM_PendingIntent){
			id = M_ID;
			am = MM_AlarmManager;
			pendingIntent = MM_PendingIntent;
		}
		public int id;
		public AlarmManager am;
		public PendingIntent pendingIntent;
	}
	public static void sendNotification(Activity pActivity, String title, String subTitle, String iconPrefabName, int delaySecond, boolean isRepeating, int mId)
	{
		// Checked before the delay and init, so a known id is refused even when the other
		// arguments are bad.
		if(PodIsContains(mId)){
			Log.e(TAG, "sendNotification: PodListContains M_ID");
			return;
		}
		// A negative delay is logged and nothing is scheduled; a delay of zero schedules for the
		// current time.
		if (delaySecond < 0)
		{
			Log.e(TAG, "delaySecond param < 0");
		}
		else
		{
			if (!init(pActivity))
			{
				Log.e(TAG, "init local notification failed!");
			}
			else
			{
				Intent intent = new Intent(NOTIFY_ACTION);
				// setPackage limits delivery to receivers in this app.
				intent.setPackage(mPackageName);
				// Add id to making it unique (like application's id)
				intent.putExtra("ID", mId);
				intent.putExtra("title", title);
				intent.putExtra("msg", subTitle);
				intent.putExtra("icon", iconPrefabName);

				// 以mId作为requestCode，使每个通知拥有独立的PendingIntent
				PendingIntent pendingIntent = PendingIntent.getBroadcast(mActivity, mId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				//得到AlarmManager实例
				AlarmManager am = (AlarmManager) mActivity.getSystemService(Context.ALARM_SERVICE);

				//获取当前时间
				Calendar c = Calendar.getInstance();
				// Example: a delaySecond of 3600 sets the alarm one hour from now in wall-clock
				// time, and RTC_WAKEUP wakes the device for it.
				c.add(Calendar.SECOND, delaySecond);//目前时间加上秒
				long afterTime = c.getTimeInMillis();
				// A repeating alarm then recurs every INTERVAL_DAY, 24 hours after each firing.
				if(isRepeating)
					am.setRepeating(AlarmManager.RTC_WAKEUP, afterTime, AlarmManager.INTERVAL_DAY, pendingIntent);//循环提醒
				else
					am.set(AlarmManager.RTC_WAKEUP, afterTime, pendingIntent);//单次提醒

				LocalPushManager.Pod pod = new LocalPushManager.Pod(mId, am, pendingIntent);
				podList.add(pod);//将对象存在PodList中，以便于取消和删除任务。
			}
		}
	}
	@TargetApi(Build.VERSION_CODES.O)
	@Override
	public void onReceive(Context context, Intent intent) 
	{

		// An alarm can outlive the process that set it; then init never ran in this one.
		if (mNotificationManager == null)
		{
			mPackageName = context.getPackageName();
			mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		Bundle bundle = intent.getExtras();
		String title = bundle.getString("title");
		String msg = bundle.getString("msg");
		String iconName = bundle.getString("icon");

		// The id is removed on every delivery, repeating alarms included, so the same id can be
		// scheduled again after the first firing.
		RemoveIntentByID(bundle.getInt("ID"));
		Notification notification = null;
		Notification.Builder builder;

		int versionAPI = Build.VERSION.SDK_INT; // api level
		int targetVersion = context.getApplicationInfo().targetSdkVersion;// target api level;

		Log.i(TAG, "android os ver: " + versionAPI + " target ver: " + targetVersion);

		// A channel is needed only when both the device and the app's target are API 26+;
		// otherwise the builder without a channel is used.
		if (versionAPI >= Build.VERSION_CODES.O && targetVersion >= Build.VERSION_CODES.O)
		{
			// The package name is the channel id, so all these notifications share one channel,
			// created with high importance on first use.
			String channelId = mPackageName;
			String channelName = "GPUSH_" + mPackageName;
			NotificationChannel channel = mNotificationManager.getNotificationChannel(channelId);
			if (channel == null)
			{
				channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
				mNotificationManager.createNotificationChannel(channel);
				Log.i(TAG, "create gpush notification channel, id: "+channelId);
			}

			Log.i(TAG, "received local notification with channel: " + channelId);

			builder = new Notification.Builder(context, channelId);
		}
		else
		{
			builder = new Notification.Builder(context);
		}

		builder.setContentTitle(title);
		builder.setContentText(msg);

		try
		{
			// A result of 0 means no drawable with that name exists, and the app's icon is used.
			int smallIconResID = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
			if (smallIconResID > 0)
			{
				builder.setSmallIcon(smallIconResID);
			}
			else
			{
				builder.setSmallIcon(context.getApplicationInfo().icon);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		String act = intent.getStringExtra("package_name");
		builder.setAutoCancel(true);
		setNotificationIntent(builder, context, intent, act);
		// Auto-cancel is set on the builder and again as a flag, so tapping the notification
		// dismisses it.
		builder.setDefaults(Notification.DEFAULT_SOUND);
		notification = builder.build();
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// Each delivery takes a new id, so earlier notifications stay on screen instead of being
		// replaced.
		mNotificationManager.notify(mNotifyID, notification);
		++mNotifyID;
	}

	/**
	 * Any exception, such as one from a null activity, leaves inited false, so a later call tries
	 * again.
	 */
	private static boolean init(Activity activity)
	{
		if (!inited)
		{
			try 
			{
				mActivity = activity;
				mPackageName = mActivity.getApplication().getPackageName();
				mNotificationManager = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				return false;
			}

			Log.i(TAG, "local notification inited, pkg name:  " + mPackageName);
			inited = true;
		}
		return true;
	}
	
	/**
	 * Cancels ids from mNotifyID down to 0, which covers every id handed out since the last reset,
	 * then restarts numbering. Example: after three posts it cancels 3, 2, 1 and 0. Scheduled
	 * alarms are not touched.
	 */
	public static void cancelNotification()
	{
		for (int i = mNotifyID; i >= 0; i--)
		{
			mNotificationManager.cancel(i);
		}
		mNotifyID = 0;
	}

	/**
	 * Tapping opens the activity class captured in init, or the launcher activity when init did
	 * not run in this process. Each notification's id is its requestCode.
	 */
	private void setNotificationIntent(Notification.Builder builder, Context context, Intent intent, String act) 
	{

		// When any argument is null, no tap action is set and the notification still posts.
		if ((builder != null) && (context != null) && (intent != null))
		{
			Intent open = mActivity != null ? new Intent(context, mActivity.getClass()) : context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			// FLAG_ONE_SHOT lets the tap intent be used only once.
			builder.setContentIntent(PendingIntent.getActivity(context, mNotifyID, open, PendingIntent.FLAG_ONE_SHOT));
		}
	}
}
