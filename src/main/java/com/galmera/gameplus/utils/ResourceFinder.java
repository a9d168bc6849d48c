/*
 * Looks up resource ids by name and type in the app's own package through Resources.getIdentifier,
 * so the SDK reaches its layouts, strings, styles and other resources without compiled R
 * references. Each typed getter passes its type name to find, and getString resolves the id before
 * loading the text.
 */
package com.galmera.gameplus.utils;

import android.content.Context;

/**
 * The SDK's resources, found by name in the app's package.
 */
public class ResourceFinder {
    private static int find(Context context, String name, String type) {
        // Returns 0 when nothing matches, and getString with that 0 then throws
        // Resources.NotFoundException.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getId(Context context, String name) {
        return find(context, name, "id");
    }

    public static int getLayoutId(Context context, String name) {
        return find(context, name, "layout");
    }

    public static int getStyleId(Context context, String name) {
        return find(context, name, "style");
    }

    public static int getStringId(Context context, String name) {
        return find(context, name, "string");
    }

    public static int getAttrId(Context context, String name) {
        return find(context, name, "attr");
    }

    public static int getDrawableId(Context context, String name) {
        return find(context, name, "drawable");
    }

    public static String getString(Context context, String name) {
        return context.getString(getStringId(context, name));
    }
}
