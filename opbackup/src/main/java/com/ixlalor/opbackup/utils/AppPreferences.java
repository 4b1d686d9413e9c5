/*
 * Wraps the app's default SharedPreferences file in typed getters and setters, with static helpers
 * that reach the same file from a bare Context. Every write opens an editor, applies one change
 * and commits it synchronously, so the value is on disk when the call returns.
 */
package com.ixlalor.opbackup.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AppPreferences {

    /**
     * Set once in the constructor; all instance methods read and write this same default file.
     */
    private SharedPreferences preferences;
    public static final String wifiOnlySettingKey = "wifi_only_setting";

    @SuppressLint("NewApi")
    public AppPreferences(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void putString(String key, String value) {
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString(key, value);
        // commit blocks until the write finishes and returns whether it succeeded, but that
        // boolean is discarded here and in the other setters.
        edit.commit();
    }

    public void putInt(String key, int value) {
        SharedPreferences.Editor edit = preferences.edit();
        edit.putInt(key, value);
        edit.commit();
    }

    public void putBoolean(String key, boolean value) {
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean(key, value);
        edit.commit();
    }

    public void putLong(String key, long value) {
        SharedPreferences.Editor edit = preferences.edit();
        edit.putLong(key, value);
        edit.commit();
    }

    public void putFloat(String key, float value) {
        SharedPreferences.Editor edit = preferences.edit();
        edit.putFloat(key, value);
        edit.commit();
    }

    /**
     * Getters without a default fall back by type: -1 for int and float, false for boolean, "" for
     * string. A key stored with another type makes SharedPreferences throw ClassCastException.
     */
    public int getInt(String key) {
        return preferences.getInt(key, -1);
    }

    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public boolean getBooleanOrDefault(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public float getFloat(String key) {
        return preferences.getFloat(key, -1);
    }

    public String getString(String key) {
        return preferences.getString(key, "");
    }

    public String getStringOrDefault(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }
    public int getIntOrDefault(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public long getLongOrDefault(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public void removePreference(String key) {
        SharedPreferences.Editor edit = preferences.edit();
        edit.remove(key);
        edit.commit();
    }

    /**
     * The static helpers look up the default file on each call, so they share keys and values with
     * any AppPreferences instance built on the same context.
     */
    public static boolean getDefaultBooleanOrDefault(Context context, String key, boolean defaultValue) {

        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
    }

    public static boolean getDefaultBoolean(Context context, String key) {

        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false);
    }

    public static void setDefaultBoolean(Context context, String key, boolean value) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putBoolean(key, value);
        edit.commit();
    }
}
