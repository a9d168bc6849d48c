/*
 * Collects app-level values for log records. The constructor copies SDK and channel settings from
 * a caller-supplied map, the setters add phone and server-issued values later, and toKvList
 * flattens everything into an ordered key/value list. Device identifiers are fetched from
 * DeviceInfo on first listing and cached in fields. getMD5 hashes the full list once and reuses
 * that hash, so fields changed after it first returns a non-empty hash do not alter it.
 */
package com.tellanix.glog.model;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.tellanix.glog.Kv;
import com.tellanix.glog.Kvable;
import com.tellanix.util.MD5;
import com.tellanix.glog.util.ToString;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 应用信息
 */
public class AppInfo implements Kvable{
    /**
     * Used for the package name, the version name and the device lookups; the constructor calls
     * getPackageName on it, so it must be non-null there.
     */
    private final Context context;
    public int gameId;
    public int sdkAppId;
    public String sdkVersion;
    public String packageName;
    public String channelId;
    public String subChannelId;
    public String productId;

    public String phoneMd5;
    public String midMd5;
    public String sndaIdMd5;
    public String version;
    public String device_id_server = "";
    /**
     * Cache for getMD5; null until the first call.
     */
    private String md5 = null;
    /**
     * This field and the next two are filled lazily by their private getters and then reused.
     */
    public String deviceId;
    public String android_id;
    public String device_imei;
    public String file_uuid = "";
    public String android_oaid = "";

    @SuppressWarnings("unchecked")
    public AppInfo(Context context, Map<String, ?> map) {
        this.context = context;
        if (map != null) {
            try {
                // A missing or non-Integer gameId or sdkAppId throws while unboxing; the catch
                // then skips every later key, which keeps its default.
                gameId = (int) map.get("gameId");
                sdkAppId = (int) map.get("sdkAppId");
                sdkVersion = (String) map.get("sdkVersion");
                channelId = (String) map.get("channelId");
                subChannelId = (String) map.get("subChannelId");
                if (map.containsKey("productId")) {
                    productId = (String) map.get("productId");
                }

                if (map.containsKey("file_uuid")) {
                    file_uuid = (String) map.get("file_uuid");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Runs after the try, so the package name is set even when the map is null or parsing
        // failed.
        packageName = context.getPackageName();
    }

    public String getMD5(){
        if (TextUtils.isEmpty(md5)) {
            // Hashes the list with device fields included, so the first call may trigger the
            // DeviceInfo lookups.
            md5 = MD5.digest(ToString.of(toKvList()));
        }
        return md5;
    }

    /**
     * 拿到手机号相关的md5值
     */
    public void setPhoneMd5(String phone, String m_id, String snda_id) {
        // Values are stored as given, not hashed here; null is listed as an empty string.
        this.phoneMd5 = phone;
        this.midMd5 = m_id;
        this.sndaIdMd5 = snda_id;
    }

    public void setDeviceIdServer(String device_id_server) {
        this.device_id_server = device_id_server;
    }

    public void setOaidKey(String oaid){
        android_oaid = oaid;
    }


    @Override
    public List<Kv> toKvList() {
        return toKvList(true);
    }

    /**
     * Always emits 13 fixed entries in this order, with null strings replaced by "". It adds 3
     * device entries when device is true and appends product_id and gpop_guid only when non-empty,
     * so the list holds 13 to 18 entries.
     */
    public List<Kv> toKvList(boolean device){
        List<Kv> list = new ArrayList<>();
        list.add(new Kv("game_id", gameId));
        list.add(new Kv("sdk_appid", sdkAppId));
        list.add(new Kv("sdk_version", getStringDefaultEmpty(sdkVersion)));
        // Re-read from the package manager on every call, not cached.
        list.add(new Kv("app_version", getVersionName(context)));
        list.add(new Kv("phone_md5", getStringDefaultEmpty(this.phoneMd5)));
        list.add(new Kv("mid_md5", getStringDefaultEmpty(this.midMd5)));
        list.add(new Kv("sndaid_md5", getStringDefaultEmpty(this.sndaIdMd5)));
        list.add(new Kv("package_name", getStringDefaultEmpty(packageName)));
        list.add(new Kv("channel_id", getStringDefaultEmpty(channelId)));
        list.add(new Kv("sub_channel_id", getStringDefaultEmpty(subChannelId)));
        list.add(new Kv("platform", 1));
        list.add(new Kv("device_id_server", getStringDefaultEmpty(device_id_server)));
        list.add(new Kv("android_oaid", getStringDefaultEmpty(android_oaid)));

        // Passing false skips the DeviceInfo lookups entirely.
        if (device) {
            //读取设备相关信息
            list.add(new Kv("device_id", getDeviceId()));
            list.add(new Kv("android_id", getAndroidId()));
            list.add(new Kv("device_imei", getDeviceImei()));
        }

        if (!TextUtils.isEmpty(productId)) {
            list.add(new Kv("product_id", productId));
        }

        if (!TextUtils.isEmpty(file_uuid)) {
            list.add(new Kv("gpop_guid", file_uuid));
        }

        return list;
    }

    private String getDeviceId() {
        // An empty result is not treated as cached, so a lookup that yielded "" is retried on the
        // next call.
        if (deviceId != null && !TextUtils.isEmpty(deviceId)) {
            return deviceId;
        }
        if (context == null) {
            return "";
        }
        deviceId = DeviceInfo.getDeviceId(context);
        return deviceId;
    }

    private String getAndroidId() {
        if (android_id != null && !TextUtils.isEmpty(android_id)) {
            return android_id;
        }
        if (context == null) {
            return "";
        }
        android_id = DeviceInfo.getAndroidId(context);
        return android_id;
    }

    private String getDeviceImei() {
        if (device_imei != null && !TextUtils.isEmpty(device_imei)) {
            return device_imei;
        }
        if (context == null) {
            return "";
        }
        device_imei = DeviceInfo.getImei(context);
        return device_imei;
    }

    @Override
    public String toString() {
        return ToString.of(this);
    }

    private static String getStringDefaultEmpty(String s) {
        return s == null ? "" : s;
    }

    public static int getVersionCode(Context ctx) {
        int versionCode = 0;
        try {
            // Returns 0 when the package lookup fails.
            versionCode = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionCode;
    }

    public static String getVersionName(Context context) {
        try {
            // Any null along the lookup chain yields "" instead of throwing.
            if(context == null
                    || context.getPackageManager() == null
                    || context.getPackageManager().getPackageInfo(context.getPackageName(), 0) == null){
                return "";
            }
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return "";
    }
}
