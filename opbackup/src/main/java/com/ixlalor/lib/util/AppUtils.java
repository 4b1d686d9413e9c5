/*
 * Static lookups of the running app's label, version name and icon through the Context and its
 * PackageManager; each returns null or 0 when the data is missing.
 */
package com.ixlalor.lib.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * The calling app's name, version and icon, read from the PackageManager.
 */
public class AppUtils {

    /**
     * The app's label, or null when it cannot be read.
     */
    public static String getAppName(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        if (info == null) {
            return null;
        }
        CharSequence label = context.getPackageManager().getApplicationLabel(info);
        // The label may be any CharSequence, so it is flattened to a String.
        return label != null ? label.toString() : null;
    }

    /**
     * The app's version name, or null when the package cannot be found.
     */
    public static String getAppVersion(Context context) {
        try {
            // Flag 0 asks for no extra package data; versionName can itself be null.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The app's icon resource, or 0 when it has none.
     */
    public static int getAppIconRes(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        // 0 is never a valid resource id, so callers can test for it.
        return info != null ? info.icon : 0;
    }
}
