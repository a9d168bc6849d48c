/*
 * Robolectric tests that send GLog's record files through the upload path to a StandInBackend,
 * then check what arrives and what stays on disk. Records reach FileHelper's record dir either
 * from GLog and EventLog page calls or from FileHelper.writeRecord, and each type is posted to its
 * own path. A file is removed once its post is accepted. setUp clears UploadManager's static
 * instance so the singleton is rebuilt with this test's application. Each test starts the backend
 * itself, and tearDown stops it.
 */
package com.tellanix.glog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.TestSupport.await;

import android.content.Context;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;

import com.sqo.eventcollection.EventLog;
import com.tellanix.glog.model.AppInfo;
import com.tellanix.glog.model.DeviceInfo;
import com.tellanix.glog.util.ToString;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;

import standin.StandInBackend;
import testsupport.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class GLogTest {
    private Context context;
    private StandInBackend backend;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // UploadManager keeps the first context for the process; each test has a new application.
        TestSupport.setStatic(UploadManager.class, "instance", null);
    }

    @After
    public void tearDown() {
        // A test that times out before starting the backend leaves this null.
        if (backend != null) {
            backend.stop();
        }
    }

    @Test
    public void pageEventsArePostedAtOnceAndTheirFilesRemoved() throws Exception {
        backend = StandInBackend.start(context);
        GLog.init(context);
        EventLog.onPageIn("LoginView");
        GLog.onPageEnd("LoginView");

        // Waiting for the record dir to empty as well proves the files were removed after the post
        // was accepted, not only sent.
        await(() -> pageRecords("LoginView").size() == 2 && FileHelper.getRecordDir(context).list().length == 0);
        List<JSONObject> records = pageRecords("LoginView");
        JSONObject in = records.get(0);
        JSONObject end = records.get(1);
        assertEquals("page_in", in.getString("event"));
        assertEquals("page_end", end.getString("event"));
        assertEquals("LoginView", end.getString("page"));
        // 1001 is the same app id that appears in the error and anr paths of the next test.
        assertEquals(1001, end.getInt("sdk_appid"));
        assertEquals(context.getPackageName(), end.getString("package_name"));
        assertEquals("100", end.getString("channel_id"));
        assertEquals("Android", end.getString("os"));
        assertTrue(end.has("local_timestamp"));
    }

    @Test
    public void initUploadsWaitingRecordsOfEachTypeAndKeepsRefusedOnes() throws Exception {
        // Two records in one type-666 file, split by a newline and a comma, are expected to arrive
        // as a single array of two.
        FileHelper.writeRecord(context, 666, "{\"n\":1}\n,{\"n\":2}");
        FileHelper.writeRecord(context, 1, "{\"n\":3}");
        // Ends mid-object, so it is expected to be refused and kept; its path is kept for the
        // comparison below.
        String cutShort = FileHelper.writeRecord(context, 1, "{\"n\":");
        FileHelper.writeRecord(context, 2, "{\"n\":4}");
        backend = StandInBackend.start(context);
        GLog.init(context);

        await(() -> FileHelper.getCanUploadExistsFile(context, 666).isEmpty() && FileHelper.getCanUploadExistsFile(context, 2).isEmpty()
                && FileHelper.getCanUploadExistsFile(context, 1).equals(List.of(cutShort)));
        // The test expects type 666 on /glog/upload, type 1 on /glog/error/1001 and type 2 on
        // /glog/anr/1001, with each record stamped with local_timestamp.
        JSONArray runtime = new JSONArray(backend.posted("/glog/upload").get(0));
        assertEquals(2, runtime.length());
        assertEquals(2, runtime.getJSONObject(1).getInt("n"));
        assertTrue(runtime.getJSONObject(0).has("local_timestamp"));
        assertEquals(3, new JSONArray(backend.posted("/glog/error/1001").get(0)).getJSONObject(0).getInt("n"));
        assertEquals(1, backend.posted("/glog/error/1001").size());
        assertTrue(new JSONArray(backend.posted("/glog/anr/1001").get(0)).getJSONObject(0).has("local_timestamp"));
    }

    @Test
    public void failedPostIsRetriedOnTheTimerUntilAccepted() throws Exception {
        // No backend yet, so the first post fails and the record stays as a type-666 file.
        GLog.init(context);
        GLog.onPageEnd("ShopView");
        await(() -> FileHelper.getCanUploadExistsFile(context, 666).size() == 1);
        // Gives the first post time to fail before the backend exists, so the later post can only
        // come from a retry.
        Thread.sleep(1000);
        backend = StandInBackend.start(context);

        await(() -> backend.posted("/glog/upload").size() == 1);
        assertEquals("ShopView", new JSONArray(backend.posted("/glog/upload").get(0)).getJSONObject(0).getString("page"));
        await(() -> FileHelper.getCanUploadExistsFile(context, 666).isEmpty());
    }

    @Test
    public void offlineSkipsTheUploadAndOnlyCompleteFilesOfTheTypeAreListed() throws Exception {
        backend = StandInBackend.start(context);
        String record = FileHelper.writeRecord(context, 666, "{\"n\":1}");
        // A file not written by writeRecord sits in the record dir. Even so, only the written
        // record of type 666 is listed, and none of type 1.
        assertTrue(new File(FileHelper.getRecordDir(context), "half_written").createNewFile());
        assertEquals(List.of(record), FileHelper.getCanUploadExistsFile(context, 666));
        assertTrue(FileHelper.getCanUploadExistsFile(context, 1).isEmpty());

        // With no active network, uploadRecordsIfNeeded posts nothing and the file stays.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        UploadManager.getInstance(context).uploadRecordsIfNeeded();
        assertTrue(backend.posted("/glog/upload").isEmpty());
        assertEquals(List.of(record), FileHelper.getCanUploadExistsFile(context, 666));
    }

    @Test
    public void appAndDeviceInfoGiveTheirKeyValues() throws Exception {
        AppInfo info = new AppInfo(context, Map.of("gameId", 11, "sdkAppId", 1001, "sdkVersion", "8.3.3.0", "channelId", "ch", "subChannelId", "sub"));
        String kvs = ToString.of(info.toKvList());
        JSONObject json = new JSONObject(kvs);
        assertEquals(11, json.getInt("game_id"));
        assertEquals("8.3.3.0", json.getString("sdk_version"));
        assertEquals("sub", json.getString("sub_channel_id"));
        assertEquals(context.getPackageName(), json.getString("package_name"));
        // getMD5 is the lowercase hex MD5 of the UTF-8 key-value string, padded to 32 digits.
        byte[] md5 = MessageDigest.getInstance("MD5").digest(kvs.getBytes(StandardCharsets.UTF_8));
        assertEquals(String.format("%032x", new BigInteger(1, md5)), info.getMD5());

        // Without gameId, sdkAppId and sdkVersion are not taken from the map: sdkAppId stays 0 and
        // sdkVersion null, which the key-value list gives as an empty string.
        AppInfo withoutGameId = new AppInfo(context, Map.of("sdkAppId", 1001, "sdkVersion", "8.3.3.0"));
        assertEquals(0, withoutGameId.sdkAppId);
        assertNull(withoutGameId.sdkVersion);
        assertEquals("", new JSONObject(ToString.of(withoutGameId.toKvList())).getString("sdk_version"));

        Context withoutDisplay = new ContextWrapper(context) {
            @Override
            public Object getSystemService(String name) {
                return Context.WINDOW_SERVICE.equals(name) ? null : super.getSystemService(name);
            }
        };
        assertEquals("", new JSONObject(ToString.of(new DeviceInfo(withoutDisplay).toKvList())).getString("resolution"));
    }

    /**
     * The uploaded records of the page: records of other test classes can still arrive, as
     * UploadManager retries a failed post for a minute.
     */
    private List<JSONObject> pageRecords(String page) {
        List<JSONObject> records = TestSupport.glogRecords(backend);
        // optString gives an empty string for a record without a page, so such records are dropped
        // too.
        records.removeIf(record -> !page.equals(record.optString("page")));
        return records;
    }
}
