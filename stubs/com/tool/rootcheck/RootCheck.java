/*
 * Stand-in for a root detection library (not served): a device counts as rooted when its build
 * is signed with test keys or an su binary sits where rooting tools put it.
 */
package com.tool.rootcheck;

import android.os.Build;

import java.io.File;

public class RootCheck {
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/system/sbin/su", "/system/app/Superuser.apk"};

    public static boolean isRoot() {
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
