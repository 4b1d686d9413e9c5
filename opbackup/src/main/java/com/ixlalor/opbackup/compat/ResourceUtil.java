/*
 * Two static lookups: one reads a static field by reflection with a fallback value, and the other
 * resolves a resource id by name. Neither throws when the target is missing.
 */
package com.ixlalor.opbackup.compat;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Field;

public final class ResourceUtil {

    private static final String TAG = "ResourceUtil";

    /**
     * Reads the static field fieldName of clazz by reflection, hidden or not. A missing or
     * unreadable field gives defaultValue.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getStaticFieldValue(Class<?> clazz, String fieldName, T defaultValue) {
        try {
            Field field = clazz.getDeclaredField(fieldName);
            field.setAccessible(true);
            // get(null) works only for static fields. The cast to T is unchecked, so a wrong T
            // fails later where the caller uses the value, not here.
            return (T) field.get(null);
        } catch (Exception e) {
            Log.e(TAG, "getStaticFieldValue " + fieldName + " failed:" + e.getMessage());
        }
        return defaultValue;
    }

    /**
     * The id of the resource name of the given type in package pkg, or 0 when there is none.
     */
    public static int getResourceId(Context context, String name, String type, String pkg) {
        return context.getResources().getIdentifier(name, type, pkg);
    }
}
