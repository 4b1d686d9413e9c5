/*
 * Checks device features through reflection on android.util.OpFeatures. The class and its
 * isSupport(int[]) method are looked up once when the class loads, and again by a check if either
 * is still null. Each check reads a static int field of OpFeatures and passes it as a one-element
 * array to isSupport. Any failure along the way is caught and reported as unsupported.
 */
package com.ixlalor.opbackup.utils;

import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class FeatureSupport {
    private static Class featureClass;
    private static Method isSupportMethod;
    static {
        initReflection();
    }

    /**
     * A failure leaves the fields null without logging, which is what makes the check methods
     * retry the lookup.
     */
    private static void initReflection() {
        try {
            featureClass = Class.forName("android.util.OpFeatures");
            isSupportMethod = featureClass.getDeclaredMethod("isSupport", int[].class);
        } catch (Exception e) {
        }
    }

    public static boolean isFeatureGotaSupported() {
        boolean isVisibleSupport = false;
        try {
            if (featureClass == null || isSupportMethod == null) {
                initReflection();
            }
            // If the retry also failed, featureClass is still null and this line throws, which the
            // catch below turns into false.
            Field f = featureClass.getDeclaredField("OP_FEATURE_GOTA");
            isSupportMethod.setAccessible(true);
            f.setAccessible(true);
            int key = f.getInt(null);
            // The static method is invoked with a null receiver, and the boxed Boolean it returns
            // is unboxed.
            isVisibleSupport = ((Boolean) isSupportMethod.invoke( null, new int[] { key })).booleanValue();
            Log.d("OPFeaturesUtilsSupport", "isVisibleSupport = " + isVisibleSupport);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isVisibleSupport;
    }

    /**
     * Same lookup as isFeatureGotaSupported, for the feature id held in the OpFeatures field named
     * featureName, such as "OP_FEATURE_UPDATE_RESERVE". Any lookup failure gives false.
     */
    public static boolean isSupported(String featureName) {
        boolean supported = false;
        try {
            if (featureClass == null || isSupportMethod == null) {
                initReflection();
            }
            Field f = featureClass.getDeclaredField(featureName);
            isSupportMethod.setAccessible(true);
            f.setAccessible(true);
            int key = f.getInt(null);
            supported = ((Boolean) isSupportMethod.invoke(null, new int[] { key })).booleanValue();
            Log.d("OPFeaturesUtilsSupport", featureName + " = " + supported);
        } catch (Exception e) {
            Log.e("OPFeaturesUtilsSupport", "not support " + featureName + ": " + e);
        }
        return supported;
    }
}
