/*
 * Drives LocalPushManager through a full alarm round trip under Robolectric: sendNotification
 * schedules an AlarmManager alarm, firing its PendingIntent delivers a broadcast that posts the
 * notification, and cancelNotification removes it. The last part nulls init's statics before
 * firing a second alarm, so the receiver must rebuild its state from the broadcast alone, and the
 * notification it shows opens GlobalUnsafeMainActivity.
 */
package com.mellelia.lovelive.allstars.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.mellelia.lovelive.allstars.MainActivity;
import com.mellelia.lovelive.allstars.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

import testsupport.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class LocalPushManagerTest {
    @Test
    public void alarmBroadcastShowsTheNotificationAndCancelClearsIt() throws Exception {
        // LocalPushManager keeps the first activity for the process; each test has a new one.
        TestSupport.setStatic(LocalPushManager.class, "inited", false);
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        ShadowNotificationManager notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));

        // A negative delay schedules nothing.
        LocalPushManager.sendNotification(activity, "Early", "Negative delay", "app_icon", -5, false, 7);
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        long before = System.currentTimeMillis();
        LocalPushManager.sendNotification(activity, "Stamina full", "Come back and play", "app_icon", 3600, false, 7);
        // A second call with an id already pending is ignored: one alarm remains and it keeps the
        // first call's delay and text.
        LocalPushManager.sendNotification(activity, "Twice", "Same id", "app_icon", 60, false, 7);
        assertEquals(1, alarms.getScheduledAlarms().size());
        ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The delay is in seconds: 3600 s becomes a trigger 3,600,000 ms after before, within 5 s
        // of slack for the time taken by the calls.
        assertEquals(before + 3600_000L, alarm.getTriggerAtMs(), 5_000L);

        // Sending the alarm's PendingIntent only queues the broadcast; idling the main looper runs
        // the receiver that posts the notification.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, notifications.size());
        Notification shown = notifications.getAllNotifications().get(0);
        assertEquals("Stamina full", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back and play", shown.extras.getString(Notification.EXTRA_TEXT));
        // The icon name app_icon is resolved to the drawable resource of the same name.
        assertEquals(R.drawable.app_icon, shown.getSmallIcon().getResId());

        LocalPushManager.cancelNotification();
        assertEquals(0, notifications.size());

        // The process is killed before the next alarm: init's statics are gone.
        LocalPushManager.sendNotification(activity, "Event", "Starts now", "app_icon", 60, false, 8);
        // Nulling these statics and inited stands for a process killed between scheduling and the
        // alarm.
        for (String name : new String[] {"mNotificationManager", "mPackageName", "mActivity"}) {
            TestSupport.setStatic(LocalPushManager.class, name, null);
        }
        TestSupport.setStatic(LocalPushManager.class, "inited", false);
        alarms.getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        shown = notifications.getAllNotifications().get(0);
        assertEquals("Event", shown.extras.getString(Notification.EXTRA_TITLE));
        // With no activity kept, the content intent opens GlobalUnsafeMainActivity.
        assertEquals(GlobalUnsafeMainActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
