/*
 * Reads the app's manifest meta-data, where GLog keeps its settings.
 */
package com.tellanix.glog.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class Utils {
    /**
     * The application's manifest meta-data; empty when there is none.
     */
    public static Bundle getMetaData(Context context) {
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // A missing Bundle or a package not found both become an empty Bundle, so callers can
            // read keys without null checks.
            return metaData == null ? new Bundle() : metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return new Bundle();
        }
    }

    /**
     * The meta-data value as text; "" when unset.
     */
    public static String getMetaDataText(Context context, String key) {
        Object value = getMetaData(context).get(key);
        return value == null ? "" : value.toString();
    }

    public static String getAppIdFromMetaData(Context context) {
        // String.valueOf turns an unset key into the text "null" and a numeric entry into its
        // digits, so 1234 gives "1234".
        return String.valueOf(getMetaData(context).get("glog_app_id"));
    }
}
