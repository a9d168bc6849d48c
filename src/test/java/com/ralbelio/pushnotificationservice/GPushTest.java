package com.ralbelio.pushnotificationservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.TestSupport.await;
import static testsupport.TestSupport.runFor;
import static testsupport.TestSupport.setStatic;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.mellelia.lovelive.allstars.MainActivity;
import com.mellelia.lovelive.allstars.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;

import standin.StandInBackend;

@RunWith(RobolectricTestRunner.class)
public class GPushTest {
    private Activity activity;
    private Application app;
    private StandInBackend backend;
    private ShadowNotificationManager notifications;
    private ServiceController<GPushService> service;
    /**
     * Each message() call takes the next ID, starting at 100; notifications are looked up by this
     * value.
     */
    private int msgId = 100;

    @Before
    public void setUp() throws Exception {
        // GPushInterface keeps its state for the process; each test has a new application.
        for (String name : new String[] {"m_context", "m_pushServiceBinder", "m_intentPushService"}) {
            setStatic(GPushInterface.class, name, null);
        }
        // Settings are stored in the push info object, so each test starts from a new, empty one.
        setStatic(GPushInterface.class, "m_pushInfo", new GPushContextPushInfo());
        for (String name : new String[] {"m_bIsPushTimePending", "m_bIsMaxReservedNotificationsPending", "m_bIsSlienceTimePending",
                "m_bIsAliasAndTagsPending", "m_bIsBasicBuilderPending", "m_bIsCustomBuilderPending", "m_bIsReceivedMiPushRegisterResult"}) {
            setStatic(GPushInterface.class, name, false);
        }
        // Clears any ROM type detected in a previous test, such as the Xiaomi one in the
        // cloud-config test.
        setStatic(GPushInterface.class, "m_nRomType", 0);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        app = activity.getApplication();
        backend = StandInBackend.start(activity);
        // Notifications are checked through the shadow of the system notification manager.
        notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void tearDown() {
        // Only tests that built the service destroy it.
        if (service != null) {
            service.destroy();
        }
        backend.stop();
    }

    @Test
    public void initStartsAndBindsTheServiceWhereEarlierSettingsTakeEffect() throws Exception {
        // Stop, alias, tags, latest number and builder are all set before init; the test expects
        // each to take effect once the service is up.
        GPushInterface.stopPush(activity);
        GPushInterface.setAliasAndTags(activity, "player-1", Set.of("vip", "not valid!"));
        GPushInterface.setLatestNotificationNumber(activity, 2);
        GPushInterface.setBasicNotificationBuilder(activity, Notification.DEFAULT_ALL, Notification.FLAG_AUTO_CANCEL, "ic_share_qq");
        // The stopped state is visible even before init.
        assertTrue(GPushInterface.isPushStopped(activity));
        init();

        assertTrue(GPushInterface.isPushStopped(activity));
        await(() -> lastRegistration().optString("alias").equals("player-1"));
        // "not valid!" is filtered out, so only "vip" is registered.
        assertEquals(new JSONArray(List.of("vip")).toString(), lastRegistration().getJSONArray("tags").toString());
        GPushInterface.resumePush(activity);
        assertFalse(GPushInterface.isPushStopped(activity));
        Notification first = notify(message("first"));
        // The basic builder's icon name resolves to its drawable in the shown notification.
        assertEquals(R.drawable.ic_share_qq, first.getSmallIcon().getResId());

        GPushInterface.unInit();
        // The first unInit unbinds exactly one connection.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        // Nothing is bound any more: Android throws for a connection it doesn't know.
        shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(true);
        // The second unInit must not unbind again, or the shadow would now throw.
        GPushInterface.unInit();
    }

    @Test
    public void queuedMessageBecomesANotificationThatOpensTheApp() throws Exception {
        init();
        JSONObject message = message("体力回复了").put("extra", "{\"stage\":3}");
        Notification shown = notify(message);
        assertEquals("体力回复了", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("快来玩", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.app_icon, shown.getSmallIcon().getResId());
        Intent received = broadcast(GPushInterface.NOTIFICATION_RECEIVED_RECEIVER_NAME);
        // The message's extra string is carried in the received broadcast.
        assertEquals("{\"stage\":3}", received.getStringExtra(GPushInterface.NOTIFICATION_EXTRA));

        shown.contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedService();
        // Skips other service intents until the one marked as a click.
        while (!"click".equals(tap.getStringExtra("type"))) {
            tap = shadowOf(app).getNextStartedService();
        }
        // Passing the tap to the service opens MainActivity with the extra and sends the clicked
        // broadcast.
        service.withIntent(tap).startCommand(0, 2);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("{\"stage\":3}", opened.getStringExtra(GPushInterface.NOTIFICATION_EXTRA));
        assertNotNull(broadcast(GPushInterface.USER_CLICKED_NOTIFICATION_RECEIVER_NAME));

        GPushInterface.setCustomNotificationBuilder(activity, 2,
                new GPushCustomNotificationBuilder(R.layout.gpush_notification, R.id.gpush_icon, R.id.gpush_title, R.id.gpush_text));
        // builder_id 2 picks the custom builder, so the notification uses its layout.
        assertEquals(R.layout.gpush_notification, notify(message("活动开始").put("builder_id", 2)).contentView.getLayoutId());

        // A message of type custom is delivered only as a broadcast carrying its extra, never as a
        // notification.
        backend.queuePushMessage("app-1", null, null, message("ignored").put("type", "custom").put("extra", "gift:50"));
        await(() -> broadcast(GPushInterface.CUSTOM_MSG_RECEIVED_RECEIVER_NAME) != null);
        assertEquals("gift:50", broadcast(GPushInterface.CUSTOM_MSG_RECEIVED_RECEIVER_NAME).getStringExtra(GPushInterface.CUSTOM_MSG_EXTRA));
    }

    @Test
    public void stoppedAppGetsNothingAndPushAndSilenceTimeAndTheLatestNumberApply() throws Exception {
        init();
        GPushInterface.stopPush(activity);
        backend.queuePushMessage("app-1", null, null, message("while stopped"));
        // Gives the polling time to fetch the message; nothing should be shown while push is
        // stopped.
        runFor(3000);
        GPushInterface.resumePush(activity);
        Calendar now = Calendar.getInstance();
        // Calendar's 1-based day of the week equals tomorrow's 0-based index, Sunday being 0. For
        // example, Sunday (1) gives Monday (1), and Saturday (7) gives 0, which is Sunday.
        int tomorrow = now.get(Calendar.DAY_OF_WEEK) % 7;
        GPushInterface.setPushTime(activity, Set.of(tomorrow), 0, 23);
        JSONObject held = message("held back");
        backend.queuePushMessage("app-1", null, null, held);
        runFor(3000);
        assertEquals(0, notifications.size());
        // Null days lift the day restriction, so the held message can now be shown.
        GPushInterface.setPushTime(activity, null, 0, 23);
        int hour = now.get(Calendar.HOUR_OF_DAY);
        // A silence window around the current hour still shows the notification, but without
        // default sound or vibration, so defaults is 0.
        GPushInterface.setSilenceTime(activity, hour, 0, (hour + 1) % 24, 0);
        await(() -> notifications.getNotification(held.optInt("msg_id")) != null);
        assertEquals(0, notifications.getNotification(held.optInt("msg_id")).defaults);
        // The message sent while push was stopped never appears, so only the held one is counted.
        assertEquals(1, notifications.size());

        GPushInterface.setLatestNotificationNumber(activity, 2);
        notify(message("second"));
        notify(message("third"));
        // With a limit of two, showing a third removes the oldest one.
        assertNull(notifications.getNotification(held.optInt("msg_id")));
        assertEquals(2, notifications.size());
    }

    @Test
    public void aliasTagsUserIdClearingAndDeviceIds() throws Exception {
        init();
        // "no space" is dropped as a tag because of its space; only the CJK tag remains.
        GPushInterface.setAliasAndTagArray(activity, "player-2", new String[] {"会员_1", "no space"});
        await(() -> lastRegistration().optString("alias").equals("player-2"));
        assertEquals("[\"会员_1\"]", lastRegistration().getJSONArray("tags").toString());
        backend.queuePushMessage("app-1", "player-3", null, message("for another player"));
        JSONObject forMembers = message("for members");
        backend.queuePushMessage("app-1", null, "会员_1", forMembers);
        // The message sent to the tag arrives, while the message sent to player-3 waits.
        await(() -> notifications.size() == 1);
        GPushInterface.setUserID(activity, "player-3");
        // Setting the user ID to player-3 lets the waiting message arrive.
        await(() -> notifications.size() == 2);

        GPushInterface.clearNotificationById(activity, forMembers.getInt("msg_id"));
        assertEquals(1, notifications.size());
        GPushInterface.clearAllNotifications(activity);
        assertEquals(0, notifications.size());

        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", GPushInterface.getAndroidID(activity));
        // With no IMEI, the device ID is a hyphen followed by the Android ID.
        assertEquals("-a1b2c3", GPushInterface.getDeviceID(activity));
        assertEquals("", GPushInterface.getImei(activity));
    }

    @Test
    public void cloudConfigInitRegistersTheVendorChannelOnAXiaomi() throws Exception {
        ShadowBuild.setManufacturer("Xiaomi");
        backend.putFile("gpush.json", "{\"channels_gpush_infos\":[{\"package_name\":\"com.mellelia.lovelive.allstars\",\"gpush_infos\":["
                + "{\"rom_id\":1,\"app_id\":\"mi-app\",\"app_key\":\"mi-key\",\"app_secret\":\"mi-secret\"},{\"rom_id\":3,\"app_id\":\"mz-app\"}]}]}");
        service = Robolectric.buildService(GPushService.class).create();
        // The service is bound, but its start intent is read below instead of being delivered by
        // hand.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(activity, GPushService.class), service.get().onBind(null));
        int port = com.tellanix.glog.util.Utils.getMetaData(activity).getInt("backend_port");
        GPushInterface.initWithCloudConfig(activity, "app-1", "http://127.0.0.1:" + port + "/files/gpush.json");
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(app).getNextStartedService()) != null);
        // The started service intent carries the vendor parameters as a serializable map.
        Map<?, ?> vendor = (Map<?, ?>) started[0].getSerializableExtra("vendor_pushs_params");
        assertEquals("mi-app", vendor.get(GPushInterface.MI_PUSH_APP_ID_PARAM));
        // The registration ID is expected to begin with "mi-", the app ID and a hyphen.
        assertTrue(((String) vendor.get("mi_push_reg_id")).startsWith("mi-mi-app-"));
        await(() -> GPushInterface.getContext() != null);
        runFor(100);

        GPushInterface.stopPush(activity);
        assertTrue(GPushInterface.isPushStopped(activity));
        GPushInterface.resumePush(activity);
    }

    @Test
    public void tagsArePlainAndPushTimeIsADayAndHourWindow() {
        // Tags keep letters, digits, underscore and CJK characters; a space, a hyphen or a
        // question mark drops the tag.
        assertEquals(Set.of("vip_1", "会员"), GPushInterface.filterValidTags(Set.of("vip_1", "会员", "bad tag", "x-y", "ok?")));
        GPushContextPushInfo info = new GPushContextPushInfo();
        Calendar wednesdayNine = Calendar.getInstance();
        wednesdayNine.set(2026, Calendar.DECEMBER, 16, 9, 30);
        // Fresh push info has no day or hour limits, so any time passes.
        assertTrue(GPushService.isInPushTime(info, wednesdayNine));
        info.m_setPushDays = Set.of(1, 2, 3);
        info.m_nPushStartHour = 9;
        info.m_nPushEndHour = 9;
        // Start and end hours both 9 still admit 9:30, so the end hour counts as inside the
        // window.
        assertTrue(GPushService.isInPushTime(info, wednesdayNine));
        info.m_nPushStartHour = 10;
        info.m_nPushEndHour = 22;
        // The 10 to 22 window excludes hour 9.
        assertFalse(GPushService.isInPushTime(info, wednesdayNine));
        info.m_setPushDays = Set.of(0, 6);
        info.m_nPushStartHour = 0;
        // Days 0 and 6, Sunday and Saturday, exclude Wednesday (3) at any hour.
        assertFalse(GPushService.isInPushTime(info, wednesdayNine));
    }

    @Test
    public void receiverFallsBackToTheAppIconAndToPlainTextWithoutALayout() {
        Intent intent = new Intent(GPushInterface.NOTIFICATION_RECEIVER_ACTION_NAME).setPackage(activity.getPackageName());
        intent.putExtra("package_name", activity.getPackageName());
        intent.putExtra("notification_id", 5);
        intent.putExtra("notification_title", "title");
        intent.putExtra("notification_contents", "text");
        // A layout ID in place of a drawable makes the receiver fall back to the app icon.
        intent.putExtra("status_bar_icon_id", R.layout.gpush_notification);
        new GPushNotificationReceiver().onReceive(activity, intent);
        Notification plain = notifications.getNotification(5);
        assertEquals(R.drawable.app_icon, plain.getSmallIcon().getResId());
        assertEquals("title", plain.extras.getString(Notification.EXTRA_TITLE));
        // Without layout extras the notification is plain: it has no custom view, only title and
        // text.
        assertNull(plain.contentView);

        intent.putExtra("notification_id", 6);
        intent.putExtra("layout_id", R.layout.gpush_notification).putExtra("layout_icon_id", R.id.gpush_icon)
                .putExtra("layout_title_id", R.id.gpush_title).putExtra("layout_text_id", R.drawable.app_icon);
        new GPushNotificationReceiver().onReceive(activity, intent);
        assertNull(notifications.getNotification(6).contentView);
        assertNull(notifications.getNotification(6).extras.getString(Notification.EXTRA_TITLE));
    }

    /** Inits push for app-1 and brings the service up as the system would. */
    private void init() throws Exception {
        service = Robolectric.buildService(GPushService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(activity, GPushService.class), service.get().onBind(null));
        GPushInterface.init(activity, "app-1");
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        // Init is done once the service has a context and the first registration has been posted.
        await(() -> GPushInterface.getContext() != null && !backend.posted("/push/register").isEmpty());
    }

    private JSONObject message(String title) throws Exception {
        // Every message is a notification with the same content text; callers override fields with
        // put().
        return new JSONObject().put("msg_id", msgId++).put("type", "notification").put("title", title).put("content", "快来玩");
    }

    /** Queues the message for app-1 and waits for its notification. */
    private Notification notify(JSONObject message) throws Exception {
        backend.queuePushMessage("app-1", null, null, message);
        // The notification ID equals msg_id, so this waits for this message's own notification.
        await(() -> notifications.getNotification(message.optInt("msg_id")) != null);
        return notifications.getNotification(message.optInt("msg_id"));
    }

    private Intent broadcast(String action) {
        Intent found = null;
        // Scans every broadcast sent so far and keeps the last one with the action, or null if
        // there is none.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    private JSONObject lastRegistration() {
        List<String> registrations = backend.posted("/push/register");
        try {
            // The latest registration body is the one that reflects the most recent alias and
            // tags.
            return new JSONObject(registrations.get(registrations.size() - 1));
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }
}
