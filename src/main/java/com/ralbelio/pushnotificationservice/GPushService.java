/*
 * A bound and started service that delivers push messages for several apps. A start intent with an
 * app id registers the app on a single-thread executor and starts one poll thread. Every 2 s that
 * thread POSTs the device id to the server and posts the answer to the main thread, where held and
 * new messages become notification or custom broadcasts. Binder calls change each app's settings
 * in m_apps, and every method that walks or changes the map is synchronized on the service.
 * onCreate must have read the server URL before any request is sent.
 */
package com.ralbelio.pushnotificationservice;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.ralbelio.gshare.util.GShareBaseUtility;
import com.tellanix.glog.util.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The push service behind action com.ralbelio.pushnotificationservice.IGPushService. Each app
 * that starts it is registered with the push server (manifest meta-data "push_server_url") with
 * its alias and tags; the service polls the server for the device's messages and keeps each
 * app's settings. A notification message goes to the app's GPushNotificationReceiver as the
 * intent it reads; a custom message is broadcast to the app as CUSTOM_MSG_RECEIVED. The
 * receiver's click and cancel intents and its monitor broadcast come back here.
 */
public class GPushService extends Service {
    /**
     * The poll thread sleeps this long after each poll, so polls are at least 2 s apart plus the
     * request time.
     */
    private static final long POLL_INTERVAL_MILLIS = 2000;

    /** The apps registered here, by app id. */
    private final Map<String, App> m_apps = new HashMap<String, App>();
    /**
     * Poll results are handled on the main thread, one batch at a time.
     */
    private final Handler m_mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One thread runs the registrations in the order they were queued.
     */
    private final ExecutorService m_registrations = Executors.newSingleThreadExecutor();
    /**
     * The prefix for /register and /poll, read in onCreate.
     */
    private String m_strServerUrl;
    /**
     * volatile because the poll thread reads it and onDestroy clears it from the main thread.
     */
    private volatile boolean m_bIsPolling;
    private Thread m_pollThread;

    /**
     * Per-app state, created by appOf the first time an app id appears and updated from then on.
     */
    private static class App {
        String packageName;
        String className;
        String appId;
        String appVersion;
        /**
         * The map read from the "vendor_pushs_params" extra, sent to the server as "vendor_params"
         * when not null.
         */
        Map<?, ?> vendorParams;
        final GPushContextPushInfo info = new GPushContextPushInfo();
        /** Notification messages held back until the push time allows them. */
        final List<JSONObject> held = new ArrayList<JSONObject>();
    }

    /**
     * Only broadcasts whose "type" is notification_received are passed on to the app.
     */
    private final BroadcastReceiver m_monitorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("notification_received".equals(intent.getStringExtra("type"))) {
                notifyApp(GPushInterface.NOTIFICATION_RECEIVED_RECEIVER_NAME, intent);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        m_strServerUrl = Utils.getMetaDataText(this, "push_server_url");
        // Registered here and unregistered in onDestroy, for as long as the service lives.
        registerReceiver(m_monitorReceiver, new IntentFilter(GPushInterface.NOTIFICATION_MONITOR_RECEIVER_ACTION_NAME));
    }

    @Override
    public void onDestroy() {
        // The flag stops the loop, and the interrupt wakes a sleeping poll thread so it returns at
        // once. shutdown lets queued registrations finish but takes no new ones.
        m_bIsPolling = false;
        m_registrations.shutdown();
        if (m_pollThread != null) {
            m_pollThread.interrupt();
        }
        unregisterReceiver(m_monitorReceiver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent, and there is nothing to act on.
        if (intent == null) {
            return START_STICKY;
        }
        String type = intent.getStringExtra("type");
        if ("click".equals(type)) {
            // The notification leaves the shown list before its target activity starts.
            forget(intent);
            Intent realIntent = intent.getParcelableExtra("real_intent");
            if (realIntent != null) {
                // The intent is copied and given FLAG_ACTIVITY_NEW_TASK, which starting an
                // activity from a service context requires.
                startActivity(new Intent(realIntent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
            notifyApp(GPushInterface.USER_CLICKED_NOTIFICATION_RECEIVER_NAME, intent);
        } else if ("cancel".equals(type)) {
            forget(intent);
        } else if (intent.getStringExtra("appid") != null) {
            // An app registered before keeps its settings and held messages, and only its identity
            // fields and vendor params are replaced.
            App app = appOf(intent.getStringExtra("appid"));
            app.packageName = intent.getStringExtra("packagename");
            app.className = intent.getStringExtra("classname");
            app.appVersion = intent.getStringExtra("appversion");
            app.vendorParams = (Map<?, ?>) intent.getSerializableExtra("vendor_pushs_params");
            // startPolling does nothing when a poll thread is already running, so a repeated
            // registration starts no second thread.
            register(app);
            startPolling();
        }
        return START_STICKY;
    }

    /**
     * Both overloads use the service's monitor, the same one that guards every walk over m_apps.
     */
    private synchronized App appOf(String appId) {
        App app = m_apps.get(appId);
        if (app == null) {
            app = new App();
            app.appId = appId;
            m_apps.put(appId, app);
        }
        return app;
    }

    /**
     * Each binder call refreshes the app's package, class and version from the caller's context
     * info.
     */
    private synchronized App appOf(GPushContextInfo contextInfo) {
        App app = appOf(contextInfo.m_strAppID);
        app.packageName = contextInfo.m_strPackageName;
        app.className = contextInfo.m_strClassName;
        app.appVersion = contextInfo.m_strAppVersion;
        return app;
    }

    /** A notification the user clicked or cancelled is no longer shown. */
    private synchronized void forget(Intent intent) {
        // Boxed so that remove(Object) removes the value rather than an index. For example, id 5
        // in [3, 5] leaves [3]. A missing extra gives -1.
        Integer notificationId = intent.getIntExtra("notification_id", -1);
        for (App app : m_apps.values()) {
            // Every registered app whose package matches the intent's "package_name" drops the id.
            if (app.packageName != null && app.packageName.equals(intent.getStringExtra("package_name"))) {
                app.info.m_listNotificationIDs.remove(notificationId);
            }
        }
    }

    /** Broadcasts the action to the notification's app with the extras of its real intent. */
    private void notifyApp(String action, Intent notification) {
        // setPackage limits the broadcast to the notification's app.
        Intent broadcast = new Intent(action).setPackage(notification.getStringExtra("package_name"));
        Intent realIntent = notification.getParcelableExtra("real_intent");
        // The app receives the real intent's extras, such as the message id and the extra text.
        if (realIntent != null && realIntent.getExtras() != null) {
            broadcast.putExtras(realIntent.getExtras());
        }
        sendBroadcast(broadcast);
    }

    /**
     * Registers the app with its alias and tags, as they are when the request goes; requests go
     * one after another, so the server keeps the latest.
     */
    private void register(final App app) {
        // The task reads the app's fields only when it runs, after any earlier queued
        // registration.
        m_registrations.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject registration = new JSONObject();
                try {
                    registration.put("device_id", GPushDeviceInfoMgr.getDeviceID(GPushService.this));
                    registration.put("app_id", app.appId);
                    registration.put("package_name", app.packageName);
                    registration.put("app_version", app.appVersion);
                    registration.put("alias", app.info.m_strAlias);
                    // Null tags are sent as an empty array.
                    registration.put("tags", app.info.m_setTags == null ? new JSONArray() : new JSONArray(app.info.m_setTags));
                    if (app.vendorParams != null) {
                        registration.put("vendor_params", new JSONObject(app.vendorParams));
                    }
                } catch (Exception e) {
                    GPushBaseUtility.doPushServiceLogger("bad registration of " + app.appId + ": " + e.getMessage());
                    return;
                }
                // The server's answer is not used.
                request("/register", registration.toString());
            }
        });
    }

    private synchronized void startPolling() {
        // The check and the set happen under the service's lock, so at most one poll thread is
        // started.
        if (m_bIsPolling) {
            return;
        }
        m_bIsPolling = true;
        m_pollThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (m_bIsPolling) {
                    // The answer is posted even when it is null, so held messages are still
                    // retried on each poll.
                    final String messages = request("/poll", "{\"device_id\":" + JSONObject.quote(GPushDeviceInfoMgr.getDeviceID(GPushService.this)) + "}");
                    m_mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onMessages(messages);
                        }
                    });
                    try {
                        // An interrupt from onDestroy ends the thread here.
                        Thread.sleep(POLL_INTERVAL_MILLIS);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        });
        m_pollThread.start();
    }

    /** POSTs the JSON body to the push server; the answer's body, or null. */
    private String request(String path, String body) {
        // The path is appended to the meta-data value exactly as it stands.
        return GShareBaseUtility.postJson(m_strServerUrl + path, body);
    }

    /** The polled messages, and those held back, on the main thread. */
    private synchronized void onMessages(String messages) {
        // Held messages are replayed first, before the new batch.
        try {
            for (App app : m_apps.values()) {
                // The held list is copied and cleared first, because onMessage may hold a message
                // back into the same list. Adding to it while iterating over it would fail.
                List<JSONObject> held = new ArrayList<JSONObject>(app.held);
                app.held.clear();
                for (JSONObject message : held) {
                    onMessage(message);
                }
            }
            // A failed poll (null) adds nothing new. An answer that is not a JSON array is logged,
            // and it still comes after the held messages were replayed.
            JSONArray polled = messages == null ? new JSONArray() : new JSONArray(messages);
            for (int i = 0; i < polled.length(); i++) {
                // A non-object element throws and ends the loop, so the rest of that batch is
                // dropped.
                onMessage(polled.getJSONObject(i));
            }
        } catch (Exception e) {
            GPushBaseUtility.doPushServiceLogger("bad messages: " + e.getMessage());
        }
    }

    /**
     * A message: {"app_id", "msg_id", "type" ("notification" or "custom"), "title", "content",
     * "extra", "builder_id"}.
     */
    private void onMessage(JSONObject message) {
        // Messages for an unknown app id, or for an app whose push is stopped, are dropped rather
        // than held.
        App app = m_apps.get(message.optString("app_id"));
        if (app == null || app.info.m_bIsPushStoped) {
            return;
        }
        int msgId = message.optInt("msg_id");
        // Custom messages skip the push-time and silence checks and go straight to the app.
        if ("custom".equals(message.optString("type"))) {
            Intent custom = new Intent(GPushInterface.CUSTOM_MSG_RECEIVED_RECEIVER_NAME).setPackage(app.packageName);
            custom.putExtra(GPushInterface.CUSTOM_MSG_APP_PACKAGE_NAME, app.packageName);
            custom.putExtra(GPushInterface.CUSTOM_MSG_EXTRA, message.optString("extra"));
            custom.putExtra(GPushInterface.CUSTOM_MSG_ID, msgId);
            sendBroadcast(custom);
            return;
        }
        Calendar now = Calendar.getInstance();
        // Outside the push time the message is kept in memory and retried on each poll.
        if (!isInPushTime(app.info, now)) {
            app.held.add(message);
            return;
        }

        // This is the intent that is opened when the notification is clicked, aimed at the app's
        // registered class.
        Intent realIntent = new Intent().setClassName(app.packageName, app.className);
        realIntent.putExtra(GPushInterface.NOTIFICATION_EXTRA, message.optString("extra"));
        realIntent.putExtra(GPushInterface.NOTIFICATION_MSG_ID, msgId);
        // The message id doubles as the notification id, so the same id can later be forgotten,
        // cancelled or evicted.
        realIntent.putExtra(GPushInterface.NOTIFICATION_ID, msgId);
        realIntent.putExtra(GPushInterface.NOTIFICATION_CONTENT_TITLE, message.optString("title"));
        realIntent.putExtra(GPushInterface.NOTIFICATION_CONTENT_TEXT, message.optString("content"));

        Intent notification = new Intent(GPushInterface.NOTIFICATION_RECEIVER_ACTION_NAME).setPackage(app.packageName);
        notification.putExtra("package_name", app.packageName);
        notification.putExtra("msg_id", msgId);
        notification.putExtra("notification_id", msgId);
        notification.putExtra("notification_title", message.optString("title"));
        notification.putExtra("notification_contents", message.optString("content"));
        notification.putExtra("real_intent", realIntent);
        // A builder_id of 0, or none at all, selects the basic builder. An id with no builder set,
        // or no basic builder set, falls back to a default builder.
        int builderId = message.optInt("builder_id");
        GPushBasicNotificationBuilder builder = builderId != 0 ? app.info.m_mapCustomBuilder.get(builderId) : app.info.m_basicBuilder;
        if (builder == null) {
            builder = new GPushBasicNotificationBuilder();
        }
        // During the silence time the notification goes out with 0 defaults.
        builder.fill(notification, isInSilenceTime(app.info, now));

        List<Integer> shown = app.info.m_listNotificationIDs;
        shown.add(msgId);
        // With a limit of 2 and shown [1, 2], message 3 makes [1, 2, 3], which is over the limit,
        // so the oldest id 1 is removed and sent as the id to remove. A limit of 0 or less keeps
        // every id.
        if (app.info.m_nMaxReservedNotifications > 0 && shown.size() > app.info.m_nMaxReservedNotifications) {
            // remove(0) removes by index, the oldest entry, and the cast unboxes the id it
            // returns.
            notification.putExtra("should_remove_notification_id", (int) shown.remove(0));
        }
        sendBroadcast(notification);
    }

    /** Whether now is on a push day and within the push hours, both inclusive. */
    static boolean isInPushTime(GPushContextPushInfo info, Calendar now) {
        int hour = now.get(Calendar.HOUR_OF_DAY);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 gives the stored 0–6.
        // For example, Monday is 2, which becomes 1.
        boolean isPushDay = info.m_setPushDays == null || info.m_setPushDays.contains(now.get(Calendar.DAY_OF_WEEK) - 1);
        // The end hour is inclusive. With hours 8 to 22, 22:59 is still push time.
        return isPushDay && info.m_nPushStartHour <= hour && hour <= info.m_nPushEndHour;
    }

    /** Whether now is within the silence time, which may run past midnight. */
    static boolean isInSilenceTime(GPushContextPushInfo info, Calendar now) {
        // A negative start or end hour means no silence time is set.
        if (info.m_nSlienceTimeStartHour < 0 || info.m_nSlienceTimeEndHour < 0) {
            return false;
        }
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        int start = info.m_nSlienceTimeStartHour * 60 + info.m_nSlienceTimeStartMinute;
        int end = info.m_nSlienceTimeEndHour * 60 + info.m_nSlienceTimeEndMinute;
        // For 22:00–07:00, start is 1320 and end is 420. At 23:30 (1410) or 06:59 (419) the
        // notification is silent, but at 07:00 (420) it is not. The end is exclusive, and when
        // start equals end no minute is silent.
        return start <= end ? start <= minute && minute < end : start <= minute || minute < end;
    }

    /**
     * Each call resolves the app through appOf, creating an entry for a new app id and refreshing
     * its identity, then changes that app's settings.
     */
    private final IGPushService.Stub m_binder = new IGPushService.Stub() {
        @Override
        public void stopPush(GPushContextInfo contextInfo) {
            // While stopped, notification and custom messages for the app are dropped in
            // onMessage.
            appOf(contextInfo).info.m_bIsPushStoped = true;
        }

        @Override
        public void resumePush(GPushContextInfo contextInfo) {
            appOf(contextInfo).info.m_bIsPushStoped = false;
        }

        @Override
        public boolean isPushStopped(GPushContextInfo contextInfo) {
            return appOf(contextInfo).info.m_bIsPushStoped;
        }

        @Override
        public void setAliasAndTags(GPushContextInfo contextInfo, String alias, List<String> tags) {
            App app = appOf(contextInfo);
            app.info.m_strAlias = alias;
            // Copying into a set removes duplicate tags. The app is then registered again with the
            // new alias and tags.
            app.info.m_setTags = tags == null ? null : new HashSet<String>(tags);
            register(app);
        }

        @Override
        public void setPushTime(GPushContextInfo contextInfo, List<String> pushDays, int startHour, int endHour) {
            // Null days mean every day. Each string must parse as an int, or parseInt throws
            // NumberFormatException.
            GPushContextPushInfo info = appOf(contextInfo).info;
            info.m_setPushDays = null;
            if (pushDays != null) {
                info.m_setPushDays = new HashSet<Integer>();
                for (String day : pushDays) {
                    info.m_setPushDays.add(Integer.parseInt(day));
                }
            }
            info.m_nPushStartHour = startHour;
            info.m_nPushEndHour = endHour;
        }

        @Override
        public void setSilenceTime(GPushContextInfo contextInfo, int startHour, int startMinute, int endHour, int endMinute) {
            GPushContextPushInfo info = appOf(contextInfo).info;
            info.m_nSlienceTimeStartHour = startHour;
            info.m_nSlienceTimeStartMinute = startMinute;
            info.m_nSlienceTimeEndHour = endHour;
            info.m_nSlienceTimeEndMinute = endMinute;
        }

        @Override
        public void setLatestNotificationNumber(GPushContextInfo contextInfo, int maxNumber) {
            // Only a value above 0 limits the shown notifications in onMessage.
            appOf(contextInfo).info.m_nMaxReservedNotifications = maxNumber;
        }

        @Override
        public void setBasicNotificationBuilder(GPushContextInfo contextInfo, GPushBasicNotificationBuilder builder) {
            appOf(contextInfo).info.m_basicBuilder = builder;
        }

        @Override
        public void setCustomNotificationBuilder(GPushContextInfo contextInfo, int builderId, GPushCustomNotificationBuilder builder) {
            // A builder stored under id 0 is never used, because builder_id 0 selects the basic
            // builder.
            appOf(contextInfo).info.m_mapCustomBuilder.put(builderId, builder);
        }

        @Override
        public void clearAllNotifications(GPushContextInfo contextInfo) {
            List<Integer> shown = appOf(contextInfo).info.m_listNotificationIDs;
            // Each shown id is cancelled, and then the list is emptied.
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            for (int notificationId : shown) {
                notificationManager.cancel(notificationId);
            }
            shown.clear();
        }

        @Override
        public void clearNotificationById(GPushContextInfo contextInfo, int notificationId) {
            // valueOf makes this remove the id by value rather than by index.
            appOf(contextInfo).info.m_listNotificationIDs.remove(Integer.valueOf(notificationId));
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId);
        }

        @Override
        public void unregisterApp(String appId) {
            // This uses the same lock as appOf and onMessages. The app's held messages go with its
            // entry, and its later messages are dropped.
            synchronized (GPushService.this) {
                m_apps.remove(appId);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // The same binder is returned for every bind.
        return m_binder;
    }
}
