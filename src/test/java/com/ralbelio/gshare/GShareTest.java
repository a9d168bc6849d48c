package com.ralbelio.gshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.TestSupport.await;
import static testsupport.TestSupport.getStatic;
import static testsupport.TestSupport.setStatic;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppCompatCallbacks;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mellelia.lovelive.allstars.MainActivity;
import com.ralbelio.gshare.listener.GShareListener;
import com.ralbelio.gshare.record.GRecordEngine;
import com.ralbelio.gshare.record.RecordService;
import com.ralbelio.gshare.share_dialog.GShareDialog;
import com.ralbelio.gshare.share_media.GShareBaseMedia;
import com.ralbelio.gshare.share_media.GShareSystemPrimalImageMedia;
import com.ralbelio.gshare.share_media.GShareSystemPrimalMusicMedia;
import com.ralbelio.gshare.share_media.GShareSystemPrimalVideoMedia;
import com.ralbelio.gshare.share_media.GShareTextMedia;
import com.ralbelio.gshare.share_media.GShareVendorSDKImageMedia;
import com.ralbelio.gshare.share_media.GShareVendorSDKMusicMedia;
import com.ralbelio.gshare.share_media.GShareVendorSDKVideoMedia;
import com.ralbelio.gshare.share_media.GShareWebMedia;
import com.ralbelio.gshare.util.GShareUtils;
import com.ralbelio.gshare.weixin.GShareWXCallbackActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.StandInBackend;
import testsupport.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class GShareTest {
    /**
     * Registered with install() so a share intent can resolve to the QQ share activity; tests
     * compare the started intent's component against this value.
     */
    private static final ComponentName QQ_SHARE = new ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity");
    /**
     * WeChat's image share activity, registered only in the recording test so the video share can
     * resolve to it.
     */
    private static final ComponentName WX_SHARE = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");

    private StandInBackend backend;
    private Activity activity;
    /**
     * Each callback appends "<kind> <platform>" plus the message for errors. Tests compare whole
     * lists or fixed indexes, so the order and count of callbacks matter.
     */
    private final List<String> events = new ArrayList<>();
    private final GShareListener listener = new GShareListener() {
        public void onComplete(GSharePlatformType type) { events.add("complete " + type); }
        public void onError(GSharePlatformType type, String msg) { events.add("error " + type + " " + msg); }
        public void onCancel(GSharePlatformType type) { events.add("cancel " + type); }
        public void onOpen(GSharePlatformType type) { events.add("open " + type); }
    };

    /**
     * The reset runs before the activity is built, and getInstance runs last, so the SDK binds to
     * this test's context and not to one left over from an earlier test.
     */
    @Before
    public void setUp() throws Exception {
        resetShareSdk();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        backend = StandInBackend.start(activity);
        // No other call is needed for the init record:
        // startSubmitsTheInitEventWithChannelAndVersions reads 20000001 right after this.
        GShareInterface.getInstance(activity);
    }

    @After
    public void tearDown() {
        // Each test starts its own backend, so it is stopped here to free it for the next one.
        backend.stop();
    }

    /**
     * The share SDK keeps its state for the process; each test has a new application.
     */
    public static void resetShareSdk() throws Exception {
        // Singleton, context, callback, version and channel-info fields go back to null, so the
        // next getInstance sets them up again from the new activity.
        for (String name : new String[] {"sm_shareInterface", "m_context", "m_wxCallback", "m_strAppVersion", "m_defaultChannelInfos", "m_curChannelShareInfos"}) {
            setStatic(GShareInterface.class, name, null);
        }
        setStatic(GShareInterface.class, "m_bIsSubmitDataConfigInitSucceed", false);
        setStatic(GShareInterface.class, "m_bIsChannelShareEnvInitSucceed", false);
        // Restores the options value that setPlatformSupportOptions narrows in
        // chooserDialogOffersTheEntriesLeftForEachMedia.
        setStatic(GShareInterface.class, "m_platformOptions", 31);
        // These collections are emptied rather than set to null, so the instances held in the
        // static fields stay in place.
        for (String name : new String[] {"m_GShareDialog_Texts", "m_GShareDialog_Imgs", "m_GShareDialog_platformTypes"}) {
            ((List<?>) getStatic(GShareInterface.class, name)).clear();
        }
        ((Map<?, ?>) getStatic(GShareInterface.class, "m_mapShareEngine")).clear();
        ((Map<?, ?>) getStatic(GShareInterface.class, "m_mapPackageNameShareInfos")).clear();
        // The data-submit, record-engine and system-share singletons are also static, so they are
        // dropped as well.
        setStatic(GShareDataSubmitMgr.class, "sm_dataSubmitMgr", null);
        setStatic(GRecordEngine.class, "mListener", null);
        setStatic(com.ralbelio.gshare.system_primal.GShareSystemPrimalEngine.class, "sm_systemPrimalEngine", null);
        // Shares build file-provider URIs under the new application's files directory, so cached
        // provider data from a previous application must not be reused.
        TestSupport.clearFileProviderCache();
        // App IDs set by one test would otherwise leak into tests that expect no vendor SDK to be
        // configured.
        GSharePlatformConfig.setWeixin(null);
        GSharePlatformConfig.setQQ(null);
        GSharePlatformConfig.setSinaWB(null);
    }

    @Test
    public void startSubmitsTheInitEventWithChannelAndVersions() throws Exception {
        JSONObject init = submitted("20000001");
        // Channel "100" is the same channel ID the signature test puts in its cloud config.
        assertEquals("100", init.getString("channelid"));
        assertEquals("2.4.2.2", init.getString("sdk_version"));
        assertEquals("1.0.0", init.getString("gameversion"));
        // No share has happened yet, so the init record carries no share type.
        assertFalse(init.has("sharetype"));
    }

    @Test
    public void systemShareStartsTheChooserForQqWithTheFileProviderUri() throws Exception {
        GShareSystemPrimalImageMedia media = imageMedia();
        GShareInterface.doShareWithSystemPrimal(activity, GSharePlatformType.QQ_PLATFORM, media, listener);
        // QQ's share activity is not registered yet, so the share fails at once with the
        // not-installed error.
        assertEquals(List.of("error QQ_PLATFORM 腾讯QQ未安装。"), events);
        // The same error text is also posted as a 20990102 record.
        assertEquals("腾讯QQ未安装。", submitted("20990102").getString("msg"));

        install(QQ_SHARE);
        GShareInterface.doShareWithSystemPrimal(activity, GSharePlatformType.QQ_PLATFORM, media, listener);
        // The started intent is a chooser; the real share intent is wrapped in its EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(QQ_SHARE, share.getComponent());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.mellelia.lovelive.allstars.gshare.fileprovider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith("/shot.jpg"));
        // The media's description becomes the share text.
        assertEquals("看我的截图", share.getStringExtra(Intent.EXTRA_TEXT));
        // Index 1, because index 0 holds the earlier not-installed error.
        assertEquals("complete QQ_PLATFORM", events.get(1));
        // QQ maps to share type "4" here; Qzone maps to "5" in
        // dataSubmitRecordsCarryTheirCodesRegisteredFields.
        assertEquals("4", submitted("20000102").getString("sharetype"));
        // Waits until a 20000103 record is posted as well; the returned record is not checked.
        submitted("20000103");

        // A media object with no path fails with the no-media error and starts nothing.
        GShareInterface.doShareWithSystemPrimal(activity, GSharePlatformType.QQ_PLATFORM, new GShareSystemPrimalImageMedia(), listener);
        assertEquals("error QQ_PLATFORM 未传入媒体资源。", events.get(2));
    }

    @Test
    public void chooserDialogOffersTheEntriesLeftForEachMedia() {
        // Web media keeps all five entries. Each later vendor media type loses some: images drop
        // Qzone, video drops both QQ entries, and music drops Qzone and Weibo.
        assertEquals(List.of("微信好友", "微信朋友圈", "QQ好友", "QQ空间", "新浪微博"), chooserVendor(new GShareWebMedia()));
        assertEquals(List.of("微信好友", "微信朋友圈", "QQ好友", "新浪微博"), chooserVendor(new GShareVendorSDKImageMedia()));
        assertEquals(List.of("微信好友", "微信朋友圈", "新浪微博"), chooserVendor(new GShareVendorSDKVideoMedia()));
        assertEquals(List.of("微信好友", "微信朋友圈", "QQ好友"), chooserVendor(new GShareVendorSDKMusicMedia()));
        assertEquals(List.of("微信好友", "微信朋友圈", "QQ好友", "QQ空间", "新浪微博"), chooserSystem(new GShareSystemPrimalImageMedia()));
        // Of the system-share media types, music is left with only the QQ friend entry.
        assertEquals(List.of("QQ好友"), chooserSystem(new GShareSystemPrimalMusicMedia()));

        // Saving the latest dialog lets the test prove below that the rejected web share opened no
        // chooser.
        Dialog last = ShadowDialog.getLatestDialog();
        GShareInterface.doShareWithSystemPrimal(activity, GSharePlatformType.SDK_CHOOSE_PLATFORM, new GShareWebMedia(), listener);
        // System share refuses web media before any dialog is shown, and reports the error under
        // SDK_CHOOSE_PLATFORM itself.
        assertEquals(List.of("error SDK_CHOOSE_PLATFORM 系统分享失败，系统分享不支持网页分享"), events);
        assertEquals(last, ShadowDialog.getLatestDialog());

        // Narrowing the options to WeChat and QQ leaves one friend entry for each.
        GShareInterface.setPlatformSupportOptions(GShareInterface.WEIXIN_PLATFORM_SUPPORT_OPTION | GShareInterface.QQ_PLATFORM_SUPPORT_OPTION);
        assertEquals(List.of("微信好友", "QQ好友"), chooserSystem(new GShareSystemPrimalImageMedia()));
    }

    @Test
    public void chooserClickSharesToThePlatformAtItsIndexAndCancelAndSaveWork() throws Exception {
        chooserSystem(imageMedia());
        // Child 4 is the fifth entry, Weibo. Its app is not registered, so the click ends in
        // Weibo's not-installed error.
        entries(ShadowDialog.getLatestDialog()).getChildAt(4).performClick();
        assertEquals("error SINA_WB_PLATFORM 新浪微博未安装。", events.get(0));

        chooserSystem(imageMedia());
        // The dialog root's child 2 is the cancel control, which reports cancel for the chooser
        // platform.
        root(ShadowDialog.getLatestDialog()).getChildAt(2).performClick();
        assertEquals("cancel SDK_CHOOSE_PLATFORM", events.get(1));

        GShareVendorSDKImageMedia image = new GShareVendorSDKImageMedia();
        image.setImage(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        chooserVendor(image);
        // Root child 1 saves the vendor image's bitmap to a file instead of sharing it.
        root(ShadowDialog.getLatestDialog()).getChildAt(1).performClick();
        // The pattern accepts only all-digit names, so shot.jpg from imageMedia() is never counted
        // and exactly one saved file is expected.
        String[] saved = activity.getExternalFilesDir(null).list((dir, name) -> name.matches("\\d+\\.jpg"));
        assertEquals(1, saved.length);
    }

    @Test
    public void vendorSdksShareAndReportTheAppsResult() throws Exception {
        GShareInterface.setQQAppID("1101");
        // installPackage, unlike install(), registers no activity; the vendor request is observed
        // as a started-for-result intent.
        installPackage("com.tencent.mobileqq");
        GShareInterface.doShareWithVendorSDK(activity, GSharePlatformType.QQ_PLATFORM, webMedia(), listener);
        IntentForResult qq = shadowOf(activity).getNextStartedActivityForResult();
        // The QQ request goes out under this code, and the same code is passed back to
        // onActivityResult below.
        assertEquals(10103, qq.requestCode);
        assertEquals("com.tencent.mobileqq", qq.intent.getPackage());
        assertEquals("https://example.com/event", qq.intent.getStringExtra("targetUrl"));
        // A result JSON with ret 0 is a success, so the listener hears open from the start and
        // then complete.
        GShareInterface.onActivityResult(10103, Activity.RESULT_OK, new Intent().putExtra("result", "{\"ret\":0}"));
        assertEquals(List.of("open QQ_PLATFORM", "complete QQ_PLATFORM"), events);
        submitted("20000103");

        GShareInterface.doShareWithVendorSDK(activity, GSharePlatformType.QZONE_PLATFORM, webMedia(), listener);
        IntentForResult qzone = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(10104, qzone.requestCode);
        // The web media's thumbnail becomes the single entry of Qzone's imageUrl list.
        assertEquals(1, qzone.intent.getStringArrayListExtra("imageUrl").size());
        GShareVendorSDKMusicMedia music = new GShareVendorSDKMusicMedia();
        music.setThumb(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        music.setMusicUrl("https://example.com/song.mp3");
        GShareInterface.doShareWithVendorSDK(activity, GSharePlatformType.QQ_PLATFORM, music, listener);
        // Music media is sent with req_type 2, unlike the web share above.
        assertEquals(2, shadowOf(activity).getNextStartedActivityForResult().intent.getIntExtra("req_type", 0));

        GShareInterface.setSinaWBAppKey("wb-key");
        installPackage("com.sina.weibo");
        GShareTextMedia text = new GShareTextMedia();
        text.setText("今日のライブ");
        GShareInterface.doShareWithVendorSDK(activity, GSharePlatformType.SINA_WB_PLATFORM, text, listener);
        IntentForResult weibo = shadowOf(activity).getNextStartedActivityForResult();
        // Weibo's request uses request code 1, and its results come back through onActivityResult
        // with that same code.
        assertEquals(1, weibo.requestCode);
        assertEquals("今日のライブ", weibo.intent.getStringExtra("_weibo_message_text"));
        // An error code of 0 in the Weibo response is reported as complete.
        GShareInterface.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("_weibo_resp_errcode", 0));
        assertTrue(events.contains("complete SINA_WB_PLATFORM"));
        GShareVendorSDKVideoMedia video = new GShareVendorSDKVideoMedia();
        // The JPEG written by imageMedia() only serves as an existing file behind the video URL.
        video.setVideoUrl(imageMedia().getMediaPaths().get(0));
        GShareInterface.doShareWithVendorSDK(activity, GSharePlatformType.SINA_WB_PLATFORM, video, listener);
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult().intent.getParcelableExtra("_weibo_message_video"));

        GShareInterface.setWXAppID("wx0001");
        GShareInterface.doShareWithVendorSDK(activity, GSharePlatformType.WEIXIN_PLATFORM, text, listener);
        // Setting a WeChat app ID is not enough: with no WeChat package installed, the vendor
        // share fails with this error.
        assertEquals("error WEIXIN_PLATFORM 微信APP未安装。", events.get(events.size() - 1));
    }

    @Test
    public void platformWithoutItsSdkSetUpFallsBackToTheSystemShareOfTheTranslatedMedia() throws Exception {
        // Only the WeChat timeline share activity is registered, and no WeChat app ID is set after
        // the reset.
        install(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI"));
        GShareInterface.doShareWithVendorSDK(activity, GSharePlatformType.WEIXIN_CIRCLE_PLATFORM, webMedia(), listener);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The web thumbnail is written to the app's external files and shared through the
        // provider's external_files path.
        assertTrue(stream.getPath().startsWith("/external_files/"));
        // The web description goes out under the extra key "Kdescription", which WeChat's timeline
        // activity reads.
        assertEquals("活动报名开始", share.getStringExtra("Kdescription"));
        assertEquals(List.of("complete WEIXIN_CIRCLE_PLATFORM"), events);
    }

    @Test
    public void cloudConfigAppliesTheAppIdsOfThePackageWithDefaultsAndARetryAfterAFailedDownload() throws Exception {
        // The first request fails because the backend has no gshare.json yet, and the fixed sleep
        // gives it time to finish.
        GShareInterface.initChannelShareEnv(activity, fileUrl("gshare.json"));
        Thread.sleep(500);
        // The failed download applies nothing, so QQ still has no app ID.
        assertEquals(null, qqAppId());

        // A default entry for each of two platforms, plus a channel entry matched by package name
        // that overrides only QQ.
        backend.putFile("gshare.json", "{\"default_gshare_infos\":[{\"platform_id\":0,\"app_id\":\"wx-default\"},{\"platform_id\":1,\"app_id\":\"qq-default\"}],"
                + "\"channels_gshare_infos\":[{\"channel_id\":\"200\",\"package_name\":\"com.mellelia.lovelive.allstars\",\"gshare_infos\":[{\"platform_id\":1,\"app_id\":\"qq-pkg\"}]}]}");
        GShareInterface.initChannelShareEnv(activity, fileUrl("gshare.json"));
        // A second init call downloads again and now succeeds, so QQ takes the package-specific
        // ID.
        await(() -> "qq-pkg".equals(qqAppId()));
        // WeChat has no package-specific entry, so it falls back to the default ID. The timeline
        // platform returns the WeChat config, which holds that same ID.
        await(() -> "wx-default".equals(((GSharePlatformConfig.GShareWeiXinPlatform) GSharePlatformConfig.getPlatform(GSharePlatformType.WEIXIN_CIRCLE_PLATFORM)).getAppID()));
    }

    @Test
    public void channelSignatureDecidesBetweenVendorAndSystemShareExceptForQq() throws Exception {
        // Editing the live PackageInfo changes the signature the SDK reads, with no reinstall.
        PackageInfo own = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        own.signatures = new Signature[] {new Signature(new byte[] {1, 2, 3})};
        // The config's signature is the lowercase 32-digit hex MD5 of the certificate bytes,
        // zero-padded by %032x.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(new byte[] {1, 2, 3})));
        backend.putFile("gshare.json", "{\"channels_gshare_infos\":[{\"channel_id\":\"100\",\"signature\":\"" + md5 + "\","
                + "\"gshare_infos\":[{\"platform_id\":0,\"app_id\":\"wx-100\"},{\"platform_id\":1,\"app_id\":\"qq-100\"}]}]}");
        GShareInterface.initChannelShareEnv(activity, fileUrl("gshare.json"));
        // Waiting for the QQ ID confirms the channel config has been applied before the shares
        // run.
        await(() -> "qq-100".equals(qqAppId()));
        GShareTextMedia text = new GShareTextMedia();
        text.setText("hi");

        GShareInterface.doShareWithVendorSDK(activity, GSharePlatformType.WEIXIN_PLATFORM, text, listener);
        // A matching signature sends WeChat down its vendor SDK, which gives this not-installed
        // wording.
        assertEquals("error WEIXIN_PLATFORM 微信APP未安装。", events.get(0));

        own.signatures = new Signature[] {new Signature(new byte[] {9})};
        GShareInterface.doShareWithVendorSDK(activity, GSharePlatformType.WEIXIN_PLATFORM, text, listener);
        // After a mismatching signature, WeChat gets the other not-installed wording, the one from
        // the system-share path.
        assertEquals("error WEIXIN_PLATFORM 微信未安装。", events.get(1));
        installPackage("com.tencent.mobileqq");
        GShareInterface.doShareWithVendorSDK(activity, GSharePlatformType.QQ_PLATFORM, webMedia(), listener);
        // QQ still starts its vendor request, code 10103, despite the mismatch.
        assertEquals(10103, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void dataSubmitRecordsCarryTheirCodesRegisteredFields() throws Exception {
        GShareInterface.setUserID("u-1");
        // Registers "level" only for code 20000101; "vip" is never registered, so it appears in no
        // record.
        GShareInterface.AddCustomFieldToDataCode("20000101", "level");
        GShareInterface.setCustomDataValue("level", "12");
        GShareInterface.setCustomDataValue("vip", "3");
        GShareInterface.intentToShare("gacha_result");
        JSONObject intent = submitted("20000101");
        assertEquals("gacha_result", intent.getString("scenename"));
        assertEquals("u-1", intent.getString("userid"));
        assertEquals("12", intent.getString("level"));
        // extime is added to the record automatically; the test only checks that it is present.
        assertTrue(intent.has("extime"));
        assertFalse(intent.has("vip"));
        assertFalse(intent.has("sharetype"));

        // The scene name set here replaces "gacha_result" from intentToShare in later records.
        GShareInterface.setSceneName("stage_clear");
        GShareInterface.doShareWithSystemPrimal(activity, GSharePlatformType.QZONE_PLATFORM, imageMedia(), listener);
        JSONObject startup = submitted("20000102");
        assertEquals("stage_clear", startup.getString("scenename"));
        assertEquals("5", startup.getString("sharetype"));
        // The custom field was registered for 20000101 only, so the 20000102 record omits it.
        assertFalse(startup.has("level"));
    }

    @Test
    public void screenRecordingAsksForPermissionsAndConsentAndSharesTheVideoFromItsDialogs() throws Exception {
        // The record service must be provided before initRecordService, and idling the main looper
        // lets the binding finish.
        RecordService service = TestSupport.provideRecordService(activity);
        GShareRecordCallback callback = new GShareRecordCallback(activity, listener);
        GShareInterface.initRecordService(activity);
        shadowOf(Looper.getMainLooper()).idle();

        GShareInterface.startRecord(callback);
        // With both storage and audio missing, the combined permission request goes out under
        // 14405.
        assertEquals(14405, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Denying both permissions ends the recording attempt with a toast that names both.
        GShareInterface.onRequestPermissionsResult(14405, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("存储权限、录音权限请求失败，录屏结束", ShadowToast.getTextOfLatestToast());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        GShareInterface.startRecord(callback);
        // With storage granted, only audio is requested, under 7203. Granting it moves on to the
        // capture-consent request, code 7201.
        assertEquals(7203, shadowOf(activity).getLastRequestedPermission().requestCode);
        GShareInterface.onRequestPermissionsResult(7203, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(7201, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        // Refused consent leaves the status at 0. stopRecordAndShare with no recording running
        // only shows a failure toast.
        GShareInterface.onActivityResult(7201, Activity.RESULT_CANCELED, null);
        assertEquals("录屏权限请求失败，录屏结束", ShadowToast.getTextOfLatestToast());
        assertEquals(0, GShareInterface.getRecordStatus());
        GShareInterface.stopRecordAndShare(activity, listener);
        assertEquals("录屏结束失败", ShadowToast.getTextOfLatestToast());

        // Consent: the system's projection token. A target-30 app is not held to change 269849258
        // (a projection callback before capture), which Robolectric turns on for every target.
        AppCompatCallbacks.install(new long[] {269849258L}, new long[0]);
        // The service is expected to declare the media-projection foreground type.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION, service.getForegroundServiceType());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        GShareInterface.startRecord(callback);
        assertEquals(7201, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        Binder token = new Binder();
        // A fake IMediaProjection answers true for boolean methods, 0 for int methods and null
        // otherwise, so a projection built from this token can start.
        token.attachInterface((IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(), new Class<?>[] {IMediaProjection.class},
                (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.TRUE : method.getReturnType() == int.class ? 0 : null), "android.media.projection.IMediaProjection");
        Bundle consent = new Bundle();
        consent.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
        GShareInterface.onActivityResult(7201, Activity.RESULT_OK, new Intent().putExtras(consent));
        // Status 1 means recording; 0 means idle, as seen after the refused consent above.
        assertEquals("开始录制", ShadowToast.getTextOfLatestToast());
        assertEquals(1, GShareInterface.getRecordStatus());
        // A start while recording ends the recording, and the listener offers its video.
        GShareInterface.startRecord(callback);
        assertEquals(0, GShareInterface.getRecordStatus());
        // The AlertDialog titled with the choose-a-platform prompt is the listener offering the
        // recorded video.
        assertEquals("请选择分享平台", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        GShareInterface.startRecord(callback);
        // Recording is started again with a fresh consent; the request code is read from the new
        // consent request rather than fixed.
        GShareInterface.onActivityResult(shadowOf(activity).getNextStartedActivityForResult().requestCode, Activity.RESULT_OK, new Intent().putExtras(consent));
        assertEquals(1, GShareInterface.getRecordStatus());
        GShareInterface.stopRecordAndShare(activity, listener);
        assertEquals(0, GShareInterface.getRecordStatus());
        assertTrue(GShareInterface.getRecordFilePath().endsWith(".mp4"));
        // Stopping through stopRecordAndShare opens the SDK's own dialog, limited to the WeChat
        // friend and QQ friend entries.
        assertEquals(List.of("微信好友", "QQ好友"), entryTexts((GShareDialog) ShadowDialog.getLatestDialog()));

        GRecordEngine.doRecordShare(activity, listener);
        // doRecordShare shows a plain list; item 1 reads "QQ".
        assertEquals("QQ", ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getItem(1));
        install(WX_SHARE);
        // Calling the callback directly with a file path stands in for a finished recording.
        callback.onEndRecordSuccess(imageMedia().getMediaPaths().get(0));
        AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(choose).clickOnItem(0);
        choose.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The share after the dialog click is posted, so the main looper is idled before the test
        // looks for the started activity.
        shadowOf(Looper.getMainLooper()).idle();
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(WX_SHARE, share.getComponent());
        // The recorded file is shared to WeChat's share activity as video.
        assertEquals("video/*", share.getType());
    }

    @Test
    public void weChatAnswerThroughTheEntryActivityReachesTheShareListener() throws Exception {
        // WeChat on the device, with the certificate its SDK checks for.
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        // The signature comes from the WeChat SDK's own constant, so the SDK's installed-app check
        // passes.
        weChat.signatures = new Signature[] {new Signature((String) getStatic(Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm"), "WX_APP_SIGNATURE"))};
        shadowOf(activity.getPackageManager()).installPackage(weChat);
        GShareInterface.setWXAppID("wx0001");
        GShareTextMedia text = new GShareTextMedia();
        text.setText("hi");
        GShareInterface.doShareWithVendorSDK(activity, GSharePlatformType.WEIXIN_PLATFORM, text, listener);
        // The WeChat request is started from the application context, not the activity.
        Intent request = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("com.tencent.mm", request.getComponent().getPackageName());

        SendMessageToWX.Resp answer = new SendMessageToWX.Resp();
        // The answer reuses the request's transaction so that the SDK matches it to this share.
        answer.transaction = new SendMessageToWX.Req(request.getExtras()).transaction;
        answer.errCode = BaseResp.ErrCode.ERR_OK;
        Intent intent = TestSupport.fromWeChat(activity, answer);
        // The intent targets an alias whose target activity is GShareWXCallbackActivity.
        assertEquals(GShareWXCallbackActivity.class.getName(), activity.getPackageManager().getActivityInfo(intent.getComponent(), 0).targetActivity);
        // Launching the callback activity with the answer delivers ERR_OK as open followed by
        // complete, and then the activity finishes.
        Activity callback = Robolectric.buildActivity(GShareWXCallbackActivity.class, intent).setup().get();
        assertEquals(List.of("open WEIXIN_PLATFORM", "complete WEIXIN_PLATFORM"), events);
        assertTrue(callback.isFinishing());
    }

    @Test
    public void qqAndWeiboResultsMapToTheListener() throws Exception {
        GShareInterface.setQQAppID("1101");
        installPackage("com.tencent.mobileqq");
        // Both QQ engines exist and each hands the result on; the share hears it once.
        GShareInterface.doShareWithVendorSDK(activity, GSharePlatformType.QQ_PLATFORM, webMedia(), listener);
        GShareInterface.doShareWithVendorSDK(activity, GSharePlatformType.QZONE_PLATFORM, webMedia(), listener);
        // A cancelled 10104 result reaches only the Qzone share, so QQ hears nothing further.
        GShareInterface.onActivityResult(10104, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("open QQ_PLATFORM", "open QZONE_PLATFORM", "cancel QZONE_PLATFORM"), events);
        GShareInterface.doShareWithVendorSDK(activity, GSharePlatformType.QQ_PLATFORM, webMedia(), listener);
        // A non-zero ret is an error. Its message carries ret and msg, and it is also posted as a
        // 20990101 record.
        GShareInterface.onActivityResult(10103, Activity.RESULT_OK, new Intent().putExtra("result", "{\"ret\":-6,\"msg\":\"denied\"}"));
        // Five events: the two opens, the cancel, then this share's open and its error.
        assertEquals(5, events.size());
        assertTrue(events.get(4).startsWith("error QQ_PLATFORM errcode=-6 errmsg=denied"));
        assertEquals("20990101", submitted("20990101").getString("code"));

        GShareInterface.setSinaWBAppKey("wb-key");
        installPackage("com.sina.weibo");
        GShareTextMedia text = new GShareTextMedia();
        text.setText("hi");
        GShareInterface.doShareWithVendorSDK(activity, GSharePlatformType.SINA_WB_PLATFORM, text, listener);
        // Weibo error code 1 is reported as cancel, and code 2 as an error that includes the error
        // string.
        GShareInterface.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("_weibo_resp_errcode", 1));
        GShareInterface.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("_weibo_resp_errcode", 2).putExtra("_weibo_resp_errstr", "busy"));
        // A result without the error-code extra adds no event, so the list ends with the two
        // events above.
        GShareInterface.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("other", 1));
        // Index 5 holds the open event from starting the Weibo share, so the sublist starts after
        // it.
        assertEquals(List.of("cancel SINA_WB_PLATFORM", "error SINA_WB_PLATFORM error code is: 2 error msg is: busy"), events.subList(6, events.size()));
    }

    @Test
    public void systemShareBeforeAndroid11OffersVideoThroughTheProviderAndSurvivesAnImageItCannotStore() throws Exception {
        // Reporting an Android 10 release selects the older system-share path.
        ShadowBuild.setVersionRelease("10");
        install(QQ_SHARE);
        GShareSystemPrimalVideoMedia video = new GShareSystemPrimalVideoMedia();
        video.addMediaPath(imageMedia().getMediaPaths().get(0));
        // The JPEG written by imageMedia() stands in for the video file; only the URI scheme is
        // checked.
        GShareInterface.doShareWithSystemPrimal(activity, GSharePlatformType.QQ_PLATFORM, video, listener);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The video still reaches QQ through a content URI.
        assertEquals("content", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());

        File broken = new File(activity.getExternalFilesDir(null), "broken.jpg");
        // An empty file is not a valid image, yet the share still completes instead of failing.
        assertTrue(broken.createNewFile());
        GShareSystemPrimalImageMedia image = new GShareSystemPrimalImageMedia();
        image.addMediaPath(broken.getPath());
        GShareInterface.doShareWithSystemPrimal(activity, GSharePlatformType.QQ_PLATFORM, image, listener);
        assertEquals(List.of("complete QQ_PLATFORM", "complete QQ_PLATFORM"), events);
    }

    @Test
    public void compareVersionComparesPartByPart() {
        // "15" beats "11.0" because the first parts compare 15 against 11.
        assertEquals(1, GShareUtils.compareVersion("15", "11.0"));
        // A missing part counts as 0, so "11" equals "11.0".
        assertEquals(0, GShareUtils.compareVersion("11", "11.0"));
        // The first part decides: 10 is less than 11, so ".3.1" is never read.
        assertEquals(-1, GShareUtils.compareVersion("10.3.1", "11"));
    }

    private String qqAppId() {
        return ((GSharePlatformConfig.GShareQQPlatform) GSharePlatformConfig.getPlatform(GSharePlatformType.QQ_PLATFORM)).getAppID();
    }

    private String fileUrl(String name) throws Exception {
        // The backend's port is read from the app's manifest meta-data, so the URL points at this
        // test's backend.
        int port = com.tellanix.glog.util.Utils.getMetaData(activity).getInt("backend_port");
        return "http://127.0.0.1:" + port + "/files/" + name;
    }

    /**
     * Opens the chooser through the vendor-SDK path and returns the labels of its entries.
     */
    private List<String> chooserVendor(GShareBaseMedia media) {
        GShareInterface.doShareWithVendorSDK(activity, GSharePlatformType.SDK_CHOOSE_PLATFORM, media, listener);
        return entryTexts((GShareDialog) ShadowDialog.getLatestDialog());
    }

    private List<String> chooserSystem(GShareBaseMedia media) {
        GShareInterface.doShareWithSystemPrimal(activity, GSharePlatformType.SDK_CHOOSE_PLATFORM, media, listener);
        return entryTexts((GShareDialog) ShadowDialog.getLatestDialog());
    }

    /**
     * Each entry must be a TextView with a top drawable, index 1 of its compound drawables, and
     * the list keeps the entries in display order.
     */
    private static List<String> entryTexts(Dialog dialog) {
        LinearLayout entries = entries(dialog);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < entries.getChildCount(); i++) {
            TextView entry = (TextView) entries.getChildAt(i);
            assertNotNull(entry.getCompoundDrawables()[1]);
            texts.add(entry.getText().toString());
        }
        return texts;
    }

    private GShareSystemPrimalImageMedia imageMedia() throws Exception {
        // Every call rewrites the same 8x8 shot.jpg, so its path is stable across calls.
        File shot = new File(activity.getExternalFilesDir(null), "shot.jpg");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        GShareSystemPrimalImageMedia media = new GShareSystemPrimalImageMedia();
        media.setDescription("看我的截图");
        media.addMediaPath(shot.getPath());
        return media;
    }

    private GShareWebMedia webMedia() {
        GShareWebMedia web = new GShareWebMedia();
        web.setTitle("Live");
        web.setDescription("活动报名开始");
        web.setWebPageUrl("https://example.com/event");
        // The thumbnail is what Qzone lists as imageUrl and what the WeChat fallback writes to a
        // file.
        web.setThumb(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        return web;
    }

    /**
     * Makes the package visible to package queries without registering any activity, unlike
     * install().
     */
    private void installPackage(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    /**
     * The dialog's layout root is the first child of its content view; its children are the entry
     * row, save (1) and cancel (2).
     */
    private static LinearLayout root(Dialog dialog) {
        return (LinearLayout) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static LinearLayout entries(Dialog dialog) {
        return (LinearLayout) root(dialog).getChildAt(0);
    }

    private void install(ComponentName component) {
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
    }

    /**
     * Polls the /datasubmit posts until one with this code appears; if several match, the last one
     * read is returned. A body that is not JSON fails the test.
     */
    private JSONObject submitted(String code) throws Exception {
        JSONObject[] found = new JSONObject[1];
        await(() -> {
            for (String body : backend.posted("/datasubmit")) {
                try {
                    JSONObject record = new JSONObject(body);
                    if (record.getString("code").equals(code)) {
                        found[0] = record;
                    }
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
            return found[0] != null;
        });
        return found[0];
    }
}
