/*
 * Collects SDK analytics events. init caches the application context, loads GLogConfig and builds
 * the app and device info once. onEvent joins that info with the event name, time and params into
 * one JSON record, then writes it to a type 666 file and posts it to GLogConfig.UPLOAD_URL. Both
 * steps run on the single-thread executor. Because that executor runs tasks in order, the uploads
 * of waiting files queued by init start before any event sent after it.
 */
package com.tellanix.glog;

import android.content.Context;
import android.util.Log;

import com.galmera.gameplus.Version;
import com.tellanix.glog.model.AppInfo;
import com.tellanix.glog.model.DeviceInfo;
import com.tellanix.glog.util.ToString;
import com.tellanix.glog.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * GLog facade. Each event becomes one record (app info, device info and the event's own fields)
 * that is written to a record file and posted at once; init uploads the records still waiting.
 * File and network work runs on one background thread.
 */
public class GLog {
    private static final String TAG = "GLog";
    /**
     * One thread keeps file writes and uploads in the order they were submitted.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Holds the application context, never an activity; onEvent treats null as not yet inited.
     */
    private static Context context;
    private static AppInfo appInfo;
    private static DeviceInfo deviceInfo;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
        GLogConfig.load(context);
        Map<String, Object> map = new HashMap<>();
        // Bundle.getInt gives 0 when glog_game_id is absent.
        map.put("gameId", Utils.getMetaData(context).getInt("glog_game_id"));
        // Throws NumberFormatException when glog_app_id is absent or not a number, since the
        // lookup then returns text such as "null".
        map.put("sdkAppId", Integer.parseInt(Utils.getAppIdFromMetaData(context)));
        map.put("sdkVersion", Version.VERSION);
        // An unset channel_id becomes "".
        map.put("channelId", Utils.getMetaDataText(context, "channel_id"));
        appInfo = new AppInfo(context, map);
        deviceInfo = new DeviceInfo(context);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Sends the files of all three types left marked from earlier runs.
                UploadManager uploadManager = UploadManager.getInstance(context);
                uploadManager.uploadRecordsIfNeeded();
                uploadManager.uploadErrorRecordsIfNeeded();
                uploadManager.uploadAnrRecordsIfNeeded();
            }
        });
    }

    public static void onPageEnd(String pageName) {
        onEvent("page_end", pageParams(pageName));
    }

    /**
     * The params of a page event: {"page": pageName}.
     */
    public static String pageParams(String pageName) {
        // quote escapes the name, so a page name holding quotes still gives valid JSON; "Home"
        // gives {"page":"Home"}.
        return "{\"page\":" + JSONObject.quote(pageName) + "}";
    }

    /**
     * Records the event with the fields of the JSON object paramsJson.
     */
    public static void onEvent(String event, String paramsJson) {
        if (context == null) {
            Log.w(TAG, "GLog not inited, event dropped: " + event);
            return;
        }
        // The order is app info, device info, event, time, then params; ToString.of puts them into
        // one JSON object, so a param whose key matches an earlier entry replaces it.
        List<Kv> kvs = new ArrayList<>(appInfo.toKvList());
        kvs.addAll(deviceInfo.toKvList());
        kvs.add(new Kv("event", event));
        kvs.add(new Kv("time", System.currentTimeMillis()));
        try {
            // On unparsable params a warning is logged and the record is still stored, just
            // without them.
            JSONObject params = new JSONObject(paramsJson);
            for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
                String key = keys.next();
                kvs.add(new Kv(key, params.get(key)));
            }
        } catch (JSONException e) {
            Log.w(TAG, "bad params of " + event + ": " + paramsJson);
        }
        // The record is built on the caller's thread, so its time is the moment of the call, not
        // of the write.
        final String record = ToString.of(kvs);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The file is written before the post, so the record is on disk before any
                    // network attempt.
                    String fileName = FileHelper.writeRecord(context, 666, record);
                    UploadManager.getInstance(context).doUpload(GLogConfig.UPLOAD_URL, 666, fileName, record);
                } catch (IOException e) {
                    // Only a failed write is caught here; the event is then neither stored nor
                    // posted.
                    com.tellanix.util.GLog.e(TAG, "write record failed", e);
                }
            }
        });
    }
}
