/*
 * Gathers hardware, OS and identifier values for log records. The constructor calls the static
 * helpers once and stores each result in a public field, and toKvList emits those fields in a
 * fixed order under names from the nested Key class. The cpu field is read from /proc/cpuinfo on
 * each construction, while the wlan0 MAC address is read once at class load by running a shell
 * command. Telephony identifiers are read only when READ_PHONE_STATE is granted and the OS is
 * below Android 10 (Q). AppInfo also calls the static helpers directly.
 */
package com.tellanix.glog.model;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.tellanix.glog.Kv;
import com.tellanix.glog.Kvable;
import com.tellanix.glog.util.ToString;
import com.tellanix.util.GLog;
import com.tellanix.util.MD5;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * 设备信息
 */
public class DeviceInfo implements Kvable {
    private static final String TAG = "DeviceInfo";
    public String os;                 //操作系统 Android
    public String os_version;         //操作系统版本 2.3.4
    public String model;              //手机型号
    public int[] resolution;          //分辨率 480x720
    public String device_id;          //设备ID（deviceId-androidId）
    public String idmd5;              //设备ID的MD5值
    public String android_id;         //android id
    public String mac_address;        //本机mac地址
    /**
     * An instance field initializer, so it runs before the constructor body and rereads the file
     * for each new object.
     */
    public String cpu = getCpuInfo(); //cpu型号 ARM926J8
    public String device_board;       //设备主板名字
    public String device_brand;       //设备品牌
    public long device_manutime;      //设备构建时间
    public String device_manufacturer;//设备制造商名字
    public String device_manuid;      //设备构建ID
    public String device_name;        //设备名字
    public String device_fingerprint; //设备指纹


    public DeviceInfo(Context context) {
        device_id = getDeviceId(context);
        // getDeviceIdMd5 calls getDeviceId again instead of reusing device_id, so Android ID is
        // read once more here and again two lines below.
        idmd5 = getDeviceIdMd5(context);
        mac_address = getMacAddr(context);
        model = getModel();
        os = getOS();
        os_version = getOSVersion();
        resolution = getResolution(context);
        android_id = getAndroidId(context);

        device_board = getDeviceBoard();
        device_brand = getDeviceBrand();
        device_manutime = getDeviceManuTime();
        device_manufacturer = getDeviceManufacturer();
        device_manuid = getDeviceManuId();
        device_name = getDeviceName();
        device_fingerprint = getDeviceFingerprint();
    }

    @Override
    public List<Kv> toKvList() {
        List<Kv> list = new ArrayList<Kv>();
        list.add(new Kv(Key.device_id, device_id));
        list.add(new Kv(Key.cpu, cpu));
        list.add(new Kv(Key.idmd5, idmd5));
        list.add(new Kv(Key.mac_address, mac_address));
        list.add(new Kv(Key.model, model));
        list.add(new Kv(Key.os, os));
        list.add(new Kv(Key.os_version, os_version));
        // A null resolution, meaning the read failed, is listed as ""; otherwise the shorter side
        // comes first, e.g. a 1280x720 landscape display gives "720x1280".
        list.add(new Kv(Key.resolution, resolution == null ? "" : resolution[0] + "x" + resolution[1]));
        list.add(new Kv(Key.android_id, android_id));
        list.add(new Kv(Key.device_board, device_board));
        list.add(new Kv(Key.device_brand, device_brand));
        list.add(new Kv(Key.device_manutime, device_manutime));
        list.add(new Kv(Key.device_manufacturer, device_manufacturer));
        list.add(new Kv(Key.device_manuid, device_manuid));
        list.add(new Kv(Key.device_name, device_name));
        list.add(new Kv(Key.device_fingerprint, device_fingerprint));
        return list;
    }

    @Override
    public String toString() {
        return ToString.of(this);
    }

    /**
     * 获取cpu型号
     *
     * @return cpu型号
     */
    public static String getCpuInfo() {
        // Reads only the first line and returns the text after its first colon, trimmed. For
        // example, "Processor : ARMv7" gives "ARMv7"; a line without a colon gives the whole line
        // trimmed, because indexOf returns -1 and the substring then starts at 0. Returns "" when
        // the file cannot be opened or read.
        BufferedReader reader = null;
        String line = null;
        FileReader fr = null;
        try {
            fr = new FileReader("/proc/cpuinfo");
            try {
                reader = new BufferedReader(fr, 1024);
                line = reader.readLine();
            } catch (IOException e) {
                GLog.e(TAG, "Could not read from file /proc/cpuinfo", e);
            }
        } catch (FileNotFoundException e) {
            GLog.e(TAG, "Could not open file /proc/cpuinfo", e);
        } finally {
            try {
                if (fr != null) {
                    fr.close();
                }
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
            }
        }
        if (line != null) { //modelname
            return line.substring(line.indexOf(':') + 1).trim();
        } else {
            return "";
        }
    }

    /**
     * 获取设备唯一识别码：deviceId（Android 10 以下且有权限时才读取）与 androidId 以“-”相连
     *
     * @return IMEI_ANDROID_ID
     */
    public static String getDeviceId(Context context) {
        // The result always contains "-": without the permission, or on Q and later, the first
        // part is empty, giving "-" followed by the Android ID.
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = "";
        if (checkPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            try {
                // On Q and later the telephony ID is not requested, so deviceId stays "".
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                } else {
                    deviceId = telephonyManager.getDeviceId();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return deviceId + "-" + getAndroidId(context);
    }

    /**
     * 通过命令读取的 wlan0 MAC 地址
     */
    private static String MAC_ADDR_FROM_CMD = null;

    static {
        // Runs once when the class loads, after the = null initializer above, so its result is
        // kept. It stores the first output line trimmed and leaves the field null if the command
        // fails or prints nothing.
        try {
            Process process = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address ");
            InputStreamReader ir = new InputStreamReader(process.getInputStream());
            LineNumberReader input = new LineNumberReader(ir);
            String line = "";
            while (line != null) {
                line = input.readLine();
                if (line != null) {
                    MAC_ADDR_FROM_CMD = line.trim();
                    break;
                }
            }
            input.close();
            process.destroy();
        } catch (IOException ex) {
        }
    }

    /**
     * 返回通过命令读取的 MAC 地址
     */
    public static String getMacAddr(Context context) {
        try {
            // Every path in this method returns MAC_ADDR_FROM_CMD, which may be null; exceptions,
            // including a null context, are swallowed.
            WifiManager wifiMan = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (checkPermission(context, Manifest.permission.ACCESS_WIFI_STATE)) {
                WifiInfo wifiInf = wifiMan.getConnectionInfo();
                String macString = wifiInf.getMacAddress();
                if (macString == null || macString.length() != 17) {
                    return MAC_ADDR_FROM_CMD;
                }
            }
            GLog.w(TAG, "Could not get mac address.[no permission " + Manifest.permission.ACCESS_WIFI_STATE);
        } catch (Exception e) {
        }
        return MAC_ADDR_FROM_CMD;
    }

    public static boolean checkPermission(Context context, String permission) {
        // Checks the permission against the calling app's own package name.
        PackageManager pm = context.getPackageManager();
        if (pm.checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 获取设备ID的MD5值
     *
     * @return MD5值
     */
    public static String getDeviceIdMd5(Context context) {
        // Hashes the combined telephony-ID-plus-Android-ID string, so the hash changes whenever
        // either part changes.
        return MD5.digest(getDeviceId(context));
    }

    /**
     * 获取机型
     *
     * @return 机型
     */
    public static String getModel() {
        return Build.MODEL;
    }

    /**
     * 操作系统
     */
    public static String getOS() {
        return "Android";
    }

    /**
     * 操作系统版本
     *
     * @return 2.3.4
     */
    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * @return 480x720
     */
    public static int[] getResolution(Context context) {
        try {
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            display.getMetrics(dm);
            int width = -1;
            int height = -1;
            // Apps without FLAG_SUPPORTS_SCREEN_DENSITIES read the hidden noncompat pixel fields
            // through reflection; if either returns -1, the public widthPixels and heightPixels
            // are used instead.
            boolean needReflect = ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_SUPPORTS_SCREEN_DENSITIES) == 0);
            if (needReflect) {
                width = getValueFromMetricByReflect(dm, "noncompatWidthPixels");
                height = getValueFromMetricByReflect(dm, "noncompatHeightPixels");
            }
            if (width == -1 || height == -1) {
                width = dm.widthPixels;
                height = dm.heightPixels;
            }
            int[] resolution = new int[2];
            // Orders the sides so the smaller comes first, e.g. width 1920 and height 1080 gives
            // [1080, 1920].
            if (width > height) {//横向的需要反过来
                resolution[0] = height;
                resolution[1] = width;
            } else {
                resolution[0] = width;
                resolution[1] = height;
            }
            return resolution;
        } catch (Exception e) {
            GLog.e(TAG, "read resolution fail", e);
            // Callers must handle null; toKvList turns it into "".
            return null;
        }
    }

    /**
     * Returns -1 when the field is absent or unreadable; getResolution treats -1 as "use the
     * public metrics".
     */
    private static int getValueFromMetricByReflect(DisplayMetrics metrics, String fieldName) {
        try {
            Field field = DisplayMetrics.class.getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.getInt(metrics);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * 设备主板名字
     */
    public static String getDeviceBoard() {
        return Build.BOARD;
    }

    /**
     * 设备品牌
     */
    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    /**
     * 设备构建时间
     */
    public static long getDeviceManuTime() {
        // Build.TIME is in milliseconds since the epoch.
        return Build.TIME;
    }

    /**
     * 设备制造商名字
     */
    public static String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * 设备构建ID
     */
    public static String getDeviceManuId() {
        return Build.ID;
    }

    /**
     * 设备名字
     */
    public static String getDeviceName() {
        return Build.DEVICE;
    }

    /**
     * 设备指纹
     */
    public static String getDeviceFingerprint() {
        return Build.FINGERPRINT;
    }

    /**
     * 获取 Android ID，取不到时返回空串
     */
    public static String getAndroidId(Context context) {
        String androidId = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        // Settings.Secure may return null here; that becomes "" so callers can concatenate safely.
        return androidId == null ? "" : androidId;
    }

    /**
     * 手机imei
     */
    public static String getImei(Context context) {
        // Checks the permission before touching TelephonyManager; both a missing permission and a
        // missing service return "".
        if (!checkPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            return "";
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return "";
        }
        String imei = "";
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            } else {
                imei = tm.getDeviceId();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return imei;
    }

    /**
     * Returns one IMEI when imeiNotMeid is true and one MEID otherwise, choosing the lookup by OS
     * level: nothing on Q and later, per-slot getImei or getMeid on O and later, a system property
     * and then getDeviceId on Lollipop and later, and a single getDeviceId before that. Where two
     * slots give values, getMinOne picks one of them.
     */
    private static String getImeiOrMeid(Context context, boolean imeiNotMeid) {
        if (!checkPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            return "";
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return "";
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return "";
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {    //for 8
            if (imeiNotMeid) {
                String imei1 = "";
                String imei2;
                try {
                    // If slot 1 throws, imei1 keeps the slot 0 value and imei2 becomes "", so slot
                    // 0 still wins in getMinOne.
                    imei1 = tm.getImei(0);
                    imei2 = tm.getImei(1);
                } catch (Exception e) {
                    e.printStackTrace();
                    imei2 = "";
                }
                return getMinOne(imei1, imei2);
            } else {
                String meid1 = "";
                String meid2;
                try {
                    meid1 = tm.getMeid(0);
                    meid2 = tm.getMeid(1);
                } catch (Exception e) {
                    e.printStackTrace();
                    meid2 = "";
                }
                return getMinOne(meid1, meid2);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {        // for 5.0
            String property = getSystemPropertyByReflect(imeiNotMeid ? "ril.gsm.imei" : "ril.cdma.meid");
            // The property may hold two comma-separated values, e.g. "a,b" gives the smaller of a
            // and b; any other split returns the first piece, which is the whole string when there
            // is no comma.
            if (!TextUtils.isEmpty(property)) {
                String[] infos = property.split(",");
                if (infos.length == 2) {
                    return getMinOne(infos[0], infos[1]);
                } else {
                    return infos[0];
                }
            }

            String deviceId1 = tm.getDeviceId();
            String deviceId2;
            try {
                // getDeviceId(int) is looked up by reflection; any failure sets the second
                // candidate to "".
                Method method = tm.getClass().getMethod("getDeviceId", int.class);
                deviceId2 = (String) method.invoke(tm, imeiNotMeid ? 1 : 2);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
                deviceId2 = "";
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                deviceId2 = "";
            } catch (InvocationTargetException e) {
                e.printStackTrace();
                deviceId2 = "";
            }
            if (imeiNotMeid) {
                // Candidates shorter than 15 characters are blanked, so a short value loses to the
                // other slot in getMinOne.
                if (deviceId1 != null && deviceId1.length() < 15) {
                    deviceId1 = "";
                }
                if (deviceId2 != null && deviceId2.length() < 15) {
                    deviceId2 = "";
                }
            } else {
                if (deviceId1 != null && deviceId1.length() == 14) {
                    deviceId1 = "";
                }
                if (deviceId2 != null && deviceId2.length() == 14) {
                    deviceId2 = "";
                }
            }
            return getMinOne(deviceId1, deviceId2);
        } else {        // older than 5.0
            String deviceId = tm.getDeviceId();
            if (imeiNotMeid) {
                // With a single ID, the value is accepted only by length: 15 or more for IMEI,
                // exactly 14 for MEID; anything else gives "".
                if (deviceId != null && deviceId.length() >= 15) {
                    return deviceId;
                }
            } else {
                if (deviceId != null && deviceId.length() == 14) {
                    return deviceId;
                }
            }
            return "";
        }
    }

    /**
     * 取两者最小值（当一个为空一个不为空时，取不为空的值）
     *
     * @param string1 string
     * @param string2 string
     * @return string
     */
    private static String getMinOne(String string1, String string2) {
        boolean b1 = TextUtils.isEmpty(string1);
        boolean b2 = TextUtils.isEmpty(string2);
        // Empty and null count the same. When both values are present, the lexicographically
        // smaller one wins, e.g. "a1" versus "a2" gives "a1", and equal values return string1.
        if (b1 && b2) {
            return "";
        } else if (!b1 && !b2) {
            return string1.compareTo(string2) <= 0 ? string1 : string2;
        } else if (!b1) {
            return string1;
        } else {
            return string2;
        }
    }

    /**
     * 通过反射读取系统属性，失败时返回空串
     */
    private static String getSystemPropertyByReflect(String propName) {
        try {
            // SystemProperties is loaded by name and its get(key, default) is called with "" as
            // the default; invoke ignores the receiver because get is static. Any failure also
            // yields "".
            Class clazz = Class.forName("android.os.SystemProperties");
            Method get = clazz.getMethod("get", String.class, String.class);
            return (String) get.invoke(clazz, propName, "");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Key names used by toKvList; each constant's value equals its field name.
     */
    public final static class Key {
        public static final String os = "os";
        public static final String os_version = "os_version";
        public static final String model = "model";
        public static final String resolution = "resolution";
        public static final String device_id = "device_id";
        public static final String idmd5 = "idmd5";
        public static final String android_id = "android_id";
        public static final String mac_address = "mac_address";
        public static final String cpu = "cpu";
        public static final String device_board = "device_board";
        public static final String device_brand = "device_brand";
        public static final String device_manutime = "device_manutime";
        public static final String device_manufacturer = "device_manufacturer";
        public static final String device_manuid = "device_manuid";
        public static final String device_name = "device_name";
        public static final String device_fingerprint = "device_fingerprint";
    }
}
