/*
 * Stores OTA download, video and permission settings in a private preferences file kept apart from
 * the default one. Each static method reopens the file by name from the given Context, so callers
 * need no instance and all of them share the same file. Writes commit synchronously and, except
 * for clearOtaPreferences, return whether the commit succeeded.
 */
package com.ixlalor.opbackup.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Accessors for the private PREFS_NAME file. These keys live apart from
 * AppPreferences' default file, so the same key name holds separate values in each.
 */
public class OtaPreferences {

    /**
     * Changing this name points every method at a new, empty file and leaves the stored values
     * behind in the old one.
     */
    private static final String PREFS_NAME = "oneplus_ota";
    public static final String downloadOtaEnableKey = "down_load_ota_enable";
    public static final String downloadOtaUserActionKey = "down_load_ota_user_action";
    public static final String downloadOtaUnderMobileDataActionKey = "down_load_ota_under_mobile_data_user_action";
    public static final String playVideoOtaUnderMobileDataActionKey = "play_video_ota_under_mobile_data_user_action";
    public static final String otaVideoUrlKey = "ota_video_url";
    public static final String ctaPermissionGrantedKey = "cta_permission_granted";

    /**
     * 保存String
     */
    public static boolean saveOtaString(Context context, String key, String value) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        return editor.commit();
    }

    /**
     * Performs the same write as saveOtaString.
     */
    public static boolean saveOtaStringValue(Context context, String key, String value) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        return editor.commit();
    }

    /**
     * 获取String
     */
    public static String getOtaString(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A missing key reads as "", which callers cannot tell apart from a stored empty string.
        return  preferences.getString(key, "");
    }

    public static String getOtaStringOrMinusOne(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Returns the string "-1" for a missing key, giving callers a sentinel distinct from a
        // stored "".
        return  preferences.getString(key, "-1");
    }

    /**
     * 获取Long
     */
    public static long getOtaLong(Context context, String key,long defaultValue) {
        // Reading a key with a getter of a different type than the one it was saved with makes
        // SharedPreferences throw ClassCastException.
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return  preferences.getLong(key, defaultValue);
    }

    /**
     * 保存Int
     */
    public static boolean saveOtaInt(Context context, String key, int value) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        return editor.commit();
    }

    /**
     * 保存Boolean
     */
    public static boolean saveOtaBoolean(Context context, String key, boolean value) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        return editor.commit();
    }

    /**
     * 获取Boolean
     */
    public static boolean getOtaBooleanDefaultTrue(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Defaults to true when the key is absent, so an unset flag reads as true.
        return preferences.getBoolean(key, true);
    }

    public static boolean getOtaBoolean(Context context, String key, boolean defaultValue) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return preferences.getBoolean(key, defaultValue);
    }

    /**
     * 获取Int
     */
    public static int getOtaInt(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A missing key yields 0 here, whereas AppPreferences.getInt yields -1 in the same case.
        return preferences.getInt(key, 0);
    }

    public static int getOtaIntOrDefault(Context context, String key, int defaultValue) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return preferences.getInt(key, defaultValue);
    }

    /**
     * 清空preferences
     */
    public static void clearOtaPreferences(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Removes every key in this file only and leaves the default preferences file used by
        // AppPreferences untouched. The commit result is not returned.
        editor.clear();
        editor.commit();
    }

}
