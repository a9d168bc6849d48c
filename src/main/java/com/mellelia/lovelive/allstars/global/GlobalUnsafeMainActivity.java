/*
 * Unity player activity for the global build that forwards lifecycle, result, permission and focus
 * events to the GHome SDK after the superclass handles each one. onCreate shows a non-dismissable
 * dialog on rooted devices, then sets up the instance holder, GHome, crash reporting and the
 * upgrade utility. Static helpers that take a Context schedule local notifications through
 * LocalPushManager, start media scans, return the DCIM path, check storage permissions and share
 * an image. Several of them cast the Context to Activity, so they need an activity. The
 * InstanceHolder methods delegate to an InstanceHolderImpl made in onCreate.
 */
package com.mellelia.lovelive.allstars.global;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.ralbelio.crashreport.GCrashReportInterface;
import com.ralbelio.gameplus.upgrade.UpgradeUtility;
import com.ralbelio.gshare.GShareInterface;
import com.ralbelio.gshare.GSharePlatformType;
import com.ralbelio.gshare.listener.GShareListener;
import com.ralbelio.gshare.share_media.GShareBaseMedia;
import com.ralbelio.gshare.share_media.GShareSystemPrimalImageMedia;
import com.velrizo.sdk.GHome;
import com.galmera.gameplus.utils.ManifestUtil;
import com.mellelia.jackpot.InstanceHolder;
import com.mellelia.jackpot.InstanceHolderImpl;
import com.tool.rootcheck.RootCheck;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;

import notchtools.geek.com.notchtools.NotchTools;

public class GlobalUnsafeMainActivity extends UnityPlayerActivity implements InstanceHolder {
    /**
     * Created in onCreate, so set, get and remove need onCreate to have run first.
     */
    private InstanceHolderImpl mInstanceHolderImpl;

    /**
     * The two storage permissions that lacksPermissions checks; missing either one counts as
     * lacking.
     */
    public static String permissionsREAD[] = {android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Showing the dialog does not stop onCreate. Initialization below still runs, and the
        // activity finishes only when the button is pressed; back and outside taps don't close it.
        if (RootCheck.isRoot()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(GlobalUnsafeMainActivity.this)
                    .setCancelable(false)
                    .setTitle("无效环境")
                    .setMessage("我们检测到一个无效的环境。您无法启动应用程序。")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
            builder.create().show();
        }

        // Built before super.onCreate, so the holder is in place before the Unity player starts.
        if (null == mInstanceHolderImpl) {
            mInstanceHolderImpl = new InstanceHolderImpl();
        }

        super.onCreate(savedInstanceState);
        // GHome is created right after the player, so the lifecycle hooks below forward to an
        // instance that already exists.
        GHome.getInstance().create(this);
        GCrashReportInterface.initCrashReport(getApplicationContext(), "submit_data_config.json");
        GCrashReportInterface.GCrashReleaseExceptionHandler();

        UpgradeUtility.setMainActivity(this);
    }

    @Override
    protected void onResume(){
        super.onResume();
        GHome.getInstance().resume(this);

    }

    @Override
    protected void onStart() {
        super.onStart();
        GHome.getInstance().start(this);

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        GHome.getInstance().restart(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        GHome.getInstance().pause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GHome.getInstance().stop(this);

    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        GHome.getInstance().destroy(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        GHome.getInstance().onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        GHome.getInstance().onActivityResult(this, requestCode,resultCode, data);
        // Each activity result goes to GHome and then to the upgrade utility, so both see every
        // request code.
        UpgradeUtility.onActivityResult(getApplicationContext(),requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        GHome.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        GHome.getInstance().onWindowFocusChanged(this, hasFocus);
    }

    /**
     * 发送通知接口
     * @param activity --当前Context
     * @param title --标题
     * @param subTitle --副标题
     * @param iconPrefabName --图标名称
     * @param delaySecond --发送时间，单位秒
     * @param isRepeating --是否重复发送，true-每天重复发送一次，false-不会重复发送
     * @param mId --发送ID
     */
    public static void sendNotification(Context activity, String title, String subTitle,
                                        String iconPrefabName, int delaySecond, boolean isRepeating, int mId){
        // The cast means the Context must be an Activity, or a ClassCastException is thrown.
        LocalPushManager.sendNotification((Activity) activity, title, subTitle, iconPrefabName, delaySecond, isRepeating, mId);
    }

    /**
     * 检查设备是否全面屏
     * @return 是否是全面屏
     */
    public boolean GetIsFull(){
        // True when NotchTools finds a notch on this window; the value is logged before it is
        // returned.
        boolean isNotchScreen = NotchTools.getFullScreenTools().isNotchScreen(getWindow());
        Log.i("FullScreen", "GetIsFull: " + isNotchScreen);
        return isNotchScreen;
    }

    /**
     * 通知更新相册
     * @param path 图片文件路径
     */
    public static void updatePhotoMedia(Context context, String path){
        Log.i("updatePhotoMedia", "updatePhotoMedia: " + path);
        // Asks the media scanner to index this one file so gallery apps list it; the file URI is
        // built from the path as given.
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File file = new File(path);
        Uri contentUri = Uri.fromFile(file);
        scanIntent.setData(contentUri);
        Activity activity = (Activity) context;
        activity.sendBroadcast(scanIntent);
    }
    /**
     * 返回Android系统相册的DCIM路径
     */
    public static String GetDCMPath(Context context) {
        // Public DCIM directory on shared external storage; its path is returned whether or not
        // the folder exists yet.
        File vFile = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM);
        return vFile.getAbsolutePath();
    }

    /**
     * Only logs: when permissions are missing it records the app channel key from ManifestUtil,
     * and it requests nothing itself.
     */
    public static void SetPermissions(Context context) {
        Activity activity = (Activity) context;
        if (lacksPermissions(activity))
        {
            Log.i("Permissions", "GetDCMPath: 没有权限 请求权限让G家完成 "+ManifestUtil.getApplicationChannel(context)); //返回产品渠道Key
        }
        else
        {
            Log.i("Permissions", "GetDCMPath: 有权限");
        }

    }

    /**
     * 检测权限
     */
    public static boolean CheckPermissions(Context context){
        // Returns true only when every permission in permissionsREAD is granted.
        if (lacksPermissions(context))
        {
            Log.i("Permissions", "CheckPermissions: 没有权限现");
            return false;
        }
        else
        {
            Log.i("Permissions", "CheckPermissions: 有权限");
            return true;
        }
    }
    // 判断是否缺少权限
    public static boolean lacksPermissions(Context context){
        // Stops at the first missing permission. Example: if READ is granted and WRITE is denied,
        // the second pass returns true.
        for (String permission : permissionsREAD) {
            if (lacksPermission(context, permission)) {
                return true;
            }
        }
        return false;
    }

    // 判断是否缺少权限
    private static boolean lacksPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) ==
                PackageManager.PERMISSION_DENIED;
    }

    /**
     * 原生分享接口
     * @param context --当前的Context
     * @param imagUrl --图片路径
     * @param platformType --平台类型
     * @param callback --分享回调
     */
    public static void ShareImage(Context context, String imagUrl, GSharePlatformType platformType, GShareBaseMedia media , GShareListener callback){
        // Builds a system-share image media holding the one given path and a fixed description,
        // then hands it to GShareInterface with the platform and listener.
        Activity activity = (Activity) context;

        GShareSystemPrimalImageMedia baseMedia = new GShareSystemPrimalImageMedia();
        baseMedia.setDescription("图片分享.");
        baseMedia.addMediaPath(imagUrl);
        GShareInterface.doShareWithSystemPrimal(activity, platformType, baseMedia, callback);
    }

    /**
     * set, get and remove all pass straight to the holder created in onCreate.
     */
    @Override
    public void set(String key, Object value) {
        mInstanceHolderImpl.set(key, value);
    }

    @Override
    public Object get(String key) {
        return mInstanceHolderImpl.get(key);
    }

    @Override
    public void remove(String key) {
        mInstanceHolderImpl.remove(key);
    }


}
