/*
 * Reads and writes int, long, boolean and String values in one private preferences file,
 * "gl_gameplus". There is one overloaded getter and one setter per type, chosen by the static type
 * of the default or value argument. Every call opens the file through get. Writes use apply, so
 * they reach memory at once and disk in the background.
 */
package com.galmera.gameplus.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The login SDK's stored values.
 */
public class SharedPreferencesUtil {
    private static SharedPreferences get(Context context) {
        return context.getSharedPreferences("gl_gameplus", Context.MODE_PRIVATE);
    }

    /**
     * The overload follows the default's static type: passing an int default such as 0 for a key
     * written as a long makes getInt throw ClassCastException.
     */
    public static int getSharedPreferencesValue(Context context, String key, int defaultValue) {
        return get(context).getInt(key, defaultValue);
    }

    public static long getSharedPreferencesValue(Context context, String key, long defaultValue) {
        return get(context).getLong(key, defaultValue);
    }

    public static boolean getSharedPreferencesValue(Context context, String key, boolean defaultValue) {
        return get(context).getBoolean(key, defaultValue);
    }

    public static String getSharedPreferencesValue(Context context, String key, String defaultValue) {
        return get(context).getString(key, defaultValue);
    }

    /**
     * apply returns before the disk write ends; a read right after still sees the new value in
     * memory.
     */
    public static void setSharedPreferences(Context context, String key, boolean value) {
        get(context).edit().putBoolean(key, value).apply();
    }

    public static void setSharedPreferences(Context context, String key, long value) {
        get(context).edit().putLong(key, value).apply();
    }

    public static void setSharedPreferences(Context context, String key, int value) {
        get(context).edit().putInt(key, value).apply();
    }

    public static void setSharedPreferences(Context context, String key, String value) {
        get(context).edit().putString(key, value).apply();
    }
}
