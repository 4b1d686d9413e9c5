/*
 * Sets AppCompat's process-wide default night mode from CommonUtils.isDarkMode: night mode is
 * forced on when it reports dark and off otherwise, so it never follows the system setting.
 */
package com.ixlalor.opbackup.utils;

import android.content.Context;
import android.support.v7.app.AppCompatDelegate;

import com.ixlalor.framework.log.Logger;

public class ThemeUtils {
    private static final String TAG = "ThemeUtil";

    public static void applyNightMode(Context mContext) {
        Logger.info(TAG, "isDarkModeOn : " + CommonUtils.isDarkMode(mContext));
        if (CommonUtils.isDarkMode(mContext)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
    }
}
