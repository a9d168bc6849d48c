/*
 * Exercises GlobalUnsafeMainActivity under Robolectric with a StandInBackend receiving its HTTP
 * posts: SDK start-up and lifecycle forwarding, the rooted-device dialog, the notification,
 * cutout, media-scan and storage-permission helpers, image sharing and keyed storage, routing of
 * permission and activity results to recording and WeiboLogin, and the WeChat entry handoff.
 * Because each test builds a new activity in the same process, setUp resets process-wide statics
 * before the backend starts. tearDown puts back the default uncaught-exception handler saved in
 * setUp, since starting the activity replaces it.
 */
package com.mellelia.lovelive.allstars.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.TestSupport.await;
import static testsupport.TestSupport.getStatic;
import static testsupport.TestSupport.setStatic;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.DisplayCutout;

import com.bytedance.applog.AppLog;
import com.galmera.gameplus.config.Config;
import com.galmera.gameplus.login.LoginController;
import com.galmera.gameplus.login.thirdLogin.WeiboLogin;
import com.ralbelio.crashreport.GCrashReportInterface;
import com.ralbelio.gameplus.upgrade.UpgradeUtility;
import com.ralbelio.gshare.GShareInterface;
import com.ralbelio.gshare.GShareRecordCallback;
import com.ralbelio.gshare.GSharePlatformType;
import com.ralbelio.gshare.GShareTest;
import com.ralbelio.gshare.listener.GShareListener;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.velrizo.sdk.common.GHomeWXEntryActivity;
import com.velrizo.sdk.common.WXEntryThirdHandler;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import standin.StandInBackend;
import testsupport.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class GlobalUnsafeMainActivityTest {
    private Context app;
    private StandInBackend backend;
    private Thread.UncaughtExceptionHandler defaultHandler;
    /**
     * Each GShareListener callback from listener() appends one "kind PLATFORM" string here, so
     * tests compare the whole callback sequence at once.
     */
    private final List<String> shares = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Drops the log uploader's singleton so the next activity start builds a new one bound to
        // this test's context and backend instead of an earlier test's.
        setStatic(Class.forName("com.tellanix.glog.UploadManager"), "instance", null);
        // Lets LocalPushManager initialise again with this test's activity; otherwise it keeps the
        // activity from the first test in the process.
        setStatic(LocalPushManager.class, "inited", false);
        GShareTest.resetShareSdk();
        backend = StandInBackend.start(app);
        // Called for its side effect only; the exact event list asserted at the end of the start
        // test has to begin with that test's init event.
        AppLog.events();
    }

    @After
    public void tearDown() {
        // The crash report's handler would end the test JVM.
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
        backend.stop();
    }

    @Test
    public void startRunsTheSdkPartsAndTheLifecycleReachesThePlugIns() throws Exception {
        // Writes a record before the activity exists, standing for one left by an earlier run, so
        // the test can check that start-up uploads leftover records as well as new ones.
        Method writeRecord = Class.forName("com.tellanix.glog.FileHelper").getDeclaredMethod("writeRecord", Context.class, int.class, String.class);
        writeRecord.setAccessible(true);
        writeRecord.invoke(null, app, 666, "{\"left\":\"from an earlier run\"}");

        // setup() runs create, start, postCreate, resume and visible, so every start-up step and
        // the first resume have happened when it returns.
        ActivityController<GlobalUnsafeMainActivity> controller = Robolectric.buildActivity(GlobalUnsafeMainActivity.class).setup();
        GlobalUnsafeMainActivity activity = controller.get();
        // Without test-keys in the build tags no environment dialog appears; the rooted-device
        // test below sets them to get it.
        assertNull(ShadowDialog.getLatestDialog());
        // Checked with await rather than directly because the upload may finish after setup
        // returns.
        await(() -> backend.posted("/glog/upload").stream().anyMatch(body -> body.contains("from an earlier run")));
        await(() -> backend.posted("/glog/upload").stream().anyMatch(body -> body.contains("AppLog.init")));
        assertSame(GCrashReportInterface.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
        // ExceptionHappened writes an exception-<n> report into the external files directory; the
        // checks below show start-up has already set the app version to 1.0.0.
        GCrashReportInterface.ExceptionHappened("now", "probe");
        File[] reports = activity.getExternalFilesDir(null).listFiles((dir, name) -> name.startsWith("exception-"));
        String report = new String(java.nio.file.Files.readAllBytes(reports[0].toPath()));
        assertTrue(report.contains("app_version: 1.0.0\n"));
        assertTrue(report.contains("crash_handler: not installed\n"));
        // Start-up hands the activity to UpgradeUtility, which later upgrade dialogs and install
        // intents use.
        assertSame(activity, getStatic(UpgradeUtility.class, "sm_mainActivity"));

        // The expected list is exact and ordered, from init through destroy; adding, dropping or
        // moving any lifecycle call forwarded to AppLog changes it.
        controller.pause().stop().destroy();
        assertEquals(List.of("init appId=164000 channel=100 play=true", "onPause", "onResume", "onResume", "onPause"), AppLog.events());
    }

    @Test
    public void rootedDeviceGetsTheInvalidEnvironmentDialogThatOnlyItsButtonCloses() {
        // Test-keys in the build tags is what makes the activity treat the device as rooted.
        ShadowBuild.setTags("release-keys,test-keys");
        GlobalUnsafeMainActivity activity = Robolectric.buildActivity(GlobalUnsafeMainActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("无效环境", shadowOf(dialog).getTitle().toString());
        // AppLog has already recorded events, so the SDK start is not held back by the environment
        // check.
        assertFalse(AppLog.events().isEmpty());
        assertFalse(activity.isFinishing());
        // Back does not dismiss the dialog; only its positive button ends the activity.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the click queued on the main looper before finishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void activityHelpersScheduleScanReportTheCutoutAndCheckStorage() throws Exception {
        GlobalUnsafeMainActivity activity = Robolectric.buildActivity(GlobalUnsafeMainActivity.class).setup().get();
        // A 600 second delay with id 9 schedules exactly one alarm; the trip from alarm to shown
        // notification is covered in LocalPushManagerTest.
        GlobalUnsafeMainActivity.sendNotification(activity, "体力已满", "回来吧", "app_icon", 600, false, 9);
        assertEquals(1, shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());

        // GetIsFull is false with no cutout and turns true once the default display reports one,
        // here an 80 px top inset.
        assertFalse(activity.GetIsFull());
        shadowOf(ShadowDisplay.getDefaultDisplay()).setDisplayCutout(new DisplayCutout(Insets.of(0, 80, 0, 0), null, null, null, null));
        assertTrue(activity.GetIsFull());

        GlobalUnsafeMainActivity.updatePhotoMedia(activity, "/sdcard/DCIM/shot.png");
        // Takes the newest broadcast, since start-up may have sent others before this one.
        Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(shadowOf(activity.getApplication()).getBroadcastIntents().size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(new File("/sdcard/DCIM/shot.png")), scan.getData());
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath(), GlobalUnsafeMainActivity.GetDCMPath(activity));

        // Storage counts as granted only when both read and write are held: after read alone
        // lacksPermissions stays true, and SetPermissions in between only asks without granting
        // anything.
        assertTrue(GlobalUnsafeMainActivity.lacksPermissions(activity));
        assertFalse(GlobalUnsafeMainActivity.CheckPermissions(activity));
        GlobalUnsafeMainActivity.SetPermissions(activity);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        assertTrue(GlobalUnsafeMainActivity.lacksPermissions(activity));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(GlobalUnsafeMainActivity.CheckPermissions(activity));
    }

    @Test
    public void shareImageGoesThroughTheSystemShareAndObjectsAreKeptByKey() throws Exception {
        GlobalUnsafeMainActivity activity = Robolectric.buildActivity(GlobalUnsafeMainActivity.class).setup().get();
        // Sets up the share singleton with this activity before ShareImage uses it.
        GShareInterface.getInstance(activity);
        ComponentName qq = new ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity");
        // Registers the target component so the package manager can resolve the share intent to
        // it.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(qq);
        File shot = new File(activity.getExternalFilesDir(null), "shot.jpg");
        assertTrue(shot.createNewFile());
        GlobalUnsafeMainActivity.ShareImage(activity, shot.getPath(), GSharePlatformType.QQ_PLATFORM, null, listener());
        // ShareImage starts a chooser; the intent aimed at the target component rides inside it as
        // EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(qq, share.getComponent());
        assertEquals("图片分享.", share.getStringExtra(Intent.EXTRA_TEXT));
        // onComplete arrives as soon as the share is launched, with no result from the other app.
        assertEquals(List.of("complete QQ_PLATFORM"), shares);

        // set, get and remove keep objects by string key, and get returns null once the key is
        // removed.
        activity.set("stage", 7);
        assertEquals(7, activity.get("stage"));
        activity.remove("stage");
        assertNull(activity.get("stage"));
    }

    @Test
    public void resultsOfTheActivityReachRecordingAndWeiboLogin() throws Exception {
        GlobalUnsafeMainActivity activity = Robolectric.buildActivity(GlobalUnsafeMainActivity.class).setup().get();
        // The record service is provided first, so initRecordService and startRecord have a
        // service to work with.
        TestSupport.provideRecordService(activity);
        GShareInterface.initRecordService(activity);
        GShareInterface.startRecord(new GShareRecordCallback(activity, listener()));
        // Denying both permissions for this request code ends the recording and shows the toast
        // checked below.
        activity.onRequestPermissionsResult(14405, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("存储权限、录音权限请求失败，录屏结束", ShadowToast.getTextOfLatestToast());
        // A canceled result for request code 7201 also ends the recording, with its own toast.
        activity.onActivityResult(7201, Activity.RESULT_CANCELED, null);
        assertEquals("录屏权限请求失败，录屏结束", ShadowToast.getTextOfLatestToast());

        new WeiboLogin(activity, LoginController.getInstance()).startLogin();
        // The result is fed back under the request code WeiboLogin used, and the access_token
        // extra becomes the token field posted to /account/third_login.
        activity.onActivityResult(shadowOf(activity).getNextStartedActivityForResult().requestCode, Activity.RESULT_OK,
                new Intent().putExtra("access_token", "weibo-token-9"));
        await(() -> !backend.posted("/account/third_login").isEmpty());
        assertEquals("weibo-token-9", new JSONObject(backend.posted("/account/third_login").get(0)).getString("token"));
    }

    @Test
    public void weChatEntryHandsItsIntentToTheHandlerAndFinishes() throws Exception {
        Activity activity = Robolectric.buildActivity(GlobalUnsafeMainActivity.class).setup().get();
        assertEquals("wx-app-id", Config.WEIXIN_APPID);
        WXEntryThirdHandler handler = WXEntryThirdHandler.getInstance();
        List<BaseResp> answers = new ArrayList<>();
        // handle() registers the handler as GHomeWXEntryActivity's static sm_listener, which the
        // entry activity then calls.
        handler.handle(activity, new WXEntryThirdHandler.WXEntryThirdHandlerListener() {
            public void onReq(BaseReq baseReq) { }
            public void onResp(BaseResp baseResp) { answers.add(baseResp); }
        });
        assertSame(handler, getStatic(GHomeWXEntryActivity.class, "sm_listener"));
        SendMessageToWX.Resp answer = new SendMessageToWX.Resp();
        answer.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        Intent intent = TestSupport.fromWeChat(activity, answer);
        // The entry activity passes the response built into the intent to the registered listener
        // and finishes itself right away.
        Activity entry = Robolectric.buildActivity(GHomeWXEntryActivity.class, intent).setup().get();
        assertEquals(BaseResp.ErrCode.ERR_USER_CANCEL, answers.get(0).errCode);
        assertTrue(entry.isFinishing());
        // destroy() clears the static listener, so later entry activities reach no handler.
        handler.destroy();
        assertNull(getStatic(GHomeWXEntryActivity.class, "sm_listener"));
    }

    private GShareListener listener() {
        return new GShareListener() {
            public void onComplete(GSharePlatformType type) { shares.add("complete " + type); }
            public void onError(GSharePlatformType type, String msg) { shares.add("error " + type + " " + msg); }
            public void onCancel(GSharePlatformType type) { shares.add("cancel " + type); }
            public void onOpen(GSharePlatformType type) { shares.add("open " + type); }
        };
    }
}
